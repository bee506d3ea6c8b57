/*
 * Collects what went wrong on a call across three tabs (audio problems, video problems and free
 * text) and sends the selection to the host through a Callback. The indicator field picks the tab.
 * Arrow and option clicks change it and then call changeIndicator, which resets every tab control,
 * applies the chosen tab and loads the audio or video OptionReview list into a grid adapter.
 * setOptionProblems must be called before onCreateView, because the first changeIndicator call
 * reads the lists with !!.
 */
package com.gallerio.android.fragments.call

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterCallRate
import com.gallerio.android.models.OptionReview

class ReviewFragment : Fragment() {

    private var optionsReviewAudio: ArrayList<OptionReview>? = null
    private var optionsReviewVideo: ArrayList<OptionReview>? = null

    private var adapter: AdapterCallRate? = null
    private var v: View? = null

    interface Callback {
        fun onChangeRate()
        fun onSendReview(otherProblems: String,
                         audioProblems: ArrayList<String>,
                         videoProblems: ArrayList<String>)
    }

    private var callback: Callback? = null
    /**
     * 0 is audio, 1 is video and 2 is other. Setting it before onCreateView chooses the starting
     * tab, since onCreateView ends by applying it.
     */
    var indicator: Int = 0

    fun setOptionProblems(optionsReviewAudio: ArrayList<OptionReview>, optionsReviewVideo: ArrayList<OptionReview>) {
        this.optionsReviewAudio = optionsReviewAudio
        this.optionsReviewVideo = optionsReviewVideo
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_call_review, container, false)

        v!!.findViewById<LinearLayout>(R.id.lnrLeft).setOnClickListener({
            // The left arrow steps back one tab but never below audio (0).
            if (indicator > 0) {
                indicator--
                changeIndicator()
            }
        })

        v!!.findViewById<LinearLayout>(R.id.lnrRight).setOnClickListener({
            // From 2 the indicator < 2 test fails, so a further right click does nothing.
            if (indicator < 2) {
                indicator++
                changeIndicator()
            }
        })

        v!!.findViewById<LinearLayout>(R.id.optionAudio).setOnClickListener({
            indicator = 0
            changeIndicator()
        })

        v!!.findViewById<LinearLayout>(R.id.optionVideo).setOnClickListener({
            indicator = 1
            changeIndicator()
        })

        v!!.findViewById<LinearLayout>(R.id.optionOther).setOnClickListener({
            indicator = 2
            changeIndicator()
        })

        // Send gathers checked values from both lists whatever tab is showing, plus the
        // other-problems text even if that field is hidden. It requires setCallback to have been
        // called.
        v!!.findViewById<LinearLayout>(R.id.btnSend).setOnClickListener({
            val listAudio = ArrayList<String>()
            val listVideo = ArrayList<String>()

            for (option in optionsReviewAudio!!) {
                if (option.checked) {
                    listAudio.add(option.value)
                }
            }

            for (option in optionsReviewVideo!!) {
                if (option.checked) {
                    listVideo.add(option.value)
                }
            }

            val msg = v!!.findViewById<EditText>(R.id.edtOtherProblems).text.toString()

            callback!!.onSendReview(msg, listAudio, listVideo)
        })

        // Hands control back to the host so the star rating can be changed; callback must be set.
        v!!.findViewById<TextView>(R.id.txtChangeRate).setOnClickListener({
            Log.i("ChangeRate", "setOnClickListener")
            callback!!.onChangeRate()
        })

        val user = MyApplication.user
        v!!.findViewById<TextView>(R.id.txtRatingSubTitle).text =
                String.format(activity!!.getString(R.string.review_message_call), user.fullName)

        changeIndicator()
        return v!!
    }

    private fun changeIndicator() {

        // All three radios, both arrows and both views are reset first so each case only has to
        // switch on its own controls. Without this, earlier tabs would stay checked or disabled.
        v!!.findViewById<RadioButton>(R.id.radioAudio).isChecked = false
        v!!.findViewById<RadioButton>(R.id.radioVideo).isChecked = false
        v!!.findViewById<RadioButton>(R.id.radioOther).isChecked = false

        v!!.findViewById<RecyclerView>(R.id.recyclerRate).visibility = View.VISIBLE
        v!!.findViewById<RelativeLayout>(R.id.rltOther).visibility = View.GONE
        v!!.findViewById<LinearLayout>(R.id.lnrRight).isEnabled = true
        v!!.findViewById<LinearLayout>(R.id.lnrLeft).isEnabled = true

        when (indicator) {
            0 -> {
                v!!.findViewById<RadioButton>(R.id.radioAudio).isChecked = true
                fillAdapter(this.optionsReviewAudio!!)
                // Disabling lnrLeft at 0 and lnrRight at 2 mirrors the range checks in the arrow
                // listeners.
                v!!.findViewById<LinearLayout>(R.id.lnrLeft).isEnabled = false
            }
            1 -> {
                v!!.findViewById<RadioButton>(R.id.radioVideo).isChecked = true
                fillAdapter(this.optionsReviewVideo!!)
            }
            2 -> {
                v!!.findViewById<RadioButton>(R.id.radioOther).isChecked = true
                v!!.findViewById<RecyclerView>(R.id.recyclerRate).visibility = View.GONE
                v!!.findViewById<RelativeLayout>(R.id.rltOther).visibility = View.VISIBLE
                v!!.findViewById<LinearLayout>(R.id.lnrRight).isEnabled = false
            }
        }
    }

    private fun fillAdapter(options: ArrayList<OptionReview>) {
        v!!.findViewById<RecyclerView>(R.id.recyclerRate).visibility = View.VISIBLE
        // Each tab switch builds a new adapter and a new three-column GridLayoutManager over the
        // same OptionReview list objects, passing an empty lambda.
        adapter = AdapterCallRate(options, activity!!,  {})
        v!!.findViewById<RecyclerView>(R.id.recyclerRate).layoutManager = GridLayoutManager(activity, 3)
        v!!.findViewById<RecyclerView>(R.id.recyclerRate).adapter = adapter
    }

}
