package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.models.Contact
import com.gallerio.android.models.User

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Keeps its own copy of items, so later changes to the caller's list never reach this adapter or
 * its item count.
 */
class AdapterSearchContact(items: List<Contact>, private val callback: Callback, private val context:Context) : RecyclerView.Adapter<AdapterSearchContact.ViewHolder>() {


    private val contacts: ArrayList<Contact> = ArrayList()

    //Init
    init {

        //Copy items
        contacts.addAll(items)
    }


    /**
     * Return the size of your itemsData (invoked by the layout manager)
     */

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_select_contact, viewGroup, false)

        return ViewHolder(v)
    }

    /**
     * override base class
     *
     * @param holder  ViewHolder
     * @param position    Int
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //Get Contact
        val contact = contacts[position]

        // Rows must arrive sorted by name for headers to group. Row 0 always shows a header,
        // because the empty string never equals a letter.
        val prevLetter = if(position > 0){
            contacts[position-1].user.fullName.toString().substring(0, 1).toUpperCase()
        }else{
            ""
        }


        // Both initials are upper-cased before comparing, so "ann" and "Amy" share one "A" header.
        // For "Amy", "ann", "Bob", headers show on rows 0 and 2 only.
        val letter = contact.user.fullName.toString().substring(0, 1).toUpperCase()

        //Full Name
        holder.view.findViewById<Roboto>(R.id.txtContactName).text = contact.user.fullName

        holder.view.findViewById<Roboto>(R.id.txtEmail).text = contact.user.email

        holder.view.findViewById<Roboto>(R.id.txtInitial).text = letter


        //Show the section letter only when the initial changes
        if (prevLetter != letter) {
            holder.view.findViewById<TextView>(R.id.txtLetter).visibility = View.VISIBLE
            holder.view.findViewById<TextView>(R.id.txtLetter).text = letter
        }else{
            holder.view.findViewById<TextView>(R.id.txtLetter).visibility = View.GONE
        }


        // The listener is set again on every bind, so a recycled row reports the contact it now
        // shows.
        holder.view.findViewById<RelativeLayout>(R.id.btnSelectContact).setOnClickListener{callback.onSelectUser(contact.user)}

        //Glide Library
        Glide.with(context) //Context
                .load(contact.user.photoURL) //Image URL
                .diskCacheStrategy(DiskCacheStrategy.ALL) //Implicitly Caching
                .into(holder.view.findViewById<CircleImageView>(R.id.imgContact)) //ImageView

    }


    //Interface to send callbacks...
    interface Callback {
        fun onSelectUser(contact: User)
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    class ViewHolder(
            //Init View
            val view: View) : RecyclerView.ViewHolder(view)


}
