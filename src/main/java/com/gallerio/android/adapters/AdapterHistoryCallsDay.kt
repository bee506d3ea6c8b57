/*
 * Shows call history grouped by day: each row gives a formatted date header and a nested list
 * built by AdapterHistoryCalls from that day's calls. Tapping a nested call opens a DialogCallInfo
 * for it through the given FragmentManager.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogCallInfo
import com.gallerio.android.models.HistoryCall

import kotlinx.android.synthetic.main.item_history_call_day.view.*

import java.text.SimpleDateFormat
import java.util.Locale

class AdapterHistoryCallsDay(items: ArrayList<HistoryCall>, private val context: Context, private val supportFragmentManager: FragmentManager) : RecyclerView.Adapter<AdapterHistoryCallsDay.ViewHolder>() {

    private val files =ArrayList<HistoryCall>()

    init {
        files.addAll(items)
    }
    override fun getItemCount(): Int {
      return files.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_history_call_day, viewGroup, false))
    }
    /**
     * Holds only the inner adapter built most recently, because every bind replaces it.
     */
    private var adapter:AdapterHistoryCalls?=null
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val call=files[position]
        // The day's _id is parsed as year-month-day and shown with the locale's best pattern for
        // month name and day.
        val originalFormat = SimpleDateFormat("yyyy-MM-dd")
        val targetFormat = SimpleDateFormat(
            DateFormat.getBestDateTimePattern(
                Locale.getDefault(),
                "MMMMd"
            ), Locale.getDefault()
        )
        val date = originalFormat.parse(call._id!!)

        holder.view.txtHistoryDay.text= targetFormat.format(date)
        // A new inner adapter is built on each bind, with MyApplication.user's _id passed as me.
        adapter=AdapterHistoryCalls(call.calls!!,context,MyApplication.user._id!!) {
            Log.i("call","click")
            DialogCallInfo().setCall(it).show(supportFragmentManager,"")
        }
        // A one-column grid lays the day's calls out in a single vertical column.
        holder.view.recyclerviewHistoryDay.layoutManager= GridLayoutManager(context,1)
        holder.view.recyclerviewHistoryDay.adapter=adapter
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

}
