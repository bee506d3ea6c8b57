package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.gallerio.android.R
import com.gallerio.android.models.File
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.utils.Utils
import kotlinx.android.synthetic.main.dialog_info_file.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DialogInfoFile : BottomSheetDialogFragment() {

    private var v: View? = null
    /**
     * setFile must run before the view is created; it also keeps the file in the arguments, from
     * which a sheet that the system re-creates takes it back.
     */
    private lateinit var file: File

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.dialog_info_file, container, false)
        if (!::file.isInitialized) file = Gson().fromJson(requireArguments().getString("file"), File::class.java)

        v!!.txtSize.text = Utils.humanReadableByteCount(file.size.toLong())
        v!!.txtName.text = file.name

        val created = file.created

        // Reformat the stored creation timestamp for display
        val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // 'Z' is a quoted literal, so the stored UTC time is read through the format's zone. Output
        // uses the device's zone, a 12-hour clock with AM/PM and the full month name in its locale.
        val outFormat = SimpleDateFormat("dd MMMM yyyy, hh:mm a", Locale.getDefault())

        // Throws ParseException if created does not match the input pattern.
        val date = inFormat.parse(created)
        val calendar = Calendar.getInstance()
        calendar.time = date

        v!!.txtDate.text = outFormat.format(calendar.time)

        // Any type other than DOCUMENT or VIDEO shows the image info.
        when (file.fileType) {
            FileType.DOCUMENT -> {
                v!!.txtInfoPdf.visibility = View.VISIBLE
            }

            FileType.VIDEO ->{
                v!!.txtInfoVideo.visibility = View.VISIBLE
            }

            else -> {
                v!!.txtInfoImage.visibility = View.VISIBLE
            }
        }



        return v
    }

    private fun closeDialog(){
        dismiss()
    }

    fun setFile(file: File):DialogInfoFile{
        this.file = file
        arguments = Bundle().apply { putString("file", Gson().toJson(file)) }
        return this
    }
}
