/*
 * Runs one file download, from opening the sheet to a finished file in the public Downloads
 * folder. onCreateView checks the write-storage permission, and saveFile, reached either directly
 * or after the grant, asks the Services API for the file body. The response is handed on the UI
 * thread to the nested DownloadFile AsyncTask, which streams it to disk and reports percentages
 * through CallDownloadFile. The callback moves the progress bar and, on success,
 * openFilesDownloaded swaps the bar for an Open button. setFile must be called before the sheet is
 * shown, since onCreateView reads file.
 */
package com.gallerio.android.dialogs

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.custom.font.NunitoSansSemiBold
import com.custom.font.RobotoMedium
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.models.File
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import java.io.FileOutputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogDownloadingFile : BottomSheetDialogFragment() {
    private lateinit var v: View
    private lateinit var file: File

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.dialog_saving_file, container, false)

        val mProgressBar = v.findViewById<ProgressBar>(R.id.progressBar)
        mProgressBar.progress = 0

        // Starts the download at once when permission is already held, and the returned Boolean is
        // not used here.
        isWriteStoragePermissionGranted()

        v.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            closeDialog()
        }

        // The size label comes from the File model's size, not from the response, so it is filled
        // in before any bytes arrive.
        v.findViewById<NunitoSansSemiBold>(R.id.txtSizeFile).text =
            Utils.humanReadableByteCount(file.size.toLong())

        return v
    }

    private fun isWriteStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                saveFile()
                true
            } else {
                // onRequestPermissionsResult matches request code 2 to retry saveFile once the
                // user grants.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    2
                )
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            saveFile()
            true
        }
    }

    private fun saveFile() {
        val mServices = HttpClient.plainInstance().create(Services::class.java)!!
        val call = mServices.fileDownload(file._id, Utils.getString(activity!!, "deviceId"))
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // If the fragment is detached or the body is missing, the response is dropped and
                // the sheet keeps showing zero progress.
                val act = activity ?: return
                val body = response?.body() ?: return
                act.runOnUiThread(java.lang.Runnable {
                    val callback = object : DownloadFile.CallDownloadFile {
                        override fun onProgressUpdate(progress: String) {
                            // Each update is delayed by five milliseconds per percent (40 waits
                            // 200 ms), so the delays grow with the progress value.
                            Handler().postDelayed({
                                v.findViewById<ProgressBar>(R.id.progressBar).progress =
                                    progress.toInt()
                            }, progress.toInt() * 5.toLong())
                        }

                        override fun onFinish() {
                            // Because of the half-second delay and the isAdded check, a sheet
                            // removed in the meantime does not get the Open button.
                            Handler().postDelayed({
                                v.findViewById<ProgressBar>(R.id.progressBar).progress = 100
                                if (isAdded) openFilesDownloaded()
                            }, 500)

                        }
                    }
                    DownloadFile().setCallback(callback, file).execute(body)
                })
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // Failures are only logged, and the sheet stays open at its current progress.
                Log.i("BL", "failure", t)
            }
        })

    }

    /**
     * Called only after a successful copy, it hides the bar and titles the sheet with the file
     * name. The Open button then shows the system Downloads list and closes the sheet.
     */
    fun openFilesDownloaded() {
        v.findViewById<LinearLayout>(R.id.btnOpenFile).setOnClickListener {
            activity!!.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
            dismiss()
        }
        v.findViewById<RobotoMedium>(R.id.txtTitleDownloading).text =
            activity!!.getString(R.string.downloaded_file) + ": " + file.name
        v.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.btnOpenFile).visibility = View.VISIBLE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single permission requested with code 2,
        // and a denial leaves the sheet without a download.
        if (requestCode == 2 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveFile()
        }
    }

    private fun closeDialog() {
        dismiss()
    }

    fun setFile(file: File): DialogDownloadingFile {
        this.file = file
        return this
    }

    /**
     * Copies a response body to Downloads off the main thread. Its result string is empty on
     * success and a message otherwise, and onPostExecute uses it to decide whether to call
     * onFinish.
     */
    class DownloadFile : AsyncTask<ResponseBody, String, String>() {
        lateinit var callback: CallDownloadFile
        lateinit var file: File
        /**
         * Both fields are lateinit, so this must run before execute.
         */
        fun setCallback(callback: CallDownloadFile, file: File): DownloadFile {
            this.callback = callback
            this.file = file
            return this
        }

        override fun doInBackground(vararg b: ResponseBody): String {
            val body = b[0]
            return try {
                val input = body.byteStream()
                val fileSize = body.contentLength()
                val downloadDir =
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    )
                val target = java.io.File(downloadDir, file.name)
                // Canonical paths resolve '..' segments, so a name such as '../x' lands outside
                // Downloads, is refused here and ends in the failure result.
                if (!target.canonicalPath.startsWith(
                        downloadDir.canonicalPath + java.io.File.separator
                    )
                ) {
                    throw IllegalArgumentException("Invalid file name")
                }
                val downloadLocation = target.toString()

                FileOutputStream(downloadLocation).use { output: OutputStream ->
                    val data = ByteArray(1024)

                    var total = 0L
                    var count = 0
                    // The lambda stores the read count and yields it, so the loop stops at end of
                    // stream (-1) without a separate read before the test.
                    while ({ count = input.read(data); count }() != -1) {
                        total += count
                        // This is computed in Long from the running total, so 512 of 2048 bytes
                        // gives '25', and it is published once per read of up to 1024 bytes.
                        val progress = (total * 100 / fileSize).toString()
                        publishProgress(progress)
                        output.write(data, 0, count)
                    }

                    output.flush()
                }
                input.close()
                ""
            } catch (e: Exception) {
                e.printStackTrace()
                "Something went wrong"
            } finally {
                // Closes the body whether the copy succeeded or threw.
                body.close()
            }
        }

        override fun onProgressUpdate(vararg progress: String) {
            // Runs on the main thread and hands the latest percentage string to the dialog's
            // callback.
            callback.onProgressUpdate(progress[0])
        }

        override fun onPostExecute(message: String) {
            // doInBackground returns an empty string only when the copy succeeded, so onFinish
            // runs only in that case.
            if (message.isEmpty()) callback.onFinish()
        }

        interface CallDownloadFile {
            fun onFinish()
            fun onProgressUpdate(progress: String)
        }
    }
}
