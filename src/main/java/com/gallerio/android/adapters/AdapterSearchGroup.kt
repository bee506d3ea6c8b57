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
import com.gallerio.android.models.Group

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Keeps its own copy of items, so later changes to the caller's list are not seen here.
 */
class AdapterSearchGroup(items: List<Group>, private val callback: Callback, private val context:Context) : RecyclerView.Adapter<AdapterSearchGroup.ViewHolder>() {


    private val groups: ArrayList<Group> = ArrayList()

    //Init
    init {

        //Copy items
        groups.addAll(items)
    }


    /**
     * Return the size of your itemsData (invoked by the layout manager)
     */

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_select_group, viewGroup, false)

        return ViewHolder(v)
    }

    /**
     * override base class
     *
     * @param holder  ViewHolder
     * @param position    Int
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //Get Group
        val group = groups[position]

        // The upper-cased first character of the display name fills the initial badge. Unlike the
        // contact list, no section headers are shown.
        val letter = group.displayName().toString().substring(0, 1).toUpperCase()

        //Group Name
        holder.view.findViewById<Roboto>(R.id.txtGroupName).text = group.displayName()

        holder.view.findViewById<TextView>(R.id.txtInitial).text = letter

        // The member count comes first, then the localized label. A group of three users shows "3
        // " followed by the members string.
        holder.view.findViewById<Roboto>(R.id.txtEmail).text = "${group.users.size} ${context.getString(R.string.members)}"

        // The listener is set again on each bind, so a recycled row selects the group it now
        // displays.
        holder.view.findViewById<RelativeLayout>(R.id.btnSelectGroup).setOnClickListener{callback.onSelectGroup(group)}

        //Glide Library
        Glide.with(context) //Context
                .load(group.groupImage) //Image URL
                .diskCacheStrategy(DiskCacheStrategy.ALL) //Implicitly Caching
                .into(holder.view.findViewById<CircleImageView>(R.id.imgContact)) //ImageView

    }


    //Interface to send callbacks...
    interface Callback {
        fun onSelectGroup(contact: Group)
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    class ViewHolder(
            //Init View
            val view: View) : RecyclerView.ViewHolder(view)


}
