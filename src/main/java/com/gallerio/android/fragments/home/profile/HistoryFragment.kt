/*
 * Builds the history tab by sending the historyCalls request with "3" on creation. It then either
 * shows an empty-state layout or fills a one-column RecyclerView. The list starts hidden and
 * becomes visible only inside a one-shot global layout listener, which also passes lnrHistory's
 * measured height to the callback lambda. Request, adapter setup and layout listener run in that
 * order, each started when the step before it finishes.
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterHistoryCallsDay
import com.gallerio.android.dialogs.DialogProgress
import com.gallerio.android.models.HistoryCall
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryFragment : Fragment() {

    private var v: View? = null
    /**
     * Null until the first response arrives; after that it is never null, because a missing body
     * or value becomes an empty list.
     */
    var historyCallsDay: ArrayList<HistoryCall>? = null
    /**
     * Defaults to a no-op, so the height report is simply dropped when setCallback is never
     * called.
     */
    private var callback: (Int) -> Unit = {}
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_profile_history, container, false)
        // Stays hidden until the layout pass that follows filling the adapter, where the listener
        // reveals it.
        v!!.findViewById<RecyclerView>(R.id.recyclerviewHistory).visibility = View.GONE

        historyCalls()

        return v!!
    }

    private fun historyCalls() {
        HttpClient.instance(activity!!).create(
            Services::class.java
        ).historyCalls("3")
            .enqueue(object : Callback<HttpResponse<ArrayList<HistoryCall>>> {
                override fun onResponse(
                    call: Call<HttpResponse<ArrayList<HistoryCall>>>?,
                    response: Response<HttpResponse<ArrayList<HistoryCall>>>?
                ) {
                    // A missing body or value yields an empty list, which leads to the empty state
                    // rather than an error.
                    historyCallsDay = response?.body()?.getObject()
                        ?: ArrayList()
                    // The empty case only shows the empty state: no adapter is set, the list stays
                    // hidden and no height is reported.
                    if (historyCallsDay!!.size == 0) {
                        v!!.findViewById<LinearLayout>(R.id.historyEmptyState).visibility =
                            View.VISIBLE
                    } else {
                        fillAdapter()
                    }
                }

                // A failure is only logged; the list stays hidden and the empty state is not shown
                // either.
                override fun onFailure(call: Call<HttpResponse<ArrayList<HistoryCall>>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }
            })
    }

    private fun fillAdapter() {
        try {
            // The adapter gets the same list instance held in historyCallsDay, plus the activity's
            // fragment manager.
            val adapterHistoryCallsDay = AdapterHistoryCallsDay(
                historyCallsDay!!,
                activity!!,
                activity!!.supportFragmentManager
            )
            // A grid with span count 1 lays items out as a single vertical column.
            v!!.findViewById<RecyclerView>(R.id.recyclerviewHistory).layoutManager =
                GridLayoutManager(activity!!, 1)
            v!!.findViewById<RecyclerView>(R.id.recyclerviewHistory).adapter =
                adapterHistoryCallsDay
            val viewTreeObserver = v!!.findViewById<LinearLayout>(R.id.lnrHistory).viewTreeObserver
            // Show the list and report the measured height once the layout is done
            viewTreeObserver!!.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // Removes itself before reading sizes, so the list is revealed and the height
                // reported only once.
                override fun onGlobalLayout() {
                    @Suppress("DEPRECATION")
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        v!!.findViewById<RecyclerView>(R.id.recyclerviewHistory).viewTreeObserver
                            .removeGlobalOnLayoutListener(this)
                    } else {
                        v!!.findViewById<RecyclerView>(R.id.recyclerviewHistory).viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                    }
                    val width: Int = v!!.findViewById<LinearLayout>(R.id.lnrHistory).measuredWidth
                    val height: Int = v!!.findViewById<LinearLayout>(R.id.lnrHistory).measuredHeight
                    Log.i("size", "sizet" + v!!.findViewById<LinearLayout>(R.id.lnrHistory).height)
                    v!!.findViewById<RecyclerView>(R.id.recyclerviewHistory).visibility = View.VISIBLE

                    callback(height)
                }
            })
            // Dismissed right after the listener is registered, before the layout pass that
            // reveals the list; it is skipped if anything above throws.
            DialogProgress.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns this so the lambda can be set while constructing the fragment.
     */
    fun setCallback(callback: (Int) -> Unit): HistoryFragment {
        this.callback = callback
        return this
    }

}
