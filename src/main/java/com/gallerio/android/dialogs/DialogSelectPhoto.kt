/*
 * A bottom sheet that gets an image from the gallery or the camera and either hands it to
 * CallbackImage as a Base64 JPEG, or, when files is true, hands raw Uris to CallbackFiles. A
 * button click passes a permission check, then galleryIntent or cameraIntent starts an activity
 * for result. onActivityResult sends each request code to its own path: gallery bitmaps go through
 * onSelectFromGalleryResult and setBitmapConvert to viewImage, which encodes the image, calls the
 * callback and dismisses. mCurrentPhotoPath carries the camera file from cameraIntent to the
 * result, and base64 carries the encoded image to the Save button. The callback for the chosen
 * mode must be set beforehand, because it is dereferenced with !!.
 */
package com.gallerio.android.dialogs

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.services.Permissions
import com.gallerio.android.services.takePhoto.UploadImage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * When files is false, results arrive as Base64 through CallbackImage. When it is true, both the
 * gallery button (through the document picker) and the camera deliver Uris through CallbackFiles.
 */
class DialogSelectPhoto(val files: Boolean = false) : BottomSheetDialogFragment() {

    private var v: View? = null
    private var userChoosenTask: String? = null

    /**
     * These three request codes tell the activities started for result apart when onActivityResult
     * compares requestCode.
     */
    private var REQUEST_CAMERA = 0
    private val SELECT_FILE = 1
    private val SELECT_ALL_FILES = 2

    /**
     * Stays empty until viewImage encodes an image, and the Save button does nothing while it is
     * empty.
     */
    private var base64: String = ""
    /**
     * Absolute path of the camera's target file. createImageFile sets it before the camera starts,
     * and the REQUEST_CAMERA branch reads it back.
     */
    var mCurrentPhotoPath = ""

    private var callbackImage: CallbackImage? = null
    private var callbackFiles: CallbackFiles? = null

    companion object {
        private val REQUEST_CODE_ASK_PERMISSIONS = 13223
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.dialog_select_photo, container, false)


        // If WRITE_EXTERNAL_STORAGE is refused, the denial reaches onRequestPermissionsResult,
        // which dismisses the sheet.
        Permissions.checkWrite(activity!!)
        v!!.findViewById<LinearLayout>(R.id.btn_select_gallery).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                userChoosenTask = "Seleccionar imagen"
                // When checkStorage returns false nothing starts here. galleryIntent is reached
                // later from onRequestPermissionsResult if READ_EXTERNAL_STORAGE is granted.
                if (Permissions.checkStorage(activity!!))
                    galleryIntent()
            }
        })

        v!!.findViewById<LinearLayout>(R.id.btn_take_photo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                userChoosenTask = "Tomar fotografia"
                // The same deferral applies: cameraIntent runs from onRequestPermissionsResult
                // once CAMERA is granted.
                if (Permissions.checkCamera(activity!!))
                    cameraIntent()
            }
        })

        v!!.findViewById<TextView>(R.id.btnSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (base64 != "") {
                    callbackImage!!.onSaveImage(base64)
                    dismiss()
                }
            }
        })

        v!!.findViewById<TextView>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        })

        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled picker or camera, closes the sheet
        // without calling either callback.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                // ACTION_GET_CONTENT returns one pick in data.data or several in clipData, and
                // each clip item is converted in turn.
                if (data!!.data != null) {
                    onSelectFromGalleryResult(data.data)
                } else if (data.clipData != null) {
                    val mClipData = data.clipData
                    for (i in 0 until mClipData!!.itemCount) {
                        val item = mClipData.getItemAt(i)
                        onSelectFromGalleryResult(item.uri)
                    }
                }
            } else if (requestCode == SELECT_ALL_FILES) {
                // The sheet is dismissed before the callback runs. If no data or Uri comes back,
                // the callback still gets an empty list.
                dismiss()
                val files = ArrayList<Uri>()
                var uri: Uri? = null
                if (data != null) {
                    uri = data.data
                    if (uri != null) {
                        Log.i("DialogSelectPhoto", "Uri: $uri")
                        files.add(uri!!)
                    }
                }
                callbackFiles!!.onSelectFiles(files)
            } else if (requestCode == REQUEST_CAMERA) {
                // ACTION_IMAGE_CAPTURE writes to the EXTRA_OUTPUT file that cameraIntent prepared,
                // so the photo is read from mCurrentPhotoPath and not from data.
                val file = File(mCurrentPhotoPath)
                if (files) {
                    dismiss()
                    val files = ArrayList<Uri>()
                    // In files mode the photo file is kept and exposed as a content Uri. In image
                    // mode it is decoded and then deleted.
                    val uri = getImageContentUri(file)
                    files.add(uri)
                    callbackFiles!!.onSelectFiles(files)
                } else {
                    if (file.exists()) {
                        val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, Uri.fromFile(file))
                        file.delete()
                        setBitmapConvert(bitmap)
                    }
                }
            }
        } else {
            dismiss()
        }
    }

    /**
     * Exceptions while loading are only printed, so base64 keeps its value and the sheet stays
     * open.
     */
    private fun onSelectFromGalleryResult(data: Uri?) {
        var bm: Bitmap? = null
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, data)
                setBitmapConvert(bm)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    @Throws(Exception::class)
    private fun createImageFile(): File {
        // The prefix becomes JPEG_ plus a yyyyMMdd_HHmmss stamp plus an underscore. createTempFile
        // adds a unique suffix and .jpg inside the app's external Pictures folder.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val image = File.createTempFile(
            imageFileName,
            ".jpg",
            activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Writes the bitmap at JPEG quality 100 to the public Pictures directory, named by the current
     * epoch milliseconds plus .jpg. It then decodes that file back and passes the result to
     * viewImage.
     */
    private fun setBitmapConvert(bm: Bitmap) {

        var now = Calendar.getInstance()
        var bitMapName = now.getTimeInMillis().toString() + ".jpg"
        var rutaSaldr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        val destinationFile = rutaSaldr!!.absolutePath + "/" + bitMapName
        val file = File(destinationFile)
        var baos = ByteArrayOutputStream()
        bm!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        try {
            file.createNewFile()
            val fos = FileOutputStream(file)
            fos.write(baos.toByteArray())
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
            file.delete()
            viewImage(bm)
            return
        }


        val archivo = File(destinationFile)
        if (archivo.exists()) {
            var bitmapFinal = BitmapFactory.decodeFile(archivo!!.getAbsolutePath())
            viewImage (bitmapFinal)
            // The temporary file is removed once it has been decoded. If the write failed, the
            // original bitmap is used instead.
            File(destinationFile).delete()
        }
    }

    /**
     * Scales the bitmap through UploadImage.compressImage and re-encodes it as JPEG at quality 80.
     * Base64.DEFAULT inserts line breaks into the string. The image is then previewed in imgShow,
     * sent to CallbackImage and the sheet dismissed, so the first finished image closes the sheet.
     */
    private fun viewImage (bitmapFinal: Bitmap) {
        val bitmap = UploadImage.compressImage(bitmapFinal)
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val imageBytes = baos.toByteArray()
        base64 = Base64.encodeToString(imageBytes, Base64.DEFAULT)

        view!!.findViewById<ImageView>(R.id.imgShow).setImageBitmap(bitmap)
        if (base64 != "") {
            callbackImage!!.onSaveImage(base64)
            dismiss()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Each branch reads only the first grant result. Granting read storage or camera resumes
        // the action its button attempted, while granting write storage does nothing further.
        when (requestCode) {

            Permissions.READ_EXTERNAL_STORAGE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                galleryIntent()
            } else {
                Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show()
            }
            Permissions.CAMERA -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraIntent()
            } else {
                Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show()
            }
            Permissions.WRITE_EXTERNAL_STORAGE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show()
                dismiss()
            }
        }
    }

    private fun galleryIntent() {
        if(files)
            filesIntent()
        else{
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // The chooser wraps the image picker, and its result comes back under SELECT_FILE.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), SELECT_FILE)
        }
    }

    private fun filesIntent(){
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        startActivityForResult(intent, SELECT_ALL_FILES)


    }

    private fun cameraIntent() {

        // createImageFile must run before the intent is built. It creates the empty target file
        // and records mCurrentPhotoPath for onActivityResult.
        val photoURI = FileProvider.getUriForFile(
            activity!!, activity!!.packageName,
           createImageFile()
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // Gives the camera app a temporary grant on photoURI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivityForResult(intent, REQUEST_CAMERA)

    }

    private fun getImageContentUri(imageFile: File): Uri {

        // Wraps the file in a content Uri through FileProvider under this fixed authority.
        return (FileProvider.getUriForFile(context!!, "com.gallerio.android.fileprovider", imageFile))

    }

    /**
     * Returns this so the call can be chained before show().
     */
    fun setCallback(callbackImage: CallbackImage): DialogSelectPhoto {
        this.callbackImage = callbackImage
        return this
    }

    fun setFilesCallback(callbackFiles: CallbackFiles): DialogSelectPhoto {
        this.callbackFiles = callbackFiles
        return this
    }

    interface CallbackImage {
        fun onSaveImage(base64: String)
    }

    interface CallbackFiles {
        /**
         * Receives the picked document or camera Uris. The list is empty when nothing came back.
         */
        fun onSelectFiles(files: ArrayList<Uri>)
    }
}
