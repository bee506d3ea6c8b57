/*
 * Shows a single file inside a FileFragment, fetched by the id passed in the launching intent.
 * onCreate reads the fileId extra and calls getFile. The success callback stores the first list
 * element in the file field and only then calls addFragmentFile. addFragmentFile reads the
 * isRemovable extra, places the fragment in container_file, and gives it the file and a callback
 * that closes the activity. A failed parse, an empty list or a network failure closes the screen
 * instead.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import com.gallerio.android.R
import com.gallerio.android.fragments.FileFragment
import com.gallerio.android.models.File
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_file)

        val fileId = intent?.extras?.getString("fileId")!!
        Log.i("EXTRAFILACTIVITY", fileId)
        getFile(fileId)


    }
    /**
     * Assigned only on getFile's success path, before addFragmentFile reads it.
     */
    private lateinit var file: File
    private fun addFragmentFile(){
        val fragmentFile = FileFragment()
        val isRemovable = intent?.extras?.getBoolean("isRemovable")!!
        fragmentFile.isRemovable = isRemovable
        runOnUiThread {
            supportFragmentManager.beginTransaction().replace(R.id.container_file, fragmentFile).commit()
            fragmentFile.file = file

            fragmentFile.setCallback {
                finish()
            }
        }

    }

    private fun getFile(id: String) {
        val api = HttpClient.instance(this).create(Services::class.java)
        api.fileListFileId(id).enqueue(object : Callback<HttpResponse<ArrayList<File>>> {
            override fun onResponse(
                call: Call<HttpResponse<ArrayList<File>>>,
                response: Response<HttpResponse<ArrayList<File>>>
            ) {
                try {
                    // A null body makes the !! throw, and an empty list makes x[0] throw. Both
                    // cases land in the catch block and close the screen.
                    val x = response.body()!!.getObject() as ArrayList<File>
                    file = x[0]
                    addFragmentFile();
                } catch (e: Exception) {
                    e.printStackTrace()
                    finish()
                }
            }

            // On a network failure the screen is closed, as no file could be loaded.
            override fun onFailure(call: Call<HttpResponse<ArrayList<File>>>, t: Throwable) {
                Log.i("BL", "failure", t)
                finish()
            }
        })
    }
}
