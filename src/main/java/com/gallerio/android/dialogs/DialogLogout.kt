/*
 * Shows a bottom sheet asking the user to confirm logging out. Confirming sends two server
 * requests in sequence, and the second starts only from the first one's response handler. The
 * local sign-out runs only in the second request's response handler. If either request fails at
 * the network level, the failure is only logged, and the user stays signed in with the dialog
 * open.
 */
package com.gallerio.android.dialogs

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.LoginActivity
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogLogout : BottomSheetDialogFragment() {

    private var v : View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.dialog_logout, container, false)
        // Lets the sheet be dismissed by the back button or a tap outside, as well as by the
        // cancel button.
        isCancelable = true
        v!!.findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
        // Starts the logout chain with the current user's id. Nothing is cleared locally until
        // both requests have answered.
        v!!.findViewById<LinearLayout>(R.id.btn_logout).setOnClickListener {
            Log.i("DIALOGLOGOUT", "ASDADS")
            val act = activity!!
            HttpClient.instance(activity!!)
                .create(Services::class.java)
                .removeStatusRemove(id  = MyApplication.user._id!!)
                .enqueue(object : Callback<HttpResponse<Any>> {
                    // Retrofit calls this for any HTTP response, error codes included, so the
                    // chain continues whatever status the server returns.
                    override fun onResponse(
                        call: Call<HttpResponse<Any>>?,
                        response: Response<HttpResponse<Any>>?
                    ) {
                        Log.i("DIALOGLOGOUT", "REMOVE STATUS ")
                        // The activity captured at click time is used, as the dialog may have
                        // been detached by the time this response arrives.
                        HttpClient.instance(act)
                            .create(Services::class.java)
                            .removePushNotificationToken(idUser = MyApplication.user._id!!)
                            .enqueue(object : Callback<HttpResponse<Any>> {
                                // Local sign-out clears the Firebase session, the app's cache
                                // directory, and the stored device and user ids, then opens the
                                // login screen.
                                override fun onResponse(
                                    call: Call<HttpResponse<Any>>?,
                                    response: Response<HttpResponse<Any>>?
                                ) {
                                    Log.i("DIALOGLOGOUT", "removePushNotificationToken ")
                                    FirebaseAuth.getInstance().signOut()
                                    MyApplication.instance.cacheDir.deleteRecursively()
                                    Utils.setString(act, "deviceId", "")
                                    Utils.setString(act, "_id", "")
                                    // Finishing act after starting LoginActivity removes the
                                    // current screen, so the back button does not return to it.
                                    act.startActivity(Intent(act, LoginActivity::class.java))
                                    act.finish()
                                }
                                // Only logs the failure. The status request has already been sent,
                                // and the user stays signed in locally.
                                override fun onFailure(call: Call<HttpResponse<Any>>?, t: Throwable?) {
                                    Log.i("BL", "failure", t)
                                }
                            })
                    }
                    // Only logs the failure. The push token request is never sent, and no local
                    // state changes.
                    override fun onFailure(call: Call<HttpResponse<Any>>?, t: Throwable?) {
                        Log.i("BL", "failure", t)
                    }
                })
        }

        return v
    }


}
