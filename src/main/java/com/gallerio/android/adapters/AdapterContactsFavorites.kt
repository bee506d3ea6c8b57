/*
 * Binds a list of contacts to item_contact rows, each showing name, email, initial, avatar and
 * status tint, plus a letter header wherever the first letter changes from the row above. The
 * adapter keeps its own copy of the contacts, and animateTo reconciles that copy with a new list
 * by removing, inserting and moving entries, each step refreshing the whole list. Taps on the row
 * views and on the call and delete buttons go to the caller's Callback. A swipe raises the row's
 * card above its neighbours, and deleted contacts show a separate layout in place of the swipeable
 * row.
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
import de.hdodenhof.circleimageview.CircleImageView

class AdapterContactsFavorites(items: List<Contact>, private val callback: Callback, private val context: Context) : RecyclerView.Adapter<AdapterContactsFavorites.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Copied from items, so later changes to the caller's list do not alter what is shown; only
     * the animateTo helpers change it.
     */
    private val contacts: ArrayList<Contact> = ArrayList(items)

    /**
     * onClick always receives the row's avatar view, whichever of name, avatar or email was
     * tapped.
     */
    interface Callback {
        fun onClick(contact: Contact, view: View)
        fun onCall(contact: Contact)
        fun onFavorite(contact: Contact)
        fun onMessage(contact: Contact)
        fun onDelete(contact: Contact, position: Int)
    }

    /**
     * Matches contacts by equals() in three passes: removals, then insertions, then moves. For
     * example, [A,B,C] to [C,A,D]: B is removed to give [A,C], D is inserted at 2 to give [A,C,D],
     * and A moves from 0 to 1 to give [C,A,D].
     */
    fun animateTo(models: List<Contact>) {
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }

    private fun applyAndAnimateRemovals(newModels: List<Contact>) {
        // Walks backwards so removing index i does not shift the indices still to be visited.
        for (i in contacts.indices.reversed()) {
            val model = contacts[i]
            if (!newModels.contains(model)) {
                removeItem(i)
            }
        }
    }

    private fun applyAndAnimateAdditions(newModels: List<Contact>) {
        var i = 0
        val count = newModels.size
        while (i < count) {
            val model = newModels[i]
            if (!contacts.contains(model)) {
                // Uses the model's index in newModels as the insertion point. With distinct
                // contacts, every earlier model is present by now, so i never exceeds the list
                // size.
                addItem(i, model)
            }
            i++
        }
    }

    private fun applyAndAnimateMovedItems(newModels: List<Contact>) {
        // Any model found at a different index is moved to its index in newModels. indexOf returns
        // the first equal entry.
        for (toPosition in newModels.indices.reversed()) {
            val model = newModels[toPosition]
            val fromPosition = contacts.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    /**
     * Each helper calls notifyDataSetChanged, so the whole list rebinds rather than a single row.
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

    override fun getItemCount(): Int = contacts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]

        // An empty previous name gives an empty letter, because take(1) returns at most one
        // character.
        val prevLetter = if (position > 0) {
            contacts[position - 1].user.fullName.toString().take(1).toUpperCase()
        } else {
            ""
        }

        val firstLetter = contact.user.fullName.toString().take(1).toUpperCase()

        holder.itemView.findViewById<RobotoMedium>(R.id.txtContactName).text = contact.user.fullName
        holder.itemView.findViewById<NunitoSansSemiBold>(R.id.txtEmail).text = contact.user.email
        holder.itemView.findViewById<Roboto>(R.id.txtInitial).text = firstLetter

        // Letter header is shown only where the first letter changes from the previous item
        if (prevLetter != firstLetter) {
            holder.itemView.findViewById<RobotoBold>(R.id.txtLetter).visibility = View.VISIBLE
            holder.itemView.findViewById<RobotoBold>(R.id.txtLetter).text = firstLetter
        } else {
            holder.itemView.findViewById<RobotoBold>(R.id.txtLetter).visibility = View.GONE
        }

        // The swipe listener is reset on every bind. A reported value of 0 sets elevation to -1.
        // Any other value sets it to 10 and brings the row to the front, so the card draws over
        // the neighbouring rows.
        holder.itemView.findViewById<SwipeLayout>(R.id.swipeLayout).setOnPositionChanged(object : SwipeLayout.Callback{
            override fun onPositionChanged(mDragEdge: Int) {
                if (mDragEdge == 0){
                    holder.itemView.findViewById<CardView>(R.id.cardViewContact).cardElevation = -1.0f
                }else{
                    holder.itemView.findViewById<CardView>(R.id.cardViewContact).cardElevation = 10.0f
                    holder.itemView.bringToFront()
                }
            }
        })

        holder.itemView.findViewById<RobotoMedium>(R.id.txtContactName).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onClick(contact,holder.itemView.findViewById<CircleImageView>(R.id.imgContact))
            }
        })

        holder.itemView.findViewById<CircleImageView>(R.id.imgContact).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onClick(contact,holder.itemView.findViewById<CircleImageView>(R.id.imgContact))
            }
        })

        holder.itemView.findViewById<NunitoSansSemiBold>(R.id.txtEmail).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onClick(contact,holder.itemView.findViewById<CircleImageView>(R.id.imgContact))
            }
        })

        // Both branches set both views, so a recycled row does not keep the other state.
        if (contact.deleted){
            holder.itemView.findViewById<LinearLayout>(R.id.lnrDeleted).visibility = View.VISIBLE
            holder.itemView.findViewById<SwipeLayout>(R.id.swipeLayout).visibility = View.GONE
        }else{
            holder.itemView.findViewById<SwipeLayout>(R.id.swipeLayout).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.lnrDeleted).visibility = View.GONE
        }

        holder.itemView.findViewById<ImageButton>(R.id.deleteButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Passes the position this bind received, captured in the listener.
                callback.onDelete(contact,position)
            }
        })

        // DiskCacheStrategy.ALL keeps both the fetched image and its transformed form on disk, so
        // a rebind can load from cache.
        Glide.with(context)
                .load(contact.user.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.imgContact))

        // When status is null the tint is cleared, so the view does not keep whatever tint it last
        // had.
        contact.status?.let {
            // The when must cover every ContactStatus, so a new status needs its own colour branch
            // here.
            val color = when (it) {
                ContactStatus.ONLINE -> "#2ED87A"
                ContactStatus.OFFLINE -> "#A8ACBA"
                ContactStatus.AWAY -> "#DE7428"
            }
            ViewCompat.setBackgroundTintList(holder.itemView.findViewById<TextView>(R.id.txt_connect), ColorStateList.valueOf(Color.parseColor(color)))
        } ?: ViewCompat.setBackgroundTintList(holder.itemView.findViewById<TextView>(R.id.txt_connect), null)

        holder.itemView.findViewById<ImageView>(R.id.btn_call).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                callback.onCall(contact)
            }
        })

    }

}
