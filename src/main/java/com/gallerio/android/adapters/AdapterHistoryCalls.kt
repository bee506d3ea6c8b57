/*
 * Shows a list of CallHistory entries, each with a status icon, colour and text, an initial, a
 * duration and the other participant's photo and name. The status strings CREATED, FINISHED,
 * REJECTED and ACTIVE pick the icon, colour and localized text, and any other status shows its raw
 * value. The duration is worked out from the call's logs by Utils.getHourMinutes, and a row tap
 * passes the CallHistory to the callback.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.gallerio.android.R
import com.gallerio.android.models.CallHistory
import com.gallerio.android.models.Group
import com.gallerio.android.utils.Utils

import kotlinx.android.synthetic.main.item_history_call.view.*

class AdapterHistoryCalls(items: ArrayList<CallHistory>,private val context: Context,private val me:String,private val callback: (call: CallHistory)->Unit) : RecyclerView.Adapter<AdapterHistoryCalls.ViewHolder>() {

    // The items passed to the constructor are copied in once, and this list is what gets shown.
    private val calls =ArrayList<CallHistory>()

    init {
        calls.addAll(items)
    }
    override fun getItemCount(): Int {
      return calls.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_history_call, viewGroup, false))
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val call=calls[position]
        // call.group is written to JSON and read back as Group, so its users can be read whatever
        // type call.group holds.
        val group:Group=Gson().fromJson(Gson().toJson(call.group),Group::class.java)
        // An unknown status gets the icon of the else branch, and its raw text is shown again by
        // the text when below.
        when(call.status){
            "CREATED" ->{
                vh.view.txtStatus.setTextColor(Color.parseColor("#6c7387"))
                vh.view.imgStatusCall.setImageResource(R.drawable.ic_phone)
            }
            "FINISHED" ->{
                vh.view.txtStatus.setTextColor(Color.parseColor("#6c7387"))
                vh.view.imgStatusCall.setImageResource(R.drawable.ic_hang_up)
            }
            "REJECTED" ->{
                vh.view.txtStatus.setTextColor(Color.parseColor("#b53333"))
                vh.view.imgStatusCall.setImageResource(R.drawable.ic_call_reject)
            }
            "ACTIVE" ->{
                vh.view.txtStatus.setTextColor(Color.parseColor("#2ED87A"))
                vh.view.imgStatusCall.setImageResource(R.drawable.ic_call_out)
            }
            else->{
                vh.view.txtStatus.setTextColor(Color.parseColor("#b53333"))
                vh.view.txtStatus.text=call.status
                vh.view.imgStatusCall.setImageResource(R.drawable.ic_phone)
            }
        }

        // This is the first character of the display name in upper case; for example, "maria"
        // gives "M".
        vh.view.txtInitial.text=call.group!!.displayName().toString().substring(0,1).toUpperCase()
        vh.view.txtStatus.text=when(call.status){
            "CREATED" -> context.getString(R.string.videocall_created)
            "FINISHED" -> context.getString(R.string.videocall_ended)
            "REJECTED" -> context.getString(R.string.missed_videocall)
            "ACTIVE" -> context.getString(R.string.videocall_in_progress)
            else-> call.status
        }
        // The time is cleared first so that a recycled view keeps no old duration if
        // getHourMinutes throws.
        vh.view.txtTimeCall.text=""
        var startDate=""
        var endDate=""

        // Duration runs from the last start entry to the last end entry in the log
        call.logs!!.forEach {
            // A start action resets both ends. For example, logs CREATED 10:00, ACTIVE 10:01,
            // FINISHED 10:05 give start 10:01 and end 10:05, and with no end entry the two are
            // equal.
            if(it.action=="CREATED" || it.action=="ACTIVE"){
                startDate=it.date
                endDate=it.date
            }
            if(it.action=="FINISHED" || it.action=="REJECTED")
                endDate=it.date
        }

        try {
            vh.view.txtTimeCall.text= Utils.getHourMinutes(startDate,endDate)
        }catch (e:Exception){
            e.printStackTrace()
        }

        // Each member whose _id is not me overwrites the photo and name, so the last such member
        // is the one shown.
        for(userGroup in group.users){
          if(userGroup.user._id!=me){
              Glide.with(context).load(userGroup.user.photoURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(
                  vh.view.imgCall)
              vh.view.txtConversationName.text=userGroup.user.fullName
          }
        }
        // The lambda captures this row's call.
        vh.view.setOnClickListener {
            callback(call)
        }
    }

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view)

}
