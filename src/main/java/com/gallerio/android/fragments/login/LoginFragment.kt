/*
 * Login screen that forwards each button press to a host-supplied Callback and validates the email
 * and password fields as they change. verifyData enables the password login button only when both
 * cached validity flags are true. Every login button saves the typed email and password through
 * Utils when the remember box is checked, or blanks them otherwise. On creation the saved values
 * are restored into the fields. setCallback must be called before any click, since every handler
 * dereferences callback with !!.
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

import androidx.fragment.app.Fragment

import com.gallerio.android.R
import com.gallerio.android.utils.Utils
import kotlinx.android.synthetic.main.fragment_login.view.*

class LoginFragment : Fragment() {

    // The fragment only forwards events; the host implementing this interface performs the actual
    // sign-in, recovery and registration.
    interface Callback {
        fun onLoginGoogle()
        fun onLoginFacebook()
        fun onLoginTwitter()
        fun onForgotPassword()
        fun onLoginPassword(email: String, password: String)
        fun onRegister()
    }

    private var callback: Callback? = null
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    private var v: View? = null
    // These flags hold the last verifyData results. validPassword is updated only while the
    // password field has focus, so otherwise it keeps its previous value.
    private var validEmail: Boolean = false
    private var validPassword: Boolean = false
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)

        v = inflater.inflate(R.layout.fragment_login, container, false)
        // The social buttons notify the callback first and then store or clear credentials;
        // btnLogin does these in the reverse order.
        v!!.buttonGoogleLogin.setOnClickListener {
            callback!!.onLoginGoogle()

            if (v!!.checkBoxRemember.isChecked) {
                
                Utils.setString(activity!!, "email", v!!.email.text.toString())
                Utils.setString(activity!!, "password", v!!.password.text.toString())

            } else {
                Utils.setString(activity!!, "email", "")
                Utils.setString(activity!!, "password", "")
            }
        }
        v!!.buttonFacebookLogin.setOnClickListener {
            callback!!.onLoginFacebook()
            if (v!!.checkBoxRemember.isChecked) {
                
                Utils.setString(activity!!, "email", v!!.email.text.toString())
                Utils.setString(activity!!, "password", v!!.password.text.toString())

            } else {
                Utils.setString(activity!!, "email", "")
                Utils.setString(activity!!, "password", "")
            }
        }
        v!!.buttonTwitterLogin.setOnClickListener {
            callback!!.onLoginTwitter()
            if (v!!.checkBoxRemember.isChecked) {
                
                Utils.setString(activity!!, "email", v!!.email.text.toString())
                Utils.setString(activity!!, "password", v!!.password.text.toString())

            } else {
                Utils.setString(activity!!, "email", "")
                Utils.setString(activity!!, "password", "")
            }
        }
        v!!.btnForgotPassword.setOnClickListener { callback!!.onForgotPassword() }
        v!!.lnrRegister.setOnClickListener { callback!!.onRegister() }

        // One watcher is shared by both fields, so any edit to either re-runs the full validation.
        var textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                verifyData()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        }

        v!!.email.addTextChangedListener(textWatcher)
        v!!.password.addTextChangedListener(textWatcher)

        v!!.btnLogin.setOnClickListener {

            if (v!!.checkBoxRemember.isChecked) {
                
                Utils.setString(activity!!, "email", v!!.email.text.toString())
                Utils.setString(activity!!, "password", v!!.password.text.toString())

            } else {
                Utils.setString(activity!!, "email", "")
                Utils.setString(activity!!, "password", "")
            }

            callback!!.onLoginPassword(
                v!!.email.text.toString(),
                v!!.password.text.toString()
            )

        }

        
        // Restoring text fires the watcher. Because the password field is not focused yet, that
        // pass leaves validPassword false and the button disabled.
        v!!.email.setText(Utils.getString(activity!!, "email"))
        v!!.password.setText(Utils.getString(activity!!, "password"))
        if (Utils.getString(activity!!, "email") != "") {
            // Focusing the password field lets verifyData validate it as well
            v!!.email.requestFocus()
            v!!.password.requestFocus()
            verifyData()
        }

        // Clearing errors after validation hides messages on first display, while the validity
        // flags and button state computed above remain.
        v!!.tilPassword.error = null
        v!!.tilEmail.error = null

        return v!!
    }

    private fun verifyData() {
        if (!isValidEmail(v!!.email.text.toString())) {
            v!!.tilEmail.error = getString(R.string.invalid_email)
            validEmail = false
        } else {
            v!!.tilEmail.error = null
            validEmail = true
        }
        // Skipping the check when unfocused keeps an empty-password error from appearing while the
        // user is still typing the email.
        if (v!!.password.isFocused) {
            if (v!!.password.text.toString().isEmpty()) {
                v!!.tilPassword.error = getString(R.string.invalid_password)
                validPassword = false
            } else {
                v!!.tilPassword.error = null
                validPassword = true
            }
        }
        
        v!!.btnLogin.isEnabled = validEmail && validPassword
    }

    // Empty text is rejected before the platform email pattern is applied, so "" returns false.
    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
