/*
 * Shows a bottom sheet where the user picks how long to mute a group or a contact, sends the mute
 * or unmute request to the server, and mirrors the result in the local Mute records. Callers pass
 * the target with passObject and a listener with setCallback before showing the sheet.
 * onCreateView builds the Services client and tracks the checked radio button in rButtonValue; the
 * button press then calls mute or delMute depending on that value. Each request changes the
 * in-memory object only after a reply whose body reports no error, then hands that object to
 * Callback.onMute. The isMute overloads compare a stored UTC mute date with the current time and
 * call delMute once the chosen period has passed.
 */
package com.gallerio.android.dialogs

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.Contact
import com.gallerio.android.models.Group
import com.gallerio.android.models.Mute
import com.gallerio.android.models.User
import com.gallerio.android.models.UserGroup
import com.gallerio.android.models.enums.TimeMute
import com.gallerio.android.models.enums.TimeMute.*
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.TimeZone
import retrofit2.Response

class DialogMute : BottomSheetDialogFragment () {

    /**
     * Null until onCreateView runs. Both mute() overloads use it with !!, so they need the view
     * created first, while the delMute() overloads build their own client from the passed Context.
     */
    var services: Services? = null
    private var v: View? = null
    /**
     * Set through setCallback. Every success path calls it with !!, so a missing callback throws
     * inside the try and the catch only prints the stack trace, after the local record has already
     * been changed.
     */
    private var callback: Callback? = null
    private var mGroup: Group? = null
    private var mContact: Contact? = null
    /**
     * NONE means no radio button is chosen, and the button press reads it as a request to unmute.
     */
    private var rButtonValue = NONE


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.dialog_mute, container, false)
        services = HttpClient.instance(activity!!).create(Services::class.java)
        // This is reset on every view creation, so a recreated sheet with nothing checked sends an
        // unmute.
        rButtonValue = NONE

        v!!.findViewById<RadioGroup>(R.id.muteRadioGroup).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, id: Int) {
                // Any id outside the five known buttons falls back to NONE.
                when(id){
                    R.id.hr1 -> rButtonValue = HR1
                    R.id.hr8 -> rButtonValue = HR8
                    R.id.hr24 -> rButtonValue = HR24
                    R.id.min15 -> rButtonValue = MIN15
                    R.id.undefined -> rButtonValue = UNDEFINED
                    else -> rButtonValue = NONE
                }
            }
        })

        v!!.findViewById<LinearLayout>(R.id.btn_mute).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                Log.i("responseTest","-rButtonValue- "+Gson().toJson(rButtonValue))
                // With NONE, tapping the button clears the mute; with any other period the
                // matching mute() is called. If neither a group nor a contact was passed, nothing
                // is sent and the sheet just closes.
                if(rButtonValue == NONE){
                    // The group is checked first, so when both were passed only the group is acted
                    // on.
                    if(mGroup != null){
                        delMute(mGroup!!, context!!)

                    } else if(mContact != null){
                        delMute(mContact!!, context!!)
                    }
                } else {
                    if (mGroup != null) {
                        mute(mGroup!!, rButtonValue)
                    } else if (mContact != null){
                        mute(mContact!!, rButtonValue)
                    }
                }
                // This runs right after the request is queued, so the response handlers fire after
                // the sheet is gone and work only on the fields held by this instance.
                dismiss()
            }
        })

        return v
    }

    /**
     * The builder-style setters return this so they can be chained, e.g.
     * DialogMute().passObject(group).setCallback(cb).
     */
    fun passObject(newGroup: Group) : DialogMute {
        mGroup = newGroup
        return this
    }

    fun passObject(newContact: Contact): DialogMute{
        mContact = newContact
        return this
    }

    fun setCallback(callback: Callback) : DialogMute{
        this.callback = callback
        return this
    }


    fun mute(contact: Contact, time: TimeMute) : DialogMute{
        val param = HashMap<String, Any>()
        // contact.user!! throws before any request is queued when the contact has no user.
        param["contact"] = contact.user!!
        // The period is sent as the enum's toString() value, e.g. HR8.
        param["time"] = time.toString()

        services!!.muteContact(param).enqueue(object : retrofit2.Callback<HttpResponse<User>>{
            override fun onResponse(call: retrofit2.Call<HttpResponse<User>>, response: Response<HttpResponse<User>>) {
                try{
                    // For an unsuccessful HTTP status Retrofit gives a null body, so !! throws,
                    // the catch prints it, and the contact is left unchanged. A null error flag
                    // has the same effect.
                    val data = response.body()!!
                    if(!data.error!!){
                        if(contact.mute == null){
                            // isMute() parses this string back with the same pattern, so both must
                            // stay in step. This formatter uses UTC, as isMute() expects.
                            contact.mute = Mute(true, time, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
                        } else {
                            // An existing record is changed in place rather than replaced, so
                            // anything else holding this Mute sees the new values. The stored date
                            // is the mute start, which isMute() measures from.
                            contact.mute!!.mute = true
                            contact.mute!!.time = time
                            contact.mute!!.date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                        }
                        callback!!.onMute(contact)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<User>>, t: Throwable) {
                Log.d("DialogContact", "onFailure ", t)
            }
        })

        return this
    }

    fun delMute(contact: Contact, context: Context) : DialogMute{
        val param = HashMap<String, User>()
        param["contact"] = contact.user!!

        // A fresh client is made from the Context here, so this works even when onCreateView never
        // ran, as when isMute() calls it.
        val services = HttpClient.instance(context).create(Services::class.java)
        services.delMuteContact(param).enqueue(object : retrofit2.Callback<HttpResponse<User>>{
            override fun onResponse(call: retrofit2.Call<HttpResponse<User>>, response: Response<HttpResponse<User>>) {
                try {
                    val data = response.body()!!
                    if(!data.error!!){
                        // An unmute still leaves a Mute record, with mute false, time NONE and the
                        // current date, so later isMute() calls skip it.
                        if(contact.mute != null){
                            contact.mute!!.mute = false
                            contact.mute!!.time = NONE
                            contact.mute!!.date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                        } else {
                            var mute = Mute(false, NONE, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
                            contact.mute = mute
                        }
                        callback!!.onMute(contact)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<User>>, t: Throwable) {
                Log.d("DialogContact", "onFailure ", t)
            }
        })

        return this
    }


    fun mute(group: Group, time: TimeMute) : DialogMute{
        val param : HashMap<String, Any> = HashMap<String, Any>()
        param["time"] = time.toString()

        // group._id!! throws before the call when the group has no id. Only the period goes in the
        // body map.
        services!!.muteGroup(group._id!!, param).enqueue(object : retrofit2.Callback<HttpResponse<Group>>{
            override fun onResponse(
                call: retrofit2.Call<HttpResponse<Group>>,
                response: Response<HttpResponse<Group>>
            ) {
                try {
                    Log.i("responseTest",response.toString())
                    val data: HttpResponse<Group> = response.body()!!
                    if(!data.error!!){
                        // The loop walks mGroup from passObject, not the group argument, and the
                        // callback also receives mGroup; without passObject(Group) the !! throws
                        // and is caught. Only the entry whose user id matches
                        // MyApplication.user._id is changed, and an entry with a null user stops
                        // the loop through user.user!!.
                        for( user: UserGroup in mGroup!!.users){
                            if(user.user!!._id.equals(MyApplication.user._id)){
                                if(user.mute != null){
                                    user.mute!!.mute = true
                                    user.mute!!.time = time
                                    user.mute!!.date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                                } else {
                                    user.mute =  Mute(true,time,SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
                                }
                            }
                        }
                        callback!!.onMute(mGroup!!)
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
            override fun onFailure(call: retrofit2.Call<HttpResponse<Group>>, t: Throwable) {
                Log.d("DialogContact", "onFailure ", t)
            }
        })

        return this
    }



    fun delMute(group: Group, context: Context) : DialogMute{
        Log.i("delMuteGroup", "entrando al delMute")
        val services = HttpClient.instance(context).create(Services::class.java)
        // Unlike mute(group), this updates and reports the group passed in, so it needs no prior
        // passObject.
        services.delMuteGroup(group._id!!).enqueue(object : retrofit2.Callback<HttpResponse<Group>>{
            override fun onResponse(
                call: retrofit2.Call<HttpResponse<Group>>,
                response: Response<HttpResponse<Group>>
            ) {
                try {
                    Log.i("responseTest",response.toString())
                    val data = response.body()!!
                    if(!data.error!!){
                        Log.i("delMuteGroup", "SALIO BIEN")
                        // As in mute(), only the current user's entry is cleared; an entry with no
                        // mute record is left as it is.
                        for(user in group.users){
                            // The safe call on user.user skips entries without a user instead of
                            // throwing.
                            if(user.user?._id == MyApplication.user._id && user.mute != null){
                                user.mute!!.mute = false
                                user.mute!!.time = NONE
                                user.mute!!.date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                            }
                        }
                        callback!!.onMute(group)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<Group>>, t: Throwable) {
                Log.d("DialogContact", "onFailure ", t)
            }
        })

        return this
    }


    // Unmutes the group once the chosen mute period of the current user has elapsed
    fun isMute(group : Group, mContext: Context){
        Log.i("ismuteG", "1")
        for( user: UserGroup in group.users){
            if(user.user!!._id.equals(MyApplication.user._id)){
                Log.i("ismuteG", "2 "+user.mute)
                // Only the current user's entry is checked, and only when its mute flag is true. A
                // record whose flag is null throws at mute!!.
                if(user.mute != null && user.mute!!.mute!!){
                    var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
                    // Formatting the current time in UTC with the same pattern and parsing it back
                    // gives a LocalDateTime on the same UTC clock as the stored date, so the
                    // difference carries no time-zone offset.
                    var formattedDate = simpleDateFormat.format(Date())

                    var actualTime = LocalDateTime.parse(formattedDate, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                    // A stored date that does not match this pattern throws
                    // DateTimeParseException. Nothing here catches it, so it reaches the caller.
                    var userTime = LocalDateTime.parse(user.mute!!.date.toString(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))

                    Log.i("ismuteG", "actualDate "+actualTime)
                    Log.i("ismuteG", "userDate   "+userTime)
                    // diff is negative when the stored date lies in the future, and then no
                    // threshold is reached.
                    val diff = (ChronoUnit.MILLIS.between(userTime, actualTime))
                    when(user.mute!!.time){
                        MIN15 -> {
                            // Integer division drops partial minutes, so unmuting starts at 15
                            // whole minutes.
                            val diffMin = diff / 60000
                            // Rounding a whole number leaves it unchanged: 899,999 ms gives 14 and
                            // keeps the mute, while 900,000 ms gives 15 and unmutes.
                            val diffMinRound = Math.round(diffMin.toDouble())
                            Log.i("ismuteG", "case MIN15 diff="+diffMinRound.toString())
                            if(diffMinRound >= 15){
                                // delMute() clears the record and then calls the callback, which
                                // needs setCallback on this instance. Without it, the record is
                                // still cleared before the throw is caught.
                                delMute(group, mContext)
                            }
                        }
                        HR1 -> {
                            // diff / 3600000 is already whole hours, so HR1 unmutes from 1 full
                            // hour.
                            val diffHours = Math.floor((diff / 3600000).toDouble()).toLong()
                            Log.i("ismuteG", "case 1 hora diff="+diffHours.toString())
                            // For example, 3,599,999 ms gives 0 hours and keeps the mute;
                            // 3,600,000 ms gives 1 and unmutes.
                            if(diffHours >= 1){
                                Log.i("ismuteG", "case 1 hora diff="+diffHours.toString())
                                delMute(group, mContext)
                            }
                        }
                        HR8 -> {
                            // 28,799,999 ms divides to 7, so the mute holds until 28,800,000 ms.
                            val diffHours = Math.floor((diff / 3600000).toDouble()).toLong()
                            Log.i("ismuteG", "case 8 hors diff="+diffHours.toString())
                            // As with HR1, this needs 8 full hours.
                            if(diffHours >= 8){
                                Log.i("ismuteG", "case2 de 8 hors")
                                delMute(group, mContext)
                            }
                        }
                        HR24 -> {
                            // 86,400,000 ms gives exactly 24 and unmutes.
                            val diffHours = Math.floor((diff / 3600000).toDouble()).toLong()
                            Log.i("ismuteG", "case 24 horas diff="+diffHours.toString())
                            // Needs 24 full hours before unmuting.
                            if(diffHours >= 24){
                                Log.i("ismuteG", "case 24 horas diff="+diffHours.toString())
                                delMute(group, mContext)
                            }
                        }
                        // A record flagged as muted with time NONE is never cleared here.
                        NONE -> Log.i("delMuteGroup", "case NONE")
                        // An indefinite mute stays until the user unmutes it.
                        UNDEFINED -> {
                            Log.i("delMuteGroup", "case UNDEFINED")
                        }
                    }
                }
            }
        }
    }

    // Unmutes the contact once the chosen mute period has elapsed
    fun isMute(contact: Contact, mContext: Context){
        Log.i("ISMUTE",Gson().toJson(contact))
        Log.i("ISMUTE", "mute -> "+contact.mute)
        // Only a record with mute true is checked. A contact that was never muted, or was already
        // unmuted by delMute(), returns without doing any work.
        if(contact.mute != null && contact.mute!!.mute!!) {
                var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
                var formattedDate = simpleDateFormat.format(Date())

                var actualTime =
                    LocalDateTime.parse(formattedDate, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                var userTime = LocalDateTime.parse(
                    contact.mute!!.date.toString(),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                )

                Log.i("ismuteG", "actualDate " + actualTime)
                Log.i("ismuteG", "userDate   " + userTime)
                val diff = (ChronoUnit.MILLIS.between(userTime, actualTime))
                // Same thresholds as the group version: 15 whole minutes, or 1, 8 and 24 full
                // hours.
                when (contact.mute!!.time) {
                    MIN15 -> {
                        val diffMin = diff / 60000
                        val diffMinRound = Math.round(diffMin.toDouble())
                        Log.i("delMuteGroup", "case MIN15 diff=" + diffMinRound.toString())
                        if (diffMinRound >= 15) {
                            // delMute() builds its own client from mContext, so this path works on
                            // an instance whose view was never created.
                            delMute(contact, mContext)
                        }
                    }
                    HR1 -> {
                        val diffHours = Math.floor((diff / 3600000).toDouble()).toLong()
                        Log.i("delMuteGroup", "case 1 hora diff=" + diffHours.toString())
                        if (diffHours >= 1) {
                            delMute(contact, mContext)
                        }
                    }
                    HR8 -> {
                        val diffHours = Math.floor((diff / 3600000).toDouble()).toLong()
                        Log.i("delMuteGroup", "case 8 hors diff=" + diffHours.toString())
                        if (diffHours >= 8) {
                            Log.i("delMuteGroup", "case2 de 8 hors")
                            delMute(contact, mContext)
                        }
                    }
                    HR24 -> {
                        val diffHours = Math.floor((diff / 3600000).toDouble()).toLong()
                        Log.i("delMuteGroup", "case 24 horas diff=" + diffHours.toString())
                        if (diffHours >= 24) {
                            delMute(contact, mContext)
                        }
                    }
                    // NONE and UNDEFINED both leave the mute as it is.
                    NONE -> Log.i("delMuteGroup", "case NONE")
                    UNDEFINED -> {
                        Log.i("delMuteGroup", "case UNDEFINED")
                    }
                }
        }
    }

    /**
     * onMute receives the contact or group after its local Mute record was updated from a
     * successful reply.
     */
    interface Callback{
        fun onSave(name: String)
        fun onMute(contact: Contact)
        fun onMute(group: Group)
    }
}
