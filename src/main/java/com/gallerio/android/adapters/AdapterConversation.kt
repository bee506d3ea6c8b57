/*
 * Shows a list of chat messages in a RecyclerView, giving each row a left, right or
 * typing-indicator layout. getItemViewType picks the type from the message id and from whether the
 * author's id matches `me`, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * fills in the text, the author photo, the time, a date header shown once per day and an optional
 * file preview. The message list is the state shared by all three methods, and setMessages
 * replaces it.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallerio.android.R
import com.gallerio.android.activities.FileActivity
import com.gallerio.android.models.Message
import com.gallerio.android.utils.Utils

import java.text.SimpleDateFormat
import java.util.Locale

class AdapterConversation(
    items: List<Message>,
    private val me: String,
    private val context: Context,
) : RecyclerView.Adapter<AdapterConversation.ViewHolder>() {

    /**
     * ArrayList(items) copies the list, so later changes to the caller's list do not reach the
     * adapter.
     */
    private var messages: ArrayList<Message> = ArrayList(items)
    /**
     * The formatted string is used as a day key: two messages whose strings match count as the
     * same day.
     */
    val formatDate = SimpleDateFormat("dd/MMMM/yy", Locale.getDefault())

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * This keeps the given list by reference, and rows only redraw once one of the adapter's
     * notify methods is called.
     */
    fun setMessages(messages: ArrayList<Message>) {
        this.messages = messages
    }

    /**
     * Type 0 is another author's message, 1 is the user's own and 2 is typing; any other value
     * also gets the typing layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(
                when (viewType) {
                    0 -> R.layout.item_left_chat
                    1 -> R.layout.item_right_chat
                    2 -> R.layout.item_typing_chat
                    else -> R.layout.item_typing_chat
                }, viewGroup, false
            )

        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        try {
            // A message with an empty id stands for the typing indicator
            return if (messages[position]._id == "") {
                2
            } else if (me == messages[position].author!!._id) {
                1
            } else {
                0
            }
        } catch (e: Exception) {
            // If the author is null, the !! throws, and so does an index outside the list; either
            // case falls back to the right-hand layout.
            return 1
        }
    }

    override fun onBindViewHolder(view: ViewHolder, position: Int) {
        val message = messages[position]
        // Typing rows are left unbound.
        if (message._id != "") {
            view.txtMessage.text = message.text
            Glide.with(context).load(message.author?.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(view.imgFoto)

            try {
                // Formats the time in 12-hour form with an AM/PM marker.
                val formatTime = SimpleDateFormat("hh:mm a")

                view.txtHour.text = formatTime.format(message.date!!)

                view.txtDate.text = formatDate.format(message.date!!)

                // The date is only shown above the first message of each day
                if (position > 0) {
                    val message = messages[position - 1]
                    val date = formatDate.format(message.date)
                    // For example, if both messages format as "03/March/24", the header is hidden.
                    // Both branches set visibility because recycled holders keep their previous
                    // state.
                    if (date == formatDate.format(messages[position].date)) {
                        view.txtDate.visibility = View.GONE
                    } else {
                        view.txtDate.visibility = View.VISIBLE
                    }
                } else {
                    view.txtDate.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // A null date throws before any text is set, so the texts are cleared to stop a
                // recycled row from showing stale values.
                if (message.date == null) {
                    view.txtHour.text = ""
                    view.txtDate.text = ""
                }
                e.printStackTrace()
            }

            if ( message.file != null ) {
                // The preview URL is Utils.hostVersion followed by "file/preview/" and the file
                // id.
                Glide.with(context).load(Utils.hostVersion + "file/preview/${message.file}")
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(view.filePreview)

                view.filePreview.visibility = View.VISIBLE
                view.filePreview.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View?) {
                        // Opens FileActivity for this file id with removal turned off.
                        val intent = Intent(context, FileActivity::class.java)
                        intent.putExtra("file", "")
                        intent.putExtra("fileId", message.file)
                        intent.putExtra("isRemovable", false)
                        context.startActivity(intent)
                    }
                })
            } else {
                // Hides a preview that a recycled row may still be showing.
                view.filePreview.visibility = View.GONE
            }
        }
    }

    /**
     * Every layout type is searched for these five view ids, including the typing layout.
     */
    class ViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val txtMessage: TextView
        val txtHour: TextView
        val txtDate: TextView
        val imgFoto: ImageView
        val filePreview: ImageView

        init {
            txtMessage = v.findViewById(R.id.txtMessage)
            txtHour = v.findViewById(R.id.txtHour)
            txtDate = v.findViewById(R.id.txtDate)
            imgFoto = v.findViewById(R.id.imgFoto)
            filePreview = v.findViewById(R.id.filePreview)
        }
    }
}
