/*
 * Shows a bottom sheet with the details of one call from the call history: the name, initial and
 * photo of the group or other member, the call date, status and duration, and buttons to call
 * again, open the chat or toggle a favorite. The CallHistory comes from setCall or, when the sheet
 * is re-created, from the JSON kept in the fragment arguments under "call". onCreateView returns
 * the inflated view at once and fills it only when an asynchronous request for the call's group
 * answers. It then uses the server's copy of the group rather than the one stored in the call.
 * Favorite and presence changes are sent as further requests, whose callbacks update button tints
 * and the cached group or contact state.
 */
package com.gallerio.android.dialogs

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansBold
import com.custom.font.NunitoSansSemiBold
import com.custom.font.Roboto
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.CallHistory
import com.gallerio.android.models.Contact
import com.gallerio.android.models.Group
import com.gallerio.android.models.User
import com.gallerio.android.models.UserGroup
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Response

class DialogCallInfo : BottomSheetDialogFragment() {

    /**
     * The call being shown, set by setCall or decoded from the arguments in onCreateView. Its
     * group is replaced by the server copy once the group request answers.
     */
    private lateinit var call: CallHistory

    /**
     * Starts as a copy of call.group, then becomes the server copy, then the group returned by
     * each group favorite request. Favorite clicks read their membership flags from whatever this
     * holds at that moment.
     */
    private lateinit var group: Group

    /**
     * The inflated layout. The network callbacks look up their views through it after onCreateView
     * has already returned.
     */
    private var v: View? = null

    /**
     * Holds the listener passed to setCallback.
     */
    private var callback: Callback<Any>? = null

    /**
     * Receives the parsed creation time before it is formatted for display.
     */
    val calendar: Calendar = Calendar.getInstance()

    /**
     * The quoted 'Z' is matched as a literal character, not as a zone, so the timestamp is read in
     * UTC through the format's time zone.
     */
    val formatIn = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Unlike formatIn, this keeps the device's default time zone, so a creation time near midnight
     * UTC can fall on a different local day.
     */
    val formatOut = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    /**
     * Listener a host can register through setCallback. T does not appear in its single member.
     */
    interface Callback<T> {
        fun onCall()
    }


    /**
     * Inflates the layout, makes sure call is set, then asks the server for the call's group and
     * returns the still empty view. All text, images and click listeners are set in the response
     * callback, so a failed request leaves the sheet unfilled and its buttons without listeners.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        v = inflater.inflate(R.layout.dialog_call_info, container, false)
        // When setCall ran first, the field is already set and the arguments are not decoded.
        // Otherwise, for example after the system re-creates the fragment, the JSON stored by
        // setCall is read back. requireArguments throws if neither happened.
        if (!::call.isInitialized) call = Gson().fromJson(requireArguments().getString("call"), CallHistory::class.java)
        val services = HttpClient.instance(activity!!).create(Services::class.java)

        // Round-tripping call.group through Gson builds a separate Group instance from its fields.
        // Only its _id is needed for the request below.
        group = Gson().fromJson(Gson().toJson(call.group), Group::class.java)

        // Retrofit on Android runs these callbacks on the main thread after onCreateView has
        // returned, which is why every view is reached through v.
        services!!.getGroup(group._id!!).enqueue(object : retrofit2.Callback<HttpResponse<ArrayList<Group>>> {
            override fun onResponse(call: Call<HttpResponse<ArrayList<Group>>>?, response: Response<HttpResponse<ArrayList<Group>>>?) {

                // Any exception in this block lands in the catch at the end, which logs it, so
                // everything after the failing step is left unset.
                try {
                    val resp = response!!.body()

                    // The group is the first element of the response list. A null body or an empty
                    // list throws, and the catch below then leaves the whole sheet unfilled.
                    this@DialogCallInfo.call.group = resp!!.`object`!![0]

                    group = this@DialogCallInfo.call.group!!

                    if (group.name != null) {

                        group.name?.let {

                            v?.findViewById<Roboto>(R.id.txt_name)?.text = group.name
                            // An empty name throws here and skips the rest of the filling. The
                            // member-based initial set further down replaces this value whenever
                            // filling gets that far.
                            v?.findViewById<Roboto>(R.id.txtInitial1)?.text = it.substring(0,1)?.toUpperCase()

                        }

                    }

                    else {

                        // Collects the full name of every member except the current user, each
                        // followed by a comma.
                        var name = ""

                        group.users.forEach { g: UserGroup ->
                            if (g.user._id != MyApplication.user._id!!) {
                                name += g.user.fullName + ","
                            }
                        }

                        // Drops the trailing comma, so "A,B," becomes "A,B". With no other members
                        // the name stays empty.
                        name = name.removeSuffix(",")
                        v?.findViewById<Roboto>(R.id.txt_name)?.text = name

                    }

                    // For more than two members the click toggles the group's favorite; otherwise
                    // it toggles each other member's entry in the cached contacts. The tint and
                    // local state change only after the server replies without error.
                    v?.findViewById<LinearLayout>(R.id.favsButton)?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {


                            // The count includes the current user, so a call between the user and
                            // one other person takes the contact branch.
                            if (group.users.size > 2) {
                                // One request is sent, for the current user's own membership
                                // entry, and it is chosen from that entry's favorite flag.
                                group.users.forEach { g: UserGroup ->

                                    if (g.user._id == MyApplication.user._id!!) {
                                        if (g.favorite!!) {

                                            services.deleteFavoriteGroup(group._id!!).enqueue(object : retrofit2.Callback<HttpResponse<Group>> {

                                                override fun onFailure(call: Call<HttpResponse<Group>>, t: Throwable) {
                                                    Log.d("DialogContact", "onFailure ", t)
                                                }

                                                override fun onResponse(call: Call<HttpResponse<Group>>, response: Response<HttpResponse<Group>>) {
                                                    try {
                                                        val resp = response.body()
                                                        // A null body or null error flag throws here, and
                                                        // the exception is only printed, so the tint and
                                                        // state stay as they were.
                                                        if (!resp!!.error!!) {

                                                            v?.findViewById<LinearLayout>(R.id.favsButton)?.backgroundTintList = context?.resources?.getColorStateList(R.color.cool_grey, null)
                                                            // Keeping the returned group refreshes the
                                                            // membership flags, so the next click sees the new
                                                            // favorite state and sends the opposite request.
                                                            group = resp.`object`!!

                                                        }

                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }

                                                }
                                            })

                                        } else {
                                            services.doFavoriteGroup(group._id!!).enqueue(object : retrofit2.Callback<HttpResponse<Group>> {

                                                override fun onFailure(call: Call<HttpResponse<Group>>, t: Throwable) {
                                                    Log.d("DialogContact", "onFailure ", t)
                                                }

                                                override fun onResponse(call: Call<HttpResponse<Group>>, response: Response<HttpResponse<Group>>) {
                                                    try {
                                                        val resp = response.body()
                                                        if (!resp!!.error!!) {

                                                            v?.findViewById<LinearLayout>(R.id.favsButton)?.backgroundTintList = context?.resources?.getColorStateList(R.color.light_purple, null)
                                                            // Storing the returned group means the next click
                                                            // reads favorite as set and sends the delete
                                                            // request.
                                                            group = resp.`object`!!

                                                        }

                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }

                                                }
                                            })

                                        }

                                    }
                                }
                            }
                            else {
                                // Each other member is matched by user id against the cached
                                // contacts. Every match is toggled, and its flag is flipped
                                // locally once the server confirms.
                                group.users.forEach {

                                    if (it.user._id != MyApplication.user._id!!) {

                                        MyApplication.contacts!!.forEach { c ->
                                            if (c.user._id == it.user._id) {

                                                if (c.favorite) {

                                                    // The request body is a map with the single key
                                                    // "contact" holding the matched contact.
                                                    var param = HashMap<String, Contact>()
                                                    param.put("contact", c)

                                                    services.deleteFavoriteContact(param).enqueue(object : retrofit2.Callback<HttpResponse<User>> {

                                                        override fun onFailure(call: Call<HttpResponse<User>>, t: Throwable) {
                                                            Log.d("DialogContact", "onFailure ", t)
                                                        }

                                                        override fun onResponse(call: Call<HttpResponse<User>>, response: Response<HttpResponse<User>>) {
                                                            try {
                                                                val resp = response.body()
                                                                if (!resp!!.error!!) {

                                                                    v?.findViewById<LinearLayout>(R.id.favsButton)?.backgroundTintList = context?.resources?.getColorStateList(R.color.cool_grey, null)

                                                                    // Flipping the cached flag makes the next click on
                                                                    // this sheet send the add request.
                                                                    c.favorite = false

                                                                }

                                                            } catch (e: Exception) {
                                                                e.printStackTrace()
                                                            }

                                                        }
                                                    })
                                                } else {
                                                    var param = HashMap<String, Contact>()
                                                    param.put("contact", c)

                                                    services.doFavoriteContact(param).enqueue(object : retrofit2.Callback<HttpResponse<User>> {

                                                        override fun onFailure(call: Call<HttpResponse<User>>, t: Throwable) {
                                                            Log.d("DialogContact", "onFailure ", t)
                                                        }

                                                        override fun onResponse(call: Call<HttpResponse<User>>, response: Response<HttpResponse<User>>) {
                                                            try {
                                                                val resp = response.body()
                                                                if (!resp!!.error!!) {

                                                                    v?.findViewById<LinearLayout>(R.id.favsButton)?.backgroundTintList = context?.resources?.getColorStateList(R.color.light_purple)

                                                                    // Flipping the cached flag makes the next click send
                                                                    // the delete request.
                                                                    c.favorite = true

                                                                }

                                                            } catch (e: Exception) {
                                                                e.printStackTrace()
                                                            }
                                                        }
                                                    })
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })

                    // Starts a new call for the group id, which at this point is the id of the
                    // server copy set above.
                    v?.findViewById<LinearLayout>(R.id.btnCreateCall)?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            Utils.createCall(activity!! as Context, this@DialogCallInfo.call.group!!._id!!)
                        }
                    })
                    // Opens the conversation for the same group id.
                    v?.findViewById<LinearLayout>(R.id.btnOpenChat)?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            Utils.createConversation(activity!! as Context, this@DialogCallInfo.call.group!!._id!!)
                        }
                    })

                    // created must match formatIn's pattern exactly. A parse failure throws and
                    // skips everything below, including the duration, initial and photo.
                    calendar.time = formatIn.parse(this@DialogCallInfo.call.created)

                    v?.findViewById<NunitoSansSemiBold>(R.id.txtDateCall)?.text = formatOut.format(calendar.time)

                    // Known statuses map to string resources. Any other value is shown as the raw
                    // status text.
                    v?.findViewById<NunitoSansBold>(R.id.txtStatus)?.text = when (this@DialogCallInfo.call.status) {
                        "ACTIVE" -> activity!!.getString(R.string.videocall_in_progress)
                        "FINISHED" -> activity!!.getString(R.string.videocall_ended)
                        "REJECTED" -> activity!!.getString(R.string.missed_videocall)
                        "CREATED" -> activity!!.getString(R.string.videocall_created)
                        else -> this@DialogCallInfo.call.status
                    }


                    // The color is chosen from the same status, and unknown statuses get the same
                    // color as ACTIVE.
                    v?.findViewById<NunitoSansBold>(R.id.txtStatus)?.setTextColor(when (this@DialogCallInfo.call.status) {
                        "ACTIVE" -> Color.parseColor("#2ed87a")
                        "FINISHED" -> Color.parseColor("#6c7387")
                        "REJECTED" -> Color.parseColor("#b53333")
                        "CREATED" -> Color.parseColor("#6c7387")
                        else -> Color.parseColor("#2ed87a")
                    })


                    // Walks the logs in order. Each CREATED or ACTIVE entry sets both start and
                    // end to its date, and each FINISHED or REJECTED entry moves only the end. For
                    // logs CREATED t1, ACTIVE t2, FINISHED t3 this gives start t2 and end t3. With
                    // no closing entry after the last start, the two stay equal, and with no logs
                    // both stay empty.
                    var startTime = ""
                    var lastTime = ""
                    for (i in this@DialogCallInfo.call.logs!!) {
                        if (i.action == "CREATED" || i.action == "ACTIVE") {
                            lastTime = i.date
                            startTime = lastTime
                        }
                        if (i.action == "FINISHED" || i.action == "REJECTED") {
                            lastTime = i.date
                        }
                    }

                    // Any exception from the duration formatting is swallowed here, so the rest of
                    // the sheet is still filled.
                    try { v?.findViewById<NunitoSansSemiBold>(R.id.txtTimeCall)?.text = Utils.getHourMinutes(startTime, lastTime) } catch (e: Exception) {}


                    // Uses the initial of the first member listed, who may be the current user.
                    // The two-member branch below replaces it with the other member's initial.
                    v?.findViewById<Roboto>(R.id.txtInitial1)?.text  = group.users.get(0).user.fullName.toString().substring(0,1).toUpperCase()

                    // With more than two members the sheet shows the group: both presence
                    // indicators are hidden, and the group image is loaded only when the group has
                    // a custom one.
                    if (group.users.size > 2) {


                        v?.findViewById<TextView>(R.id.txt_connect1)!!.visibility = View.GONE

                        v?.findViewById<TextView>(R.id.txt_connect1_1)!!.visibility = View.GONE

                        group.users.forEach {
                            if (it.user._id == MyApplication.user._id!!) {
                                if (it.favorite!!) {
                                    // The favorite tint comes from the current user's own
                                    // membership flag, the same flag the click handler reads.
                                    v?.findViewById<LinearLayout>(R.id.favsButton)!!.backgroundTintList = context?.resources?.getColorStateList(R.color.light_purple)
                                }
                            }
                        }

                        if (group.hasCustomImage) {

                            // The URL is the service host prefix followed by "Group/image/" and
                            // the group id.
                            Glide.with(context!!)
                                    .load(Utils.hostVersion + "Group/image/" + group._id)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(v?.findViewById<CircleImageView>(R.id.imgContact)!!)

                            Glide.with(context!!)
                                    .load(Utils.hostVersion + "Group/image/" + group._id)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(v?.findViewById<CircleImageView>(R.id.imgContact)!!)
                        }

                    }
                    else {

                        // With two members or fewer, every member other than the current user sets
                        // the initial, photo, presence tint and favorite tint. With exactly one
                        // other member, these all describe that person.
                        group.users.forEach {

                            if (it.user._id != MyApplication.user._id!!) {

                                v?.findViewById<Roboto>(R.id.txtInitial1)?.text  = it.user.fullName.toString().substring(0,1).toUpperCase()

                                Glide.with(context!!)
                                        .load(it.user.photoURL)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(v?.findViewById<CircleImageView>(R.id.imgContact)!!)

                                Glide.with(context!!)
                                        .load(it.user.photoURL)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(v?.findViewById<CircleImageView>(R.id.imgContact)!!)

                                // A first presence color, taken from the status field of the
                                // fetched group's user. It is shown at once and replaced when a
                                // live status request answers.
                                val status  = when (it.user.status) {
                                    "ONLINE" -> {
                                        "#28E642"
                                    }
                                    "AWAY" -> {
                                        "#F1E634"
                                    }
                                    "OFFLINE" -> {
                                        "#F2506C"
                                    }
                                    else -> {
                                        "#F2506C"
                                    }
                                }

                                val services = HttpClient.instance(context!!).create(Services::class.java)
                                // One status request for the other member per known contact
                                MyApplication.contacts?.forEach { contact ->
                                    services!!.userStatus(it.user._id!!).enqueue(object: retrofit2.Callback<HttpResponse<String>> {
                                        // On failure the indicator gets a fixed color in place of
                                        // the first one.
                                        override fun onFailure (call: Call<HttpResponse<String>>, t: Throwable) {
                                            Log.d("BL", "onFailure user status: " + t.message)
                                            Log.i("AdapterRecentCalls", "ERROR")
                                            ViewCompat.setBackgroundTintList(v?.findViewById<TextView>(R.id.txt_connect1)!!, ColorStateList.valueOf(Color.parseColor("#F2506C")))
                                        }
                                        override fun onResponse(call: Call<HttpResponse<String>>, response: Response<HttpResponse<String>>) {
                                            try {

                                                val resp = response.body()
                                                Log.i("AdapterRecentCalls", "STATUS -> " + resp!!.`object`!!)
                                                // The live status is matched in lower case, unlike
                                                // the user's status field above. Any value other
                                                // than away or online gets the else color.
                                                var status = when(resp.`object`!!) {
                                                    "away" -> {
                                                        "#DE7428"
                                                    }
                                                    "online" -> {
                                                        "#2ED87A"
                                                    }
                                                    else -> "#A8ACBA"
                                                }
                                                ViewCompat.setBackgroundTintList(v?.findViewById<TextView>(R.id.txt_connect1)!!, ColorStateList.valueOf(Color.parseColor(status!!)))
                                            }
                                            catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    })
                                }

                                // This is applied synchronously, so it is on screen before any
                                // status response arrives and overwrites it.
                                ViewCompat.setBackgroundTintList(v?.findViewById<TextView>(R.id.txt_connect1)!!, ColorStateList.valueOf(Color.parseColor(status)))

                                // Tints the favorite button when the other member is a favorite in
                                // the cached contacts, matching the flag the click handler
                                // toggles.
                                MyApplication.contacts!!.forEach { c ->
                                    if (c.user._id == it.user._id) {
                                        if (c.favorite) {
                                            v?.findViewById<LinearLayout>(R.id.favsButton)?.backgroundTintList = context?.resources?.getColorStateList(R.color.light_purple)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                catch (e: Exception) { Log.e("DialogCallInfo", "fill view failed", e) }
            }

            // A failed group request is only logged, and the returned view stays without data.
            override fun onFailure(call: Call<HttpResponse<ArrayList<Group>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })

        // Returned before the group request completes.
        return v!!

    }

    /**
     * Stores the listener and returns this sheet, so it can be chained with setCall before
     * showing.
     */
    fun setCallback(callback: Callback<Any>): DialogCallInfo {
        this.callback = callback
        return this
    }

    /**
     * Must be called before the sheet is shown, since onCreateView reads call immediately. The call
     * is also kept in the arguments, from which a sheet that the system re-creates takes it back.
     */
    fun setCall(call: CallHistory): DialogCallInfo {
        // Setting the field here lets onCreateView skip decoding the arguments.
        this.call = call
        // Replaces any existing arguments with a bundle holding only the call's JSON.
        arguments = Bundle().apply { putString("call", Gson().toJson(call)) }
        return this
    }

}
