/*
 * Builds the home screen. It inflates the layout, then uses Retrofit to fetch the subscription,
 * the calls in progress, the recent call history and the notifications, and shows them in
 * horizontal lists and banners. The calls-in-progress request repeats every 10 seconds while the
 * host activity reports HomeActivity as active. When that check fails, `isPaused` is set so that
 * `onResume` restarts the loop. Every response callback finds its views through `v`, so the
 * responses rely on `onCreateView` having stored the root first. Contacts are read from
 * `MyApplication.contacts`, and notifications are written to `MyApplication.notifications`, where
 * the menu badge reads them a second later. A host can pass an `iCallback` to hear about
 * pull-to-refresh and "view all" taps; by default both calls do nothing.
 */
package com.gallerio.android.fragments.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.custom.font.NutitoSans
import com.custom.font.Roboto
import com.custom.font.RobotoBold
import com.custom.view.MyToast
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.ContactActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.NotificationsListActivity
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.adapters.AdapterCalls
import com.gallerio.android.adapters.AdapterContactsHome
import com.gallerio.android.adapters.AdapterRecentCalls
import com.gallerio.android.dialogs.DialogCallInfo
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogProgress
import com.gallerio.android.models.Call
import com.gallerio.android.models.Contact
import com.gallerio.android.models.HistoryCall
import com.gallerio.android.models.Notification
import com.gallerio.android.models.Subscription
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import java.text.SimpleDateFormat
import java.util.Calendar

import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment() {

    /**
     * Root view inflated in `onCreateView`. Every view lookup here goes through `v!!`, so any
     * callback that runs while it is still null throws.
     */
    var v: View? = null
    private var sv: SearchView? = null
    private var notificationBadge: TextView? = null
    private var actionView: View? = null
    private var services: Services? = null
    private var adapter: AdapterContactsHome? = null
    lateinit var item_menu_notification: MenuItem
    private var calls: ArrayList<Call> = ArrayList()
    var historyCallsDay: ArrayList<HistoryCall> = arrayListOf()
    /**
     * True once the polling loop has stopped, either because the host was not active or because
     * the check threw. `onResume` uses it to start exactly one new loop rather than stacking a
     * second timer on a live one.
     */
    private var isPaused: Boolean = false
    /**
     * No-op default, so a fragment created without `setCallback` can still be refreshed and
     * navigated safely.
     */
    private var callback: iCallback = object : iCallback{
        override fun onSeeHistory() {
        }

        override fun onRefresh() {
        }
    }

    interface iCallback{
        fun onRefresh()
        fun onSeeHistory()
    }

    /**
     * Returns the fragment itself so it can be chained, as in `HomeFragment().setCallback(cb)`.
     */
    fun setCallback(callback: iCallback): HomeFragment {
        this.callback = callback
        return this
    }

    private fun getCallInProgressService() {
        // The request is only enqueued here; the body handling below runs later on the Retrofit
        // callback, after the rescheduling further down has already happened.
        services!!.getCallInProgress(100).enqueue(object : Callback<HttpResponse<ArrayList<Call>>> {
            override fun onResponse(call: retrofit2.Call<HttpResponse<ArrayList<Call>>>?, response: Response<HttpResponse<ArrayList<Call>>>?) {
                val body = response?.body()
                // When the body or its `object` is null, this returns early. The previous `calls`
                // list and all views stay as they were.
                calls = body?.`object` ?: return

                // The `txtNotification` heading is shown only while at least one call is listed.
                if (calls.size == 0) {
                    v!!.findViewById<RobotoBold>(R.id.txtNotification).visibility = View.GONE
                } else {
                    v!!.findViewById<RobotoBold>(R.id.txtNotification).visibility = View.VISIBLE
                }

                // `callPager` catches its own errors; this outer catch also hides anything thrown
                // before its try block.
                try {
                    callPager()
                } catch (ex: Exception) {
                }
            }

            // On a network failure the whole calls-in-progress section is hidden until a later
            // poll brings data back.
            override fun onFailure(call: retrofit2.Call<HttpResponse<ArrayList<Call>>>, t: Throwable) {
                v!!.findViewById<RelativeLayout>(R.id.callsInProgress).visibility = View.GONE
            }
        })
        // The next poll is scheduled as soon as the request is sent, not when it answers. If a
        // response takes 12 seconds, the next request starts after 10, and the two overlap.
        try {
            // Poll again in 10 seconds while the home screen is active
            if ((activity as HomeActivity).checkActiveActivity("HomeActivity"))
                // The handler is bound to the looper of the calling thread, so the 10000 ms repeat
                // runs this method again on that same thread.
                Handler().postDelayed({ getCallInProgressService() }, 10000)
            else
                isPaused = true
        } catch (ex: Exception) {
            // When the fragment is detached, `activity` is null, or the host is not a
            // `HomeActivity`, the cast throws. Polling then stays stopped until the next
            // `onResume`.
            ex.printStackTrace()
            isPaused = true
        }
        // A detached fragment skips the swipe setup, because `getColor` needs the activity.
        if (activity == null) return
        // The colours and the listener are set again on every poll; each pass replaces the
        // previous listener.
        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(
                activity!!.getColor(R.color.colorPrimary),
                activity!!.getColor(R.color.colorPrimaryDark),
                activity!!.getColor(R.color.accent_1)
        )

        // The refresh work is handed to the host. The spinner is cleared at once rather than when
        // that work finishes.
        v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            callback.onRefresh()
            v!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * Notifications are fetched again on every resume. Polling is restarted only if the loop had
     * stopped, and the flag is then cleared.
     */
    override fun onResume() {
        super.onResume()
        getNotifications()
        if (isPaused) {
            getCallInProgressService()
        }
        isPaused = false
    }

    /**
     * Builds a new adapter on each poll from the latest `calls`. The current user id is taken from
     * `Utils.getString(activity, "_id")`.
     */
    private fun callPager() {
        try {

            v!!.findViewById<RecyclerView>(R.id.callsPager).adapter = AdapterCalls(calls, activity!!, Utils.getString(activity!!, "_id")) {
                val i = Intent(activity!!, TwilioActivity::class.java)
                // Copies the call's group into its chat before the call is turned into JSON, so
                // `TwilioActivity` gets it in the "call" extra. This throws if `chat` or `group`
                // is null.
                it.chat!!.group = it.group!!
                i.putExtra("callId", it._id)
                i.putExtra("call", Gson().toJson(it))
                startActivity(i)
            }

            v!!.findViewById<RecyclerView>(R.id.callsPager).layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

            // Whether the section shows depends on the new adapter's item count, so an empty poll
            // hides it again.
            if (v!!.findViewById<RecyclerView>(R.id.callsPager).adapter!!.itemCount == 0) {
                v!!.findViewById<RelativeLayout>(R.id.callsInProgress).visibility = View.GONE
            } else {
                v!!.findViewById<RelativeLayout>(R.id.callsInProgress).visibility = View.VISIBLE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Order matters. The services and layout are set up first, then the subscription and call
     * requests are sent. Their responses arrive later, after `v` has been stored and returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        activity!!.title = getString(R.string.app_name)
        (activity as AppCompatActivity).supportActionBar!!.setIcon(R.drawable.logo_square_home)
        try {
            services = HttpClient.instance(activity!!).create(Services::class.java)
            v = inflater.inflate(R.layout.fragment_home, container, false)

            manageSubscription()
            getCallInProgressService()
            v!!.findViewById<RobotoBold>(R.id.txtRecent).visibility = View.VISIBLE

            // Reinterprets the layout's own trial text as HTML. Flag 0 is the legacy mode, the
            // same constant used by `manageSubscription`.
            v!!.findViewById<NutitoSans>(R.id.txt_message_trial).text = HtmlCompat.fromHtml(v!!.findViewById<NutitoSans>(R.id.txt_message_trial).text.toString(), 0)

            fillAdapter()


        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // On the first creation `historyCallsDay` is still empty, so the empty card shows until
        // the `getRecentCalls` response decides otherwise.
        if (historyCallsDay.size == 0) {
            v!!.findViewById<CardView>(R.id.lnr_empty_state).visibility = View.VISIBLE
        } else {
            v!!.findViewById<CardView>(R.id.lnr_empty_state).visibility = View.GONE

        }
        getRecentCalls()
        // "View all" tells the host first, then swaps `ProfileFragment(1)` into the `fragmentHome`
        // container with slide animations, without adding it to the back stack.
        v!!.findViewById<RelativeLayout>(R.id.contentViewAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    callback.onSeeHistory()
                    val _fragment = ProfileFragment(1).setCallback(object : ProfileFragment.Callback {
                        override fun onCompleteFragment() {

                        }

                    })
                    val _fragmentManager = activity!!.supportFragmentManager
                    val _fragmentTransaction = _fragmentManager.beginTransaction()
                    _fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    _fragmentTransaction.replace(R.id.fragmentHome, _fragment).commit()
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
        })

        // Opens `MyContactsFragment` in the same container and moves the bottom navigation
        // selection to contacts, so the tab matches the screen.
        v!!.findViewById<RelativeLayout>(R.id.contentViewAll2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val _fragment = MyContactsFragment()
                val _fragmentManager = activity!!.supportFragmentManager
                val _fragmentTransaction = _fragmentManager.beginTransaction()
                _fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                _fragmentTransaction.replace(R.id.fragmentHome, _fragment).commit()
                activity!!.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_contacts
            }
        })
        return v
    }

    /**
     * Loads the call history and shows only the calls of the first returned entry,
     * `historyCallsDay[0]`.
     */
    private fun getRecentCalls() {
        val services = HttpClient.instance(activity!!).create(Services::class.java)
        services.historyCalls("1").enqueue(object : Callback<HttpResponse<ArrayList<HistoryCall>>> {
            override fun onResponse(call: retrofit2.Call<HttpResponse<ArrayList<HistoryCall>>>, response: Response<HttpResponse<ArrayList<HistoryCall>>>) {
                val body = response?.body()
                // A missing body turns into an empty list, which shows the empty-state card.
                historyCallsDay = body?.`object` ?: arrayListOf()
                v!!.findViewById<RecyclerView>(R.id.callsPagerRecent).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                try {
                    if (historyCallsDay.size == 0)
                        v!!.findViewById<CardView>(R.id.lnr_empty_state).visibility = View.VISIBLE
                    else {
                        v!!.findViewById<CardView>(R.id.lnr_empty_state).visibility = View.GONE

                        v!!.findViewById<RecyclerView>(R.id.callsPagerRecent).adapter = AdapterRecentCalls(historyCallsDay[0].calls!!, activity!!,
                                MyApplication.user._id!!) {
                            Log.i("call", "click")
                            val dialogCallInfo = DialogCallInfo().setCall(it)
                            dialogCallInfo.show(activity!!.supportFragmentManager, "")

                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    // The progress dialog is dismissed in `finally` on both success and failure,
                    // so it closes even when building the adapter throws.
                    DialogProgress.dismiss()
                }

            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<ArrayList<HistoryCall>>>?, t: Throwable?) {
                try {
                    Log.i("BL", "failure", t)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    DialogProgress.dismiss()
                }
            }
        })
    }

    /**
     * `setHasOptionsMenu(true)` is what makes the framework call `onCreateOptionsMenu` and
     * `onOptionsItemSelected` for this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setHasOptionsMenu(true)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        try {
            super.onAttach(context)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Clears the items that other menus have contributed, then inflates the notification item and
     * gives it the custom badge layout.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_notifications, menu)
        val item = menu.findItem(R.id.action_notifications).setVisible(true)
        item.setActionView(R.layout.custom_notification_badge)
        val notifCount: View? = item.actionView
        // Checks the badge after 1000 ms, reading `MyApplication.notifications`, which
        // `getNotifications` fills asynchronously. If that response is still outstanding, the
        // badge reflects whatever list was there before. It throws while the list is still null.
        Handler().postDelayed({
            if (MyApplication.notifications!!.size == 0)
                notifCount!!.findViewById<TextView>(R.id.notification_count_badge).visibility = View.GONE
            else
                notifCount!!.findViewById<TextView>(R.id.notification_count_badge).visibility = View.VISIBLE
        }, 1000)
        // The custom action view takes the taps itself, so they are passed on by hand to reach
        // `onOptionsItemSelected`.
        notifCount!!.setOnClickListener {
            onOptionsItemSelected(item)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_notifications) {
            startActivity(Intent(activity!!, NotificationsListActivity::class.java))
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * The adapter lists `MyApplication.contacts`. A tap on a row opens the contact with the tapped
     * view `iv`. The call button shows `DialogContact`, whose confirm starts a call to that
     * contact's user id.
     */
    private fun fillAdapter() {
        try {
            adapter = AdapterContactsHome(MyApplication.contacts!!, object : AdapterContactsHome.Callback {

                override fun onClick(contact: Contact, iv: View) {
                    ContactActivity.launch(activity!!, contact, iv)
                }

                override fun onCall(contact: Contact) {
                    val _dialogcontact = DialogContact().setContact(contact.user).setCallback(object : DialogContact.Callback {
                        override fun onCall() {
                            Utils.createCall(activity!!, contact.user._id!!)
                        }

                    })
                    _dialogcontact.show(activity!!.supportFragmentManager, "")


                }
            }, activity!!)

            // With no contacts, the list is hidden and the empty card is shown. Otherwise the list
            // gets its layout manager and adapter.
            if (MyApplication.contacts!!.size == 0) {

                v!!.findViewById<RecyclerView>(R.id.recyclerview_contacts).visibility = View.GONE
                v!!.findViewById<CardView>(R.id.lnr_empty_state_contacts).visibility = View.VISIBLE

            } else {
                v!!.findViewById<CardView>(R.id.lnr_empty_state_contacts).visibility = View.GONE
                fillContacts(adapter!!)
            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The notification list is replaced only when `error` is exactly false. A null `error` leaves
     * the old list in place, and a null body throws into the catch.
     */
    private fun getNotifications() {
        val services = HttpClient.instance(activity!!).create(Services::class.java)
        services.getNotifications(false, MyApplication.user._id!!).enqueue(object : Callback<HttpResponse<java.util.ArrayList<Notification>>> {
            override fun onResponse(call: retrofit2.Call<HttpResponse<java.util.ArrayList<Notification>>>?, response: Response<HttpResponse<java.util.ArrayList<Notification>>>?) {
                try {
                    val body = response?.body()
                    if (body!!.error == false)
                        MyApplication.notifications = body.`object`
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<java.util.ArrayList<Notification>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })
    }

    private fun fillContacts(adapter: AdapterContactsHome) {
        try {
            v!!.findViewById<RecyclerView>(R.id.recyclerview_contacts).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            v!!.findViewById<RecyclerView>(R.id.recyclerview_contacts).adapter = adapter
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Narrows the list shown by the adapter to the contacts that match the query, then redraws the
     * whole list.
     */
    private fun filterContact(query: String, adapter: AdapterContactsHome) {
        try {
            adapter.animateTo(filter(query))
            adapter.notifyDataSetChanged()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Matching is a case-insensitive substring search over `fullName`, `email` and `role` joined
     * with no separator. A query can therefore span two fields: a name ending "ann" followed by an
     * email starting "a@" matches "nna@". An empty query keeps every contact.
     */
    private fun filter(query: String): List<Contact> {
        val contacts_filtered = ArrayList<Contact>()
        for (it in MyApplication.contacts!!) {
            val txt = it.user.fullName + it.user.email + it.user.role
            if (txt.toLowerCase().contains(query.toLowerCase()))
                contacts_filtered.add(it)
        }
        return contacts_filtered
    }

    fun goToContacts() {
        Log.i("GO TO CONTACTS", "SI")

    }

    private fun manageSubscription() {
        Log.d("logId", MyApplication.user._id)
        HttpClient.retrofit = null
        try {
            val services = HttpClient.instance(activity!!).create(Services::class.java)

            services.subscription(MyApplication.user._id!!).enqueue(object : retrofit2.Callback<HttpResponse<Subscription>> {
                override fun onFailure(call: retrofit2.Call<HttpResponse<Subscription>>, t: Throwable) {
                    Log.i("something", "failure", t)
                }

                override fun onResponse(call: retrofit2.Call<HttpResponse<Subscription>>, response: Response<HttpResponse<Subscription>>) {
                    try {
                        val body = response.body()
                        // There are three outcomes. An error is only logged. A missing
                        // subscription hides the trial banner and shows a toast. Otherwise the
                        // subscription is stored globally, and the banner is shown only for a
                        // demo.
                        if (body!!.error!!) {
                            Log.d("subscriptionError", body.message)
                        } else if (body.`object` == null) {
                            v!!.findViewById<RelativeLayout>(R.id.free_trial_banner).visibility = View.GONE
                            MyToast.makeText(activity, getString(R.string.no_active_subscription), Toast.LENGTH_SHORT).show()
                        } else {
                            val subscription = body.`object`!!
                            MyApplication.subscription = subscription
                            v!!.findViewById<RelativeLayout>(R.id.free_trial_banner).visibility = if (subscription.isDemo) View.VISIBLE else View.GONE
                            // Today's date is formatted in the device time zone and suffixed with
                            // the same midnight text that `getDays` expects. Both strings then
                            // parse with one pattern, and "today" means local midnight.
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                            val calendar = Calendar.getInstance()
                            val date = dateFormat.format(calendar.time)
                            if (subscription.isDemo && subscription.end != null) {
                                val days = getDays("${date}T00:00:00.000Z", subscription.end!!)

                                // A result of 0 means less than one full day is left, or none at
                                // all, because `getDays` never returns a negative number. In that
                                // case the expired-period message replaces the trial text.
                                if (days == 0) v!!.findViewById<NutitoSans>(R.id.txt_message_trial).text = HtmlCompat.fromHtml(getString(R.string.period_exp_message), HtmlCompat.FROM_HTML_MODE_LEGACY)
                                // The day count is filled in even when it is 0.
                                v!!.findViewById<Roboto>(R.id.txt_days_left).text = String.format(activity!!.getString(R.string.free_trail_period), days.toString())

                            } else if (!subscription.isDemo && subscription.end != null) {
                                val days = getDays("${date}T00:00:00.000Z", subscription.end!!)
                                // A paid subscription gets no banner, only a toast once fewer than
                                // one full day remains.
                                if (days == 0)
                                    MyToast.makeText(activity, getString(R.string.no_active_subscription), Toast.LENGTH_SHORT).show()
                            } else {
                                v!!.findViewById<RelativeLayout>(R.id.free_trial_banner).visibility = View.GONE
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both strings are parsed with `Z` as literal text, so both are read in the device's default
     * zone. The gap in milliseconds becomes whole seconds. Whole days are counted only above 86400
     * seconds, and the division already truncates. For example, 129600 s (36 hours) gives 1,
     * 302400 s gives 3, exactly 86400 s gives 0, and an end before the start gives 0.
     */
    fun getDays(start: String, end: String): Int {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val fecha1 = dateFormat.parse(start)
        val fecha2 = dateFormat.parse(end)
        val dif = fecha2.time - fecha1.time
        val sec_diff = (dif / 1000).toInt()
        var diff = 0
        if (sec_diff > 86400) { // dias
            val days = Math.floor((sec_diff / 86400).toDouble()).toInt()
            diff = days
        }
        return diff
    }
}
