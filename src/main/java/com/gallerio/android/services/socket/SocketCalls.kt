/*
 * Keeps one shared connection to the calls socket and turns each "call-to-user-<id>" event into
 * callbacks that open or close the calling and incoming-call dialogs. connect must run once the
 * current user has an id; it registers onCallToUser, which tracks a single active call through
 * incomingCall, caller and isCaller. Two maps keyed by call id, callAnsweredHere and
 * callCreatedHere, tell the listener whether this device answered or started a call. A main-looper
 * timer rejects a call that is still pending 30 seconds after its creation time. setCallback must
 * be called before events arrive, because every handler dereferences callback with !!.
 */
package com.gallerio.android.services.socket

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.models.Call
import com.gallerio.android.models.ReceiveCall
import com.gallerio.android.models.ReceiveCallGroup
import com.gallerio.android.models.User
import com.gallerio.android.utils.Utils
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class SocketCalls {

    companion object {
        private var singleton: SocketCalls? = null
        /**
         * Java callers read this as instance(); each read goes through getInstance, which creates
         * the object on first use.
         */
        @get:JvmName("instance") val instance: SocketCalls get() = getInstance()
        fun getInstance(): SocketCalls {
            if (singleton == null) {
                singleton = SocketCalls()
            }
            return singleton!!
        }
    }

    /**
     * Stays null when no user id exists at connect time, and responseCall skips emitting while it
     * is null.
     */
    var socketCalls: Socket? = null
    /**
     * The listened event is this prefix plus the user's id, so each device only hears calls for
     * its own user.
     */
    val CALL_TO_USER = "call-to-user-"
    val socketURL = Utils.host + "calls"

    private var callback: SocketCallsInterface? = null
    /**
     * Set to true by responseCall once this device has accepted or rejected the call, so the
     * listener ignores later events for it.
     */
    var callAnsweredHere: HashMap<String, Boolean>? = HashMap()
    /**
     * Read to decide whether the calling dialog or the incoming dialog is the one to close.
     */
    var callCreatedHere: HashMap<String, Boolean>? = HashMap()

    var caller: User? = null
    var isCaller = false
    /**
     * The call the listener currently follows; an event with a different call id replaces it.
     */
    var incomingCall: Call? = null

    fun connect(context: Context) {
        try {
            // Without an id no listener is registered, and the socket reference is cleared.
            if (MyApplication.user._id != null) {
                socketCalls = SocketManager.createConnection(context, socketURL)
                socketCalls!!.on(CALL_TO_USER + MyApplication.user._id, onCallToUser())
            } else {
                socketCalls = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun disconnect() {
        SocketManager.disconnectSocket(socketCalls)
    }

    fun setCallback(callback: SocketCallsInterface) {
        this.callback = callback
    }

    private fun onCallToUser(): Emitter.Listener {
        return Emitter.Listener {
            try {
                // An event without a payload is ignored.
                if (it[0] == null) return@Listener
                val data = Gson().fromJson<ReceiveCall>(it[0].toString(), object : TypeToken<ReceiveCall>() {}.type)

                val call = data!!.call
                // A missing map entry or id makes a !! throw, which is treated as false.
                val callAnsweredHereExist = try {
                    callAnsweredHere!![data.call!!._id!!]!!
                } catch (e: Exception) {
                    false
                }
                val callCreatedHereExist = try {
                    callCreatedHere!![call!!._id!!]!!
                } catch (e: Exception) {
                    false
                }
                // First event for a new call id: the listener arms the timeout, records the caller
                // and returns. If this device has already answered that id, the event falls
                // through and is ignored by the check below.
                if (incomingCall == null || incomingCall!!._id != call!!._id) {
                    if (!callAnsweredHereExist) {
                        Log.i(" onCalltoUser", "1")
                        // The creation time is parsed as a UTC timestamp with milliseconds and
                        // trailing Z.
                        val secondsFinish = get30SecondsFinish(Calendar.getInstance().time, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(call!!.created!!)!!)
                        // Drop the call if it is still pending when its 30 seconds run out
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The timer acts only if the same call is still being followed and has
                            // not been answered here.
                            incomingCall?.takeIf { it._id == call._id && callAnsweredHere!![call._id!!] != true }?.let {
                                Log.i(" onCalltoUser", "2")
                                // read when the time is up: the call's own answer may reach the main thread after this event
                                if (callCreatedHere!![call._id!!] == true) {
                                    Log.i(" onCalltoUser", "3")
                                    // as the calling dialog's cancel button does
                                    data.cancel = true
                                    rejectCall(data)
                                    callback!!.closeDialogCalling()
                                } else {
                                    Log.i(" onCalltoUser", "4")
                                    callback!!.closeDialogCall()
                                    rejectCall(data)
                                }
                            }
                        }, secondsFinish * 1000)
                        // isCaller is true only when the event names this user as the caller; no
                        // caller means false.
                        isCaller = when (data.caller != null) {
                            true -> data.caller!!._id == MyApplication.user._id
                            false -> false
                        }
                        caller = data.caller
                        incomingCall = call

                        try {
                            if (data.caller != null) {
                                Log.i(" onCalltoUser", "5")
                                // The incoming dialog is not shown for calls this user started.
                                if (data.caller!!._id != MyApplication.user._id) {
                                    Log.i(" onCalltoUser", "6")
                                    callback!!.handleIncomingCall(data)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return@Listener
                    }
                }
                // Later events for the followed call, skipped once this device has answered it.
                if (incomingCall != null && incomingCall!!._id == data.call!!._id && !callAnsweredHereExist) {
                    Log.i(" onCalltoUser", "7")
                    // An acceptance is passed on only when this device created the call.
                    if(data.accept) {
                        Log.i(" onCalltoUser", "8")
                        if (callCreatedHereExist || callAnsweredHereExist) {
                            Log.i(" onCalltoUser", "9")
                            if (callCreatedHereExist) {
                                Log.i(" onCalltoUser", "10")
                                callback!!.handleCallingAnswer(data.accept, data.call!!)
                            } else {
                                Log.i(" onCalltoUser", "11")
                                callback!!.handleCallAnswer(data.accept, data.call!!)
                            }
                        }
                    }else if((incomingCall!!.group!!.users.size == 2 && isCaller && !data.accept) || data.cancel) {
                        Log.i(" onCalltoUser", "15")
                        // A reply sent by a callee; rejectCall also marks the call answered, so
                        // further events for it are ignored.
                        if (data.callee != null) {
                            Log.i(" onCalltoUser", "16")
                            if (callCreatedHereExist) {
                                Log.i(" onCalltoUser", "17")
                                rejectCall(data)
                                callback!!.closeDialogCalling()
                            } else {
                                Log.i(" onCalltoUser", "18")
                                rejectCall(data)
                                callback!!.closeDialogCall()
                            }
                        } else {
                            Log.i(" onCalltoUser", "19")
                            if (data.cancel) {
                                Log.i(" onCalltoUser", "20")
                                rejectCall(data)
                                if (callCreatedHereExist) {
                                    Log.i(" onCalltoUser", "21")
                                    callback!!.closeDialogCalling()
                                } else {
                                    Log.i(" onCalltoUser", "22")
                                    callback!!.closeDialogCall()
                                }
                            }
                        }
                    }else if (data.caller == null && data.callee != null && !callCreatedHereExist) {
                        Log.i(" onCalltoUser", "23")
                        callback!!.closeDialogCall()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Seconds from start until 30 seconds after end
    fun get30SecondsFinish(start: Date, end: Date): Long {
        // Each time is truncated to whole seconds first. Example: now 12:00:00 and created
        // 11:59:50 gives 30 + (-10) = 20 seconds. A call older than 30 seconds gives a negative
        // delay, so the timer fires without waiting.
        return 30 + end.time / 1000 - start.time / 1000
    }

    fun rejectCall(data: ReceiveCall) {
        responseCall(data, false)
    }

    fun acceptCall(data: ReceiveCall) {
        // After the emit, data.accept is true, so the callback receives an acceptance.
        responseCall(data, true)
        callback!!.handleCallAnswer(data.accept, data.call!!)
    }

    /**
     * Marks the call answered before sending, so the listener drops any echo of it. It then
     * rewrites caller and callee so the payload names this user on one side only.
     */
    private fun responseCall(data: ReceiveCall, accept: Boolean) {
        callAnsweredHere!![data.call!!._id!!] = true
        data.accept = accept
        // If the caller id is ours, we send as caller with callee null; otherwise we send as
        // callee with caller null. The listener's data.callee checks depend on this.
        if (data.caller != null && data.caller!!._id == MyApplication.user._id) {
            data.caller = MyApplication.user
            data.callee = null
        } else {
            data.callee = MyApplication.user
            data.caller = null
        }
        if (socketCalls != null) {
            // The payload is converted to a JSONObject so the socket sends an object rather than a
            // string.
            socketCalls!!.emit("answerCalls", JSONObject(Gson().toJson(data)))
        }
    }


    interface SocketCallsInterface {
        fun handleCalling(call: ReceiveCallGroup)
        fun handleCallingAnswer(callAccepted: Boolean, call: Call)
        fun handleIncomingCall(call: ReceiveCall)
        fun handleCallAnswer(callAccepted: Boolean, call: Call)
        fun closeDialogCall()
        fun closeDialogCalling()
    }
}
