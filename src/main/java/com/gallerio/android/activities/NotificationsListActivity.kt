/*
 * Shows the notifications held in the shared MyApplication.notifications list in a one-column
 * list, newest first, with an empty-state view when that list is empty. Tapping, accepting or
 * rejecting a row always ends in changeStatusNotification, and accepting or rejecting a contact or
 * group invite first sends an answer request. A status change that returns 200 calls
 * getNotifications, which replaces the shared list and rebuilds the adapter through fillAdapter,
 * so each action reloads the whole list. Every network call is enqueued asynchronously, and
 * failures are only logged.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterNotifications
import com.gallerio.android.models.Notification
import com.gallerio.android.models.enums.TypeNotification
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services

import kotlinx.android.synthetic.main.activity_notifications_list.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsListActivity : BaseActivity() {

    /**
     * Replaced by a new adapter on every fillAdapter call, never updated in place; null until the
     * first fill.
     */
    private var adapter: AdapterNotifications? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_list)
        imgClose.setOnClickListener { finish() }
        fillAdapter()
    }

    /**
     * The !! reads throw if the shared list is null, and the catch swallows it, so the screen
     * stays without a list or empty state.
     */
    private fun fillAdapter() {
        try {
            lnr_empty_state.visibility = if (MyApplication.notifications!!.isEmpty()) View.VISIBLE else View.GONE
            // newest notifications first
            MyApplication.notifications!!.sortByDescending { it.date }
            adapter = AdapterNotifications(MyApplication.notifications!!, object : AdapterNotifications.Callback {
                override fun onClick(notification: Notification, view: View) {
                    Log.i("NOTIFICATION","ON CLICK")
                    // A plain tap has no navigation; it only marks this notification on the
                    // server, which then triggers a full reload.
                    changeStatusNotification(notification._id!!)
                }

                override fun acceptNotification(notification: Notification) {
                    onNotificationAccepted(notification)
                }

                override fun rejectNotification(notification: Notification) {
                    onNotificationRejected(notification)
                }
            }, this)
            fillNotifications(adapter!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fillNotifications(adapter: AdapterNotifications) {
        try {
            // A span count of 1 makes the grid a single vertical column.
            recyclerview_notifications.layoutManager = GridLayoutManager(this, 1)
            recyclerview_notifications.adapter = adapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Fetches the current user's notifications and, when the body's error flag is false, replaces
     * the shared list and rebuilds the view; any other outcome leaves the list as it was.
     */
    private fun getNotifications(){
        val call: Call<HttpResponse<ArrayList<Notification>>> = HttpClient.instance(this).create(Services::class.java).getNotifications(false,MyApplication.user._id!!)
        call.enqueue(object : Callback<HttpResponse<ArrayList<Notification>>> {
            override fun onResponse(call: Call<HttpResponse<ArrayList<Notification>>>?, response: Response<HttpResponse<ArrayList<Notification>>>?) {
                try {
                    // If the body is null this cast throws, and the catch below leaves the list
                    // unchanged.
                    val responseApi = response?.body() as HttpResponse<ArrayList<Notification>>
                    if (responseApi.error == false) {
                        MyApplication.notifications = responseApi.getObject()
                        fillAdapter()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<HttpResponse<ArrayList<Notification>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)

            }
        })
    }

    /**
     * changeStatusNotification runs at once, without waiting for the answer request, so the row is
     * marked whatever that request returns.
     */
    fun onNotificationAccepted(notification: Notification) {
         // The else branch is empty, so other types only get their status changed.
         when(notification.type){
             TypeNotification.ADD_CONTACT -> answerContactRequest(notification,"ACCEPTED")
            TypeNotification.GROUP_INVITE -> answerGroupRequest(notification,"ACCEPTED")
            else -> {}
         }
        changeStatusNotification(notification._id!!)
    }

    /**
     * Mirrors onNotificationAccepted with the answer "REJECTED".
     */
    fun onNotificationRejected(notification: Notification) {
        when(notification.type){
            TypeNotification.ADD_CONTACT -> answerContactRequest(notification,"REJECTED")
            TypeNotification.GROUP_INVITE -> answerGroupRequest(notification,"REJECTED")
            else -> {}
        }
        changeStatusNotification(notification._id!!)
    }

    /**
     * Posts the whole notification and the answer, keyed by the current user's id; only a 200
     * response triggers another status change, and other codes are ignored.
     */
    private fun answerContactRequest(notification: Notification,answer:String){

        val params = HashMap<String, Any>()
        params["notification"] = notification
        params["answer"] = answer

        val call: Call<HttpResponse<Any>> = HttpClient.instance(this).create(Services::class.java).responseAddContact(MyApplication.user._id!!,params)
        call.enqueue(object : Callback<HttpResponse<Any>> {
            override fun onResponse(call: Call<HttpResponse<Any>>?, response: Response<HttpResponse<Any>>?) {

                try {
                    // A null response makes !! throw, which the catch only prints.
                    if(response!!.code() == 200){
                        changeStatusNotification(notification._id!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<HttpResponse<Any>>?, t: Throwable?) {
                Log.i("BL", "failure", t)

            }
        })


    }

    /**
     * The group request is identified by the notification id, not the user id, and the answer is
     * sent both as an argument and inside the params map.
     */
    private fun answerGroupRequest(notification: Notification,answer: String){

        val params = HashMap<String, Any>()
        params["answer"] = answer

        val call: Call<HttpResponse<Any>> = HttpClient.instance(this).create(Services::class.java).responseAddGroup(notification._id!!, answer, params)
        call.enqueue(object : Callback<HttpResponse<Any>> {
            override fun onResponse(call: Call<HttpResponse<Any>>?, response: Response<HttpResponse<Any>>?) {

                try {
                    if(response!!.code() == 200){
                        changeStatusNotification(notification._id!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<HttpResponse<Any>>?, t: Throwable?) {
                Log.i("BL", "failure", t)

            }
        })

    }
    /**
     * Marks one notification on the server; the visible list only changes after a 200 reply, when
     * getNotifications reloads it.
     */
    private fun changeStatusNotification(notificationid: String){

        val call: Call<HttpResponse<Any>> = HttpClient.instance(this).create(Services::class.java).changeStatusSingleNotification(notificationid)
        call.enqueue(object : Callback<HttpResponse<Any>> {
            override fun onResponse(call: Call<HttpResponse<Any>>?, response: Response<HttpResponse<Any>>?) {

                try {
                    if(response!!.code() == 200){
                        Log.i("SUCESSCHANGE","NOTIFICATION")
                        getNotifications()

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<HttpResponse<Any>>?, t: Throwable?) {
                Log.i("BL", "failure", t)

            }
        })
    }

}
