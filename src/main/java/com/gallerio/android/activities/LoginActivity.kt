/*
 * Runs sign-in, registration and password reset against Firebase Authentication, swapping
 * fragments in one container as each callback fires. Email or provider sign-in goes through
 * verifyLogin. It turns back unverified emails, stores the ID token, posts it to the server and
 * opens HomeActivity once the server returns a user. Registration creates the Firebase account,
 * sends a verification email, registers the token with the server and signs out again, so the user
 * must verify before logging in. Failed tasks and calls are shown as toasts.
 */
package com.gallerio.android.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.custom.view.MyToast
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogUnverifiedEmail
import com.gallerio.android.fragments.login.ConfirmEmailFragment
import com.gallerio.android.fragments.login.ForgotPasswordFragment
import com.gallerio.android.fragments.login.LoginFragment
import com.gallerio.android.fragments.login.RegisterFragment
import com.gallerio.android.fragments.login.RestorePasswordFragment
import com.gallerio.android.models.TokenObject
import com.gallerio.android.models.TokenObjectResult
import com.gallerio.android.models.UserToken
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Hosts the sign-in screens: login, register, forgot password, its confirmation, and the new password
 * reached from the reset link (intent data with an "oobCode"). Firebase signs the user in; the server then
 * knows the user by the Firebase ID token, which is kept as "deviceId", and its id is kept as "_id".
 */
class LoginActivity : BaseActivity(), LoginFragment.Callback, RegisterFragment.Callback,
    ForgotPasswordFragment.Callback, ConfirmEmailFragment.Callback, RestorePasswordFragment.Callback,
    DialogUnverifiedEmail.Callback {

    private val auth = FirebaseAuth.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // A reset link carries its code in the oobCode query parameter, and that takes priority
        // over the action extra. Any other launch, including one without the extra, shows the
        // login form.
        val resetCode = intent.data?.getQueryParameter("oobCode")
        when {
            resetCode != null -> show(RestorePasswordFragment().apply { setCallback(this@LoginActivity) })
            intent.getStringExtra("action") == "register" -> onRegister()
            else -> onLogin()
        }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.loginContainer, fragment).commit()
    }

    private fun toast(task: Task<*>) {
        MyToast.makeText(this, task.exception?.message, Toast.LENGTH_LONG).show()
    }

    override fun onLogin() = show(LoginFragment().apply { setCallback(this@LoginActivity) })

    override fun onRegister() = show(RegisterFragment().apply { setCallback(this@LoginActivity) })

    override fun onForgotPassword() = show(ForgotPasswordFragment().apply { setCallback(this@LoginActivity) })

    override fun tryOtherEmail() = onForgotPassword()

    /**
     * The fragment handed back by the dialog is reattached rather than rebuilt, and its callback
     * is set again.
     */
    override fun onCloseDialog(mLoginFragment: LoginFragment) = show(mLoginFragment.apply { setCallback(this@LoginActivity) })

    override fun onLoginGoogle() = loginWith("google.com")

    override fun onLoginFacebook() = loginWith("facebook.com")

    override fun onLoginTwitter() = loginWith("twitter.com")

    private fun loginWith(provider: String) {
        // The provider id is stored in MyApplication before the sign-in flow starts. Listeners
        // bound to this activity are dropped if it stops before the task completes.
        MyApplication.socialNetwork = provider
        auth.startActivityForSignInWithProvider(this, OAuthProvider.newBuilder(provider).build())
            .addOnCompleteListener(this) { if (it.isSuccessful) verifyLogin(it.result!!.user) else toast(it) }
    }

    override fun onLoginPassword(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) {
            if (it.isSuccessful) verifyLogin(it.result!!.user) else toast(it)
        }
    }

    private fun verifyLogin(user: FirebaseUser) {
        // An unverified account is signed out at once and the verify dialog is shown instead, so
        // no session remains for it.
        if (!user.isEmailVerified) {
            auth.signOut()
            showUnverified(user.email.orEmpty())
            return
        }
        // false reuses a cached token unless it has expired, so no refresh is forced.
        user.getIdToken(false).addOnCompleteListener(this) { token ->
            if (!token.isSuccessful) return@addOnCompleteListener toast(token)
            // The token is saved before the server answers, so it stays saved even when the server
            // rejects the login.
            Utils.setString(this, "deviceId", token.result!!.token!!)
            HttpClient.instance(this).create(Services::class.java)
                .verifyUserLogin(Locale.getDefault().language, TokenObject(token.result!!.token!!))
                .enqueue(object : Callback<HttpResponse<TokenObjectResult>> {
                    override fun onResponse(call: Call<HttpResponse<TokenObjectResult>>, response: Response<HttpResponse<TokenObjectResult>>) {
                        val body = response.body()
                        // A missing body, object or user all count as rejection. The toast shows
                        // the server's message, or the HTTP status message when there is no body.
                        if (body?.`object`?.user == null) {
                            MyToast.makeText(this@LoginActivity, body?.message ?: response.message(), Toast.LENGTH_LONG).show()
                            return
                        }
                        MyApplication.setUserInfo(body.`object`!!.user!!)
                        // The server's user id is saved under _id before HomeActivity starts, and
                        // finish removes the login screens from the back stack.
                        Utils.setString(this@LoginActivity, "_id", body.`object`!!.user!!._id!!)
                        startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                        finish()
                    }

                    override fun onFailure(call: Call<HttpResponse<TokenObjectResult>>, t: Throwable) {
                        MyToast.makeText(this@LoginActivity, t.message, Toast.LENGTH_LONG).show()
                    }
                })
        }
    }

    override fun onRegisterPassword(email: String, password: String, name: String) {
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this) { created ->
            if (!created.isSuccessful) return@addOnCompleteListener toast(created)
            val user = created.result!!.user
            // The results of the profile update and the verification email are not awaited; the
            // flow goes straight on to the token.
            user.updateProfile(com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName(name).build())
            user.sendEmailVerification()
            user.getIdToken(false).addOnCompleteListener(this) { token ->
                if (!token.isSuccessful) {
                    // Without a token the server cannot register the account, so the new Firebase
                    // session is closed before the error is shown.
                    auth.signOut()
                    return@addOnCompleteListener toast(token)
                }
                HttpClient.instance(this).create(Services::class.java)
                    .verifyUserRegister(Locale.getDefault().language,
                        TokenObject(token.result!!.token!!, UserToken(email = email, fullName = name)))
                    .enqueue(object : Callback<HttpResponse<TokenObject>> {
                        override fun onResponse(call: Call<HttpResponse<TokenObject>>, response: Response<HttpResponse<TokenObject>>) {
                            // Sign-out runs on every server outcome, including a failed call, so
                            // registration ends logged out.
                            auth.signOut()
                            // error != false treats a missing body or a null flag as failure. Only
                            // an explicit false counts as success and shows the verify dialog.
                            if (response.body()?.error != false) {
                                MyToast.makeText(this@LoginActivity, response.body()?.message ?: response.message(), Toast.LENGTH_LONG).show()
                            } else {
                                showUnverified(email)
                            }
                        }

                        override fun onFailure(call: Call<HttpResponse<TokenObject>>, t: Throwable) {
                            auth.signOut()
                            MyToast.makeText(this@LoginActivity, t.message, Toast.LENGTH_LONG).show()
                        }
                    })
            }
        }
    }

    private fun showUnverified(email: String) {
        val dialog = DialogUnverifiedEmail().setCallback(this)
        // The address is passed to the dialog as its unverifiedEmail argument.
        dialog.arguments = Bundle().apply { putString("unverifiedEmail", email) }
        dialog.show(supportFragmentManager, "unverifiedEmail")
    }

    override fun onSetEmailForgot(email: String) {
        auth.sendPasswordResetEmail(email).addOnCompleteListener(this) {
            if (!it.isSuccessful) return@addOnCompleteListener toast(it)
            // The confirmation screen appears only after Firebase accepted the reset request.
            show(ConfirmEmailFragment().apply { setEmail(email); setCallback(this@LoginActivity) })
        }
    }

    override fun onRestorePassword(password: String) {
        // The code is read again from the launch intent. This screen is shown only when onCreate
        // found one, and success returns to the login form.
        auth.confirmPasswordReset(intent.data!!.getQueryParameter("oobCode")!!, password).addOnCompleteListener(this) {
            if (it.isSuccessful) onLogin() else toast(it)
        }
    }
}
