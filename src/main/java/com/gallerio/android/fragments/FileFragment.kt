/*
 * Shows one File in a full-screen viewer: documents appear as PDFs read from a folder on external
 * storage and are downloaded there first when missing, while images are loaded from the server
 * preview URL into a zoomable PhotoView. The host must set file (and optionally isRemovable,
 * showMinimize and the two callbacks) before the view is created, because onCreateView reads them
 * once. The inflated root is kept in v, and every later helper looks views up through it. Favorite
 * toggling and deletion are Retrofit calls that change local state only after the server reports
 * no error.
 */
package com.gallerio.android.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogDeleteFile
import com.gallerio.android.dialogs.DialogDownloadFile
import com.gallerio.android.dialogs.DialogInfoFile
import com.gallerio.android.dialogs.DialogTranslateFile
import com.gallerio.android.models.File
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import com.squareup.picasso.Picasso

import java.io.FileOutputStream
import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * DEPRECATION covers calls such as Environment.getExternalStorageDirectory; NAME_SHADOWING covers
 * the local vals named file and activity that hide the properties of the same name.
 */
@Suppress("DEPRECATION", "NAME_SHADOWING")
class FileFragment : Fragment() {
    /**
     * Holds the last Picasso share target; each image share tap replaces it.
     */
    private var shareTarget: com.squareup.picasso.Target? = null

    /**
     * Root view set in onCreateView; every helper dereferences it with !!, so none may run before
     * the view exists.
     */
    var v: View? = null
    /**
     * Must be assigned before onCreateView; sharing, favorites, deletion and page callbacks all
     * assert it is non-null.
     */
    var file:File?=null
    /**
     * Read only at view creation: when false the delete button is hidden.
     */
    var isRemovable=false
    /**
     * Receives true from the close button and false from the minimize button; the default does
     * nothing.
     */
    private var callback: (Boolean) -> Unit = {}
    fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
    }
    /**
     * Receives the 1-based page number and the file after the back or next button moves the PDF.
     */
    private var changeNewPage: (Int,File) -> Unit = {i:Int,file:File-> }
    fun setChangePage(changeNewPage: (Int,File) -> Unit) {
        this.changeNewPage = changeNewPage
    }
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Starting scale handed to ScaleListener, which then keeps its own running copy.
     */
    private val mScaleFactor = 1f
    /**
     * Must be set before view creation to reveal the minimize button.
     */
    var showMinimize = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)

        try {
            v = inflater.inflate(R.layout.fragment_view_file, container, false)
                // Evaluated only for its null check: if file is null this throws, and the catch
                // below skips all remaining setup.
                file!!.getFavorite()
        if (showMinimize) {
            v!!.findViewById<ImageView>(R.id.btnMinimize).visibility = View.VISIBLE
        }
        // Chooses PDF or image mode before the buttons are wired.
        changeFile()
        v!!.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            callback.invoke(true)
        }
        v!!.findViewById<ImageView>(R.id.btnMinimize).setOnClickListener {
            callback.invoke(false)
        }
        mScaleGestureDetector = ScaleGestureDetector(
            activity!!,
            ScaleListener(mScaleFactor, v!!.findViewById(R.id.imgview))
        )
        v!!.findViewById<ImageView>(R.id.btnInfo).setOnClickListener {
            DialogInfoFile().setFile(file!!).show(activity!!.supportFragmentManager, "")
        }
        v!!.findViewById<ImageView>(R.id.btnDownload).setOnClickListener {
            DialogDownloadFile().setFile(file!!).show(activity!!.supportFragmentManager, "")
        }
        if(!isRemovable){
            v!!.findViewById<ImageView>(R.id.btnDeleteFile).visibility=View.GONE
        }
        v!!.findViewById<ImageView>(R.id.btnDeleteFile).setOnClickListener {
            DialogDeleteFile().setFile(file!!).setCallback(object:DialogDeleteFile.Callback{
                override fun onDelete() {
                    // Runs only after the user confirms in the delete dialog.
                    deleteFile()
                }
            }).show(activity!!.supportFragmentManager, "")
        }
        v!!.findViewById<ImageView>(R.id.btnShare).setOnClickListener {
            if (file != null) {
                Log.i("CLICKSHARE", "OK")
                val intent = Intent()
                intent.action = Intent.ACTION_SEND

                // Documents are shared from the locally cached PDF, so a tap before the download
                // finishes does nothing.
                if (file!!.getFileType() == FileType.DOCUMENT) {
                    val rootFile = Environment.getExternalStorageDirectory().toString() + "/PARALLAX/"
                    val futureFile = java.io.File(rootFile + file!!.get_id() + ".pdf")
                    if (!futureFile.exists()) return@setOnClickListener
                    intent.putExtra(
                      Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        context!!,
                        "com.gallerio.android.fileprovider",
                        futureFile
                      )
                    )
                    intent.type = "application/pdf"
                    // Lets the receiving app read the content URI without holding storage
                    // permission.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    startActivity(
                      Intent.createChooser(
                        intent,
                        getString(R.string.share_document)
                      )
                    )
                } else {
                    if (file!!.getFileType() == FileType.IMAGE) {
                        // Images are fetched again through Picasso, written to the cache by
                        // getBitmapFromView, and that URI is shared.
                        val originalFileUrl = Uri.parse(Utils.getHostVersion()+"file/preview/"+file!!.get_id())

                        Picasso.get().load(originalFileUrl).into(object : com.squareup.picasso.Target {
                            override fun onBitmapLoaded(bitmap: Bitmap, from: com.squareup.picasso.Picasso.LoadedFrom) {
                                val uri = getBitmapFromView(bitmap)

                                val shareIntent = Intent(Intent.ACTION_SEND)
                                shareIntent.type = "image/*"
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                startActivity(
                                    Intent.createChooser(
                                        shareIntent,
                                        getString(R.string.share_image)
                                    )
                                )
                            }

                            // A failed load shares nothing and shows no message.
                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                        // Picasso holds a target weakly: kept here so the share still happens after a GC.
                        }.also { shareTarget = it })
                    }
                }
            } else {
                Log.i("CLICKSHARE", "NO OK")
            }
        }
            v!!.findViewById<ImageView>(R.id.btnTranslate).setOnClickListener {
                DialogTranslateFile().setFile(file!!)
                    .show(activity!!.supportFragmentManager, "")
            }

        var gsonasa = Gson();
        Log.i("favoriteTest",gsonasa.toJson(file!!))

        // The initial star icon mirrors the favorite flag received with the file.
        if (file!!.getFavorite()) {
            v!!.findViewById<ImageView>(R.id.btnFavorite).setImageDrawable(resources.getDrawable(R.drawable.ic_star, null))
        } else {
            v!!.findViewById<ImageView>(R.id.btnFavorite).setImageDrawable(resources.getDrawable(R.drawable.ic_star_border_vector, null))
        }

            // The current flag decides which request is sent; the flag and icon change only when
            // the server confirms.
            v!!.findViewById<ImageView>(R.id.btnFavorite).setOnClickListener {
                if (file!!.getFavorite()) {
                    removeFileFav()
                } else {
                    doFileFav()
                }
            }
        }
        catch(e:Exception){
            e.printStackTrace()
        }
        return v!!
    }
    /**
     * Sends the unfavorite request. When the body reports error == false, it clears the flag and
     * shows the empty star. Any exception while handling the response, such as a null body or a
     * detached view, finishes the hosting activity. A network failure is only logged and leaves
     * the state unchanged.
     */
    private fun removeFileFav() {
        val services = HttpClient.instance(activity!!).create(Services::class.java)
        val call = services.delFavoriteFile(file!!.get_id())
        call.enqueue(object : Callback<HttpResponse<File?>?> {
            override fun onResponse(
                call: Call<HttpResponse<File?>?>,
                response: Response<HttpResponse<File?>?>
            ) {
                try{
                val httpResponse = response?.body()
                if (httpResponse!!.error == false) {
                  file!!.setFavorite(false)
                        view!!.findViewById<ImageView>(R.id.btnFavorite).setImageDrawable(resources.getDrawable(R.drawable.ic_star_border_vector, null))
                    }
                }
                catch(e:Exception){
                    activity?.finish()
                }
            }

            override fun onFailure(call: Call<HttpResponse<File?>?>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }
    /**
     * Mirror of removeFileFav: on error == false it sets the flag and shows the filled star, and
     * it finishes the activity on any exception.
     */
    private fun doFileFav() {
        val services = HttpClient.instance(activity!!).create(Services::class.java)
        val call = services.doFavoriteFile(file!!.get_id())
        call.enqueue(object : Callback<HttpResponse<File?>?> {
            override fun onResponse(
                call: Call<HttpResponse<File?>?>,
                response: Response<HttpResponse<File?>?>
            ) {
                try{
                val httpResponse = response?.body()
                if (httpResponse!!.error == false) {
                   file!!.setFavorite(true)
                        view!!.findViewById<ImageView>(R.id.btnFavorite).setImageDrawable(resources.getDrawable(R.drawable.ic_star, null))
                    }
                }
                catch(e:Exception){
                    activity?.finish()
                }
            }

            override fun onFailure(call: Call<HttpResponse<File?>?>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    /**
     * Compresses the bitmap as JPEG at quality 90 into temp.jpg in the external cache, which each
     * share overwrites. It returns a FileProvider URI for it, or null when writing throws
     * IOException.
     */
    internal fun getBitmapFromView(bmp: Bitmap?): Uri? {
        var bmpUri: Uri? = null
        try {
            val file = java.io.File(context?.getExternalCacheDir(), "temp.jpg")
            val out = FileOutputStream(file)
            bmp?.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.close()
            bmpUri = FileProvider.getUriForFile(
                    context!!,
                    "com.gallerio.android.fileprovider",
                    file
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmpUri
    }

    /**
     * Removes every entry with this file's id from the shared MyApplication.files list. It walks
     * backwards so removeAt never shifts an index not yet visited; for ids [a,b,a], removing a
     * drops index 2 and then index 0.
     */
    private fun deleteFileInLocal(){
        for(i in MyApplication.files!!.size-1 downTo 0){
            if(MyApplication.files!!.get(i).get_id()==file!!.get_id()){
                MyApplication.files!!.removeAt(i)
            }
        }
    }
    /**
     * Deletes the file on the server. On success it drops the file from the shared list and then
     * finishes the activity. Any exception while handling the response also finishes it, and a
     * network failure is only logged.
     */
    internal fun deleteFile() {
        val services = HttpClient.instance(activity!!).create(Services::class.java)
        val call = services.deleteFile(file!!.get_id())
        call.enqueue(object : retrofit2.Callback<HttpResponse<File>> {
            override fun onResponse(
                call: Call<HttpResponse<File>>,
                response: Response<HttpResponse<File>>
            ) {
                try{
                    val httpResponse = response?.body()
                    if (httpResponse!!.error == false) {
                       deleteFileInLocal()
                        activity!!.finish()
                    }
                }
                catch(e:Exception){
                    activity?.finish()
                }

            }

            override fun onFailure(call: Call<HttpResponse<File>>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    /**
     * Does nothing when file is null; types other than DOCUMENT and IMAGE leave the layout as
     * inflated.
     */
    fun changeFile() {
        if(file!=null) {
            // The download callback captures this local copy, not the property.
            val file = file!!

            if (file.getFileType() == FileType.DOCUMENT) {
                v!!.findViewById<ImageView>(R.id.btnTranslate).visibility = View.GONE

                // Documents are cached on external storage as <id>.pdf
                val rootFile = Environment.getExternalStorageDirectory().toString() + "/PARALLAX/"
                val directory = java.io.File(rootFile)
                // mkdir creates only the last directory level.
                if (!directory.exists()) {
                    directory.mkdir()
                }
                val futureFile = java.io.File(rootFile + file.get_id() + ".pdf")

                // A cached <id>.pdf is shown at once; otherwise it is downloaded to that exact
                // path first.
                if (futureFile.exists()) {
                    showPDF(futureFile)
                } else {
                    // The download passes the id and the value Utils.getString returns for
                    // "deviceId".
                    val services = HttpClient.plainInstance().create(Services::class.java)
                    val call = services.fileDownload(
                        file.get_id(),
                        Utils.getString(activity!!, "deviceId")
                    )
                    call.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            // Retrofit gives a null body for unsuccessful responses, so nothing is
                            // written then.
                            val body = response.body() ?: return
                            // If the fragment is no longer attached, the body is closed to release
                            // the connection and nothing is written.
                            val activity = activity ?: return body.close()
                            // The write and the showPDF call after it both run on the UI thread.
                            activity.runOnUiThread(Runnable {
                                writeResponseBodyToDisk(body, futureFile)
                            })
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            Log.i("BL", "failure", t)
                        }
                    })
                }
            } else {
                if (file.getFileType() == FileType.IMAGE) {
                    // Image mode hides the progress bar, the PDF view and both page buttons.
                    v!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    v!!.findViewById<ImageView>(R.id.btnBack).visibility = View.GONE
                    v!!.findViewById<ImageView>(R.id.btnNext).visibility = View.GONE
                    v!!.findViewById<PDFView>(R.id.pdfview).visibility = View.GONE
                    v!!.findViewById<PhotoView>(R.id.imgview).visibility = android.view.View.VISIBLE

                    // DiskCacheStrategy.ALL caches the downloaded preview and its resized result
                    // for later views.
                    Glide.with(context!!)
                        .load(Utils.getHostVersion()+"file/preview/"+file.get_id())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(v!!.findViewById<PhotoView>(R.id.imgview)
                        )
                }
            }
        }
    }

    /**
     * Switches the layout to PDF mode and starts loading the file. The back and next listeners are
     * attached only in loadComplete, so taps before the load ends do nothing. Each navigation
     * reports the 1-based page through changeNewPage.
     */
    private fun showPDF(futureFile: java.io.File) {
        v!!.findViewById<ImageView>(R.id.btnBack).visibility = View.VISIBLE
        v!!.findViewById<ImageView>(R.id.btnNext).visibility = View.VISIBLE
        v!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        v!!.findViewById<PhotoView>(R.id.imgview).visibility = android.view.View.GONE
        v!!.findViewById<PDFView>(R.id.pdfview).visibility = android.view.View.VISIBLE
        v!!.findViewById<PDFView>(R.id.pdfview).fromFile(futureFile).onLoad(
        object: OnLoadCompleteListener{
            override fun loadComplete(p0: Int) {
                v!!.findViewById<ImageView>(R.id.btnBack).setOnClickListener {
                    if(v!!.findViewById<PDFView>(R.id.pdfview).currentPage>0){
                        v!!.findViewById<PDFView>(R.id.pdfview).jumpTo(v!!.findViewById<PDFView>(R.id.pdfview).currentPage -1)
                        changeNewPage.invoke((v!!.findViewById<PDFView>(R.id.pdfview).currentPage+1),file!!)
                    }
                }
                v!!.findViewById<ImageView>(R.id.btnNext).setOnClickListener {
                    // Next is allowed only while a later page exists: with pageCount 5, index 4
                    // gives 5 < 5, which is false.
                    if((v!!.findViewById<PDFView>(R.id.pdfview).currentPage+1)<v!!.findViewById<PDFView>(R.id.pdfview).pageCount){
                        v!!.findViewById<PDFView>(R.id.pdfview).jumpTo(v!!.findViewById<PDFView>(R.id.pdfview).currentPage+1)
                        changeNewPage.invoke((v!!.findViewById<PDFView>(R.id.pdfview).currentPage+1),file!!)
                    }
                }
                changeTextPage()
            }
        })
        .onPageChange(object:OnPageChangeListener{
            // Reads the page from the view rather than the callback arguments, then refreshes the
            // label and enables a button only when its direction has a page.
            override fun onPageChanged(p0: Int, p1: Int) {
                changeTextPage()
                v!!.findViewById<ImageView>(R.id.btnBack).isEnabled=(v!!.findViewById<PDFView>(R.id.pdfview).currentPage>0)
                v!!.findViewById<ImageView>(R.id.btnNext).isEnabled=((v!!.findViewById<PDFView>(R.id.pdfview).currentPage+1)<v!!.findViewById<PDFView>(R.id.pdfview).pageCount)
            }
        }).load()
        // The container is shown right after load() is queued, while rendering is still in
        // progress.
        v!!.findViewById<RelativeLayout>(R.id.pdfvisor).visibility = android.view.View.VISIBLE

    }

    /**
     * Takes a 1-based page and truncates it to a 0-based index: 3.0 becomes 2 and 2.7 becomes 1.
     * It does not call changeNewPage, so a caller driving it is not called back.
     */
    fun changePage(i:Double){
        v!!.findViewById<PDFView>(R.id.pdfview).jumpTo((i-1).toInt())
        changeTextPage()
    }

    internal fun changeTextPage(){
        // Builds "<page> <of> <count>" with 1-based paging, so index 0 of 12 pages reads "1 of
        // 12".
        v!!.findViewById<TextView>(R.id.txtPages).text=((v!!.findViewById<PDFView>(R.id.pdfview).currentPage+1)).toString()+" "+getString(R.string.of)+" "+v!!.findViewById<PDFView>(R.id.pdfview).pageCount.toString()
    }

    /**
     * Copies the body to futureFile in 4096-byte chunks, then opens the PDF. The inner finally
     * closes both streams and the body even when the copy throws. Any exception deletes the file,
     * so the next changeFile downloads it again instead of opening a truncated PDF.
     */
    internal fun writeResponseBodyToDisk(body: ResponseBody, futureFile: java.io.File) {
        try {
            val fileReader = ByteArray(4096)

            val inputStream = body.byteStream()
            val outputStream = FileOutputStream(futureFile)
            try {
            while (true) {
                val read = inputStream.read(fileReader)

                if (read == -1) {
                    break
                }

                // Only read bytes are written, because the last chunk is usually shorter than the
                // buffer.
                outputStream.write(fileReader, 0, read)
            }

            outputStream.flush()
            } finally {
                outputStream.close()
                inputStream.close()
                body.close()
            }


            if (futureFile.exists()) {
                showPDF(futureFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            futureFile.delete()
        }

    }

    /**
     * Keeps a running scale by multiplying in each gesture's factor and clamping it to 0.1 to 10,
     * applied to both axes. From 1.0 a factor of 1.5 gives 1.5; from 8.0 the same factor gives 12,
     * which is clamped to 10.
     */
    class ScaleListener(var mScaleFactor: Float, var imgview: ImageView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            Log.i("gesture", scaleGestureDetector.scaleFactor.toString())
            mScaleFactor *= scaleGestureDetector.scaleFactor
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f))
            imgview.scaleX = mScaleFactor
            imgview.scaleY = mScaleFactor
            return true
        }
    }
}

/**
 * File-private accessors over the model's properties; setFavorite writes the property directly so
 * the local flag matches the star icon.
 */
private fun File.get_id() = _id
private fun File.getFileType() = fileType
private fun File.getFavorite() = favorite
private fun File.setFavorite(favorite: Boolean) { this.favorite = favorite }
