/*
 * Shows a list of groups and keeps its own copy of them, which animateTo brings into line with a
 * new list in three passes: removals, then additions, then moves. Every change to that copy calls
 * notifyDataSetChanged, so the whole list is redrawn rather than single items. Binding a row sets
 * the member count and the title, fills up to four member photo slots with Glide, and sends
 * call-button and card taps to the Callback.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.models.Group

import de.hdodenhof.circleimageview.CircleImageView

class AdapterGroups( items: ArrayList<Group>,private val callback: Callback,private val context:Context) :
    RecyclerView.Adapter<AdapterGroups.ViewHolder>() {

    /**
     * The constructor list is copied into this list, and animateTo changes only the copy.
     */
    private val contacts = ArrayList<Group>()

    /**
     * The host supplies this; the card tap calls onClick and the call button calls onCall with the
     * bound group.
     */
    interface Callback{
        fun onClick(group: Group)
        fun onFavorite(group: Group)
        fun onCall(group: Group)
    }

    init {
        contacts.addAll(items)
    }

    /**
     * The order matters. Example: contacts [A,B,C], models [C,A,D]; removal gives [A,C], addition
     * puts D at index 2 giving [A,C,D], and the move pass takes A from 0 to 1, giving [C,A,D].
     */
    fun animateTo(models: List<Group>) {
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }

    private fun applyAndAnimateRemovals(newModels: List<Group>) {
        run {
            // This walks backwards, so removing index i does not shift the entries still to be
            // checked.
            var i = contacts.size - 1
            while (i >= 0) {
                val model = contacts[i]
                if (!newModels.contains(model)) {
                    removeItem(i)
                }
                i--
            }
        }
    }

    private fun applyAndAnimateAdditions(newModels: List<Group>) {
        run {
            val count = newModels.size
            var i = 0
            while (i < count) {
                val model = newModels[i]
                // Membership uses Group equality, and i is a valid insert position because every
                // earlier entry of newModels is already in contacts by this point.
                if (!contacts.contains(model)) {
                    addItem(i, model)
                }
                i++
            }
        }
    }

    private fun applyAndAnimateMovedItems(newModels: List<Group>) {
        // Each model present in contacts is moved to its index in newModels, working from the last
        // index down.
        for (toPosition in newModels.indices.reversed()) {
            val model = newModels[toPosition]
            val fromPosition = contacts.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    /**
     * Returns the removed group, and like addItem and moveItem it redraws the whole list.
     */
    private fun removeItem(position: Int): Group {
      notifyDataSetChanged()
        return contacts.removeAt(position)
    }

    private fun addItem(position: Int, model: Group) {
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

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view=
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_group, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact= contacts[position]
        // This shows the member count followed by the localized word; for example, 3 users gives
        // "3 " plus that string.
        holder.view.findViewById<Roboto>(R.id.txtEmail).setText(contact.users.size.toString()+" "+context.getString(R.string.members))

        holder.view.findViewById<Roboto>(R.id.txtGroupName).setText(contact.name)
        // Unnamed groups are titled with the members' first names
        if(contact.name==null){
            // The index flag puts ", " before every first name except the first one written.
            var index=0
            for( userGroup in contact.users){
                try {
                    val user= userGroup.user
                    // A member whose fullName is null throws here, and the empty catch skips that
                    // member.
                    var texto=user.fullName!!.split(" ")[0]
                    holder.view.findViewById<Roboto>(R.id.txtGroupName).setText(holder.view.findViewById<Roboto>(R.id.txtGroupName).text.toString() + (if(index==1) ", " else "") +texto)
                    index=1
                }catch (e:Exception){}
            }
        }

        Log.i("group","size group -> "+contact.users.size)
        // The first photo slot is always loaded from users[0].
        Glide.with(context).load(contact.users[0].user.photoURL)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.view.findViewById<CircleImageView>(R.id.imgContact))
        if(contact.users.size>1){
            Glide.with(context).load(contact.users[1].user.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.view.findViewById<CircleImageView>(R.id.imgContact2))
        } else {
            // Held views are recycled, so an unused slot is cleared to stop it keeping an earlier
            // group's photo.
            Glide.with(context).clear(holder.view.findViewById<CircleImageView>(R.id.imgContact2))
        }

        if(contact.users.size>2){
            Glide.with(context).load(contact.users[2].user.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.view.findViewById<CircleImageView>(R.id.imgContact3))
        } else {
            Glide.with(context).clear(holder.view.findViewById<CircleImageView>(R.id.imgContact3))
        }

        if(contact.users.size>3){
            Glide.with(context).load(contact.users[3].user.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.view.findViewById<CircleImageView>(R.id.imgContact4))
        } else {
            Glide.with(context).clear(holder.view.findViewById<CircleImageView>(R.id.imgContact4))
        }

        // Listeners are set again on each bind, so they capture the group now at this position.
        holder.view.findViewById<ImageView>(R.id.btn_call).setOnClickListener {
            callback.onCall(contact)
        }
        holder.view.findViewById<CardView>(R.id.cardViewContact).setOnClickListener {
            callback.onClick(contact)
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

}
