/*
 * Lists group members, showing each contact's name, email, capitalized initial, photo, admin badge
 * and status dot. The delete button is shown only when the app's current user invited that contact
 * and the contact is not its own inviter. Pressing it hands the contact and its bound position to
 * the callback.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactStatus

import de.hdodenhof.circleimageview.CircleImageView

class AdapterMembers(items: ArrayList<Contact>, private val context: Context, private val callback: Callback?) : RecyclerView.Adapter<AdapterMembers.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    interface Callback {
        fun onDeleteMember(contact: Contact, position: Int)
    }

    /**
     * The member list is copied from the constructor argument, so the caller's list is not changed
     * through this adapter.
     */
    private val contacts: ArrayList<Contact> = ArrayList(items)

    override fun getItemCount() = contacts.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_member, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]
        holder.view.findViewById<Roboto>(R.id.txtMemberName).text = contact.user.fullName
        holder.view.findViewById<Roboto>(R.id.txtMemberEmail).text = contact.user.email
        // The admin badge appears when the contact was invited by its own user, meaning invitedBy
        // equals that user's id.
        holder.view.findViewById<Roboto>(R.id.txtMemberAdmin).visibility = if(contact.invitedBy == contact.user._id) View.VISIBLE else View.GONE

        // This is the uppercased first character of the full name, so "sam" gives "S".
        val firstLetter = contact.user.fullName.toString().substring(0, 1).toUpperCase()

        holder.view.findViewById<Roboto>(R.id.txtInitial).text = firstLetter

        // The photo is loaded from the user's photoURL and cached on disk in both source and
        // transformed form.
        Glide.with(context)
            .load(contact.user.photoURL)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.view.findViewById<CircleImageView>(R.id.imgMember))

        // The status dot is tinted only when a status is present. ONLINE maps to green, AWAY to
        // orange, and OFFLINE keeps the gray default.
        if(contact.status != null){
            var color = "#A8ACBA"

            when (contact.status){
                ContactStatus.ONLINE -> color = "#2ED87A"
                ContactStatus.OFFLINE -> color = "#A8ACBA"
                ContactStatus.AWAY -> color = "#DE7428"
            }

            ViewCompat.setBackgroundTintList(holder.view.findViewById<TextView>(R.id.txtStatusColor),
                ColorStateList.valueOf(Color.parseColor(color)));
        }

        // The position captured at bind time is what the callback receives.
        holder.view.findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
            callback!!.onDeleteMember(contact, position)
        }

        if (contact.invitedBy == MyApplication.user._id) {
            holder.view.findViewById<ImageView>(R.id.btnDelete).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<ImageView>(R.id.btnDelete).visibility = View.GONE
        }

        // This assignment decides the final visibility. For example, with the current user id u1,
        // invitedBy u1 and a contact user u2, the button shows; with a contact user of u1 it is
        // hidden.
        holder.view.findViewById<ImageView>(R.id.btnDelete).visibility =
            if (
                contact.invitedBy == MyApplication.user._id &&
                contact.invitedBy != contact.user._id
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

    }
}
