/*
 * Shows the user's server-side file library grouped by creation day, with tabs that narrow the
 * list, a storage usage bar, actions on selected files, and uploads from the device. allFiles
 * stores the fetched list in the shared MyApplication.files, and filterByPosition, filter,
 * filterFavs and findFileById all read that shared list, so the list has to be loaded before they
 * run. filterFilesByDay turns a list into FileDay groups and installs a new AdapterLibraryDay.
 * That adapter's callback records the selection in selectedFiles and toggles the menu items set up
 * in onCreateOptionsMenu. An upload resolves each picked Uri to a file name, streams its content
 * through InputStreamRequestBody in one multipart request, and reloads the list and usage when it
 * succeeds.
 */
package com.gallerio.android.fragments.home

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.custom.font.RobotoBold
import com.custom.view.MyToast
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.StorageActivity
import com.gallerio.android.adapters.AdapterLibraryDay
import com.gallerio.android.dialogs.DialogDeleteFile
import com.gallerio.android.dialogs.DialogDownloadFiles
import com.gallerio.android.dialogs.DialogProgress
import com.gallerio.android.dialogs.DialogSelectPhoto
import com.gallerio.android.models.File
import com.gallerio.android.models.FileDay
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import java.io.IOException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.BufferedSink
import okio.Okio

import retrofit2.Callback

class LibraryFragment : Fragment() {

    /**
     * Selection actions from menu_selected_files; they stay null until onCreateOptionsMenu runs,
     * and the adapter callback in filterFilesByDay shows or hides them.
     */
    var navDelete: MenuItem? = null
    var navDownload: MenuItem? = null
    var navShare: MenuItem? = null

    /**
     * Ids of the files currently selected in the adapter; replaced by whatever list the adapter
     * passes to onSelectedFiles, read by the delete and download actions, and cleared by the home
     * action.
     */
    private var selectedFiles: ArrayList<String> = arrayListOf()
    /**
     * Root view inflated in onCreateView; every network callback looks up its widgets through it,
     * so it must exist before any request returns.
     */
    private var v: View? = null
    /**
     * Tab index most recently passed to filterByPosition, stored even for indexes that have no
     * case.
     */
    var lastPosition: Int = 0

    var menu: Menu? = null

    /**
     * Storage quota in bytes, used as the denominator of the usage bar: 5 × 1024³ = 5368709120.
     */
    private var SIZE_5_GIGABYTE = 5368709120


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)

        v = inflater.inflate(R.layout.fragment_library, container, false)

        activity!!.setTitle(getString(R.string.library))
        var supportActionBar = (activity as AppCompatActivity).supportActionBar!!
        supportActionBar.setIcon(R.drawable.ic_camera)
        // Switching tabs only re-filters the already loaded MyApplication.files; it makes no
        // request.
        v!!.findViewById<TabLayout>(R.id.tabTypeFiles).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab)
            {

            }

            override fun onTabSelected(tab: TabLayout.Tab)
            {
                filterByPosition(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab)
            {

            }

        })
        // Pull-to-refresh reloads both the file list and the usage; only allFiles turns the
        // spinner off, once its request ends either way.
        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener

        {
            override fun onRefresh()
            {
                allFiles()
                getSizeFiles()
            }
        })

        // The spinner starts on because onResume fires the first load right after the view exists,
        // and allFiles turns it off.
        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(*intArrayOf(activity!!.getColor(R.color.colorPrimary), activity!!.getColor(R.color.colorPrimaryDark), activity!!.getColor(R.color.accent_1)))

        // Upload button: opens the picker and sends every chosen Uri in one multipart request.
        v!!.findViewById<FloatingActionButton>(R.id.btnAddFiles).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?)
            {
                var dialogSelectPhoto = DialogSelectPhoto(true)
                dialogSelectPhoto.setFilesCallback(object : DialogSelectPhoto.CallbackFiles {
                    override fun onSelectFiles(uris: ArrayList<Uri>) {
                        // The progress dialog stays up until the size check fails or the request
                        // ends; each of those exits dismisses it.
                        DialogProgress.show(fragmentManager)
                        var parts = ArrayList<MultipartBody.Part>()

                        // Cleared when a file is too large, which both stops the loop and skips
                        // the request, so nothing is uploaded unless every file passes.
                        var status = true
                        for (uri in uris) {
                            var path: String? = null
                            // The resolved path only supplies the part's file name; if resolution
                            // throws or returns null, the Uri text is used in its place.
                            try {
                                path = getRealPathFromUri(uri)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // java.io.File is used only for its name, the last path segment; the
                            // content itself is read from the Uri.
                            var file = java.io.File(path ?: uri.toString())
                            if (Utils.fileHasValidSize(uri, activity!!)) {
                                // The part's MIME type comes from the content resolver, so this
                                // step requires the resolver to report a type for the Uri.
                                var type = MediaType.parse(activity!!.contentResolver.getType(uri)!!)!!
                                // The body reads from the resolver only when OkHttp writes the
                                // request, so the file is streamed rather than loaded up front.
                                var fileRequestBody = InputStreamRequestBody(type, activity!!.contentResolver, uri)
                                // Every file goes under the same form field name, so the server
                                // receives them as one list.
                                parts.add(MultipartBody.Part.createFormData("uploads", file.name, fileRequestBody))
                            } else {
                                status = false
                                DialogProgress.dismiss()
                                // The message names the rejected file; parts already built for
                                // earlier files are dropped along with it.
                                MyToast.makeText(activity!!, "El archivo " + file.name + " pesa más del tamaño permitido", Toast.LENGTH_LONG).show()

                                break
                            }
                        }

                        if (status) {
                            var http = HttpClient.instance(activity!!).create<Services>(Services::class.java)
                            http.uploadMultipleFiles(parts).enqueue(object : Callback<HttpResponse<ArrayList<JsonObject>>> {
                                override fun onFailure(
                                        call: retrofit2.Call<HttpResponse<ArrayList<JsonObject>>>,
                                        t: Throwable
                                ) {
                                    DialogProgress.dismiss()
                                    MyToast.makeText(
                                            activity!!,
                                            getString(R.string.error_upload),
                                            Toast.LENGTH_LONG
                                    ).show()
                                }

                                override fun onResponse(
                                        call: retrofit2.Call<HttpResponse<ArrayList<JsonObject>>>,
                                        response: retrofit2.Response<HttpResponse<ArrayList<JsonObject>>>
                                ) {
                                    DialogProgress.dismiss()
                                    val body = response.body()
                                    // Success needs an HTTP 2xx, a parsed body and an error flag
                                    // exactly false; a null flag counts as failure.
                                    if (response.isSuccessful && body != null && body.error == false) {
                                        MyToast.makeText(
                                                activity!!,
                                                getString(R.string.file_saved_message),
                                                Toast.LENGTH_LONG
                                        ).show()
                                        // A successful upload changes both the list and the space
                                        // used, so both are reloaded.
                                        allFiles()
                                        getSizeFiles()
                                    } else {
                                        MyToast.makeText(
                                                activity!!,
                                                getString(R.string.error_upload),
                                                Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }

                            })
                        }
                    }
                })
                dialogSelectPhoto.show(activity!!.supportFragmentManager, "")
            }

        })

        return v
    }

    /**
     * Request body that copies the Uri's content straight from the content resolver into OkHttp's
     * sink.
     */
    inner class InputStreamRequestBody(
            private val contentType: MediaType,
            private val contentResolver: ContentResolver,
            private val uri: Uri
    ) : RequestBody() {

        override fun contentType(): MediaType? {
            return contentType
        }

        /**
         * -1 tells OkHttp the length is unknown, which also makes the enclosing multipart body's
         * length unknown, so the request is sent chunked.
         */
        override fun contentLength(): Long {
            return -1
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // Opens a new stream on each call, so a repeated write starts from the beginning; use
            // closes the source even if the copy fails.
            Okio.source(contentResolver.openInputStream(uri)).use { sink.writeAll(it) }
        }
    }

    /**
     * The four authority checks choose which branch of getRealPathFromUri handles a Uri; each
     * compares the exact provider authority string.
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     * @param selection     (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    private fun getDataColumn(
            context: Context, uri: Uri, selection: String?,
            selectionArgs: Array<String>?
    ): String? {

        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            // A null cursor or an empty result returns null, a provider without the _data column
            // throws from getColumnIndexOrThrow, and the finally closes the cursor on every path.
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return null
    }

    /**
     * Maps a picked Uri to a file-system path according to its provider. Document Uris are decoded
     * by authority, other content Uris give their path or last segment, and file Uris give their
     * path. Returns null when no branch finds a path, for example for a document whose authority
     * none of the checks match.
     */
    fun getRealPathFromUri(uri: Uri): String? {
        var absoluteImagePath: String? = null
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context!!, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // External storage ids look like "primary:DCIM/a.jpg", which becomes the external
                // storage directory plus "/DCIM/a.jpg"; other volume types fall through and the
                // method returns null.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")
                val type = split[0]

                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }

            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    var cursor: Cursor? = null
                    try {
                        // On M and later the display name is looked up first and the file is
                        // assumed to sit in the public Download folder; the document id is decoded
                        // only when no row comes back.
                        cursor = context!!.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            val fileName = cursor.getString(0)
                            val path = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName
                            if (!TextUtils.isEmpty(path)) {
                                return path
                            }
                        }
                    } finally {
                        cursor?.close()
                    }
                    val id = DocumentsContract.getDocumentId(uri)
                    if (!TextUtils.isEmpty(id)) {
                        // A raw id carries the path itself: "raw:/storage/x.pdf" becomes
                        // "/storage/x.pdf".
                        if (id.startsWith("raw:")) {
                            return id.replaceFirst("raw:".toRegex(), "")
                        }
                        val contentUriPrefixesToTry = arrayOf("content://downloads/public_downloads", "content://downloads/my_downloads")
                        for (contentUriPrefix in contentUriPrefixesToTry) {
                            try {
                                val contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), java.lang.Long.valueOf(id)!!)

                                val path = getDataColumn(context!!, contentUri, null, null)
                                if (path != null) {
                                    return path
                                }
                            } catch (e: NumberFormatException) {
                                // A non-numeric id ends the search at once, returning the Uri path
                                // after the two replaceFirst calls.
                                return uri.path!!.replaceFirst("^/document/raw:", "").replaceFirst("^raw:", "")
                            }

                        }

                    }
                    // Reached when neither prefix yields a _data value.
                    return null
                } else {
                    // Before M only the public_downloads prefix is tried; an id that is neither
                    // raw nor numeric leaves contentUri null, so the result is null.
                    val id = DocumentsContract.getDocumentId(uri)

                    if (id.startsWith("raw:")) {
                        return id.replaceFirst("raw:".toRegex(), "")
                    }
                    var contentUri: Uri? = null
                    try {
                        contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id)!!)

                    } catch (ex: NumberFormatException) {
                        ex.printStackTrace()
                    }

                    if (contentUri != null) {
                        return getDataColumn(context!!, contentUri, null, null)
                    } else {
                        return null
                    }


                }
            } // MediaProvider
            else if (isMediaDocument(uri)) {
                // Media ids look like "image:15": the prefix picks the MediaStore table and the
                // number is matched against _id, so this example queries Images for _id 15. A
                // prefix other than image, video or audio leaves contentUri null, and the !! below
                // throws.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")

                val type = split[0]

                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])

                absoluteImagePath = getDataColumn(context!!, contentUri!!, selection, selectionArgs)

            }
        } // MediaStore (and general)
        else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // Other content Uris are not queried: the photos authority yields the last path
            // segment, any other authority yields the Uri path.
            absoluteImagePath = if (isGooglePhotosUri(uri))
                uri.lastPathSegment
            else
                uri.path
        } // File
        else if ("file".equals(uri.scheme, ignoreCase = true)) {
            Log.i("libraryFragment", "else file -> " + uri.path)
            absoluteImagePath = uri.path
        }
        return absoluteImagePath
    }

    /**
     * Fetches the bytes used by the account and shows them as a share of SIZE_5_GIGABYTE. A
     * missing body or value counts as 0 bytes, so the bar shows 0.0%. On failure the widgets keep
     * their previous values.
     */
    fun getSizeFiles() {
        var http = HttpClient.instance(activity!!).create<Services>(Services::class.java)
        http.sizeFiles().enqueue(object : Callback<HttpResponse<Long>> {
            override fun onResponse(call: retrofit2.Call<HttpResponse<Long>>?, response: retrofit2.Response<HttpResponse<Long>>?) {

                var size: Long = 0
                try {
                    var body = response!!.body()!!
                    size = body.`object`!!
                } catch (e: Exception) {

                }

                // Float math, for example 2684354560 bytes gives 268435456000 / 5368709120 = 50.0,
                // so the bar shows 50 and the text "50.0%". The bar truncates while the text
                // rounds, so 49.96 shows 49 on the bar and "50.0%" in the text.
                var percent = size.toFloat() * 100 / SIZE_5_GIGABYTE
                v!!.findViewById<ProgressBar>(R.id.progressBarStorage).progress = percent.toInt()
                v!!.findViewById<RobotoBold>(R.id.txtPercentStorage).text = String.format("%.1f", percent) + "%"

                v!!.findViewById<RobotoBold>(R.id.txtStorage).text = Utils.humanReadableByteCount(size)

                // The storage row becomes clickable only once a usage response arrives, and it is
                // bound again on each response.
                v!!.findViewById<LinearLayout>(R.id.btnStorage).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?)
                    {
                        startActivity(Intent(activity!!, StorageActivity::class.java))
                    }

                })

            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<Long>>?, t: Throwable) {
                Log.i("BL", "failure", t)
            }

        })
    }

    /**
     * Maps a tab index to a list: 0 all files, 1 favorites, 2 images, 3 documents, 4 videos, 5
     * models. Each case rebuilds the adapter from MyApplication.files, so the list must be loaded.
     * Any other index changes nothing on screen but is still stored in lastPosition.
     */
    fun filterByPosition(position: Int) {
        when (position) {

            0 -> {
                filterFilesByDay(MyApplication.files!!)
            }
            1 -> {
                filterFilesByDay(filterFavs())
            }
            2 -> {
                filterFilesByDay(filter(FileType.IMAGE))
            }
            3 -> {
                filterFilesByDay(filter(FileType.DOCUMENT))
            }
            4 -> {
                filterFilesByDay(filter(FileType.VIDEO))
            }
            5 -> {
                filterFilesByDay(filter(FileType.MODEL))
            }
        }
        lastPosition = position
    }

    /**
     * Loads the user's files into the shared MyApplication.files, which every local filter reads,
     * and then redraws the current tab. Any exception while handling the response, including a
     * null body or object, is only printed. The spinner is stopped after both success and failure.
     */
    fun allFiles() {
        val http = HttpClient.instance(activity!!).create<Services>(Services::class.java)
        http.fileList(MyApplication.user._id!!).enqueue(object : Callback<HttpResponse<ArrayList<File>>> {
            override fun onResponse(call: retrofit2.Call<HttpResponse<ArrayList<File>>>?, response: retrofit2.Response<HttpResponse<ArrayList<File>>>?) {
                try {
                    var res = response!!.body()!!
                    MyApplication.files = res.`object`!!
                    // This grouping of all files is at once replaced by the selected tab's
                    // grouping; the list has to be stored first because filterByPosition reads it.
                    filterFilesByDay(MyApplication.files!!)
                    filterByPosition(v!!.findViewById<TabLayout>(R.id.tabTypeFiles).selectedTabPosition)

                    // Here the empty state follows the whole list, overriding the value that
                    // filterFilesByDay set for the current tab.
                    v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = if (MyApplication.files!!.size > 0) View.GONE else View.VISIBLE


                } catch (e: Exception) {
                    e.printStackTrace()
                }

                v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<ArrayList<File>>>?, t: Throwable) {
                Log.i("BL", "failure", t)
                v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }

        })
    }

    /**
     * Opts in to options menu callbacks, so that onCreateOptionsMenu and onOptionsItemSelected run
     * for this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

    }

    override fun onCreateOptionsMenu(m: Menu, inflater: MenuInflater) {
        // Clearing first leaves only this fragment's selection items in the bar; all three start
        // hidden until a selection exists.
        m.clear()
        menu = m
        inflater.inflate(R.menu.menu_selected_files, menu)
        navDelete = menu!!.findItem(R.id.navDelete)
        navDownload = menu!!.findItem(R.id.navDownload)
        navShare = menu!!.findItem(R.id.navShare)
        navDelete!!.isVisible = false
        navDownload!!.isVisible = false
        navShare!!.isVisible = false
        super.onCreateOptionsMenu(menu!!, inflater)
    }

    /**
     * Routes action bar items. The first home branch cancels a selection. The later home branch
     * runs only when nothing is selected, and it shows all files without changing the selected
     * tab.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item!!.itemId == android.R.id.home && selectedFiles.size > 0) {
            try {


                // Clearing the ids and rebuilding the adapter drops the selection;
                // filterFilesByDay also hides the actions and resets the title.
                selectedFiles.clear()

                filterByPosition(v!!.findViewById<TabLayout>(R.id.tabTypeFiles).selectedTabPosition)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (item!!.itemId == R.id.navDelete) {
            (DialogDeleteFile().setCallback(object : DialogDeleteFile.Callback {
                override fun onDelete()
                {
                    // Deletion only starts after the user confirms in DialogDeleteFile.
                    deleteFiles()
                }
            })).show(fragmentManager!!, "")

        } else if (item.itemId == R.id.navDownload) {
            // Selected ids are mapped back to File objects, and ids no longer in
            // MyApplication.files are skipped, so the dialog can receive fewer files than were
            // selected.
            var files = arrayListOf<File>()
            for (id in selectedFiles) {
                var file = findFileById(id)
                if (file != null) {
                    files.add(file)
                }
            }
            DialogDownloadFiles().setFiles(files).show(activity!!.supportFragmentManager, "")

        } else if (item!!.itemId == android.R.id.home) {

            filterFilesByDay(MyApplication.files!!)

        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * Linear search of the shared list by _id; returns null when no file has that id.
     */
    private fun findFileById(fileId: String): File? {
        for (f in MyApplication.files!!) {
            if (fileId == f._id) {
                return f
            }
        }

        return null
    }

    /**
     * Sends one delete request per selected id without waiting between them. Every successful
     * response reloads the whole list, so deleting three files can trigger three reloads. A failed
     * request is only logged.
     */
    private fun deleteFiles() {
        for (s in selectedFiles) {
            var http = HttpClient.instance(activity!!).create<Services>(Services::class.java)
            http.deleteFile(s).enqueue(object : Callback<HttpResponse<File>> {
                override fun onResponse(call: retrofit2.Call<HttpResponse<File>>?, response: retrofit2.Response<HttpResponse<File>>?) {
                    try {
                        var res = response!!.body()!!
                        if (res.error == false) {
                            allFiles()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: retrofit2.Call<HttpResponse<File>>?, t: Throwable) {
                    Log.i("BL", "failure", t)
                }

            })

        }
    }

    /**
     * Each time the fragment resumes it requests the list and usage again, then redraws the
     * current tab from whatever MyApplication.files holds before those requests return.
     */
    override fun onResume() {
        super.onResume()

        allFiles()
        getSizeFiles()

        filterByPosition(v!!.findViewById<TabLayout>(R.id.tabTypeFiles).selectedTabPosition)

        try {
            filterByPosition(v!!.findViewById<TabLayout>(R.id.tabTypeFiles).selectedTabPosition)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Groups files by the part of created before the first "T", so a value "d1T10" goes under day
     * "d1" and a value with no "T" uses its whole text. Groups keep the order in which each day
     * first appears, and files keep their input order within a day. It then installs a new adapter
     * in place of the old one.
     */
    private fun filterFilesByDay(files: ArrayList<File>) {
        var arrayList = ArrayList<FileDay>()
        for (file in files) {
            val fileSplitted = file.created.split("T")
            var existFileDay = false
            var existedFileDay: FileDay? = null
            // Scans every existing group; because day keys are distinct, at most one group
            // matches.
            for (fileDay in arrayList) {
                if (fileDay.day == fileSplitted[0]) {
                    existedFileDay = fileDay
                    existFileDay = true
                }
            }
            if (!existFileDay) {
                existedFileDay = FileDay(fileSplitted[0], arrayListOf<File>())
            }
            existedFileDay!!.files.add(file)
            if (!existFileDay) {
                arrayList.add(existedFileDay!!)
            }
        }
        // The empty state follows the list passed in, so an empty tab shows it even when other
        // tabs have files.
        if (files.size == 0) {
            v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = View.VISIBLE
        } else {
            v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = View.GONE
        }

        var callback = object : AdapterLibraryDay.Callback {
            // Called by the adapter with the current selection. A non-empty selection shows delete
            // and download, keeps share hidden, sets the title to "N selected" and turns the up
            // button into a close icon. An empty selection restores the library title, hides the
            // actions and puts back the camera icon.
            override fun onSelectedFiles(selectFilesId: ArrayList<String>) {
                if (selectFilesId.size > 0) {
                    (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(false);
                    (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false);
                    navDelete!!.isVisible = true
                    navDownload!!.isVisible = true
                    navShare!!.isVisible = false
                    activity!!.setTitle(selectFilesId.size.toString() + " " + getString(R.string.selected))
                    (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(true)
                    (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true);
                    (activity as AppCompatActivity).supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close);

                } else {
                    navDelete!!.isVisible = false
                    navDownload!!.isVisible = false
                    navShare!!.isVisible = false
                    activity!!.setTitle(getString(R.string.library))
                    (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(false);
                    (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false);
                }

                if (selectFilesId.size == 0) {
                    navDelete!!.isVisible = false
                    navDownload!!.isVisible = false
                    navShare!!.isVisible = false
                    activity!!.setTitle(getString(R.string.library))
                    (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(false);
                    (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false);
                    (activity as AppCompatActivity).supportActionBar!!.setIcon(R.drawable.ic_camera)
                }

                // Keeps the list object the adapter passed in as selectedFiles, so the menu
                // handlers act on exactly what the adapter reported last.
                selectedFiles = selectFilesId
            }

        }

        var adapter = AdapterLibraryDay(arrayList, callback, activity!!, true)

        // A new adapter starts with nothing selected, so the title and action bar are reset to the
        // library state.
        activity!!.setTitle(getString(R.string.library))

        (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(true)
        // Wrapped because the nav items are null until onCreateOptionsMenu has run, and the !!
        // would throw if this ran earlier.
        try {
            navDelete!!.isVisible = false
            navDownload!!.isVisible = false
            navShare!!.isVisible = false

        } catch (e: Exception) {
            e.printStackTrace()
        }

        (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(false);
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false);
        (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(true)

        // A new layout manager on each rebuild puts the list back at its top.
        v!!.findViewById<RecyclerView>(R.id.recyclerviewLibraryDay).layoutManager = LinearLayoutManager(activity!!)
        v!!.findViewById<RecyclerView>(R.id.recyclerviewLibraryDay).adapter = adapter
    }

    /**
     * Returns the files of the given type from the shared list in their original order; a null
     * type returns every file.
     */
    private fun filter(fileType: FileType?): ArrayList<File> {
        var arrayList = ArrayList<File>()
        for (f in MyApplication.files!!) {
            if (fileType == null || f.fileType == fileType) {
                arrayList.add(f)
            }
        }

        return arrayList
    }

    /**
     * Returns the files whose favorite flag is set, in list order.
     */
    private fun filterFavs(): ArrayList<File> {
        var arrayList = ArrayList<File>()
        for (f in MyApplication.files!!) {
            if (f.favorite) {
                arrayList.add(f)
            }
        }

        return arrayList
    }
}
