/*
 * Binds each Call to an item_call row and keeps its elapsed-time label live. Every ViewHolder owns
 * a ticker Runnable that rewrites the label and reposts itself on the shared main-thread handler
 * each second. onBindViewHolder replaces the ticker, detaching and recycling cancel it, and
 * re-attaching restarts it, so at most one chain runs per row.
 */
package com.gallerio.android.adapters

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallerio.android.R
import com.gallerio.android.models.Call
import com.gallerio.android.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * Calls in progress: name, picture, the other members' photos and the time since the call was
 * created, refreshed every second.
 */
class AdapterCalls(private val calls: ArrayList<Call>, private val context: FragmentActivity, private val me: String,
                   private val onClick: (Call) -> Unit) : RecyclerView.Adapter<AdapterCalls.ViewHolder>() {

    /**
     * Shared by every row; removeCallbacks matches by Runnable instance, so cancelling one row's
     * ticker leaves the others running.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Writes "now" in the pattern of the server timestamps, in GMT.
     */
    private val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("GMT") }

    override fun getItemCount(): Int {
        return calls.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val vh = ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_call, viewGroup, false))
        vh.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removing before run keeps a re-attached row from having two repost chains at
                // once.
                handler.removeCallbacks(vh.ticker)
                vh.ticker.run()
            }

            override fun onViewDetachedFromWindow(v: View) {
                handler.removeCallbacks(vh.ticker)
            }
        })
        return vh
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val call = calls[position]
        val group = call.group
        // Members other than me, matched by user id; no group or no users gives an empty list, so
        // the name falls back to an empty string and the initial is blank.
        val others = group?.users?.filter { it.user._id != me } ?: listOf()

        val name = when {
            !call.name.isNullOrEmpty() -> call.name!!
            !group?.name.isNullOrEmpty() -> group!!.name!!
            else -> others.joinToString(", ") { it.user.fullName ?: "" }
        }
        vh.view.findViewById<TextView>(R.id.txtCallName).text = name
        vh.view.findViewById<TextView>(R.id.txtInitial).text = if (name.isNotEmpty()) name.substring(0, 1).uppercase() else ""

        // Groups of more than two show their own image, if any; otherwise the other member's photo.
        val image = vh.view.findViewById<CircleImageView>(R.id.imgCall)
        val picture = if (group != null && group.users.size > 2) {
            if (group.hasCustomImage) Utils.hostVersion + "Group/image/" + group._id else null
        } else {
            others.firstOrNull()?.user?.photoURL
        }
        // With no picture, Glide clears the view so a reused row does not keep the previous call's
        // image.
        if (picture != null) {
            Glide.with(context).load(picture).diskCacheStrategy(DiskCacheStrategy.ALL).into(image)
        } else {
            Glide.with(context).clear(image)
        }

        val participants = vh.view.findViewById<LinearLayout>(R.id.lnrParticipants)
        // Holders are reused, so old photos are removed first; at most four are added, each 24 dp,
        // e.g. 48 px with an 8 px end margin at density 2.0.
        participants.removeAllViews()
        val size = (24 * context.resources.displayMetrics.density).toInt()
        for (member in others.take(4)) {
            val photo = CircleImageView(context)
            photo.layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 6 }
            participants.addView(photo)
            Glide.with(context).load(member.user.photoURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(photo)
        }

        // The old ticker still refers to the row's previous call and must be cancelled before the
        // new one is assigned.
        handler.removeCallbacks(vh.ticker)
        vh.ticker = object : Runnable {
            override fun run() {
                // With no created time the ticker neither writes nor reposts, so the chain ends.
                if (call.created != null) {
                    vh.view.findViewById<TextView>(R.id.txtTimeCall).text =
                        Utils.getHourMinutes(call.created!!, time.format(Calendar.getInstance().time))
                    handler.postDelayed(this, 1000)
                }
            }
        }
        vh.ticker.run()

        vh.view.setOnClickListener {
            onClick(call)
        }
    }

    override fun onViewRecycled(vh: ViewHolder) {
        handler.removeCallbacks(vh.ticker)
    }

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Starts as a no-op, so removeCallbacks and run do nothing before the first bind.
         */
        var ticker = Runnable { }
    }
}
