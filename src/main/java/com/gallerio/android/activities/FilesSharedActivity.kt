/*
 * Shows the files shared with a set of groups, grouped by the day each file was created, with tabs
 * that narrow the list by file type. onCreate decodes the groups from the "groups" extra, requests
 * their shared files and wires the tab listener, and onResume repeats the request. Each successful
 * response replaces MyApplication.filesShared and rebuilds the day list from it. The tab filters
 * read that list too, so they depend on a response having already set it.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterLibraryDay
import com.gallerio.android.models.File
import com.gallerio.android.models.FileDay
import com.gallerio.android.models.Group
import com.gallerio.android.models.SharedFilesGroup
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services

import kotlinx.android.synthetic.main.activity_shared_files.*

import retrofit2.Callback

class FilesSharedActivity : BaseActivity() {

    /**
     * Kept so onResume can send the same request again with these groups.
     */
    var groups: ArrayList<Group>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_files)
        val gson = Gson()
        val json = intent?.extras?.getString("groups")
        // The anonymous TypeToken subclass keeps the generic ArrayList<Group> type at runtime so
        // Gson can build Group elements.
        groups = gson.fromJson(json,  object : TypeToken<ArrayList<Group>>() {}.type)
        // onResume runs after onCreate in the activity lifecycle, so the first start sends this
        // request twice.
        sharedFilesInCommon(groups!!)

        tabTypeFiles.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                filterByPosition(tab.position)
            }
        })

        btnClose.setOnClickListener { finish() }

    }

    /**
     * Position 0 shows every shared file and positions 1 to 4 show one FileType each; any other
     * position leaves the list unchanged.
     */
    fun filterByPosition(position: Int){
        when(position){
            0 -> filterFilesByDay(MyApplication.filesShared!!)
            1 -> filterFilesByDay(filter(FileType.IMAGE))
            2 -> filterFilesByDay(filter(FileType.DOCUMENT))
            3 -> filterFilesByDay(filter(FileType.VIDEO))
            4 -> filterFilesByDay(filter(FileType.MODEL))
        }
    }

    override fun onResume() {
        super.onResume()
        sharedFilesInCommon(groups!!)
    }

    private fun sharedFilesInCommon(groups: ArrayList<Group>) {
        val group = SharedFilesGroup(groups)
        val call = HttpClient.instance(this).create(Services::class.java).getSharedFiles(group)
        call.enqueue(object : Callback<HttpResponse<ArrayList<File>>> {

            override fun onResponse(call: retrofit2.Call<HttpResponse<ArrayList<File>>>?, response: retrofit2.Response<HttpResponse<ArrayList<File>>>?) {
                // Retrofit gives a null body for unsuccessful HTTP codes; then only the empty
                // state is shown, and the previous list and cached files stay as they were.
                val httpResponse: HttpResponse<ArrayList<File>> = response?.body() ?: run {
                    lnr_empty_state.visibility = View.VISIBLE
                    return
                }
                MyApplication.filesShared = httpResponse.`object` as ArrayList<File>
                filterFilesByDay(MyApplication.filesShared!!)
                // The empty state is visible only when the response held zero files.
                lnr_empty_state.visibility = if(MyApplication.filesShared!!.size>0) View.GONE else View.VISIBLE
            }

            // A network failure is only logged, so the screen keeps its current list and empty
            // state.
            override fun onFailure(call: retrofit2.Call<HttpResponse<ArrayList<File>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }

        })
    }

    /**
     * Buckets files by the text before the first "T" in created, the date part of an ISO
     * timestamp. Days keep the order in which they were first seen, and files keep their input
     * order within a day. A new adapter replaces the old one on every call.
     */
    private fun filterFilesByDay(files: ArrayList<File>) {
        val filesShared = ArrayList<FileDay>()
        for (file in files) {
            val date = file.created.split("T")
            var inElements = false
            var elementArray: FileDay? = null

            // Each day key is added at most once, so at most one bucket matches; the scan still
            // walks every bucket for each file.
            for (element in filesShared) {
                if (element.day == date[0]) {
                    inElements = true
                    elementArray = element
                }
            }

            if (!inElements) {
                elementArray = FileDay(date[0], ArrayList())
            }

            elementArray!!.files.add(file)

            //Esto es para cuando no ha sido agregado el elemento al array de elementos en lib File Day.
            if (!inElements) {
                filesShared.add(elementArray)
            }
        }

        //Después de ser llenado el array list de elementos de FileDay en library.
        val callback = object: AdapterLibraryDay.Callback{
            // Selection events are ignored on this screen.
            override fun onSelectedFiles(selectFilesId: ArrayList<String>) {
            }
        }
        val adapter = AdapterLibraryDay(filesShared, callback, this, false)
        recyclerviewLibraryDay.layoutManager = GridLayoutManager(this, 1)
        recyclerviewLibraryDay.adapter = adapter
    }

    /**
     * A null fileType keeps every file; the callers here always pass a concrete type.
     */
    private fun filter(fileType: FileType?): ArrayList<File> {
        val  filter = ArrayList<File>()
        for (file in MyApplication.filesShared!!){
            if (fileType == null || file.fileType == fileType){
                filter.add(file)
            }
        }
        return filter
    }

}
