/*
 * Shows a list of video calls in a RecyclerView, one row per call, with its status, duration, date
 * and conversation name, plus an avatar and a presence tint fetched from the server for one-to-one
 * calls. onBindViewHolder fills each row from a CallHistory and, for an ACTIVE call, lets
 * countTime install a per-holder ticker that rewrites the elapsed time every second. All tickers
 * run on one main-thread handler, and the attach listener from onCreateViewHolder restarts or
 * cancels them as rows enter and leave the window. Each bind cancels the holder's old ticker
 * first, so a recycled row never keeps the previous call's timer. Tapping a row hands its
 * CallHistory to the callback.
 */
package com.gallerio.android.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansSemiBold
import com.custom.font.Roboto
import com.custom.font.RobotoMedium
import com.google.gson.Gson
import com.gallerio.android.R
import com.gallerio.android.models.CallHistory
import com.gallerio.android.models.Group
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
import retrofit2.Callback
import retrofit2.Response

/**
 * Binds rows from its own list and reports taps through callback; me is compared with each
 * member's _id so the current user is left out of names, avatars and status lookups.
 */
class AdapterRecentCalls(items: ArrayList<CallHistory>, private val context: Context, private val me: String,
                         private val callback: (CallHistory) -> Unit): RecyclerView.Adapter<AdapterRecentCalls.ViewHolder>() {

    /**
     * The adapter keeps its own copy of items, so later changes to the caller's list do not reach
     * it.
     */
    private val calls: ArrayList<CallHistory> = ArrayList<CallHistory>(items)
    /**
     * Reused by every bind to carry the parsed creation time into formatOut.
     */
    private val calendar = Calendar.getInstance()
    /**
     * The 'Z' is a literal here, so parsing uses this formatter's own time zone, set to UTC, in
     * which the server writes its times.
     */
    private val formatIn = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Renders the day, abbreviated month and four-digit year in the device's default locale and
     * time zone.
     */
    private val formatOut = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    /**
     * Same pattern as formatIn; its zone is set to GMT before each use, so the current time is
     * written in the same form as call.created before both go to Utils.getHourMinutes.
     */
    private val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private val timeZone = TimeZone.getTimeZone("GMT")
    /**
     * Tied to the main looper, so every ticker runs on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())


    override fun getItemCount(): Int {
        return this.calls.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val vh = ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recent_call, viewGroup, false))
        // The elapsed-time ticker runs only while the row is attached, and starts again when it is.
        vh.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Removing before posting keeps a row that is attached again from queueing a second
            // copy of its ticker; for a non-active call the ticker is a no-op that runs once.
            override fun onViewAttachedToWindow(v: View) {
                handler.removeCallbacks(vh.ticker)
                handler.postDelayed(vh.ticker, 1000)
            }

            override fun onViewDetachedFromWindow(v: View) {
                handler.removeCallbacks(vh.ticker)
            }
        })
        return vh
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val call = calls[position]
        // Serializing call.group and parsing it back yields a typed Group whatever object
        // call.group holds.
        val group = Gson().fromJson(Gson().toJson(call.group), Group::class.java)

        // The four known statuses get a localized label, colour and icon; any other status is
        // shown as its raw text in red with the phone icon.
        when (call.status){
            "FINISHED" -> {
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).setTextColor(Color.parseColor("#6c7387"))
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).text = this.context.getString(R.string.videocall_ended)
                vh.view.findViewById<ImageView>(R.id.imgStatusCall).setImageResource(R.drawable.ic_hang_up)
            }
            "REJECTED" -> {
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).setTextColor(Color.parseColor("#b53333"))
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).text = this.context.getString(R.string.missed_videocall)
                vh.view.findViewById<ImageView>(R.id.imgStatusCall).setImageResource(R.drawable.ic_call_reject)
            }
            "CREATED" -> {
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).setTextColor(Color.parseColor("#6c7387"))
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).text = this.context.getString(R.string.videocall_created)
                vh.view.findViewById<ImageView>(R.id.imgStatusCall).setImageResource(R.drawable.ic_phone)
            }
            "ACTIVE" -> {
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).setTextColor(Color.parseColor("#2ED87A"))
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).text = this.context.getString(R.string.videocall_in_progress)
                vh.view.findViewById<ImageView>(R.id.imgStatusCall).setImageResource(R.drawable.ic_call_out)
            }
            else -> {
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).setTextColor(Color.parseColor("#b53333"))
                vh.view.findViewById<NunitoSansSemiBold>(R.id.txtStatus).text = call.status
                vh.view.findViewById<ImageView>(R.id.imgStatusCall).setImageResource(R.drawable.ic_phone)
            }
        }

        // Rows are recycled, so both branches must set padding: the last row gets 45 at the end
        // and zero elsewhere, the others get the holder's saved padding on all four sides.
        if(position == itemCount - 1) {
            vh.view.setPaddingRelative(0, 0, 45, 0)
        } else {
            vh.view.setPaddingRelative(vh.padding, vh.padding, vh.padding, vh.padding)
        }


        var start: String? = ""
        var end: String? = ""

        // Clearing the time and cancelling the ticker first keeps a reused holder from showing or
        // updating the previous call's duration.
        vh.view.findViewById<NunitoSansSemiBold>(R.id.txtTimeCall).text = ""
        handler.removeCallbacks(vh.ticker)
        vh.ticker = Runnable { }
        // Logs are read in order: CREATED or ACTIVE sets both start and end to its date, FINISHED
        // or REJECTED moves only end. For CREATED t1, ACTIVE t2, FINISHED t3 the result is start
        // t2, end t3.
        call.logs!!.forEach { logs ->
            if(logs.action == "CREATED" || logs.action == "ACTIVE") {
                start = logs.date
                end = logs.date
            }else if(logs.action == "FINISHED" || logs.action == "REJECTED"){
                end = logs.date
            }
        }




        // When no log matched, start and end stay empty; any exception from getHourMinutes is
        // swallowed and the time stays blank.
        try{
            vh.view.findViewById<NunitoSansSemiBold>(R.id.txtTimeCall).text = Utils.getHourMinutes(start!!, end!!)
        }catch (ex: Exception){}

        val formatDate = call.created
        // The server time is parsed as UTC and shown as a calendar date in the device's zone.
        calendar.time = formatIn.parse(formatDate)
        val dateOut = formatOut.format(calendar.time)
        vh.view.findViewById<NunitoSansSemiBold>(R.id.txtDateCall).text = dateOut

        // For a call still in progress, the log-based duration is replaced by the time from
        // creation until now, and countTime keeps it current.
        if(call.status == "ACTIVE"){

            time.timeZone = timeZone
            vh.view.findViewById<NunitoSansSemiBold>(R.id.txtTimeCall).text = Utils.getHourMinutes(call.created!!, time.format(Calendar.getInstance().time))
            countTime(vh, call)
        }

        // A group name is used when present, with its first letter as the initial; otherwise the
        // full names of every member except me are joined by commas, so members me, A and B give
        // "A,B".
        var name = ""
        if(group?.name != null){
            vh.view.findViewById<RobotoMedium>(R.id.txtConversationName).text = group?.name
            vh.view.findViewById<Roboto>(R.id.txtInitial).text = group?.name.toString().take(1).toUpperCase()
        }else {
            group.users!!.forEach { groupUser ->

                if (groupUser.user._id != me) {
                    name += groupUser.user.fullName + ","

                }
            }
            name = name.removeSuffix(",")
            vh.view.findViewById<RobotoMedium>(R.id.txtConversationName).text = name
        }

        // With more than two members the presence badges are hidden and the group image is loaded
        // only when the group has a custom one.
        if(group.users.size > 2){
            vh.view.findViewById<TextView>(R.id.txt_connect).visibility = View.GONE
            vh.view.findViewById<TextView>(R.id.txt_connect_1).visibility = View.GONE

            if(group?.hasCustomImage ?: false){
                Glide.with(context)
                    .load(Utils.getHostVersion() + "Group/image/" + group._id)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(vh.view.findViewById<CircleImageView>(R.id.imgCall))

                Glide.with(context)
                    .load(Utils.getHostVersion() + "Group/image/" + group._id)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(vh.view.findViewById<CircleImageView>(R.id.imgCall))
            }

        }else{
            // Badges are shown again and their tint cleared, because a recycled row may still
            // carry another call's colour.
            vh.view.findViewById<TextView>(R.id.txt_connect).visibility = View.VISIBLE
            vh.view.findViewById<TextView>(R.id.txt_connect_1).visibility = View.VISIBLE
            ViewCompat.setBackgroundTintList(vh.view.findViewById<TextView>(R.id.txt_connect), null)
            group.users!!.forEach { groupUser ->

                if (groupUser.user._id != me) {
                    Log.i("AdapterRecentCalls", "IF NO USER YO")

                    // Each member other than me sets the initial, the photo and a status request;
                    // with several such members the last one written wins.
                    vh.view.findViewById<Roboto>(R.id.txtInitial).text = groupUser.user.fullName.toString().take(1).toUpperCase()

                    Glide.with(context)
                        .load(groupUser.user.photoURL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(vh.view.findViewById<CircleImageView>(R.id.imgCall))

                    Glide.with(context)
                        .load(groupUser.user.photoURL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(vh.view.findViewById<CircleImageView>(R.id.imgCall))

                    val httpClient: HttpClient = HttpClient.instance(context)

                    val services = httpClient.create(Services::class.java)
                    val userStatus = services.userStatus(groupUser.user._id!!)
                    // The pending call is stored as the badge's tag, so the callbacks below can
                    // tell by identity whether this holder still belongs to this request.
                    vh.view.findViewById<TextView>(R.id.txt_connect).tag = userStatus
                    // The status arrives asynchronously and tints txt_connect in this holder's
                    // view when it does, unless the holder has been rebound since.
                    userStatus.enqueue(object : Callback<HttpResponse<String>> {
                        override fun onResponse(call: Call<HttpResponse<String>>, response: Response<HttpResponse<String>>) {
                            if (vh.view.findViewById<TextView>(R.id.txt_connect).tag !== userStatus) return

                            try {

                                val statusResult: String = (response.body()!!).getObject() as String
                                Log.i("AdapterRecentCalls", "STATUS -> ${statusResult}")

                                // Known presence values map to fixed colours; offline and any
                                // unknown value share the same one.
                                val colorStatus = when(statusResult){
                                    "away" -> "#DE7428"
                                    "online" -> "#2ED87A"
                                    "offline" -> "#A8ACBA"
                                    else -> "#A8ACBA"
                                }

                                ViewCompat.setBackgroundTintList(vh.view.findViewById<TextView>(R.id.txt_connect),
                                    ColorStateList.valueOf(Color.parseColor(colorStatus)))

                            }catch (e: java.lang.Exception){
                                e.printStackTrace()
                                ViewCompat.setBackgroundTintList(vh.view.findViewById<TextView>(R.id.txt_connect),
                                    ColorStateList.valueOf(Color.parseColor("#F2506C")))
                            }
                        }
                        // Network or conversion failures give the badge the same red as an
                        // unreadable response, unless the holder has been rebound since.
                        override fun onFailure(call: Call<HttpResponse<String>>, t: Throwable) {
                            if (vh.view.findViewById<TextView>(R.id.txt_connect).tag !== userStatus) return
                            Log.d("BL", "onFailure user status: " + t.message)
                            Log.i("AdapterRecentCalls", "ERROR")

                            ViewCompat.setBackgroundTintList(vh.view.findViewById<TextView>(R.id.txt_connect),
                                ColorStateList.valueOf(Color.parseColor("#F2506C")))
                        }
                    })

                }
            }

        }

        // The listener is replaced on every bind, so a tap always reports the call bound most
        // recently.
        vh.view.setOnClickListener {
            callback(call)
        }
    }

    /**
     * padding is read once from the inflated layout's end padding and later applied to all four
     * sides of non-last rows; ticker is the holder's current timer, a no-op unless countTime
     * replaced it.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val padding = view.paddingEnd
        var ticker = Runnable { }
    }




    // Refreshes the elapsed call time every second while the row is attached.
    private fun countTime(vh: ViewHolder, call: CallHistory) {
        val view = vh.view.findViewById<NunitoSansSemiBold>(R.id.txtTimeCall)
        // Each run first checks that the row is still attached and stops rescheduling itself once
        // it is not; the attach listener posts it again on return.
        vh.ticker = object : Runnable {
            override fun run() {
                if (!ViewCompat.isAttachedToWindow(vh.view)) return
                // The zone is set on every run because the time formatter is shared with
                // onBindViewHolder.
                time.timeZone = timeZone
                view.text = Utils.getHourMinutes(call.created!!, time.format(Calendar.getInstance().time))
                handler.postDelayed(this, 1000)
            }
        }
        // The first tick is posted here; later ticks come from run itself, one second apart.
        handler.postDelayed(vh.ticker, 1000)
    }
}
