/*
 * Shows one row for each plan feature, with its description text. The text prefers the option
 * whose language matches the device locale and falls back to the first option. A feature with no
 * options is hidden instead of shown.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.custom.font.RobotoMedium
import com.gallerio.android.R
import com.gallerio.android.models.FeaturePermission
import java.util.Locale

class AdapterPlanFeatures(
    items: ArrayList<FeaturePermission>,
    private val context: Context,
    private val supportFragmentManager: FragmentManager,
) : RecyclerView.Adapter<AdapterPlanFeatures.ViewHolder>() {

    /**
     * A copy of the constructor list, so later changes to the caller's list do not alter what is
     * shown.
     */
    private val features = ArrayList(items)

    override fun getItemCount() = features.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_feature, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val feature = features[position]
        // Shows the first option as a fallback and resets visibility, since a recycled row may
        // have been hidden. An empty options list makes index 0 throw, and the catch hides the
        // row.
        try {
            holder.view.findViewById<RobotoMedium>(R.id.txtFeatureText).text = feature.description.options[0].value
            holder.view.visibility = View.VISIBLE
        } catch (e: Exception) {
            holder.view.visibility = View.GONE
        }
        // Overrides the fallback with an option in the device language, such as "es" on a Spanish
        // device. If several options match, the last one wins.
        for (option in feature.description.options) {
            if (option.lang == Locale.getDefault().language) {
                holder.view.findViewById<RobotoMedium>(R.id.txtFeatureText).text = option.value
            }
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
