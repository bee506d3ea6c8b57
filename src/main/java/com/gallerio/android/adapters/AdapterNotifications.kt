/*
 * Shows a list of notifications, one row per item. Each row gets the sender's initial, photo and
 * local time, and a title chosen by notification type. Accept and reject buttons appear only for
 * invitation types. Row, card, button and photo taps go to the caller's Callback along with the
 * notification. The adapter keeps its own copy of the items, and the private helpers change that
 * copy and redraw the whole list after each change.
 */
package com.gallerio.android.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansSemiBold
import com.custom.font.Roboto
import com.custom.font.RobotoMedium
import com.gallerio.android.R
import com.gallerio.android.models.Notification
import com.gallerio.android.models.enums.TypeNotification
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class AdapterNotifications(
    items: List<Notification>,
    private val callback: Callback,
    private val context: Context,
) : RecyclerView.Adapter<AdapterNotifications.ViewHolder>() {

    /**
     * Copied from the constructor list, so later changes to the caller's list do not reach the
     * adapter; getItemCount and onBindViewHolder both read this copy.
     */
    private val notifications: ArrayList<Notification> = ArrayList(items)

    /**
     * Redraws the whole list instead of animating one row, and returns the removed notification so
     * the caller can put it back with addItem.
     */
    private fun removeItem(position: Int): Notification {
        notifyDataSetChanged()
        return notifications.removeAt(position)
    }

    private fun addItem(position: Int, model: Notification) {
        notifications.add(position, model)
        notifyDataSetChanged()
    }

    /**
     * Removing first and then inserting shifts later indices, so toPosition counts in the list
     * after removal; for example, moving 0 to 2 in [a,b,c] gives [b,c,a].
     */
    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = notifications.removeAt(fromPosition)
        notifications.add(toPosition, model)
        notifyDataSetChanged()
    }

    override fun getItemCount() = notifications.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_notification, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Carries the row's notification back to the caller; onClick also passes the contact image
     * view, for example to anchor a transition.
     */
    interface Callback {
        fun onClick(notification: Notification, view: View)
        fun acceptNotification(notification: Notification)
        fun rejectNotification(notification: Notification)
    }

    /**
     * Parses a string in the given pattern, read in UTC by default; the quoted 'Z' is matched as
     * plain text, so the zone comes only from the timeZone argument. SimpleDateFormat.parse throws
     * ParseException when the text does not fit the pattern.
     */
    fun String.toDate(
        dateFormat: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        timeZone: TimeZone = TimeZone.getTimeZone("UTC")
    ): java.util.Date {
        val parser = SimpleDateFormat(dateFormat, Locale.getDefault())
        parser.timeZone = timeZone
        return parser.parse(this)
    }

    /**
     * Renders the date in the device's zone by default, so a UTC value read by toDate shows as
     * local time.
     */
    fun java.util.Date.formatTo(dateFormat: String, timeZone: TimeZone = TimeZone.getDefault()): String {
        val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
        formatter.timeZone = timeZone
        return formatter.format(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = notifications[position]
        var letter: String
        var initial = ""
        if (position > 0) {
            initial = notifications[position - 1].sender.fullName.toString().substring(0, 1).uppercase(Locale.getDefault())
        }
        letter = notification.sender.fullName.toString().substring(0, 1).uppercase(Locale.getDefault())
        // date must not be null here; the result has day/month/year with a 12-hour clock and an
        // AM/PM marker.
        holder.view.findViewById<NunitoSansSemiBold>(R.id.txtTime).text = notification.date!!.toDate().formatTo("dd/MM/yyyy hh:mm a")
        holder.view.findViewById<Roboto>(R.id.txtInitial).text = letter
        // Listeners are set again on every bind because recycled holders still carry the callbacks
        // of the notification they showed before.
        holder.view.findViewById<CardView>(R.id.cardViewNotification).setOnClickListener {
            callback.onClick(notification, holder.view.findViewById<CircleImageView>(R.id.imgContact))
        }

        holder.view.setOnClickListener {
            callback.onClick(notification, holder.view.findViewById<CircleImageView>(R.id.imgContact))
        }

        // Loads the sender photo into the round image view; DiskCacheStrategy.ALL keeps both the
        // source and the resized image on disk.
        Glide.with(context)
            .load(notification.sender.photoURL)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.view.findViewById<CircleImageView>(R.id.imgContact))

        holder.view.findViewById<LinearLayout>(R.id.btnAccept).setOnClickListener {
            callback.acceptNotification(notification)
        }

        holder.view.findViewById<LinearLayout>(R.id.btnReject).setOnClickListener {
            callback.rejectNotification(notification)
        }

        // Every branch sets both the title and the button section, because a recycled row may
        // still show the state of another type. The else branch of the when leaves whatever the
        // view last had.
        if (notification.type != null) {
            when (notification.type) {
                // Invitations keep the accept and reject buttons visible, so the user can answer
                // through acceptNotification or rejectNotification.
                TypeNotification.ADD_CONTACT -> {
                    holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = context.getString(
                        R.string.contact_notification_invitation,
                        notification.sender.fullName!!
                    )
                    holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility =
                        View.VISIBLE // Show
                }
                // The group string also gets notification.extra as a second format argument after
                // the sender name.
                TypeNotification.GROUP_INVITE -> {
                    holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = context.getString(
                        R.string.group_notification_invitation,
                        notification.sender.fullName!!,
                        notification.extra
                    )
                    holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility =
                        View.VISIBLE // Show
                }
                // Responses and recording results are informational only, so the buttons are
                // hidden.
                TypeNotification.RESPONSE_ADD_CONTACT -> {
                    holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = context.getString(
                        R.string.contact_notification_accept,
                        notification.sender.fullName!!
                    )
                    holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility =
                        View.GONE // Hide
                }
                TypeNotification.RESPONSE_DELETE_CONTACT -> {
                    holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = context.getString(
                        R.string.contact_notification_reject,
                        notification.sender.fullName!!
                    )
                    holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility =
                        View.GONE // Hide
                }
                TypeNotification.RESPONSE_GROUP_INVITE -> {
                    holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = context.getString(
                        R.string.group_notification_accept,
                        notification.sender.fullName!!,
                        notification.extra
                    )
                    holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility =
                        View.GONE // Hide
                }
                // Recording messages use a fixed string with no sender data in the title.
                TypeNotification.ERROR_SAVE_CALL -> {
                    holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = context.getString(
                        R.string.recording_error
                    )
                    holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility =
                        View.GONE // Hide
                }
                TypeNotification.SUCCESS_SAVE_CALL -> {
                    holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = context.getString(
                        R.string.recording_success
                    )
                    holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility =
                        View.GONE // Hide
                }
                else -> {}
            }
        } else {
            // With no type, the row gets this fixed literal title and no buttons.
            holder.view.findViewById<RobotoMedium>(R.id.txtTitle).text = "PRUEBA"
            holder.view.findViewById<LinearLayout>(R.id.sectionButtons).visibility = View.GONE // Hide
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
