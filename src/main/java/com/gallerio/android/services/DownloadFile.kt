/*
 * An AsyncTask whose background step ignores its URL arguments and returns a fixed message, and
 * whose result and progress hooks do nothing.
 */
package com.gallerio.android.services

import android.os.AsyncTask

class DownloadFile : AsyncTask<String, String, String>(){
    override fun doInBackground(vararg url: String?): String {
        return "Something went wrong"
    }

    override fun onPostExecute(message: String) {
    }

    override fun onProgressUpdate(vararg progress: String?) {

    }


}
