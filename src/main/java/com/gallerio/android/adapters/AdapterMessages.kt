/*
 * Binds Message objects to item_message rows, showing the author's photo through Glide and the
 * message text. The list is a public var that can be replaced through setMessages or through the
 * property setter.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallerio.android.R
import com.gallerio.android.models.Message

import de.hdodenhof.circleimageview.CircleImageView

/**
 * JvmName renames the generated setter so it does not clash with setMessages on the JVM.
 */
class AdapterMessages(@set:JvmName("updateMessages") var messages: List<Message>, private var context: Context) : RecyclerView.Adapter<AdapterMessages.ViewHolder>() {

    override fun getItemCount(): Int {
        return messages.size
    }

    fun setMessages(items: List<Message>) {
        // Only swaps the reference; no notify call is made here.
        this.messages = items
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_message, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val message = messages[position]
        Glide.with(context)
                .load(message.author!!.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.v.findViewById<CircleImageView>(R.id.imgContact))

        holder.v.findViewById<TextView>(R.id.txt_msg_shadow).text = message.text

    }

    class ViewHolder(val v: View) : RecyclerView.ViewHolder(v)
}
