/*
 * Asks the server, through the Services API, to save the call named by callId, and fills the
 * screen from the CallData it returns. The first request, with record false, is sent as soon as
 * the view is built. A second request, with record true, is sent when Save is pressed. Each reply
 * arrives asynchronously in a Retrofit callback, which reads its TextViews through the root view
 * held in v. A successful recording reply shows a toast and finishes the activity. Then, as for
 * any successful reply, it shows the first record's file names and a duration.
 */
package com.gallerio.android.fragments.call

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.gallerio.android.R
import com.gallerio.android.models.CallData
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the outcome of saving the call identified by callId. Save asks the server to keep the
 * recording, and Home closes the host activity. callId is kept in the saved state, so a fragment
 * that the system re-creates gets it back.
 */
class SaveCallFragment(var callId: String = "") : Fragment() {
    /**
     * Root view, assigned in onCreateView before the first saveCall. The response callback looks
     * up txtFileName and txtDuration through it.
     */
    private var v: View? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("callId", callId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)
        // On first creation savedInstanceState is null, so the constructor value of callId stays.
        savedInstanceState?.getString("callId")?.let { callId = it }
        v = inflater.inflate(R.layout.fragment_save_video_call, container, false)
        v!!.findViewById<Button>(R.id.saveCall).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveCall(true)
            }
        })
        v!!.findViewById<Button>(R.id.goHome).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                activity!!.finish()
            }
        })
        // This first request, with record false, only loads the data for the screen and does not
        // ask for the recording to be kept.
        saveCall(false)
        return v!!
    }

    /**
     * record is sent to the server, and it also decides whether a successful reply finishes the
     * activity. Exceptions raised while building the client are caught and printed. A network
     * failure is only logged, and the views stay empty.
     */
    fun saveCall(record: Boolean) {
        try {
            val httpClient = HttpClient.instance(activity!!)
            val servicesCall = httpClient.create(Services::class.java)!!
            servicesCall.saveCall(callId, record).enqueue(object : Callback<HttpResponse<CallData>> {
                override fun onFailure(call: Call<HttpResponse<CallData>>, t: Throwable) {
                    Log.e("savecall", "asdasdsad", t)
                }

                override fun onResponse(call: Call<HttpResponse<CallData>>, response: Response<HttpResponse<CallData>>) {
                    try {
                        val body = response.body() as HttpResponse<CallData>
                        // When error is true, the message is logged and the views stay unchanged.
                        // A null body or a null error flag throws here, and the catch below
                        // handles it.
                        if (body.error!!) {
                            Log.d("webrtcactivity", body.message)
                        } else {
                            val callData = body.`object` as CallData
                            if (record) {
                                Toast.makeText(activity, "Call Saved", Toast.LENGTH_LONG).show()
                                activity!!.finish()
                            }
                            // An empty userRecords list throws here, so neither the file name nor
                            // the duration is filled in.
                            Log.d("nombre archivo", callData.userRecords[0].fileNames.toString())
                            Log.d("response", response.toString())
                            Log.d("body", body.toString())
                            val txtFileName = v!!.findViewById<TextView>(R.id.txtFileName)
                            txtFileName.text = callData.userRecords[0].fileNames.toString()
                            // Duration is taken from the CREATED and FINISHED log entries
                            var dateCreated = ""
                            var dateFinished = ""
                            // If several entries share an action, the last one wins. If CREATED or
                            // FINISHED is missing, that date is passed on as "".
                            for (logs in callData.logs) {
                                Log.i("logaction", logs.action)
                                if (logs.action == "CREATED") {
                                    dateCreated = logs.date
                                }
                                if (logs.action == "FINISHED") {
                                    dateFinished = logs.date
                                }
                            }
                            val txtDuration = v!!.findViewById<TextView>(R.id.txtDuration)
                            txtDuration.text = Utils.getHourMinutes(dateCreated, dateFinished)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
