/*
 * Shows up to six contacts in item_contact_home rows with name, email, initial, avatar and a
 * status tint, and forwards row and call-button taps to the caller's Callback. The adapter keeps
 * its own list, which setContacts replaces whole and animateTo reconciles in place. animateTo
 * removes, inserts and moves entries matched by equals(), refreshing the whole list after each
 * step. getItemCount limits the rows shown, while the stored list stays complete.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansSemiBold
import com.custom.font.Roboto
import com.custom.font.RobotoMedium
import com.gallerio.android.R
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactStatus
import de.hdodenhof.circleimageview.CircleImageView

class AdapterContactsHome(items: List<Contact>, private val callback: Callback, private val context: Context) : RecyclerView.Adapter<AdapterContactsHome.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Read once at inflation from the layout's end padding, and later applied to all four
         * sides to undo the last-row padding.
         */
        val padding = view.paddingEnd
    }

    private var contacts: ArrayList<Contact> = ArrayList(items)

    interface Callback {
        fun onClick(contact: Contact, view: View)
        fun onCall(contact: Contact)
    }

    fun setContacts(contacts: List<Contact>){
        // Copies the list, so the caller's later changes to it are not seen.
        this.contacts = ArrayList(contacts)
        notifyDataSetChanged()
    }

    /**
     * Reconciles in three passes: for example, [A,B,C] to [C,A,D] gives [A,C], then [A,C,D], then
     * [C,A,D]. It runs on the full list, so a reorder can change which six contacts appear.
     */
    fun animateTo(models: List<Contact>) {
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }

    private fun applyAndAnimateRemovals(newModels: List<Contact>) {
        // Walks backwards so that each removal leaves the indices still to be visited unchanged.
        for (i in contacts.indices.reversed()) {
            val model = contacts[i]
            if (!newModels.contains(model)) {
                removeItem(i)
            }
        }
    }

    /**
     * With distinct contacts, every model before index i is present by the time i is reached, so i
     * stays within the list size.
     */
    private fun applyAndAnimateAdditions(newModels: List<Contact>) {
        var i = 0
        val count = newModels.size
        while (i < count) {
            val model = newModels[i]
            if (!contacts.contains(model)) {
                addItem(i, model)
            }
            i++
        }
    }

    private fun applyAndAnimateMovedItems(newModels: List<Contact>) {
        for (toPosition in newModels.indices.reversed()) {
            val model = newModels[toPosition]
            val fromPosition = contacts.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    private fun removeItem(position: Int): Contact {
        notifyDataSetChanged()
        return contacts.removeAt(position)
    }

    private fun addItem(position: Int, model: Contact) {
        contacts.add(position, model)
        notifyDataSetChanged()
    }

    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = contacts.removeAt(fromPosition)
        contacts.add(toPosition, model)
        notifyDataSetChanged()
    }

    // At most six contacts are shown on the home screen
    override fun getItemCount(): Int = if (contacts.size > 5) 6 else contacts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact_home, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]

        holder.itemView.findViewById<RobotoMedium>(R.id.txt_contact_name).text = contact.user.fullName
        holder.itemView.findViewById<NunitoSansSemiBold>(R.id.txt_email).text = contact.user.email
        // An empty fullName gives an empty initial.
        holder.itemView.findViewById<Roboto>(R.id.txtInitial).text = contact.user.fullName.toString().take(1).toUpperCase()

        Glide.with(context)
                .load(contact.user.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.img_contact))

        // Only the last visible row gets 45 px of end padding. Other rows get the layout's own
        // padding back, so a recycled view does not keep it.
        if (position == itemCount - 1) {
            holder.itemView.setPaddingRelative(0, 0, 45, 0)
        } else {
            holder.itemView.setPaddingRelative(holder.padding, holder.padding, holder.padding, holder.padding)
        }

        // A null status clears the tint from an earlier bind.
        contact.status?.let {
            // The when must cover every ContactStatus, so a new status needs a colour branch here.
            val color = when (it) {
                ContactStatus.ONLINE -> "#2ED87A"
                ContactStatus.OFFLINE -> "#A8ACBA"
                ContactStatus.AWAY -> "#DE7428"
            }
            ViewCompat.setBackgroundTintList(holder.itemView.findViewById<TextView>(R.id.txt_connect), ColorStateList.valueOf(Color.parseColor(color)))
        } ?: ViewCompat.setBackgroundTintList(holder.itemView.findViewById<TextView>(R.id.txt_connect), null)

        // The call button has its own listener and reports only the contact.
        holder.itemView.findViewById<LinearLayout>(R.id.btn_call).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onCall(contact)
            }
        })

        // A tap on the whole row passes the avatar view with the contact. Each bind replaces the
        // listener from the row's previous contact.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onClick(contact,holder.itemView.findViewById<CircleImageView>(R.id.img_contact))
            }
        })
    }

}
