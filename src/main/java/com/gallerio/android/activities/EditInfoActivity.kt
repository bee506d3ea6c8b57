/*
 * Edits the user's display name and company, and keeps the Firebase profile and the server record
 * in step. The form is filled from the Firebase user and the cached MyApplication.user, then
 * getAccount refreshes the company from the server. Saving first updates the Firebase display
 * name. Only when that succeeds does it send the name, company and photo URL to the server, whose
 * returned user replaces the cached one before the screen closes.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.Account
import com.gallerio.android.models.User
import com.gallerio.android.models.UserEditInfo
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditInfoActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_info)

        // Both reads need a signed-in Firebase user; a missing display name shows as empty.
        findViewById<TextInputEditText>(R.id.txtName).setText(FirebaseAuth.getInstance().currentUser!!.displayName ?: "")
        findViewById<TextInputEditText>(R.id.txtEmail).setText(FirebaseAuth.getInstance().currentUser!!.email.toString())
        // A null company shows as empty until getAccount replies.
        findViewById<TextInputEditText>(R.id.txtCompany).setText(MyApplication.user.company?.toString() ?: "")

        findViewById<ImageView>(R.id.btnBack).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.btnSave).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                saveInfo()
            }
        })

        // Runs asynchronously; its reply overwrites the company field whenever it arrives,
        // including any text typed before then.
        getAccount()
    }

    private fun saveInfo() {
        val profileUpdates = UserProfileChangeRequest.Builder()
            .setDisplayName(findViewById<TextInputEditText>(R.id.txtName).text.toString())
            .build()
        FirebaseAuth.getInstance()
            .currentUser!!
            .updateProfile(profileUpdates)
            .addOnCompleteListener(object: OnCompleteListener<Void> {
                // A failed Firebase update is only logged, so the server is not called and the
                // screen stays open without a message.
                override fun onComplete(p0: Task<Void>) {
                    if (p0.isSuccessful) {
                        saveInfoInServer()
                    } else {
                        // update user fail

                        Log.i("e", "e", p0.exception)
                    }
                }
            })
    }

    private fun saveInfoInServer() {
        // Read again from the fields, so the server receives their text as it is when the Firebase
        // call completes.
        val name = findViewById<TextInputEditText>(R.id.txtName).text.toString()
        val company = findViewById<TextInputEditText>(R.id.txtCompany).text.toString()
        // Null when the Firebase user has no photo URL; the server then keeps the photo it has.
        val photo = FirebaseAuth.getInstance().currentUser!!.photoUrl?.toString()
        val userEditInfo = UserEditInfo(name, company, photo)
        val s = HttpClient.instance(this@EditInfoActivity).create(Services::class.java)!!
        // Requires the cached user to carry an _id, which names the record to update.
        s.saveUser(MyApplication.user._id!!, userEditInfo).enqueue(object: Callback<HttpResponse<User>> {
            override fun onResponse(p0: Call<HttpResponse<User>>?, p1: Response<HttpResponse<User>>?) {
                try {
                    // A missing body or object is printed and reported, and the screen
                    // stays open with the cache not updated.
                    MyApplication.setUserInfo(p1?.body()!!.getObject()!!)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@EditInfoActivity, "Could not save profile", Toast.LENGTH_SHORT).show()
                }
            }

            // A network failure is only logged; the screen stays open with no message to the user.
            override fun onFailure(p0: Call<HttpResponse<User>>?, p1: Throwable?) {
                Log.i("BL", "failure",p1)
            }
        })
    }

    private fun getAccount() {
        val s = HttpClient.instance(this@EditInfoActivity).create(Services::class.java)!!
        // Only the company is taken from the account; the name and email fields keep their
        // Firebase values.
        s.getAccount().enqueue(object: Callback<HttpResponse<Account>> {
            override fun onResponse(p0: Call<HttpResponse<Account>>?, p1: Response<HttpResponse<Account>>?) {
                // A missing body, account or user leaves the field as it is.
                val account = p1?.body()?.getObject() ?: return
                // setText below shows a null company as empty.
                val user = account.user ?: return
                findViewById<TextInputEditText>(R.id.txtCompany).setText(user.company)
            }

            override fun onFailure(p0: Call<HttpResponse<Account>>?, p1: Throwable?) {
                Log.i("BL", "failure",p1)
            }
        })
    }


}
