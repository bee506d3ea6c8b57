/*
 * Shows a confirmation screen for an email address and forwards each tap to a host-supplied
 * Callback. The host must call setEmail before the view is created, because onCreateView formats
 * the stored address into the description once; a later setEmail leaves the shown text unchanged.
 * The login row and back image both lead to onLogin, the open-email button to tryOtherEmail, and
 * the retry text to onSetEmailForgot with the stored address.
 */
package com.gallerio.android.fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.custom.font.NunitoSansSemiBold
import com.custom.font.RobotoMedium
import com.gallerio.android.R

class ConfirmEmailFragment : Fragment() {

    private var email: String = ""

    /**
     * Must be set before any tap, since every click listener dereferences it with !! and throws
     * when it is null.
     */
    private var callback: Callback? = null

    private var v: View? = null

    interface Callback {
        fun onLogin()
        fun onSetEmailForgot(email: String)
        fun tryOtherEmail()
    }

    fun setEmail(email: String) {
        this.email = email
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)

        v = inflater.inflate(R.layout.fragment_confirm_email, container, false)

        val description =
                String.format(activity!!.getString(R.string.message_description_send_email), email)

        v!!.findViewById<NunitoSansSemiBold>(R.id.txtEmail).text = description

        v!!.findViewById<LinearLayout>(R.id.lnrLogin).setOnClickListener {
            callback!!.onLogin()
        }

        v!!.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            callback!!.onLogin()
        }

        v!!.findViewById<Button>(R.id.btnOpenEmail).setOnClickListener {
            callback!!.tryOtherEmail()
        }

        v!!.findViewById<RobotoMedium>(R.id.txtTrySendEmail).setOnClickListener {
            callback!!.onSetEmailForgot(email)
        }

        return v as View
    }
}
