/*
 * Builds the sign-up screen: it inflates the layout, sends social-login and login-link taps
 * straight to the host's Callback, and checks the email, password and name fields as the user
 * types. A TextWatcher shared by the three fields, plus the terms checkbox listener, calls
 * verifyData. verifyData updates the field errors and three validity flags, then turns the
 * register button on only when all three flags and the checkbox are true. The register tap checks
 * the password rule once more before handing the raw field text to the callback.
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
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.custom.view.MyToast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.gallerio.android.R

class RegisterFragment : Fragment() {

    /**
     * Root view of the inflated layout. It is set in onCreateView, and every listener and
     * verifyData unwrap it with !!, so they can only run after inflation.
     */
    private var v: View? = null
    private var callback: Callback? = null
    /**
     * Must be called before the user taps anything, because every handler calls callback!! and
     * throws if it is still null.
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Needs at least 8 characters, with at least one letter, one digit and one of @$!%*#?&, and
     * allows no other characters. For example "abc12345!" matches, "abcdefgh1" fails for lack of a
     * symbol, and "abc 1234!" fails because of the space.
     */
    private var REGEX_PASS = Regex("^(?=.*[A-Za-z])(?=.*\\d)(?=.*[@\$!%*#?&])[A-Za-z\\d@\$!%*#?&]{8,}$")

    /**
     * Implemented by the host, which performs the actual registration and navigation.
     */
    interface Callback {
        fun onRegisterPassword(email: String, password: String, name: String)
        fun onLogin()
        fun onLoginFacebook()
        fun onLoginTwitter()
        fun onLoginGoogle()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_register, container, false)

        v!!.findViewById<ImageView>(R.id.buttonGoogleLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback!!.onLoginGoogle()
            }
        })

        v!!.findViewById<ImageView>(R.id.buttonFacebookLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback!!.onLoginFacebook()
            }
        })

        v!!.findViewById<ImageView>(R.id.buttonTwitterLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback!!.onLoginTwitter()
            }
        })

        v!!.findViewById<LinearLayout>(R.id.lnrLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback!!.onLogin()
            }
        })

        // One watcher serves all three fields; only afterTextChanged does any work.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                verifyData()
            }
        }

        v!!.findViewById<TextInputEditText>(R.id.email).addTextChangedListener(watcher)
        v!!.findViewById<TextInputEditText>(R.id.password).addTextChangedListener(watcher)
        v!!.findViewById<TextInputEditText>(R.id.txtName).addTextChangedListener(watcher)

        // Applies the password rule again at tap time, separately from validPassword, and reads
        // all three fields fresh. The text is passed untrimmed.
        v!!.findViewById<Button>(R.id.btnRegister).setOnClickListener {
            if (REGEX_PASS
                    .matches(v!!.findViewById<TextInputEditText>(R.id.password).text.toString())
            ) {
                val email = v!!.findViewById<TextInputEditText>(R.id.email).text.toString()
                val pwd = v!!.findViewById<TextInputEditText>(R.id.password).text.toString()
                val name = v!!.findViewById<TextInputEditText>(R.id.txtName).text.toString()
                callback!!.onRegisterPassword(email, pwd, name)
            } else {
                // Shows the same message the password field shows as its inline error.
                MyToast.makeText(
                    activity, getString(R.string.verify_password_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        (v!!.findViewById(R.id.checkboxRegister) as CheckBox).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            // Toggling the terms box re-runs verifyData, so the button state follows the checkbox
            // even when no field has changed.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                verifyData()
            }

        })

        return v!!
    }

    /**
     * All three flags start false and change only inside verifyData while their own field has
     * focus. Until each field has been edited while focused, the button stays disabled.
     */
    private var validEmail = false
    private var validPassword = false
    private var validName = false

    // Only the focused field is re-validated; the others keep their last state
    private fun verifyData() {
        if (v!!.findViewById<TextInputEditText>(R.id.password).isFocused) {
            v!!.findViewById<TextInputLayout>(R.id.tilPassword).error = if (
                REGEX_PASS.matches(
                    v!!.findViewById<TextInputEditText>(R.id.password).text.toString()
                )
            ) null else getString(R.string.verify_password_message)

            validPassword = REGEX_PASS.matches(
                v!!.findViewById<TextInputEditText>(R.id.password).text.toString()
            )
        }

        if (v!!.findViewById<TextInputEditText>(R.id.txtName).isFocused) {
            v!!.findViewById<TextInputLayout>(R.id.tilName).error = if (
                v!!.findViewById<TextInputEditText>(R.id.txtName).text.toString().isEmpty()
            ) getString(R.string.invalid_name) else null

            // Any non-empty text counts as a valid name, so "  " (spaces only) passes.
            validName = v!!.findViewById<TextInputEditText>(R.id.txtName).text.toString().isNotEmpty()
        }

        if (v!!.findViewById<TextInputEditText>(R.id.email).isFocused) {
            v!!.findViewById<TextInputLayout>(R.id.tilEmail).error = if (
                isValidEmail(
                    v!!.findViewById<TextInputEditText>(R.id.email).text.toString()
                )
            ) null else getString(R.string.invalid_email)

            validEmail = isValidEmail(v!!.findViewById<TextInputEditText>(R.id.email).text.toString())
        }

        // Example: if the email and name are valid but the password is "password1", validPassword
        // is false and the button stays disabled even when the box is checked.
        v!!.findViewById<Button>(R.id.btnRegister).isEnabled = validEmail && validPassword && validName &&
                v!!.findViewById<CheckBox>(R.id.checkboxRegister).isChecked
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
