/*
 * Renders a list of File items as grid cells, each showing the name, a type icon and a
 * server-loaded preview image. animateTo reconciles the held list with a new one in three passes
 * (removals, additions, moves), and each pass refreshes the whole list. When a parent
 * AdapterLibraryDay is given, selection state lives in the parent's shared selectable id list, so
 * selections made in different day groups end up in one place. A long press toggles selection. A
 * tap toggles selection only once that list is non-empty; otherwise the tap is reported through
 * callback.onClick. Without a parent, a tap always goes to onClick, and a long press only fires
 * onSelectedFiles.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.models.File
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.utils.Utils

class AdapterLibrary(items: ArrayList<File>, private val callback: Callback, private val context: Context, private val parentAdapter: AdapterLibraryDay? = null, private val isForCall: Boolean = false) : RecyclerView.Adapter<AdapterLibrary.ViewHolder>() {

    /**
     * The constructor list is copied, so removals, additions and moves here do not change the
     * caller's list.
     */
    private val files: MutableList<File> = ArrayList(items)

    /**
     * The pass order matters. For example, with files [A,B,C] and models [C,A,D], removals give
     * [A,C], additions insert D at index 2 giving [A,C,D], and the move pass shifts A from 0 to 1,
     * ending with [C,A,D].
     */
    fun animateTo(models: List<File>) {
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private fun applyAndAnimateRemovals(newModels: List<File>) {
        /**
         * This walks from the end so that removeAt does not shift the indices of entries not yet
         * checked.
         */
        for (i in files.size - 1 downTo 0) {
            val model = files[i]
            if (!newModels.contains(model)) {
                removeItem(i)
            }
        }
    }

    /**
     * Each missing model is inserted at its index in newModels. Because removals already ran,
     * these indices line up with the target order. Membership is decided by File equality.
     */
    private fun applyAndAnimateAdditions(newModels: List<File>) {
        var i = 0
        val count = newModels.size
        while (i < count) {
            val model = newModels[i]
            if (!files.contains(model)) {
                addItem(i, model)
            }
            i++
        }
    }

    /**
     * This walks target positions from last to first and moves any model whose current index
     * differs from its target index.
     */
    private fun applyAndAnimateMovedItems(newModels: List<File>) {
        for (toPosition in newModels.indices.reversed()) {
            val model = newModels[toPosition]
            val fromPosition = files.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    private fun removeItem(position: Int): File {
        val model = files.removeAt(position)
        notifyDataSetChanged()
        return model
    }

    private fun addItem(position: Int, model: File) {
        files.add(position, model)
        notifyDataSetChanged()
    }

    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = files.removeAt(fromPosition)
        files.add(toPosition, model)
        notifyDataSetChanged()
    }

    override fun getItemCount() = files.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_file, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Listeners are set again on every bind, because recycled holders would otherwise keep
     * closures over a previous file.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]

        val txtFileName = holder.view.findViewById<Roboto>(R.id.txt_file_name)
        txtFileName.text = file.name

        // The long press flips the btnSelected indicator and adds or removes the file id in the
        // parent's shared list. It then reports the change even when there is no parent.
        holder.view.setOnLongClickListener {
            if(parentAdapter != null) {
                if (holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility == View.VISIBLE) {
                    holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility = View.GONE
                    parentAdapter.selectable.remove(file._id)
                } else {
                    holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility = View.VISIBLE
                    parentAdapter.selectable.add(file._id)
                }
            }
            callback.onSelectedFiles()
            return@setOnLongClickListener true
        }

        // The indicator is restored from the shared list, since a recycled view still carries the
        // visibility from its previous file.
        if(parentAdapter != null) {
            if(parentAdapter.selectable.indexOf(file._id) != -1) {
                holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility = View.VISIBLE
            } else {
                holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility = View.GONE
            }
        }

        val imgType = holder.view.findViewById<ImageView>(R.id.img_type)
        // The generic file icon is kept for any type other than IMAGE, MODEL or VIDEO.
        var res = R.drawable.ic_file

        if (file.fileType == FileType.IMAGE)
            res = R.drawable.ic_image
        else if (file.fileType == FileType.MODEL)
            res = R.drawable.ic_model
        else if(file.fileType == FileType.VIDEO)
            res = R.drawable.ic_video

        imgType.setImageDrawable(context.getDrawable(res))

        val img_preview = holder.view.findViewById<ImageView>(R.id.img_preview)


        // The preview URL is Utils.hostVersion followed by "file/preview/" and the file id. The
        // placeholder shows until loading finishes, and DiskCacheStrategy.ALL caches both the
        // source and the transformed image on disk.
        Glide.with(context)
            .load(Utils.hostVersion + "file/preview/${file._id}")
            .placeholder(R.drawable.placeholder_library)
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(img_preview)

        Log.i("glidePreview", Utils.hostVersion + "file/preview/${file._id}")

        // While the parent's selection is non-empty the adapter is in selection mode, so a tap
        // toggles selection instead of opening the file.
        holder.view.setOnClickListener {
            if(parentAdapter != null) {
                if (parentAdapter.selectable.isEmpty()) {
                    callback.onClick(file)
                } else {
                    if (holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility == View.VISIBLE) {
                        holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility = View.GONE
                        parentAdapter.selectable.remove(file._id)
                    } else {
                        holder.view.findViewById<LinearLayout>(R.id.btnSelected).visibility = View.VISIBLE
                        parentAdapter.selectable.add(file._id)
                    }
                    callback.onSelectedFiles()
                }
            } else {
                callback.onClick(file)
            }
        }
    }

    /**
     * This is implemented by AdapterLibraryDay. onSelectedFiles carries no data, because the
     * parent already holds the selected ids.
     */
    interface Callback {
        fun onClick(file: File)
        fun onSelectedFiles()
    }
}
