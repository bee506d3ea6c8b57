/*
 * Shows a new-password form with a confirmation field. It turns the restore button on only when
 * the confirmation is non-blank and exactly equals the password. A single watcher on both fields
 * recomputes this after every edit. Button taps send the password text or a return-to-login
 * request to the host's Callback.
 */
package com.gallerio.android.fragments.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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

class RestorePasswordFragment : Fragment() {

    private var v: View? = null
    /**
     * Like the register screen, every handler unwraps this with !!, so setCallback must be called
     * before any tap.
     */
    private var callback: Callback? = null

    interface Callback {
        fun onRestorePassword(password: String)
        fun onLogin()
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_restore_password, container, false)

        // The watcher is attached to both fields, so editing either one re-compares them.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // A confirmation of only whitespace is rejected, but the equality test uses the
                // untrimmed text. "abc " against "abc" is therefore a mismatch, and a matching
                // pair of "abc" enables the button. No strength rule is applied here.
                if (v!!.findViewById<TextInputEditText>(R.id.confirmPassword).text.toString().trim() == "" ||
                    v!!.findViewById<TextInputEditText>(R.id.confirmPassword).text.toString() !=
                    v!!.findViewById<TextInputEditText>(R.id.password).text.toString()
                ) {
                    v!!.findViewById<TextInputLayout>(R.id.tilConfirmPassword)
                        .error = getString(R.string.invalid_password)
                    v!!.findViewById<Button>(R.id.btnRestorePassword).isEnabled = false
                } else {
                    v!!.findViewById<TextInputLayout>(R.id.tilConfirmPassword).error = null
                    v!!.findViewById<Button>(R.id.btnRestorePassword).isEnabled = true
                }
            }
        }

        v!!.findViewById<TextInputEditText>(R.id.confirmPassword).addTextChangedListener(textWatcher)
        v!!.findViewById<TextInputEditText>(R.id.password).addTextChangedListener(textWatcher)

        v!!.findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            callback!!.onLogin()
        }

        v!!.findViewById<Button>(R.id.btnRestorePassword).setOnClickListener {
            // Sends only the password field's text, as typed.
            callback!!.onRestorePassword(v!!.findViewById<TextInputEditText>(R.id.password).text.toString())
        }

        // This link and the back arrow both lead to onLogin.
        v!!.findViewById<LinearLayout>(R.id.lnrLogin).setOnClickListener {
            callback!!.onLogin()
        }

        return v!!
    }
}
