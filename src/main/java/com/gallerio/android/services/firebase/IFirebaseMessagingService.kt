/*
 * Turns each Firebase Cloud Messaging push into a system notification and a local broadcast.
 * onMessageReceived shows the notification body, with a line break after every colon. It also
 * broadcasts the unchanged body to in-app listeners. onNewToken fetches the instance ID token
 * asynchronously and stores it in the default shared preferences under "AuthenticityToken".
 */
package com.gallerio.android.services.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.gallerio.android.R

class IFirebaseMessagingService : FirebaseMessagingService(){

    /**
     * Stays null until the first token fetch in onNewToken succeeds.
     */
    private var fcmToken : String ?= null

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        // A data-only message has no notification part, so these non-null assertions throw before
        // anything is shown.
        sendNotification(remoteMessage!!.notification!!.body!!.replace(":", ":\n"))
        // An open Home shows the message as a toast too.
        sendNewPromoBroadcast(remoteMessage.notification!!.body!!)
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
            fcmToken = it.token

            // Store the token only once it has been retrieved
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = sp.edit()
            editor.putString("AuthenticityToken", fcmToken)
            editor.apply()
        }
    }

    private fun sendNewPromoBroadcast(msg : String){
        // Receivers must register with LocalBroadcastManager for this action and read the
        // "message" extra.
        val intent = Intent("pushNotification")
        intent.putExtra("message", msg)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

    }

    private fun sendNotification(messageBody: String){

        try {

            val bigPictureType = NotificationCompat.BigPictureStyle()
            // The same custom layout serves as both the collapsed and the expanded view, with the
            // body placed in its title view.
            val remoteViews = RemoteViews(packageName, R.layout.custom_notification)
            remoteViews.setTextViewText(R.id.title, messageBody)

            // The channel id "default" must match the channel created below; on Android O and
            // later, a notification for an unknown channel is not shown.
            val notificationBuilder = NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_bell)
                .setStyle(bigPictureType)
                .setContent(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setContentText(messageBody)


            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Made on the first post; creating it again keeps the user's settings for it.
                notificationManager.createNotificationChannel(NotificationChannel("default", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
            }

            // Math.random() times 1500, truncated, gives 0 to 1499, so ids run from 1 to 1500. For
            // example, 0.42 gives 630 + 1 = 631. Separate pushes usually stack, but two pushes
            // that draw the same id replace each other.
            notificationManager.notify(((Math.random() * 1500).toInt() + 1), notificationBuilder.build())
        }catch (e : Exception){
            e.printStackTrace()
        }

    }
}
