/*
 * Shows the subscription stored in MyApplication.subscription: plan name in the device language,
 * price, licence count, start date and plan features. onCreateView inflates the layout and fills
 * these sections only when a subscription exists, each in its own try block, so a failure in one
 * section leaves the others filled. fillAdapter then binds the features to a one-column
 * RecyclerView and waits for the first layout pass to report the container's measured height to
 * the Callback. The host must attach the Callback through setCallback before that layout pass.
 */
package com.gallerio.android.fragments.home.profile

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.custom.font.NunitoSansSemiBold
import com.custom.font.RobotoMedium
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.MyApplication.Companion.subscription
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterPlanFeatures
import com.gallerio.android.models.IndividualCost
import com.gallerio.android.models.IndividualString

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SubscriptionFragment : Fragment() {

    /**
     * Set only through setCallback; it is read with a non-null assertion when the layout is first
     * measured.
     */
    private var callback: Callback? = null
    private lateinit var v: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)

        v = inflater.inflate(R.layout.fragment_subscription, container, false)

        if (MyApplication.subscription != null) {

            Log.i("SUSCRIPCION", Gson().toJson(subscription!!.pricingInfo))

            try {

                // The first option is the default name; the loop below replaces it with an option
                // whose lang matches the device language, and if several match, the last one wins.
                // Empty options throw here and the layout's own text stays.
                v.findViewById<RobotoMedium>(R.id.txtNameSuscription).text = (subscription!!.plan.description.options[0] as IndividualString).value

                for (individualString in subscription!!.plan.description.options) {
                    if (individualString.lang == Locale.getDefault().language) {
                        v.findViewById<RobotoMedium>(R.id.txtNameSuscription).text = individualString.value
                    }
                }

            } catch (ex: Exception) {

            }

            try {

                // The payment method section is hidden whenever a subscription is shown.
                v.findViewById<LinearLayout>(R.id.sectionPaymentMethod).visibility = View.GONE

                // Without auto-renew the secondary price line is hidden.
                if (!subscription!!.autoRenew) {
                    v.findViewById<NunitoSansSemiBold>(R.id.txtPriceSubscription1).visibility = View.GONE
                }

                if (subscription!!.plan.cost.options.size > 0) {
                    // Only the first cost option is shown, with no space before the currency, so
                    // amount 9.99 and currency USD give "$9.99USD".
                    v.findViewById<RobotoMedium>(R.id.txtPriceSubscription).text = "$" + (subscription!!.plan.cost.options[0] as IndividualCost).amount + "" + (subscription!!.plan.cost.options[0] as IndividualCost).currency
                } else {
                    v.findViewById<RobotoMedium>(R.id.txtPriceSubscription).visibility = View.GONE
                    v.findViewById<NunitoSansSemiBold>(R.id.txtPriceSubscription1).visibility = View.GONE
                }

                // An empty includedDevices list hides both the glasses card and its label.
                if (subscription!!.plan.includedDevices.size == 0) {
                    v.findViewById<CardView>(R.id.sectionIncludeGlasses).visibility = View.GONE
                    v.findViewById<RobotoMedium>(R.id.txtIncludeGlasses).visibility = View.GONE
                }


            } catch (ex: java.lang.Exception) {
            }

            try {

                // Demo plans hide the licence line, but the text below is still set.
                if (subscription!!.isDemo) {
                    v.findViewById<NunitoSansSemiBold>(R.id.txtLicences).visibility = View.GONE
                }
                // The displayed licence count is capped at 100
                if (subscription!!.pricingInfo.baseUsers + subscription!!.pricingInfo.aditionalUsers > 100) {
                    // For example, baseUsers 80 plus aditionalUsers 30 is 110, so 100 is shown.
                    v.findViewById<NunitoSansSemiBold>(R.id.txtLicences).text = String.format(getActivity()!!.getString(R.string.num_licences), 100)
                } else {
                    v.findViewById<NunitoSansSemiBold>(R.id.txtLicences).text = String.format(getActivity()!!.getString(R.string.num_licences), subscription!!.pricingInfo.baseUsers + subscription!!.pricingInfo.aditionalUsers)
                }


            } catch (ex: Exception) {

            }

            try {

                val servicesStartRaw = subscription!!.start
                // The literal 'Z' is matched as a plain character, and the milliseconds part is
                // required; if parsing fails, the start date text is left unchanged.
                val formatIn = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                // Output is day, full month name and year, with the month named in the device
                // locale.
                val formatOut = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())

                val c = Calendar.getInstance()
                c.time = formatIn.parse(servicesStartRaw)

                val dateFormated = formatOut.format(c.time)
                v.findViewById<NunitoSansSemiBold>(R.id.txtStartPlan).text = dateFormated


            } catch (ex: java.lang.Exception) {
            }


            // Runs outside the try blocks, so an error here is not caught, and it is skipped when
            // there is no subscription.
            fillAdapter()
        }

        return v
    }

    /**
     * Uses the v set in onCreateView, so it must run after inflation.
     */
    private fun fillAdapter() {
        val adapterPlan =
            AdapterPlanFeatures(subscription!!.plan.features, getActivity()!!, getActivity()!!.supportFragmentManager)
        v.findViewById<RecyclerView>(R.id.recyclerViewFeature).layoutManager = GridLayoutManager(getActivity()!!, 1)
        v.findViewById<RecyclerView>(R.id.recyclerViewFeature).adapter = adapterPlan

        val vto = v.findViewById<LinearLayout>(R.id.lnrSubscription).getViewTreeObserver()

        // Report the laid-out height once, then stop listening
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // The listener removes itself before calling back, so the height is reported once;
            // before Jelly Bean the older method name is the one available.
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    v.findViewById<LinearLayout>(R.id.lnrSubscription).getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this)
                } else {
                    v.findViewById<LinearLayout>(R.id.lnrSubscription).getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this)
                }
                val width = v.findViewById<LinearLayout>(R.id.lnrSubscription).getMeasuredWidth()
                val height = v.findViewById<LinearLayout>(R.id.lnrSubscription).getMeasuredHeight()
                Log.i("size", "size" + v.findViewById<LinearLayout>(R.id.lnrSubscription).height)
                // The height is in pixels as measured in the first layout pass.
                callback!!.setOnSize(height)
            }
        })
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    fun setCallback(callback: Callback): SubscriptionFragment {
        this.callback = callback
        return this

    }

    /**
     * Implemented by the host to receive the measured height of the subscription container.
     */
    interface Callback {
        fun setOnSize(size: Int)
    }
}
