/*
 * Shows each email string of the caller's list as a row and reports a tap on a row to the callback
 * as that row's index.
 */
package com.gallerio.android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallerio.android.R

/**
 * The list is kept by reference, not copied, so changes the caller makes to it show after a notify
 * call.
 */
class AdapterTagEmail(private val emails: ArrayList<String>, private val callback: (Int) -> Unit) : RecyclerView.Adapter<AdapterTagEmail.ViewHolder>() {


    override fun getItemCount(): Int {
        return emails.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_tag_email, viewGroup, false)

        return ViewHolder(v)
    }


    override fun onBindViewHolder(vh: ViewHolder, position: Int) {

        val email = emails[position]

        //Init Views
        vh.view.findViewById<TextView>(R.id.txtEmail).text=email

        // Passes the index held at bind time, not the holder's current adapter position.
        vh.view.setOnClickListener { callback(position) }
    }

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view)
}
