/*
 * Lets a signed-in user set a new Firebase password, and enables the button only after live checks
 * on two fields. One text watcher on both fields runs verifyData after each edit. verifyData
 * updates the validity flag of whichever field has focus, sets or clears that field's error, and
 * enables the button only when both flags are true. A click checks again that both texts match
 * REGEX_PASS and are equal, then calls updatePassword and shows the result in a bottom sheet. A
 * failed check shows a toast instead.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.custom.view.MyToast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogBottomSheets

class ChangePasswordActivity : BaseActivity() {

    /**
     * Accepts eight or more characters drawn only from letters, digits and @$!%*#?&, with at least
     * one letter, one digit and one of those symbols: "abc12345" fails for lacking a symbol,
     * "abc1234!" passes.
     */
    var REGEX_PASS = Regex("^(?=.*[A-Za-z])(?=.*\\d)(?=.*[@\$!%*#?&])[A-Za-z\\d@\$!%*#?&]{8,}\$")

    /**
     * Set only inside verifyData and read there to enable the button; neither flag checks that the
     * two fields are equal.
     */
    private var validPassword = false
    private var validConfirmPassword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)


        val btnRestorePassword = findViewById<Button>(R.id.btnRestorePassword)
        // Starts disabled until verifyData finds both fields valid.
        btnRestorePassword.isEnabled = false

        val imgClose = findViewById<LinearLayout>(R.id.imgClose)
        imgClose.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })


        // Shared by both fields, so an edit to either one re-runs verifyData.
        val tw: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                verifyData()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        }

        val confirmPassword = findViewById<TextInputEditText>(R.id.confirmPassword)
        confirmPassword.addTextChangedListener(tw)
        val password = findViewById<TextInputEditText>(R.id.password)
        password.addTextChangedListener(tw)

        if (validPassword && validConfirmPassword) {
            val btnRestorePassword = findViewById<Button>(R.id.btnRestorePassword)
            btnRestorePassword.isEnabled = true
        }

        btnRestorePassword.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val password = findViewById<TextInputEditText>(R.id.password)
                val password2 = password.text.toString()
                val confirmPassword = findViewById<TextInputEditText>(R.id.confirmPassword)
                // Equality is checked only here, so two valid but different passwords still enable
                // the button and end in the toast below.
                if (password2 == confirmPassword.text.toString() &&
                    REGEX_PASS.matches(findViewById<TextInputEditText>(R.id.password).text.toString()) &&
                        REGEX_PASS.matches(findViewById<TextInputEditText>(R.id.confirmPassword).text.toString())) {
                    // Needs a signed-in user; with none, the !! throws inside the click handler.
                    FirebaseAuth.getInstance()
                        .currentUser!!
                        .updatePassword(findViewById<TextInputEditText>(R.id.password).text.toString())
                        .addOnCompleteListener(object: OnCompleteListener<Void> {
                            override fun onComplete(p0: Task<Void>) {
                                if (p0.isSuccessful) {
                                    // On success, accepting the sheet closes the screen.
                                    DialogBottomSheets()
                                        .setCallback(object: DialogBottomSheets.Callback{
                                            override fun onClickAccept() {
                                                finish()
                                            }
                                        })
                                        .setMessage(getString(R.string.message_password_restored))
                                        .show(supportFragmentManager, "")
                                } else {
                                    // On failure, the sheet shows the exception's message and the
                                    // screen stays open.
                                    DialogBottomSheets()
                                        .setMessage(p0.exception!!.message.toString())
                                        .show(supportFragmentManager, "")
                                }
                            }
                        })
                } else {
                    MyToast.makeText(this@ChangePasswordActivity,
                        getString(R.string.verify_password_message), Toast.LENGTH_SHORT).show()
                }
            }
        })



    }

    /**
     * Updates only the focused field's flag and error, so the other field keeps the result from
     * when it last had focus; the button state is then recomputed from both flags.
     */
    private fun verifyData() {
        if (findViewById<TextInputEditText>(R.id.confirmPassword).isFocused) {
            // The confirm field shows no error while it is empty, unlike the password field below,
            // though an empty text still sets its flag to false.
            findViewById<TextInputLayout>(R.id.tilConfirmPassword).error =
                if (findViewById<TextInputEditText>(R.id.confirmPassword).text.toString() != ""
                    && !REGEX_PASS.matches(findViewById<TextInputEditText>(R.id.confirmPassword).text.toString()))
                    getString(R.string.verify_password_message)
                else
                    null
            validConfirmPassword = REGEX_PASS.matches(findViewById<TextInputEditText>(R.id.confirmPassword).text.toString())
        }


        if (findViewById<TextInputEditText>(R.id.password).isFocused) {
            findViewById<TextInputLayout>(R.id.tilPassword).error = if (!REGEX_PASS.matches(findViewById<TextInputEditText>(R.id.password).text.toString()))
                getString(R.string.verify_password_message)
            else
                null
            validPassword = REGEX_PASS.matches(findViewById<TextInputEditText>(R.id.password).text.toString())
        }


        findViewById<Button>(R.id.btnRestorePassword).isEnabled = validPassword && validConfirmPassword
    }
}
