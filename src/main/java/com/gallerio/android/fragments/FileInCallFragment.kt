/*
 * Shows one remote file inside a fragment, either as an image loaded by Glide into a PhotoView or
 * as a PDF rendered from a local copy that is downloaded on first use. Callers set file,
 * isRemovable, showMinimize and the two callbacks before the view is created, because onCreateView
 * reads them once and then calls changeFile, which needs the inflated view v. For documents,
 * changeFile either shows the cached copy or downloads it, and writeResponseBodyToDisk then hands
 * the written file to showPDF, which wires the paging buttons and the page counter. Deleting goes
 * through a confirmation dialog, then a server call, then removal from the shared
 * MyApplication.files list, then closing the activity.
 */
package com.gallerio.android.fragments

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.RobotoMedium
import com.github.barteksc.pdfviewer.PDFView
import com.github.chrisbanes.photoview.PhotoView
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogDeleteFile
import com.gallerio.android.dialogs.DialogInfoFile
import com.gallerio.android.dialogs.DialogTranslateFile
import com.gallerio.android.models.File
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FileInCallFragment : Fragment() {
    /**
     * The file being shown. Every button handler and both loaders dereference it with !!, so it
     * must be set before the view is created or a button is tapped.
     */
    var file: File? = null
    /**
     * Read once in onCreateView; when false the delete button is hidden.
     */
    var isRemovable = false
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    /**
     * When true the close button is made visible. It is never hidden here, so false leaves the
     * visibility set by the layout.
     */
    var showMinimize = false
    internal var v: View? = null
    /**
     * Starting scale handed to ScaleListener, which keeps its own copy from then on.
     */
    private val mScaleFactor = 1.0f
    /**
     * Invoked with the current file when the close button is tapped; the default does nothing.
     */
    private var callback: (File) -> Unit = {}
    /**
     * Given the 1-based page number and the file after a back or next tap; the default ignores
     * both.
     */
    internal var changeNewPage: (Int, File) -> Unit = { i, file -> }

    fun setCallback(callback: (File) -> Unit) {
        this.callback = callback
    }

    fun setChangePage(changeNewPage: (Int, File) -> Unit) {
        this.changeNewPage = changeNewPage
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_file_incall, container, false)
        if (showMinimize) {
            v!!.findViewById<View>(R.id.btnClose).visibility = View.VISIBLE
        }
        // Runs after v is assigned and before the listeners are attached, since changeFile looks
        // up every view through v.
        changeFile()
        v!!.findViewById<View>(R.id.btnClose).setOnClickListener { callback(file!!) }
        mScaleGestureDetector = ScaleGestureDetector(activity!!, ScaleListener(mScaleFactor, v!!.findViewById<View>(R.id.imgview) as ImageView))
        v!!.findViewById<View>(R.id.btnInfo).setOnClickListener { DialogInfoFile().setFile(file!!).show(activity!!.supportFragmentManager, "") }
        if (!isRemovable)
            v!!.findViewById<View>(R.id.btnDeleteFile).visibility = View.GONE
        // The file is deleted only after the dialog fires its onDelete callback.
        v!!.findViewById<View>(R.id.btnDeleteFile).setOnClickListener {
            DialogDeleteFile().setFile(file!!).setCallback(object : DialogDeleteFile.Callback {
                override fun onDelete() {
                    deleteFile()
                }
            }).show(activity!!.supportFragmentManager, "")
        }
        v!!.findViewById<View>(R.id.btnTranslate).setOnClickListener { DialogTranslateFile().setFile(file!!).show(activity!!.supportFragmentManager, "") }
        return v!!
    }

    /**
     * Removes every entry in the shared list whose _id matches the current file, so duplicate
     * entries are all dropped.
     */
    private fun deleteFileInLocal() {
        // walk backwards so removals don't shift the indices still to visit
        for (i in MyApplication.files!!.indices.reversed()) {
            if (MyApplication.files!![i]._id == file!!._id) {
                MyApplication.files!!.removeAt(i)
            }
        }
    }


    internal fun deleteFile() {
        val service = HttpClient.instance(activity!!).create(Services::class.java)
        val answer = service.deleteFile(file!!._id)

        // When the body's error flag is false, the local list is updated and the activity is
        // finished. A true or null flag leaves both as they are.
        answer.enqueue(object : Callback<HttpResponse<File>> {
            override fun onResponse(call: Call<HttpResponse<File>>?, response: Response<HttpResponse<File>>?) {
                try {
                    // A missing body throws here and lands in the catch below, which also finishes
                    // the activity but leaves the local list untouched.
                    val respuesta = response?.body() ?: throw TypeCastException("null cannot be cast to non-null type com.gallerio.android.services.apiRetrofit.HttpResponse<com.gallerio.android.models.File>")
                    if (respuesta.error == false) {
                        deleteFileInLocal()
                        this@FileInCallFragment.activity!!.finish()
                    }
                } catch (e: Exception) {
                    this@FileInCallFragment.activity?.finish()
                }

            }

            // A network failure is only logged; the activity stays open and the file stays listed.
            override fun onFailure(call: Call<HttpResponse<File>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })
    }

    /**
     * Does nothing when file is null, or when its type is neither DOCUMENT nor IMAGE.
     */
    fun changeFile() {

        if (file != null) {
            if (file!!.fileType == FileType.DOCUMENT) {
                v!!.findViewById<View>(R.id.btnTranslate).visibility = View.GONE

                // documents are cached locally by id; download only when missing
                val file1Path = Environment.getExternalStorageDirectory().toString() + "/PARALLAX/"
                val direct = java.io.File(file1Path)
                if (!direct.exists()) {
                    direct.mkdir()
                }
                // The cached copy is named by the file id alone, with no extension.
                val pathString = file1Path + file!!._id

                val futureFile = java.io.File(pathString)
                if (futureFile.exists()) {
                    showPDF(futureFile)
                } else {
                    val service = HttpClient.plainInstance().create(Services::class.java)
                    // The download request sends the id plus a stored deviceId value read through
                    // Utils.
                    val answer = service.fileDownload(file!!._id, Utils.getString(activity!!, "deviceId"))

                    answer.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                            // Writing and showing run on the UI thread. A null body writes
                            // nothing, so showPDF never runs and the progress bar stays up.
                            activity?.runOnUiThread {
                                response?.body()?.let { writeResponseBodyToDisk(it, futureFile) }
                            }


                        }

                        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                            Log.i("BL", "failure", t)
                        }
                    })
                }
            } else if (file!!.fileType == FileType.IMAGE) {
                // Images hide the progress bar and every PDF control, and show only the image
                // view.
                v!!.findViewById<View>(R.id.progressBar).visibility = View.GONE
                v!!.findViewById<View>(R.id.btnBack).visibility = View.GONE
                v!!.findViewById<View>(R.id.btnNext).visibility = View.GONE
                v!!.findViewById<View>(R.id.pdfview).visibility = View.GONE
                v!!.findViewById<View>(R.id.imgview).visibility = View.VISIBLE
                // The preview URL is built from Utils.hostVersion and the id, and Glide caches
                // both the source and the transformed data on disk.
                Glide.with(context!!).load(Utils.hostVersion + "file/preview/" + file!!._id)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(v!!.findViewById<View>(R.id.imgview) as PhotoView)
            }
        }
    }

    /**
     * Switches the layout to PDF mode and loads the file. The back and next listeners are set only
     * inside the onLoad callback, so this code gives those buttons no handler until loading
     * completes.
     */
    private fun showPDF(futureFile: java.io.File) {
        v!!.findViewById<View>(R.id.btnBack).visibility = View.VISIBLE
        v!!.findViewById<View>(R.id.btnNext).visibility = View.VISIBLE
        v!!.findViewById<View>(R.id.progressBar).visibility = View.GONE
        v!!.findViewById<View>(R.id.imgview).visibility = View.GONE
        v!!.findViewById<View>(R.id.pdfview).visibility = View.VISIBLE

        val pdf = v!!.findViewById<View>(R.id.pdfview) as PDFView
        pdf.fromFile(futureFile)
                .onLoad {
                    v!!.findViewById<View>(R.id.btnBack).setOnClickListener {
                        // Goes back only from index 1 or higher. After the jump, currentPage is
                        // read again and one is added, so landing on index 2 reports page 3.
                        if ((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage > 0) {
                            v!!.findViewById<PDFView>(R.id.pdfview).jumpTo((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage - 1)
                            changeNewPage(((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage + 1), file!!)
                        }

                    }
                    v!!.findViewById<View>(R.id.btnNext).setOnClickListener {
                        // With 5 pages, index 3 may advance because 3 + 1 < 5, but index 4 may not
                        // because 5 < 5 is false.
                        if (((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage + 1) < (v!!.findViewById<View>(R.id.pdfview) as PDFView).pageCount) {
                            v!!.findViewById<PDFView>(R.id.pdfview).jumpTo((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage + 1)
                            changeNewPage(((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage + 1), file!!)
                        }

                    }
                    changeTextPage()
                }
                .onPageChange { page, pageCount ->
                    changeTextPage()
                    // The enabled states use the same bounds that the click handlers check.
                    v!!.findViewById<View>(R.id.btnBack).isEnabled = (v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage > 0
                    v!!.findViewById<View>(R.id.btnNext).isEnabled = ((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage + 1) < (v!!.findViewById<View>(R.id.pdfview) as PDFView).pageCount
                }
                .load()
        v!!.findViewById<View>(R.id.pdfvisor).visibility = View.VISIBLE
    }

    /**
     * Takes a 1-based page as a Double and truncates after subtracting one, so 3.0 jumps to index
     * 2 and 2.7 jumps to index 1.
     */
    fun changePage(page: Double) {
        (v!!.findViewById<View>(R.id.pdfview) as PDFView).jumpTo((page - 1).toInt())
        changeTextPage()

    }

    /**
     * Shows the 1-based current page, the "of" string and the total. For example, index 0 of 5
     * pages gives 1, the string, then 5.
     */
    internal fun changeTextPage() {
        (v!!.findViewById<View>(R.id.txtPages) as RobotoMedium).text = ((v!!.findViewById<View>(R.id.pdfview) as PDFView).currentPage + 1).toString() + " " + getString(R.string.of) + " " + (v!!.findViewById<View>(R.id.pdfview) as PDFView).pageCount
    }

    /**
     * Copies the body in 4096-byte chunks until read returns -1, then shows the PDF. Any exception
     * deletes the partial file, so the next changeFile downloads it again instead of opening a
     * truncated copy.
     */
    internal fun writeResponseBodyToDisk(body: ResponseBody, futureFile: java.io.File) {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            val fileReader = ByteArray(4096)


            inputStream = body.byteStream()
            outputStream = FileOutputStream(futureFile)

            while (true) {
                val read = inputStream!!.read(fileReader)
                if (read == -1) {
                    break
                }
                outputStream.write(fileReader, 0, read)
            }

            outputStream.flush()
            if (futureFile.exists()) {
                showPDF(futureFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            futureFile.delete()
        } finally {
            // Each close is wrapped on its own, so a failure closing the input still lets the
            // output close.
            try { inputStream?.close() } catch (e: Exception) { }
            try { outputStream?.close() } catch (e: Exception) { }
        }

    }

    /**
     * Multiplies the running scale by each gesture step and clamps the result to the range 0.1 to
     * 10 before applying it to both axes of the image view. For example, 8.0 times a step of 2.0
     * gives 16, which is cut to 10.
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
