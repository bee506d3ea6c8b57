/*
 * Call screen: it plays a ringtone, runs staggered blink animations and fills in the other party's
 * name, initial, email and picture. It reads a Call passed as a JSON extra and looks up its group
 * over HTTP. Hanging up rejects the call over the socket. handleCallAnswer either opens
 * TwilioActivity for an accepted call or closes the screen. The media player is shared by
 * cancelCall, stopRinging and onDestroy, and onDestroy releases it.
 */
package com.gallerio.android.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.Call
import com.gallerio.android.models.Group
import com.gallerio.android.models.ReceiveCall
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalls
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import kotlinx.android.synthetic.main.activity_calling.*

import retrofit2.Callback
import retrofit2.Response

class CallingActivity: AppCompatActivity() {
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calling)
        // Connects the shared call socket with this activity.
        SocketCalls.getInstance()?.connect(this)



            mediaPlayer = MediaPlayer.create(this, R.raw.bells_ringtone)
            mediaPlayer!!.start()

            // One animation is started on view3 at once, on view2 after 1000 ms and on view1 after
            // 2000 ms.
            val blink = AnimationUtils.loadAnimation(this, R.anim.blink)
        view3.startAnimation(blink)
        Handler().postDelayed({
            view2.startAnimation(blink)
        }, 1000)

        Handler().postDelayed({
            view1.startAnimation(blink)
        }, 2000)

            val gson = Gson()
            // The "call" extra holds the Call as JSON; the same object is later used by the hangup
            // handler.
            val call: Call = gson.fromJson(intent?.extras?.getString("call"), Call::class.java)
            var myInterface = HttpClient.instance(this).create(Services::class.java)
            // The group lookup runs asynchronously; on failure it only logs, leaving the layout's
            // default texts.
            myInterface!!.getGroup(call.group!!._id!!).enqueue(object : Callback<HttpResponse<java.util.ArrayList<Group>>> {
                override fun onFailure(call: retrofit2.Call<HttpResponse<java.util.ArrayList<Group>>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }

                override fun onResponse(call: retrofit2.Call<HttpResponse<java.util.ArrayList<Group>>>?, response: Response<HttpResponse<java.util.ArrayList<Group>>>?) {
                    try {
                        val body = response!!.body() as HttpResponse<java.util.ArrayList<Group>>
                        // Only the first group in the response is used.
                        val group = body.`object`!![0]

                        if (group.name != null) {
                            // For a named group the initial is its first character in upper case,
                            // so "design team" gives "D".
                            txt_name.text = group.name
                            txtInitial1.text = group.name.toString().substring(0, 1).toUpperCase()
                        } else {
                            // For an unnamed group the title joins the other members' full names.
                            // Members Ana, Ben and the current user give "Ana,Ben," and the
                            // trailing comma is cut below to leave "Ana,Ben".
                            var users = ""
                            for (user in group.users) {
                                if (user.user._id != MyApplication.user._id!!) {
                                    users += user.user.fullName + ","
                                }
                            }

                            // If no other member exists the string is empty and substring throws;
                            // the catch below logs it.
                            users = users.substring(0, users.length - 1)
                            txt_name.text = users
                        }

                        // For more than two members the email line is hidden, and an image loads
                        // only when the group has a custom one. Otherwise the other member's
                        // email, initial and photo are shown.
                        if (group.users.size > 2) {
                            txt_email.visibility = View.GONE
                            if (group.hasCustomImage) {
                                Glide.with(this@CallingActivity)
                                        .load(Utils.hostVersion + "Group/image/" + group._id)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(imgContact)
                                Glide.with(this@CallingActivity)
                                        .load(Utils.hostVersion + "Group/image/" + group._id)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(imgContact)
                            }
                        } else {
                            // Each non-current member overwrites the fields, so the last one in
                            // the list wins.
                            for (user in group.users) {

                                if (user.user._id != MyApplication.user._id!!) {
                                    txt_email.text = user.user.email
                                    txtInitial1.text = user.user.fullName.toString().substring(0, 1).toUpperCase()
                                    Glide.with(this@CallingActivity)
                                            .load(user.user.photoURL)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(imgContact)
                                    Glide.with(this@CallingActivity)
                                            .load(user.user.photoURL)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(imgContact)
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        // Any error while reading the response or filling views is logged, and the
                        // screen stays partly filled.
                        Log.i("CallingActivity", "Error", ex)
                    }

                }

            })

        hangup.setOnClickListener {
            // cancel is true, marking this as a hangup from this side.
            cancelCall(call, true)
        }
    }

    fun cancelCall(call: Call, cancel: Boolean) {
        // Sends the current user and device ID with the call, then stops the ringtone and closes
        // the screen.
        var request = ReceiveCall(call, MyApplication.user, null, false, cancel, MyApplication.user.deviceID)
        SocketCalls.getInstance()?.rejectCall(request)
        mediaPlayer!!.stop()
        finish()
    }

    fun handleCallAnswer(accept: Boolean, call: Call) {
        if (accept) {
            // Passes the call ID and the whole call as JSON to TwilioActivity. Both branches close
            // this screen.
            var myIntent = Intent(this, TwilioActivity::class.java)
            myIntent.putExtra("callId", call._id)
            myIntent.putExtra("call", Gson().toJson(call))

            startActivity(myIntent)
            finish()
        } else {
            finish()
        }
    }

    fun stopRinging() {
        // Null-safe stop, then close the screen.
        mediaPlayer?.stop()
        finish()
    }

    override fun onDestroy() {
        // Frees the player and clears the reference so later calls see null.
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }
}
