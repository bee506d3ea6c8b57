/*
 * Binds Contact entries, each wrapping a User, to rows for choosing group members, and passes the
 * wrapped User to Callback when add is tapped. The add button is hidden for users already found in
 * addedMembers. That list is kept by reference, so changes to it show only when a row is bound
 * again.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallerio.android.R
import com.gallerio.android.models.Contact
import com.gallerio.android.models.User
import com.gallerio.android.models.UserGroup

import kotlinx.android.synthetic.main.item_add_member.view.*

class AdapterAddMembers(items: List<Contact>, private val addedMembers: ArrayList<UserGroup>, private val callback:
Callback, private val context: Context) : RecyclerView.Adapter<AdapterAddMembers.ViewHolder>(){

	private val contacts: ArrayList<Contact> = ArrayList(items)

	override fun getItemCount(): Int = contacts.size

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_add_member, viewGroup, false)
		return ViewHolder(v)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val user = contacts[position]
		// Headers use the wrapped user's name; row 0 compares against an empty string, so names
		// Amy, Al, Ben show headers on rows 0 and 2 only.
		val last = if (position > 0) contacts[position - 1].user.fullName.toString().substring(0, 1).toUpperCase()
		else
			""
		val current = user.user.fullName.toString().substring(0, 1).toUpperCase()
		holder.view.txtContactName.text = user.user.fullName
		holder.view.txtEmail.text = user.user.email
		holder.view.txtInitial.text = current
		// Letter header only where the initial differs from the previous entry
		if (last != current) {
			holder.view.txtLetter.visibility = View.VISIBLE
			holder.view.txtLetter.text = current
		} else
			holder.view.txtLetter.visibility = View.GONE
		holder.view.btnAddContact.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				callback.onAddUser(user.user)
			}
		})
		Glide.with(context).load(user.user.photoURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.view
				.imgContact)
		// Set on every bind so a recycled view never keeps another row's button state.
		holder.view.btnAddContact.visibility = if (isAddedMember(user.user)) View.GONE else View.VISIBLE
	}

	// Matches by _id rather than by object identity, scanning addedMembers once per call; an empty
	// list gives false.
	private fun isAddedMember(userSearch: User): Boolean {
		for (user in addedMembers) {
			if (user.user._id == userSearch._id)
				return true
		}
		return false
	}

	class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

	interface Callback {
		fun onAddUser(contact: User)
	}
}
