/*
 * Binds UserAdd entries to rows for adding members to a call, marking each entry as addable or
 * invited. A user whose _id appears among addedMembers gets the invited marker instead of the add
 * button, and taps on add pass the UserAdd to Callback. addedMembers is the caller's list, held by
 * reference, so updates to it appear when rows are rebound.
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
import com.gallerio.android.models.UserAdd
import com.gallerio.android.models.UserGroup

import kotlinx.android.synthetic.main.item_add_member_call.view.*

class AdapterAddMembersCall(items: List<UserAdd>, private val addedMembers: ArrayList<UserGroup>, private val
callback: Callback, private val context: Context): RecyclerView.Adapter<AdapterAddMembersCall.ViewHolder>(){

	private val contacts: ArrayList<UserAdd> = ArrayList(items)

	override fun getItemCount(): Int = contacts.size

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_add_member_call, viewGroup, false)
		return ViewHolder(v)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val user = contacts[position]
		// Row 0 compares against an empty string, so it always has a header; names Cara, Carl, Dan
		// show C on row 0, nothing on row 1 and D on row 2.
		val last = if (position > 0) contacts[position - 1].fullName.toString().substring(0, 1).toUpperCase()
		else
			""
		val current = user.fullName.toString().substring(0, 1).toUpperCase()
		holder.view.txtContactName.text = user.fullName
		holder.view.txtEmail.text = user.email
		holder.view.txtInitial.text = current
		// Letter header only where the initial differs from the previous entry
		if (last != current) {
			holder.view.txtLetter.visibility = View.VISIBLE
			holder.view.txtLetter.text = current
		} else
			holder.view.txtLetter.visibility = View.GONE
		holder.view.btnAddContact.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				callback.onAddUser(user)
			}
		})
		Glide.with(context).load(user.photoURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.view
				.imgContact)
		// Both visibilities come from the same check, so exactly one of add and invited is shown.
		holder.view.btnAddContact.visibility = if (isAddedMember(user)) View.GONE else View.VISIBLE
		holder.view.btnInvited.visibility = if (isAddedMember(user)) View.VISIBLE else View.GONE
	}

	// Compares each group member's user _id with the entry's own _id; an empty list gives false.
	private fun isAddedMember(userSearch: UserAdd): Boolean {
		for (user in addedMembers) {
			if (user.user._id == userSearch._id)
				return true
		}
		return false
	}

	class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

	interface Callback {
		fun onAddUser(contact: UserAdd)
	}
}
