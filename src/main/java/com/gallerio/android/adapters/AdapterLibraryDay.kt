/*
 * Shows files grouped by day: each row has a localized day header and a nested four-column grid
 * driven by an AdapterLibrary for that day's files. Every nested adapter receives this adapter as
 * its parent, so all of them read and change the same selectable id list, and each selection
 * change is forwarded with that list through callback.onSelectedFiles. Tapping a file opens
 * FileActivity when write-storage permission is granted; otherwise permission is requested and the
 * tapped id is remembered in fileId. Taps do nothing when isForCall is true.
 */
package com.gallerio.android.adapters

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.custom.font.RobotoMedium
import com.gallerio.android.R
import com.gallerio.android.activities.FileActivity
import com.gallerio.android.models.File
import com.gallerio.android.models.FileDay

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdapterLibraryDay(
    items: ArrayList<FileDay>,
    private val callback: Callback,
    private val context: Context,
    private val isRemovable: Boolean = false,
    private var isForCall: Boolean = false
) :
    RecyclerView.Adapter<AdapterLibraryDay.ViewHolder>() {

    /**
     * This is a copy of the constructor list, so the caller's list is never changed through this
     * adapter.
     */
    private val files: MutableList<FileDay> = ArrayList(items)
    /**
     * This holds the id of the file tapped while storage permission was missing. It is set just
     * before the permission request.
     */
    private var fileId: String? = null

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

     /**
      * These are the ids of the selected files across all day groups. Nested AdapterLibrary
      * instances add to and remove from this list directly.
      */
     var selectable =  ArrayList<String>()

    override fun getItemCount() = files.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_file_day, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * This field is replaced on every bind, so it refers only to the nested adapter of the most
     * recently bound day row.
     */
    private var adapter: AdapterLibrary? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]
        // The day string is parsed with the fixed yyyy-MM-dd pattern, and the result is non-null
        // only when it matches.
        val df: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date: Date? = df.parse(file.day)

        // The MMMMd skeleton yields the locale's own ordering of the full month name and the day
        // number for the header.
        val format: String = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMd")
        val fmDay = SimpleDateFormat(format, Locale.getDefault())
        val strDate: String = fmDay.format(date!!)

        val txtFileDay = holder.view.findViewById<RobotoMedium>(R.id.txtFileDay)
        txtFileDay.text = strDate

        // Passing this as the parent is what makes the nested grid share the selectable list.
        adapter = AdapterLibrary(
            file.files,
            object : AdapterLibrary.Callback {
                override fun onSelectedFiles() {
                    callback.onSelectedFiles(selectable)
                }

                override fun onClick(file: File) {
                    if (!isForCall) {
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            val intent = Intent(context, FileActivity::class.java)
                            intent.putExtra("fileId", file._id)
                            intent.putExtra("isRemovable", isRemovable)
                            context.startActivity(intent)
                        } else {
                            fileId = file._id
                            // The cast requires context to be an Activity. That Activity receives
                            // the result under request code 127.
                            ActivityCompat.requestPermissions(
                                context as Activity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                127
                            )
                        }
                    }
                }

            }, context, this
        )


        // A new GridLayoutManager with four columns is attached on each bind, together with the
        // fresh nested adapter.
        holder.view.findViewById<RecyclerView>(R.id.recyclerviewLibrary).layoutManager =
            GridLayoutManager(context, 4)
        holder.view.findViewById<RecyclerView>(R.id.recyclerviewLibrary).adapter = adapter
    }

    interface Callback {
        fun onSelectedFiles(selectFilesId: ArrayList<String>)
    }
}
