/*
 * Lists review options as rows that toggle a checked mark when the row, its text or its mark is
 * tapped. The adapter keeps the caller's own list, so toggling changes the OptionReview objects
 * the caller holds, and each change is also reported to the callback.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallerio.android.R
import com.gallerio.android.models.OptionReview

class AdapterCallRate(items: ArrayList<OptionReview>,
                      private val context: Context,
                      private val callback: (optionReview: OptionReview) -> Unit) : RecyclerView.Adapter<AdapterCallRate.ViewHolder>() {


    /**
     * Same list object as items, not a copy.
     */
    private val optionsReview: ArrayList<OptionReview> = items

    override fun getItemCount(): Int {
        return optionsReview.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.item_option_review, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val optionReview = optionsReview[position]

        // Visibility comes from the model's checked flag, so a recycled row shows the right state
        // after scrolling.
        vh.view.findViewById<RelativeLayout>(R.id.rltChecked).visibility = if(optionReview.checked) View.VISIBLE else View.GONE
        vh.view.findViewById<TextView>(R.id.txtDescription).text = optionReview.description
        vh.view.findViewById<TextView>(R.id.txtDescription).setOnClickListener{
            check(optionReview, vh)
        }

        vh.view.findViewById<RelativeLayout>(R.id.rltChecked).setOnClickListener{
            check(optionReview, vh)
        }

        vh.view.setOnClickListener {
            check(optionReview, vh)
        }

    }

    /**
     * Flips checked in the model, updates only this row's mark directly without notifying the
     * adapter, then reports the option with its new value; a second tap sets it back.
     */
    fun check(optionReview: OptionReview, vh: ViewHolder){
        optionReview.checked = !optionReview.checked
        vh.view.findViewById<RelativeLayout>(R.id.rltChecked).visibility = if(optionReview.checked) View.VISIBLE else View.GONE
        callback(optionReview)
    }

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
    }




}
