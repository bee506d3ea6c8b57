package com.gallerio.android.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.models.UserGroup

import de.hdodenhof.circleimageview.CircleImageView

class AdapterSelectUserHost(
    items: ArrayList<UserGroup>,
    private val callback: Callback,
    private val context: Context
) : RecyclerView.Adapter<AdapterSelectUserHost.ViewHolder>() {

    /**
     * Hex colors are stored without the leading '#', which is added just before parsing.
     */
    private val indicatorColors = ArrayList<String>()


    /**
     * This is a copy of items, so later edits to the caller's list are not seen.
     */
    private val contacts: ArrayList<UserGroup> = ArrayList()

    //Init
    init {

        indicatorColors.add("3698D1")
        indicatorColors.add("A670FA")
        indicatorColors.add("F58823")
        indicatorColors.add("2ED87A")
        indicatorColors.add("F8D81C")

        //Copy items
        contacts.addAll(items)
    }


    /**
     * Return the size of your itemsData (invoked by the layout manager)
     */

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_user_host, viewGroup, false)

        return ViewHolder(v)
    }

    /**
     * override base class
     *
     * @param vh  ViewHolder
     * @param position    Int
     */
    override fun onBindViewHolder(vh: ViewHolder, position: Int) {

        //Get Contact
        val userGroup = contacts[position]

        //Full Name
        vh.view.findViewById<Roboto>(R.id.txt_contact_name).text =
            userGroup.user.fullName

        //Glide Library
        Glide.with(context) //Context
            .load(userGroup.user.photoURL) //Image URL
            .diskCacheStrategy(DiskCacheStrategy.ALL) //Implicitly Caching
            .into(vh.view.findViewById<CircleImageView>(R.id.img_contact)) //ImageView

        // Any exception from the color lookup or parse is printed and binding carries on. The
        // name, photo and click listener still apply.
        try {
            ViewCompat.setBackgroundTintList(
                vh.view.findViewById<View>(R.id.img_contact_background),
                ColorStateList.valueOf(Color.parseColor("#${indicatorColors[position % indicatorColors.size]}"))
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The listener is set again each bind, so a recycled row reports the user group it now
        // shows.
        vh.view.findViewById<LinearLayout>(R.id.btn_give_it).setOnClickListener {
            callback.onClick(
                userGroup
            )
        }

    }


    //Interface to send callbacks...
    interface Callback {
        fun onClick(contact: UserGroup)
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    class ViewHolder(
        //Init View
        val view: View
    ) : RecyclerView.ViewHolder(view)


}
