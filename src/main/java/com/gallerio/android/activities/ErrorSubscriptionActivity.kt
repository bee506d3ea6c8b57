/*
 * Presents a contact form with name, email, phone number and message fields, and posts them
 * through the contactParallax service call. After every edit to any of the four fields, verifyData
 * runs. It checks only the focused field, stores the result in one of four boolean flags, and
 * shows the real send button only when all four flags are true. The send handler builds a
 * parameter map from the current field text and enqueues the request. An HTTP 200 shows a
 * confirmation and closes the screen, while any other outcome shows an error toast and keeps the
 * form open.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast
import com.custom.view.MyToast
import com.gallerio.android.R
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import kotlinx.android.synthetic.main.activity_error_subscription.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ErrorSubscriptionActivity : BaseActivity() {

    /**
     * One flag per field, all false at start, so verifyData keeps btn_send hidden until every
     * field has been edited and has passed its check.
     */
    var validEmail = false
    var validName = false
    var validPhone = false
    var validMessage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullScreen()
        setContentView(R.layout.activity_error_subscription)

        // Only afterTextChanged does work, so validation sees the text with the edit already
        // applied. The other two callbacks are required by TextWatcher and are left empty.
        txtName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                verifyData()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        txtEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                verifyData()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        txtPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                verifyData()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        txtMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                verifyData()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        btn_later.setOnClickListener {
            finish()
        }
        btn_send.setOnClickListener {
            // Values are read from the fields at click time, not from the flags, so the map holds
            // whatever text is on screen when the button is pressed.
            val name = txtName.text.toString()
            val email = txtEmail.text.toString()
            val phoneNumber = txtPhoneNumber.text.toString()
            val message = txtMessage.text.toString()
            val params = HashMap<String, Any>()
            params["name"] = name
            params["email"] = email
            params["phone"] = phoneNumber
            params["message"] = message
            val api = HttpClient.instance(this).create(Services::class.java)
            api.contactParallax(params).enqueue(object : Callback<HttpResponse<Any>> {
                override fun onResponse(
                        call: Call<HttpResponse<Any>>,
                        response: Response<HttpResponse<Any>>
                ) {
                    // Only status 200 counts as success. A 201 or any 4xx/5xx shows the error
                    // toast and leaves the form open for another try.
                    if(response.code() == 200){
                        MyToast.makeText(this@ErrorSubscriptionActivity, "Tu correo se ha enviado con exito", Toast.LENGTH_SHORT).show()
                        finish()
                    }else{
                        MyToast.makeText(this@ErrorSubscriptionActivity, "error", Toast.LENGTH_SHORT).show()
                    }
                }

                // A network failure is logged and shown. The form stays open.
                override fun onFailure(call: Call<HttpResponse<Any>>, t: Throwable) {
                    Log.i("BL", "failure", t)
                    MyToast.makeText(this@ErrorSubscriptionActivity, "error", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Only the focused field is revalidated, and the flags of the other fields keep their last
     * value. For example, if a valid name is typed and the user then types "a@b" into the email
     * field, validName stays true while validEmail turns false.
     */
    private fun verifyData() {
        if(txtEmail.isFocused){
            if(!isValidEmail(txtEmail.text.toString())){
                tilEmail.error = getString(R.string.invalid_email)
                validEmail = false
            }
            else{
                tilEmail.error = null
                validEmail = true
            }
        }

        if(txtName.isFocused){
            // Name, phone and message only have to be non-empty, so a single space counts as
            // filled.
            if(txtName.text.toString() == ""){
                tilName.error = getString(R.string.fui_required_field)
                validName = false
            }
            else{
                tilName.error = null
                validName = true
            }
        }

        if(txtPhoneNumber.isFocused){
            if(txtPhoneNumber.text.toString() == ""){
                tilPhoneNumber.error = getString(R.string.fui_required_field)
                validPhone = false
            }
            else{
                tilPhoneNumber.error = null
                validPhone = true
            }
        }

        if(txtMessage.isFocused){
            if(txtMessage.text.toString() == ""){
                tilMessage.error = getString(R.string.fui_required_field)
                validMessage = false
            }
            else{
                tilMessage.error = null
                validMessage = true
            }
        }

        // The buttons are swapped rather than one being disabled. With flags true, true, true,
        // false, btn_send is GONE and its click listener cannot be reached.
        if(validEmail && validName && validPhone && validMessage){
            btn_send.visibility = View.VISIBLE
            btn_send_disabled.visibility = View.GONE
        }
        else{
            btn_send.visibility = View.GONE
            btn_send_disabled.visibility = View.VISIBLE
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return if(TextUtils.isEmpty(target)) {
            false
        } else{
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
