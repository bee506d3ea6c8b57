/*
 * Runs the screen shown after a call ends: it loads the call to fill its summary views, then leads
 * the user through a rating step and a review step. onCreate reads the required callId, starts the
 * call request and shows the rating fragment. The save button appears only when the subscription
 * allows recording video calls. RateFragment and ReviewFragment report back through the Callback
 * interfaces this activity implements. Each report swaps the fragment in feedbackContainer, and
 * the shared Feedback object gathers the rating first and the problems second before it is sent.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.fragments.call.FeedbackSavedFragment
import com.gallerio.android.fragments.call.RateFragment
import com.gallerio.android.fragments.call.ReviewFragment
import com.gallerio.android.models.Call
import com.gallerio.android.models.CallData
import com.gallerio.android.models.Feedback
import com.gallerio.android.models.OptionReview
import com.gallerio.android.models.enums.AudioProblems
import com.gallerio.android.models.enums.VideoProblems
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_finish_call.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import retrofit2.Callback

class FinishCallActivity : AppCompatActivity(), RateFragment.Callback, ReviewFragment.Callback {

    /**
     * Null until loadCall's response arrives; setCallView reads it.
     */
    var call : Call?= null
    /**
     * Set from the "callId" extra, which must be present or onCreate throws. It is reused for the
     * fetch, save and feedback requests.
     */
    var callId: String = ""
    /**
     * Filled in two steps: the rating in onSendRate, then the user, call and problems in
     * onSendReview.
     */
    private val feedback = Feedback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_call)
        callId = intent.getStringExtra("callId")!!

        loadCall()
        showRate()

        if (MyApplication.subscription!!.recordVideocall) saveCall.visibility = View.VISIBLE
        else saveCall.visibility = View.GONE
    }

    private fun loadCall() {
        val call = HttpClient.instance(this).create(Services::class.java)!!.getCall(callId)
        call.enqueue(object : Callback<HttpResponse<ArrayList<Call>>> {

            override fun onResponse(call: retrofit2.Call<HttpResponse<ArrayList<Call>>>?, response: retrofit2.Response<HttpResponse<ArrayList<Call>>>?) {
                try {
                    // A null response or null body also throws here and ends in the catch below.
                    val httpResponse: HttpResponse<ArrayList<Call>> = response!!.body() as HttpResponse<ArrayList<Call>>
                    // Only the first call of the list is shown. An empty or null list throws, the
                    // catch below logs it and tells the user, and the view stays unfilled.
                    this@FinishCallActivity.call = httpResponse.`object`!![0]
                    setCallView()
                } catch (e: Exception) {
                    Log.i("error", "Error", e)
                    Toast.makeText(this@FinishCallActivity, "Could not load call", Toast.LENGTH_LONG).show()
                }
            }

            // Unlike the parsing errors above, a network failure only logs and shows no message.
            override fun onFailure(call: retrofit2.Call<HttpResponse<ArrayList<Call>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })
    }

    private fun setCallView() {
        // The 'Z' in the pattern is a literal, so the GMT timezone makes the current time a UTC
        // string in the same format as created.
        val formatIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        formatIso.timeZone = TimeZone.getTimeZone("GMT")
        txtTimeCall.text = Utils.getHourMinutes(call!!.created!!, formatIso.format(Calendar.getInstance().time))
        Glide.with(this)
                .load(call!!.group!!.groupImage)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgContact)

        // Tapping the contact area opens HomeActivity and closes this screen.
        viewContactInfo.setOnClickListener {
            startActivity(Intent(this@FinishCallActivity, HomeActivity::class.java))
            finish()
        }

        saveCall.setOnClickListener {
            try {
                val changes = HttpClient.instance(this)
                        .create(Services::class.java)!!.saveCall(callId, true)

                changes.enqueue(object: Callback<HttpResponse<CallData>> {
                    override fun onResponse(call: retrofit2.Call<HttpResponse<CallData>>, response: retrofit2.Response<HttpResponse<CallData>>) {
                        try {
                            val webRTCResponse : HttpResponse<CallData> = response.body() as HttpResponse<CallData>

                            // When the server reports an error, only its message is logged, and
                            // the button stays visible so the user can try again.
                            if (webRTCResponse.error!!) {
                                Log.d("webrtcactivity", webRTCResponse.message!!)
                            } else {
                                val info : CallData = webRTCResponse.`object` as CallData

                                Toast.makeText(this@FinishCallActivity, "Call Saved", Toast.LENGTH_LONG).show()
                                // An empty userRecords logs null here instead of throwing.
                                Log.d("nombre archivo", info.userRecords.firstOrNull()?.fileNames.toString())
                                Log.d("response", response.toString())
                                Log.d("body", webRTCResponse.toString())

                                // Each log action is written to the log; the when branches perform
                                // no work.
                                for (value in info.logs) {
                                    Log.i("logaction", value.action)
                                    when (value.action) {
                                        "CREATED" -> {}
                                        "FINISHED" -> {}
                                    }
                                }

                                // Hiding the button after a successful save stops a second save
                                // request from this screen.
                                saveCall.visibility = View.GONE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.d("WebRtcActivity", "exception error")
                        }
                    }

                    override fun onFailure(call: retrofit2.Call<HttpResponse<CallData>>, t: Throwable) {
                        Log.e("savecall", "asdasdsad", t)
                    }

                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * replace keeps a single feedback fragment in the container. No back stack entry is added, so
     * Back leaves the activity instead of returning to an earlier step.
     */
    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.feedbackContainer, fragment).commit()
    }

    /**
     * The activity registers itself so the fragment's rating reaches onSendRate and onChangeRate.
     */
    private fun showRate() = show(RateFragment().apply { setCallback(this@FinishCallActivity) })

    /**
     * Stores the rating, then shows the review step with audio and video problem options built
     * from every enum value, each using getValue() for both OptionReview fields.
     */
    override fun onSendRate(rating: Int) {
        feedback.rating = rating
        show(ReviewFragment().apply {
            setOptionProblems(ArrayList(AudioProblems.values().map { OptionReview(it.getValue(), it.getValue()) }),
                ArrayList(VideoProblems.values().map { OptionReview(it.getValue(), it.getValue()) }))
            setCallback(this@FinishCallActivity)
        })
    }

    /**
     * A fresh RateFragment is shown, and the earlier rating stays in feedback until a new one is
     * sent.
     */
    override fun onChangeRate() = showRate()

    /**
     * Completes the feedback with the current user's id, the call id and the chosen problems, then
     * posts it. Only a successful HTTP response advances to FeedbackSavedFragment, and otherwise
     * the review step stays on screen.
     */
    override fun onSendReview(otherProblems: String, audioProblems: ArrayList<String>, videoProblems: ArrayList<String>) {
        feedback.user = MyApplication.user._id
        feedback.call = callId
        feedback.audioProblems = audioProblems
        feedback.videoProblems = videoProblems
        feedback.otherProblems = otherProblems
        HttpClient.instance(this).create(Services::class.java).saveFeedback(callId, feedback).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: retrofit2.Call<JsonObject>, response: retrofit2.Response<JsonObject>) {
                if (response.isSuccessful) show(FeedbackSavedFragment())
            }

            // A failed send is only logged, and the user is told nothing.
            override fun onFailure(call: retrofit2.Call<JsonObject>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }
}
