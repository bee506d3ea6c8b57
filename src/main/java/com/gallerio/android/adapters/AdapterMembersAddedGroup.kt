/*
 * Binds a list of User objects to item_member_added rows, showing each person's name, its
 * upper-cased first letter and a photo. The delete icon forwards the tapped User to the Callback.
 * The list is copied at construction, so the adapter never sees the caller's later edits. Each
 * bind looks up its views by id and starts a Glide load into the circular image.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.models.User

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

class AdapterMembersAddedGroup(items: List<User>, private val callback: Callback, private val context: Context) : RecyclerView.Adapter<AdapterMembersAddedGroup.ViewHolder>() {

    /**
     * Snapshot of the constructor list, and the only source for getItemCount and onBindViewHolder.
     */
    private val contacts: ArrayList<User> = ArrayList(items)

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_member_added, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val user = contacts[position]
        val fullName = user.fullName.toString()
        // A fullName with at least one character is required. For example, "cd" yields "C".
        val initial = fullName.substring(0, 1).uppercase(Locale.getDefault())
        holder.view.apply {
            findViewById<Roboto>(R.id.txtMemberName).text = user.fullName
            findViewById<Roboto>(R.id.txtInitial).text = initial
            // The position is captured when the row is bound and passed on unchanged with the
            // User.
            findViewById<ImageView>(R.id.deleteMember).setOnClickListener{callback.onDeleteMember(user, position)}
        }

        // Glide is tied to the stored context, and the image is cached on disk in both original
        // and transformed forms.
        Glide.with(context)
                .load(user.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.view.findViewById<CircleImageView>(R.id.imgMember))
    }

    interface Callback{
        fun onDeleteMember(contact: User, position: Int)
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)


}
