/*
 * Shows the contacts that can be added to a new group, with a letter header over the first contact
 * of each initial and an add button that is hidden for users already in membersDialog. The
 * contacts are copied once at construction, so later changes to the caller's list do not show,
 * while membersDialog is the caller's own list and is read again on every bind. Binding a row
 * compares its initial with the previous row's, and tapping add passes that row's User to the
 * Callback.
 */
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

import java.util.Locale

class AdapterAddMembersNewGroup(items: List<Contact>,
                                private val membersDialog: ArrayList<User>,
                                private val callback: Callback,
                                private val context: Context) : RecyclerView.Adapter<AdapterAddMembersNewGroup.ViewHolder>() {


    /**
     * Copy of the given items, so the row count and order stay fixed for this adapter's life.
     */
    private val contacts: ArrayList<Contact> = ArrayList(items)

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_add_member, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]
        var initialPre = ""
        if (position > 0) {
            // Row 0 keeps an empty previous initial, which never equals a one-letter initial, so
            // the first row always gets a header.
            initialPre = contacts[position - 1].user.fullName.toString().substring(0, 1).uppercase(Locale.getDefault())
        }
        // Requires a non-empty fullName, since substring(0, 1) throws on an empty string.
        val initial = contact.user.fullName.toString().substring(0, 1).uppercase(Locale.getDefault())
        holder.view.findViewById<Roboto>(R.id.txtContactName).text = contact.user.fullName
        holder.view.findViewById<Roboto>(R.id.txtEmail).text = contact.user.email
        holder.view.findViewById<Roboto>(R.id.txtInitial).text = initial
        // Show the letter header only on the first contact of each initial
        if (initialPre != initial) {
            holder.view.findViewById<TextView>(R.id.txtLetter).visibility = View.VISIBLE
            holder.view.findViewById<TextView>(R.id.txtLetter).text = initial
        } else {
            holder.view.findViewById<TextView>(R.id.txtLetter).visibility = View.GONE
        }
        holder.view.findViewById<RelativeLayout>(R.id.btnAddContact).setOnClickListener {
            callback.onAddUser(contact.user)
        }
        Glide.with(context).load(contact.user.photoURL).diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.view.findViewById<CircleImageView>(R.id.imgContact))

        // Checked on each bind, so a user added to membersDialog loses the button only after the
        // row is bound again.
        holder.view.findViewById<RelativeLayout>(R.id.btnAddContact).visibility = if (!isAddedMember(contact.user)) View.VISIBLE else View.GONE
    }

    /**
     * Matches by _id, not by object identity, scanning a copy of membersDialog, so each call costs
     * one pass over all members.
     */
    private fun isAddedMember(userSearch: User): Boolean{
        val members= ArrayList<User>()
        members.addAll(membersDialog)
        for(member in members){
            if(member._id == userSearch._id){
                return true
            }
        }
        return false
    }

    interface Callback {
        fun onAddUser(contact: User)
    }


    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    }


}
