/*
 * Shows a bottom sheet that loads the user's files from the server, groups them by creation day
 * under a tab-selected file type, and hands the chosen files to a caller-supplied callback. The
 * caller chains setCallback and, optionally, setIsCall before showing it. onCreateView wires the
 * tabs and buttons, then starts the asynchronous fetch. The fetched list is stored in
 * MyApplication.files, which filter, findFileById and tab position 0 all read, so each tab switch
 * rebuilds the day-grouped adapter from that shared list. The adapter reports selected file ids
 * back; these set the send button's enabled state and are resolved to File objects on send.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.custom.font.RobotoMedium
import com.custom.view.MyToast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterLibraryDay
import com.gallerio.android.models.File
import com.gallerio.android.models.FileDay
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogLibrarySelectFiles : BottomSheetDialogFragment() {

    /**
     * Collects the File objects resolved from selectedFiles when send is pressed, and is passed to
     * the callback as is.
     */
    private val filesSelected = arrayListOf<File>()
    /**
     * Must be set through setCallback before the send button is pressed, because the click handler
     * dereferences it with !!.
     */
    private var callback: iCallback? = null
    /**
     * Root view inflated in onCreateView. The network callback, the tab listener and the adapter
     * callback all reach their widgets through it.
     */
    private var v: View? = null
    /**
     * When true, the selection callback accepts exactly one file and no more. It is set through
     * setIsCall.
     */
    private var isForCall = false
    /**
     * Ids last accepted from the adapter's selection callback. They are resolved against
     * MyApplication.files on send.
     */
    private var selectedFiles = arrayListOf<String>()
    /**
     * Tab index last applied by filterByPosition. It is recorded even for indexes that have no
     * case there.
     */
    var lastPosition = 0

    /**
     * Receives the picked files when the user presses send.
     */
    interface iCallback{
        fun filesSelected(filesSelected : ArrayList<File>)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.dialog_library_select_files, container, false)

        // Implementación del TAB layout
        v!!.findViewById<TabLayout>(R.id.tabTypeFiles).addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                filterByPosition(tab.position)
            }
        })

        // Each stored id is looked up in the shared list. An id that is no longer present there
        // makes the !! throw.
        v!!.findViewById<Button>(R.id.btnSend).setOnClickListener {
            for (i in selectedFiles) {
                filesSelected.add(findFileById(i)!!)
            }
            this.callback!!.filesSelected(filesSelected)
            dismiss()
        }

        v!!.findViewById<RobotoMedium>(R.id.btnCancel).setOnClickListener{
            dismiss()
        }

        // Starts the asynchronous fetch. The list and the empty-state views change only when the
        // response arrives.
        allFiles()

        // Forces the bottom sheet fully expanded when it is shown, instead of leaving it
        // collapsed.
        dialog!!.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheetInternal = d.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
            BottomSheetBehavior.from(bottomSheetInternal!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return v
    }

    /**
     * Returns this so the setters can be chained while the dialog is built.
     */
    fun setCallback(callback: iCallback): DialogLibrarySelectFiles {
        this.callback= callback
        return  this
    }

    /**
     * Maps a tab index to a type filter and rebuilds the day list. Index 0 shows everything, and 1
     * to 4 show images, documents, videos and models. Any other index leaves the current adapter
     * in place.
     */
    fun filterByPosition(position : Int) {
        when (position) {
            0 -> {
                filterFilesByDay(MyApplication.files!!)
            }
            1 -> {
                filterFilesByDay(filter(FileType.IMAGE))
            }
            2 -> {
                filterFilesByDay(filter(FileType.DOCUMENT))
            }
            3 -> {
                filterFilesByDay(filter(FileType.VIDEO))
            }
            4 -> {
                filterFilesByDay(filter(FileType.MODEL))
            }
        }
        lastPosition = position
    }

    private fun allFiles(){
        // Fetches the current user's files and replaces the shared MyApplication.files with the
        // result.
        HttpClient.instance(this.activity!!).create(Services::class.java)
            .fileList(MyApplication.user._id!!)
            .enqueue(object : Callback<HttpResponse<ArrayList<File>>> {
                override fun onResponse(call: Call<HttpResponse<ArrayList<File>>>?, response: Response<HttpResponse<ArrayList<File>>>?) {
                    try {
                        // A null response or body fails this cast and lands in the catch below,
                        // which shows the load-error toast.
                        MyApplication.files  = (response?.body() as HttpResponse<ArrayList<File>>).`object` as ArrayList<File>
                        filterFilesByDay(MyApplication.files!!)
                        // Rebuilds the list for whichever tab is selected now, so the shown files
                        // match the active type filter.
                        filterByPosition(v!!.findViewById<TabLayout>(R.id.tabTypeFiles).selectedTabPosition)

                        // With zero files, the empty state is shown and both the main section and
                        // the send button are hidden. Otherwise the reverse applies.
                        v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = if (MyApplication.files!!.size > 0) View.GONE else View.VISIBLE
                        v!!.findViewById<LinearLayout>(R.id.ppalSection).visibility = if (MyApplication.files!!.size > 0) View.VISIBLE else View.GONE
                        v!!.findViewById<Button>(R.id.btnSend).visibility = if (MyApplication.files!!.size > 0) View.VISIBLE else View.GONE
                    } catch (e: Exception) {
                        e.printStackTrace()
                        context?.let { MyToast.makeText(it, "No se pudieron cargar los archivos", Toast.LENGTH_SHORT).show() }
                    }
                }

                // Network-level failures only log and show a toast. The views keep whatever state
                // they had.
                override fun onFailure(call: Call<HttpResponse<ArrayList<File>>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                    context?.let { MyToast.makeText(it, "No se pudieron cargar los archivos", Toast.LENGTH_SHORT).show() }
                }
            })
    }

    /**
     * Linear search over the shared list. It returns the first file with a matching id, or null
     * when none matches.
     */
    private fun findFileById(fileId : String) : File?{
        MyApplication.files!!.forEach {
            if(fileId == it._id) {
                return it
            }
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list for the selected tab each time the dialog resumes, reading the shared
        // list as it is at that moment.
        filterByPosition(v!!.findViewById<TabLayout>(R.id.tabTypeFiles).selectedTabPosition)
    }

    /**
     * Groups files into FileDay buckets keyed by the text of created before its first 'T', then
     * installs a new adapter for them. Buckets appear in the order of their first file, and files
     * keep their input order. For example, files keyed A, B, A yield [A: first, third] and [B:
     * second].
     */
    private fun filterFilesByDay(files : ArrayList<File>){
        val list = arrayListOf<FileDay>()
        files.forEach { file ->
            val splits = file.created!!.split("T")
            var exist = false
            var fileDay : FileDay? = null
            list.forEach {
                if (it.day == splits[0]) {
                    exist = true
                    fileDay = it
                }
            }
            // A new bucket is created only for an unseen day, and it is appended to list after its
            // first file has been added.
            if(!exist) {
                fileDay = FileDay(day = splits[0], files = arrayListOf())
            }
            fileDay!!.files!!.add(file)
            if(!exist) {
                list.add(fileDay!!)
            }
        }
        val adapterLibraryDay = AdapterLibraryDay(
            list, callback = object : AdapterLibraryDay.Callback {
                override fun onSelectedFiles(selectFilesId: ArrayList<String>) {
                    // In call mode, exactly one id enables sending. With more than one, a toast is
                    // shown and selectedFiles keeps the previous choice. With none, sending is
                    // disabled.
                    if(isForCall){
                        if(selectFilesId.size > 1){
                            MyToast.makeText(context, "Solo puedes seleccionar un archivo", Toast.LENGTH_SHORT).show()
                            v!!.findViewById<Button>(R.id.btnSend).isEnabled = false
                        }else if (selectFilesId.size == 1){
                            v!!.findViewById<Button>(R.id.btnSend).isEnabled = true
                            selectedFiles = selectFilesId
                        }else{
                            v!!.findViewById<Button>(R.id.btnSend).isEnabled = false
                        }
                    }else{
                        // Otherwise, any non-empty selection enables send and replaces the stored
                        // ids.
                        v!!.findViewById<Button>(R.id.btnSend).isEnabled = selectFilesId.size > 0
                        selectedFiles = selectFilesId
                    }
                }
            },
            this@DialogLibrarySelectFiles.activity!!,
            isForCall = true
        )
        // A one-column grid, so each day bucket takes a full row.
        v!!.findViewById<RecyclerView>(R.id.recyclerviewLibraryDay).layoutManager = GridLayoutManager(this.activity!!, 1)
        v!!.findViewById<RecyclerView>(R.id.recyclerviewLibraryDay).adapter = adapterLibraryDay
    }

    // A null type keeps every file
    private fun filter(fileType: FileType?): ArrayList<File> {
        val newList = arrayListOf<File>()
        MyApplication.files!!.forEach {
            if (fileType == null || it.fileType == fileType) {
                newList.add(it)
            }
        }
        return newList
    }

    /**
     * Returns this for chaining with setCallback.
     */
    fun setIsCall(isCall : Boolean) : DialogLibrarySelectFiles {
        isForCall = isCall
        return this
    }
}
