/*
 * Displays one file in a FileFragment. The file arrives as a JSON string in the "file" intent
 * extra and is parsed with Gson. It is then handed to the fragment along with a callback that
 * closes the activity.
 */
package com.gallerio.android.activities

import android.os.Bundle
import com.google.gson.Gson
import com.gallerio.android.R
import com.gallerio.android.fragments.FileFragment
import com.gallerio.android.models.File

class SharedFilesActivity : BaseActivity() {

    private lateinit var file: File


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_file)

        val gson = Gson()
        val fileJson = intent?.extras?.getString("file")
        this.file = gson.fromJson(fileJson, File::class.java)

        val fragment = FileFragment()


        this.runOnUiThread {
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()

            // commit() only schedules the transaction, so the file and callback are assigned
            // before the fragment is attached.
            fragment.file = this.file
            fragment.setCallback { this.finish() }

        }


    }
}
