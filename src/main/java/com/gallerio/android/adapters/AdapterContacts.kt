/*
 * Shows a list of contacts in a RecyclerView, keeping its own copy of the list and filling one
 * item_contact row per entry. animateTo brings that copy in line with a new list in three passes:
 * removals, then additions, then moves. Each single change calls notifyDataSetChanged, so the
 * whole list is redrawn each time. Binding sets the name, email, initial, favourite star, section
 * letter, deleted state, photo and status tint. It sends taps to the Callback or to Utils helpers.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansSemiBold
import com.custom.font.Roboto
import com.custom.font.RobotoBold
import com.custom.font.RobotoMedium
import com.custom.view.SwipeLayout
import com.gallerio.android.R
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactStatus
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import de.hdodenhof.circleimageview.CircleImageView

class AdapterContacts(items: List<Contact>, private val callback: AdapterContacts.Callback, private val context: Context) : RecyclerView.Adapter<AdapterContacts.ViewHolder>() {
    /**
     * A copy of items, so adds, removes and moves never touch the caller's list; every adapter
     * position indexes this list.
     */
    private val contacts: ArrayList<Contact> = ArrayList(items)

    /**
     * Matching uses contains and indexOf, so it depends on Contact's equals. Example: contacts
     * [A,B,C] and models [C,A,D]. Removals leave [A,C]. Additions insert D at 2, giving [A,C,D].
     * Moves put A at 1, giving [C,A,D].
     */
    fun animateTo(models: List<Contact>) {
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }

    private fun applyAndAnimateRemovals(newModels: List<Contact>) {
        // Walks backwards so that removing index i does not shift the indexes still to be checked.
        var i = contacts.size - 1

        while (i >= 0) {
            if (!newModels.contains(contacts[i])) {
                removeItem(i)
            }
            i--
        }
    }

    private fun applyAndAnimateAdditions(newModels: List<Contact>) {
        var i = 0
        val count = newModels.size

        while (i < count) {
            val model = newModels[i]
            if (!contacts.contains(model)) {
                // Inserts at the model's index in the new list. With distinct models every earlier
                // model is already present by now, so i never exceeds the current size.
                addItem(i, model)
            }
            i++
        }
    }

    private fun applyAndAnimateMovedItems(newModels: List<Contact>) {
        // Fills positions from the end. Once contacts holds exactly the new models, any model that
        // is out of place sits before toPosition, so moving it leaves the tail that is already
        // placed untouched.
        var toPosition = newModels.size-1
        while (toPosition >= 0)
        {
            val model = newModels[toPosition]
            val fromPosition = contacts.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
            toPosition--
        }
    }

    /**
     * Returns the removed contact; the removal pass ignores it.
     */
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

    override fun getItemCount(): Int {
        return contacts.size
    }

    /**
     * The second argument is the view type; a single layout is used, so it plays no part.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): AdapterContacts.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_contact, viewGroup, false)
        return AdapterContacts.ViewHolder(view)
    }

    /**
     * Rows are recycled, so each branch sets both the shown and hidden states and the tint is
     * cleared first. That way nothing from a contact bound earlier carries over.
     */
    override fun onBindViewHolder(holder_: AdapterContacts.ViewHolder, position: Int) {
        try {
            val contact = contacts[position]
            // This is the previous row's initial, or empty for the first row, so the first row
            // shows its letter whenever its own initial is non-empty. Example: "Anna", "Alex",
            // "Ben" shows A above Anna, nothing above Alex and B above Ben.
            val first: String = if (position > 0) {
                contacts[position - 1].user!!.fullName.toString().take(1).toUpperCase()
            } else {
                ""
            }
            // Takes the first character of the name; an empty name gives an empty initial. Any
            // exception below clears this row's text and click handlers.
            val second = contact.user!!.fullName.toString().take(1).toUpperCase()

            holder_.view.findViewById<RobotoMedium>(R.id.txtContactName).text = contact.user!!.fullName
            holder_.view.findViewById<NunitoSansSemiBold>(R.id.txtEmail).text = contact.user!!.email
            holder_.view.findViewById<Roboto>(R.id.txtInitial).text = second

            if(contact.favorite){
                holder_.view.findViewById<ImageButton>(R.id.favoriteButton).setImageDrawable(context.getDrawable(R.drawable.ic_star_favorite))
            }else{
                holder_.view.findViewById<ImageButton>(R.id.favoriteButton).setImageDrawable(context.getDrawable(R.drawable.ic_star_border_vector))
            }


            // Uppercasing both initials means "anna" after "Alex" shares the A header.
            if (first != second) {
                holder_.view.findViewById<RobotoBold>(R.id.txtLetter).visibility = View.VISIBLE
                holder_.view.findViewById<RobotoBold>(R.id.txtLetter).text = second
            } else {
                holder_.view.findViewById<RobotoBold>(R.id.txtLetter).visibility = View.GONE
            }

            // A drag edge of 0 drops the card elevation to -1. Any other value raises it to 10 and
            // brings the row to the front, so the swiped card draws above its neighbours.
            holder_.view.findViewById<SwipeLayout>(R.id.swipeLayout).setOnPositionChanged { mDragEdge ->
                if (mDragEdge == 0) {
                    holder_.view.findViewById<CardView>(R.id.cardViewContact).cardElevation = -1f
                } else {
                    holder_.view.findViewById<CardView>(R.id.cardViewContact).cardElevation = 10f
                    holder_.view.bringToFront()
                }
            }
            // The card and the whole row both send onClick, passing the avatar image view along
            // with the contact.
            holder_.view.findViewById<CardView>(R.id.cardViewContact).setOnClickListener {
                callback.onClick(contact, holder_.view.findViewById<CircleImageView>(R.id.imgContact))
            }

            holder_.view.setOnClickListener {
                callback.onClick(contact, holder_.view.findViewById<CircleImageView>(R.id.imgContact))
            }

            // Comparing with true treats a null flag as not deleted. A deleted row shows
            // lnrDeleted in place of the swipe layout.
            if (contact.deleted==true) {
                holder_.view.findViewById<LinearLayout>(R.id.lnrDeleted).visibility = View.VISIBLE
                holder_.view.findViewById<SwipeLayout>(R.id.swipeLayout).visibility = View.GONE
            } else {
                holder_.view.findViewById<SwipeLayout>(R.id.swipeLayout).visibility = View.VISIBLE
                holder_.view.findViewById<LinearLayout>(R.id.lnrDeleted).visibility = View.GONE
            }

            // Passes the position this row had when it was bound.
            holder_.view.findViewById<ImageButton>(R.id.deleteButton).setOnClickListener { callback.onDelete(contact, position) }

            // DiskCacheStrategy.ALL makes Glide keep both the downloaded and the transformed image
            // on disk.
            Glide.with(context).load(contact.user!!.photoURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder_.view.findViewById<ImageView>(R.id.imgContact) as CircleImageView)

            // The connection indicator is only tinted when the contact has a known status
            ViewCompat.setBackgroundTintList(holder_.view.findViewById<TextView>(R.id.txt_connect), null)
            contact.status?.let {
                // The when has no else branch, so every ContactStatus value must have a colour
                // here for this to compile.
                val connectColor = when (it) {
                    ContactStatus.ONLINE -> "#2ED87A"
                    ContactStatus.OFFLINE -> "#A8ACBA"
                    ContactStatus.AWAY -> "#DE7428"
                }
                ViewCompat.setBackgroundTintList(holder_.view.findViewById<TextView>(R.id.txt_connect), ColorStateList.valueOf(Color.parseColor(connectColor)))
            }

            holder_.view.findViewById<ImageView>(R.id.btn_call).setOnClickListener {
                callback.onCall(contact)
            }

            holder_.view.findViewById<ImageView>(R.id.btnChat).setOnClickListener {
                // Opens a conversation through Utils with the contact user's id.
                Utils.createConversation(context, contact.user!!._id!!)
            }

            holder_.view.findViewById<ImageButton>(R.id.favoriteButton).setOnClickListener {
                val favoriteImageView = holder_.view.findViewById<ImageButton>(R.id.favoriteButton)
                // Toggling the favourite goes through Utils.setFavorite with the button and a
                // Services client built from HttpClient on each tap.
                Utils.setFavorite(contact, favoriteImageView as ImageView, context, HttpClient.instance(context).create(Services::class.java))
            }
        } catch (e: Exception) {
            // The exception is only printed; the row stays on screen with empty text.
            e.printStackTrace()
            holder_.view.findViewById<RobotoMedium>(R.id.txtContactName).text = ""
            holder_.view.findViewById<NunitoSansSemiBold>(R.id.txtEmail).text = ""
            holder_.view.findViewById<Roboto>(R.id.txtInitial).text = ""
            holder_.view.setOnClickListener(null)
            holder_.view.findViewById<CardView>(R.id.cardViewContact).setOnClickListener(null)
            holder_.view.findViewById<ImageButton>(R.id.deleteButton).setOnClickListener(null)
            holder_.view.findViewById<ImageView>(R.id.btn_call).setOnClickListener(null)
            holder_.view.findViewById<ImageView>(R.id.btnChat).setOnClickListener(null)
            holder_.view.findViewById<ImageButton>(R.id.favoriteButton).setOnClickListener(null)
        }

    }

    /**
     * Implemented by the host screen; this adapter calls onClick, onCall and onDelete from row
     * taps.
     */
    interface Callback {
        fun onClick(contact: Contact, imageView: View)
        fun onMessage(contact: Contact)
        fun onCall(contact: Contact)
        fun onDelete(contact: Contact, position: Int)

        fun onFavorite(contact: Contact)
    }

    /**
     * Holds only the root view, so every bind finds its child views with findViewById.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
