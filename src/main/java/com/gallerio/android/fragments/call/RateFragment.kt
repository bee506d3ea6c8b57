/*
 * Lets the user rate a call with a star bar and forwards the rating to the host through a
 * Callback. The subtitle is filled by formatting review_message_call with the current user's full
 * name from MyApplication.
 */
package com.gallerio.android.fragments.call

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.gallerio.android.MyApplication
import com.gallerio.android.R

class RateFragment : Fragment() {


    interface Callback {
        fun onSendRate(rating: Int)
    }

    private var callback: Callback? = null
    private var v: View? = null

    /**
     * Must be called before the rating bar can change, because the listener dereferences callback
     * with !!.
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_call_rate, container, false)
        val user = MyApplication.user
        v!!.findViewById<TextView>(R.id.txtRatingSubTitle).text =
                String.format(activity!!.getString(R.string.review_message_call), user.fullName)

        v!!.findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener(object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                // fromUser is ignored, and toInt truncates, so a rating of 3.5 is sent as 3.
                callback!!.onSendRate(rating.toInt())
            }
        })

        return v!!
    }

}
