package com.gallerio.android.adapters

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansSemiBold
import com.custom.font.RobotoBold
import com.custom.font.RobotoMedium
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.gallerio.android.R
import com.gallerio.android.models.Conversation
import com.gallerio.android.models.Group

import de.hdodenhof.circleimageview.CircleImageView

/**
 * List of conversations. Row taps, the more button and the delete button are passed to Callback.
 */
class AdapterConversations(
    private var items: ArrayList<Conversation>,
    val me: String,
    private val callback: Callback,
    private val context: Context,
) :
    RecyclerView.Adapter<AdapterConversations.ViewHolder>() {

    /**
     * Works on a copy, so changes here never alter the constructor's list.
     */
    private var conversations: ArrayList<Conversation> = ArrayList(this.items)

    interface Callback {
        fun onClick(conversation: Conversation?)

        fun onMore(conversation: Conversation?)
        fun onDelete(conversation: Conversation?)
    }

    /**
     * The order matters. After removals and additions, the list holds exactly the items in models,
     * so the move pass only reorders. For example, [A,B,C] to [C,A] removes B, then moves C to
     * position 0.
     */
    fun animateTo(models: List<Conversation>) {
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }

    private fun applyAndAnimateRemovals(newModels: List<Conversation>) {
        // Walks backwards so removing index i never shifts an index still to be visited.
        var i = conversations.size - 1
        while (i >= 0) {
            val model = conversations[i]
            if (!newModels.contains(model)) {
                removeItem(i)
            }
            i--
        }
    }

    private fun applyAndAnimateAdditions(newModels: List<Conversation>) {
        var i = 0
        val count = newModels.size
        while (i < count) {
            val model = newModels[i]
            // Membership uses Conversation equality. Inserting at i in ascending order lines new
            // items up with their target positions.
            if (!conversations.contains(model)) {
                addItem(i, model)
            }
            i++
        }
    }

    private fun applyAndAnimateMovedItems(newModels: List<Conversation>) {
        // Goes from the last target position down. A fromPosition of -1 (not found) is skipped.
        for (toPosition in newModels.indices.reversed()) {
            val model = newModels[toPosition]
            val fromPosition = conversations.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    private fun removeItem(position: Int): Conversation? {
        notifyDataSetChanged();
        return conversations.removeAt(position)
    }

    private fun addItem(position: Int, model: Conversation?) {
        conversations.add(position, model!!)
        notifyDataSetChanged()
    }

    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = conversations.removeAt(fromPosition)
        conversations.add(toPosition, model)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return conversations.size
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        Log.i("arrayLengthConversation", "adapter -> ${conversations.size}")
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_conversation, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conversation = conversations[position];
        // Compares string forms, so a null and a zero count both hide the badge.
        if (("${conversation.unreadMessages}") == "null" || ("${conversation.unreadMessages}") == "0") {
            val unreadMsgsText = holder.view.findViewById<View>(R.id.txt_unread_msgs) as RobotoBold
            unreadMsgsText.visibility = View.GONE
        } else {
            val unreadMsgsText = holder.view.findViewById<View>(R.id.txt_unread_msgs) as RobotoBold
            unreadMsgsText.text = "" + conversation.unreadMessages
            unreadMsgsText.visibility = View.VISIBLE
        }
        val msgText = holder.view.findViewById<View>(R.id.txt_msg) as NunitoSansSemiBold
        // Cleared first because a recycled holder may carry the previous conversation's text and
        // date.
        msgText.text = ""
        val dateText = holder.view.findViewById<View>(R.id.txt_date) as RobotoMedium
        dateText.text = ""
        Log.i("CONVERSATION", "ADAPTER LAST MESSAGE => " + conversation.lastMessage)
        Log.i("CONVERSATION", "ADAPTER LAST MESSAGE => " + conversation._id)
        // Text wins over an attachment. A last message with only a file shows "Image".
        if (conversation.lastMessage?.text != null) {
            val msgText = holder.view.findViewById<View>(R.id.txt_msg) as NunitoSansSemiBold
            msgText.text = conversation.lastMessage!!.text
        } else if (conversation.lastMessage?.file != null) {
            val msgText = holder.view.findViewById<View>(R.id.txt_msg) as NunitoSansSemiBold
            msgText.text = "Image"
        }
        if (conversation.lastMessage?.date != null) {
            val dateText = holder.view.findViewById<View>(R.id.txt_date) as RobotoMedium
            // Relative to now, with a resolution no finer than one day.
            dateText.text = DateUtils.getRelativeTimeSpanString(
                conversation.lastMessage!!.date!!.getTime(),
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS
            )
        }

        try {
            // Round-trips through JSON to turn conversation.group into a Group. Bad data throws
            // one of the exceptions caught below, and the name and images keep whatever was bound
            // before.
            val group: Group =
                Gson().fromJson(Gson().toJson(conversation.group), Group::class.java)
            val nameText = holder.view.findViewById<View>(R.id.txt_contact_name) as RobotoMedium
            nameText.text = group.displayName()

            Log.i("conversationGroup", group.hasCustomImage.toString() + "")
            // A custom group image takes precedence over the member-based photos.
            if (group.hasCustomImage) {
                val groupImagesContainer =
                    holder.view.findViewById<View>(R.id.groupImages) as LinearLayout
                groupImagesContainer.visibility = View.GONE

                val imgContact =
                    holder.view.findViewById<View>(R.id.imgContact) as CircleImageView
                imgContact.visibility = View.VISIBLE

                Glide.with(context).load(group.groupImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(
                        (holder.view.findViewById<View>(R.id.imgContact) as CircleImageView)
                    )
            }
            else if (group.users.size == 2) {
                // Direct chat: show the other participant's photo
                for (userGroup in group.users) {
                    // Loads a photo for every user who is not `me`. With exactly two users, that
                    // is the other participant.
                    if (userGroup.user._id != me) {
                        Glide.with(context).load(userGroup.user.photoURL)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(
                                (holder.view.findViewById<View>(R.id.imgContact) as CircleImageView)
                            )
                    }
                }

                val groupImagesContainer =
                    holder.view.findViewById<View>(R.id.groupImages) as LinearLayout
                groupImagesContainer.visibility = View.GONE
                val imgContact =
                    holder.view.findViewById<View>(R.id.imgContact) as CircleImageView
                imgContact.visibility = View.VISIBLE
            } else if (group.users.size > 2) {
                // Three slots are always filled from the first three users. The fourth slot is
                // filled only when there are exactly four.
                Glide.with(context).load(group.users[0].user.photoURL)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(
                        (holder.view.findViewById<View>(R.id.imgContact1) as CircleImageView)
                    )

                Glide.with(context).load(group.users[1].user.photoURL)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(
                        (holder.view.findViewById<View>(R.id.imgContact2) as CircleImageView)
                    )
                Glide.with(context).load(group.users[2].user.photoURL)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(
                        (holder.view.findViewById<View>(R.id.imgContact3) as CircleImageView)
                    )
                if (group.users.size == 4) {
                    Glide.with(context).load(group.users[3].user.photoURL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(
                            (holder.view.findViewById<View>(R.id.imgContact4) as CircleImageView)
                        )
                }
                val groupImagesContainer =
                    holder.view.findViewById<View>(R.id.groupImages) as LinearLayout
                groupImagesContainer.visibility = View.VISIBLE

                val contactImg = holder.view.findViewById<View>(R.id.imgContact) as CircleImageView
                contactImg.visibility = View.GONE
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }

        (holder.view.findViewById<View>(R.id.cardViewChat) as CardView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.onClick(conversation)
            }
        })
        (holder.view.findViewById<View>(R.id.btnMoreChat) as LinearLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    callback.onMore(conversation)
                }
            })
        (holder.view.findViewById<View>(R.id.btnDeleteChat) as LinearLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    callback.onDelete(conversation)
                }
            })
    }

    /**
     * Stores a copy of the given list.
     */
    fun setConversations(conversations: ArrayList<Conversation>) {
        this.conversations = ArrayList<Conversation>(conversations)
    }
}
