/*
 * Handles the reply to the join-call request for a TwilioActivity. On success it stores the
 * returned access token and connects to the room. It then sets up the video texture views, opens
 * the signaling socket for the current user and call, and starts the master handler and the call
 * timer, in that order. A transport failure or an unsuccessful code finishes the activity and
 * opens ErrorStatusActivity with a status. Any exception while handling a reply schedules
 * RetryJoinCallRunnable, which calls joinCall again after ten seconds.
 */
package com.gallerio.android.activities

import android.content.Intent
import android.os.Handler
import android.util.Log
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalling
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JoinCallCallback(
    val activity: TwilioActivity
) : Callback<HttpResponse<String>> {
    override fun onFailure(call: Call<HttpResponse<String>>, t: Throwable) {
        activity.finish()
        val intent = Intent(activity, ErrorStatusActivity::class.java)
        // A transport failure has no HTTP code, so 500 is passed as the status.
        intent.putExtra("status", 500)
        activity.startActivity(intent)
    }

    override fun onResponse(
        c: Call<HttpResponse<String>>,
        response: Response<HttpResponse<String>>
    ) {
        try {
            Log.i("JOINCALL", "response -> " + response.code())
            // Successful replies take this path; a missing body or object throws and falls to
            // the retry below.
            if (response.isSuccessful) {
                val bodyResponse = response.body()
                // The token is stored before connectToRoom runs. A null callId, call or
                // currentParallaxUser below also throws into the retry path, even after some steps
                // have already run.
                activity.accessToken = bodyResponse!!.`object`!!
                activity.connectToRoom(activity.callId!!)
                activity.initializeVideoTextureViews()
                SocketCalling.instance.connect(activity, activity.currentParallaxUser!!, activity.call!!._id!!)
                activity.changeMasterHandler()
                activity.countTime()
            } else {
                activity.finish()
                // ResponseInterceptor has already opened the screen for a 401 or a 500.
                if (response.code() != 401 && response.code() != 500) {
                    val intent = Intent(activity, ErrorStatusActivity::class.java)
                    intent.putExtra("status", response.code())
                    activity.startActivity(intent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            val handler = Handler()
            handler.postDelayed(RetryJoinCallRunnable(this), 10000)
        }

    }

}
