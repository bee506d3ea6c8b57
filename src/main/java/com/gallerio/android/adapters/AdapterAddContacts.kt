/*
 * Binds UserAdd entries to contact rows and reports add-button taps through Callback. The add and
 * pending buttons follow the user's contacts, checked against the signed-in user's id. Letter
 * headers come from comparing each row's initial with the previous row's, so they form sections
 * only if the items arrive sorted by name.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.UserAdd

import kotlinx.android.synthetic.main.item_add_contact.view.*

class AdapterAddContacts(items: List<UserAdd>, private val callback: Callback, private val context: Context) : RecyclerView
.Adapter<AdapterAddContacts.ViewHolder>() {

	// Copied, so later changes to the caller's list do not alter the rows.
	private val contacts: ArrayList<UserAdd> = ArrayList(items)

	override fun getItemCount(): Int = contacts.size

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_add_contact, viewGroup, false)
		return ViewHolder(v)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val user = contacts[position]
		// Row 0 compares against an empty string, so it always gets a header; names Anna, Bob, Ben
		// give headers A and B on rows 0 and 1 and none on row 2.
		val last = if (position > 0) contacts[position - 1].fullName.toString().substring(0, 1).toUpperCase() else
			""
		val current = user.fullName.toString().substring(0, 1).toUpperCase()
		holder.view.txtContactName.text = user.fullName
		holder.view.txtEmail.text = user.email
		holder.view.txtInitial.text = current
		// Reset on every bind because views are recycled and might otherwise keep another user's
		// button state.
		holder.view.btnAddContact.visibility = View.VISIBLE
		holder.view.btnPending.visibility = View.GONE
		// The first matching contact hides add, and pending shows only if that contact's joined is
		// null.
		for (contact in user.contacts) {
			if (contact.user == MyApplication.user._id) {
				holder.view.btnAddContact.visibility = View.GONE
				if (contact.joined == null)
					holder.view.btnPending.visibility = View.VISIBLE
				break
			}
		}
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
	}

	class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

	interface Callback {
		fun onAddUser(contact: UserAdd)
	}
}
