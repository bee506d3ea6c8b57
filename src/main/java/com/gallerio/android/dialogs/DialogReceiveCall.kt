/*
 * A full-screen, non-cancelable incoming-call screen that loops a ringtone from the moment its
 * view is built and reports accept or cancel through a Callback. setCaller with a ReceiveCall and
 * setCallback must come before showing, because onCreateView reads the call, group, caller and
 * callback. The heading is the call's name, or else the other group members' names joined by
 * commas. The photo is the group's custom image or the caller's photo. dismiss stops the ringtone
 * and onDestroyView releases the player.
 */
package com.gallerio.android.dialogs

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansLight
import com.custom.font.Roboto
import com.custom.font.RobotoBold
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.Group
import com.gallerio.android.models.ReceiveCall
import com.gallerio.android.models.User
import com.gallerio.android.models.UserGroup
import com.gallerio.android.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class DialogReceiveCall : DialogFragment() {
    private var mCall: ReceiveCall? = null
    private var rootView: View? = null

    private var mediaPlayer: MediaPlayer? = null

    private var callback: Callback? = null
    private var user: User? = null

    private var conversationGroup: Group? = null
    private var groupName = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dialog_call_receive, container, false)
        isCancelable = false
        mediaPlayer = MediaPlayer.create(activity, R.raw.bells_ringtone)
        // Looping keeps it ringing until dismiss stops it.
        mediaPlayer!!.isLooping = true
        mediaPlayer!!.start()
        // Each button reports first and then dismisses. callback!! throws if setCallback was
        // skipped.
        rootView!!.findViewById<ImageButton>(R.id.btn_cancel).setOnClickListener({
            callback!!.onCancel()
            dismiss()
        })
        rootView!!.findViewById<ImageButton>(R.id.btn_accept).setOnClickListener({
            callback!!.onAccept()
            dismiss()
        })

        // Any failure while filling the heading, such as a null call, group or caller, is printed.
        // The view is then returned with the fields set so far.
        try {
            if (mCall!!.call!!.name.isNullOrEmpty() || mCall!!.call!!.name!!.length <= 0) {
                // With no name and no group members, name and image stay as the layout defines
                // them.
                if (mCall!!.call!!.group != null && mCall!!.call!!.group!!.users != null && mCall!!.call!!.group!!.users.size > 0) {
                    groupName = ""
                    // Example: members A, B and the current user give groupName "A, B, ", which is
                    // trimmed below to "A, B".
                    for (user in removeMyUser(mCall!!.call!!.group!!.users)) {
                        groupName += user.user.fullName + ", "

                        // The size is that of the full member list, so 2 means a one-to-one call,
                        // and the other member's email is shown.
                        if (mCall!!.call!!.group!!.users.size == 2) {
                            if (user.user.fullName != MyApplication.user.fullName) {
                                rootView!!.findViewById<NunitoSansLight>(R.id.txt_email).text = user.user.email
                                Glide
                                        .with(context!!)
                                        .load(this.user!!.photoURL)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(rootView!!.findViewById<CircleImageView>(R.id.img_contact))
                            }
                        }
                    }

                    // Dropping the last two characters removes the trailing ", ". If no other
                    // member is left, groupName is empty, substring throws, and the catch leaves
                    // the name unset.
                    rootView!!.findViewById<RobotoBold>(R.id.txt_name).text = groupName.substring(0,groupName.length-2)

                    // conversationGroup comes from setCaller. A custom image is fetched by group
                    // id; otherwise the caller's photo is used.
                    if (conversationGroup!!.hasCustomImage) {
                        Glide
                                .with(context!!)
                                .load(Utils.getHostVersion() + "Group/image/" + conversationGroup!!._id)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(rootView!!.findViewById<CircleImageView>(R.id.img_contact))
                    } else {
                        Glide
                                .with(context!!)
                                .load(this.user!!.photoURL)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(rootView!!.findViewById<CircleImageView>(R.id.img_contact))
                    }

                }
            } else {
                // A named call shows that name, uses its first letter upper-cased as the initial,
                // and makes the same image choice as above.
                rootView!!.findViewById<RobotoBold>(R.id.txt_name).text = mCall!!.call!!.name
                if (conversationGroup!!.hasCustomImage) {
                    Glide
                            .with(context!!)
                            .load(Utils.getHostVersion() + "Group/image/" + conversationGroup!!._id)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(rootView!!.findViewById<CircleImageView>(R.id.img_contact))
                } else {
                    Glide
                            .with(context!!)
                            .load(this.user!!.photoURL)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(rootView!!.findViewById<CircleImageView>(R.id.img_contact))
                }

                // Se esta mostrando el nombre del grupo, se muestra el icono del grupo
                rootView!!.findViewById<Roboto>(R.id.txtInitial).text = mCall!!.call!!.name!!.substring(0, 1).toUpperCase()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }


        return rootView
    }

    /**
     * Returns a new list without every member whose full name equals the current user's, so a
     * different member sharing that name is dropped too. The input list is not changed.
     */
    private fun removeMyUser(users: ArrayList<UserGroup>): ArrayList<UserGroup> {
        val lst = ArrayList<UserGroup>()
        for (user in users) {
            if (user.user.fullName != MyApplication.user.fullName) {
                lst.add(user)
            }
        }
        return lst
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // Runs once the dialog exists, so its window can be stretched to the full screen.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    fun setCaller(call: ReceiveCall): DialogReceiveCall {
        this.mCall = call
        // call.call!! throws if the inner call is null. The group and caller are taken from it for
        // the heading and photo.
        conversationGroup = call.call!!.group
        user = call.caller
        return this
    }

    fun setCaller(call: User): DialogReceiveCall {
        // Replaces only the photo source; mCall is left as it was.
        this.user = call
        return this
    }

    fun setCallback(callback: Callback): DialogReceiveCall {
        this.callback = callback
        return this
    }

    /**
     * Both buttons end here, so the ringtone stops on either choice. mediaPlayer is null before
     * onCreateView and after onDestroyView.
     */
    override fun dismiss() {
        super.dismiss()
        mediaPlayer?.stop()
    }

    override fun onDestroyView() {
        // Releasing and nulling here makes any later dismiss skip stop.
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroyView()
    }

    interface Callback {
        fun onCancel()
        fun onAccept()
    }
}
