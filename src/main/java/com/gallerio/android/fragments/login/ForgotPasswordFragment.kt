/*
 * Collects an email address for a password reset and hands it to a host-supplied Callback. Each
 * edit of the email field runs verifyData, which shows an error and disables the reset button
 * while the text is not a valid address, and clears both once it is. The reset button passes the
 * field's current text to onSetEmailForgot, and the login row and back image both call onLogin.
 */
package com.gallerio.android.fragments.login

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.gallerio.android.R

class ForgotPasswordFragment : Fragment() {

    private var callback: Callback? = null

    private var v: View? = null

    interface Callback {
        fun onLogin()
        fun onSetEmailForgot(email: String)
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)

        v = inflater.inflate(R.layout.fragment_forgot_password, container, false)

        v!!.findViewById<LinearLayout>(R.id.lnrLogin).setOnClickListener {
            callback!!.onLogin()
        }

        v!!.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            callback!!.onLogin()
        }

        // Only afterTextChanged does work, so validation runs once per edit; until the first edit
        // the button keeps whatever enabled state the layout gives it.
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable) {
                verifyData()
            }
        }

        v!!.findViewById<TextInputEditText>(R.id.email).addTextChangedListener(watcher)

        v!!.findViewById<Button>(R.id.btnResetPassword).setOnClickListener {
            val email = v!!.findViewById<TextInputEditText>(R.id.email)
            callback!!.onSetEmailForgot(email.text.toString())
        }

        return v as View
    }

    /**
     * Relies on v from onCreateView, and sets the error and the button together so the button is
     * enabled exactly when no error shows.
     */
    private fun verifyData() {
        with(v!!) {
            val email = findViewById<TextInputEditText>(R.id.email)

            if (!isValidEmail(email.text.toString())) {
                findViewById<TextInputLayout>(R.id.tilEmail).error = getString(R.string.invalid_email)
                findViewById<Button>(R.id.btnResetPassword).isEnabled = false
            } else {
                findViewById<TextInputLayout>(R.id.tilEmail).error = null
                findViewById<Button>(R.id.btnResetPassword).isEnabled = true
            }
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}
