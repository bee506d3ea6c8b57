/*
 * Adds a Firebase ID token as a bearer Authorization header to each outgoing OkHttp request.
 * intercept blocks its thread in getToken, which asks the signed-in Firebase user for a token
 * without forcing a refresh. getToken then waits on a latch for the listener. A successful token
 * is also saved through Utils.setString under the "deviceId" key.
 */
package com.gallerio.android.services.apiRetrofit

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.gallerio.android.utils.Utils
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private var deviceID: String, private var context: Context) : Interceptor {
    private var mAuth : FirebaseAuth? = FirebaseAuth.getInstance()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Request customization: add request headers
        val requestBuilder = chain.request().newBuilder()

         requestBuilder.addHeader("Authorization", "Bearer " + getToken())

        return chain.proceed(requestBuilder.build())
    }

   private fun getToken() : String {
        val token = StringBuilder()
        val countDownLatch = CountDownLatch(1)

        mAuth!!.currentUser!!.getIdToken(false).addOnCompleteListener {
            if (it.isSuccessful){

                Utils.setString(context, "deviceId", it.result!!.token.toString())
                token.append(it.result!!.token.toString())

                countDownLatch.countDown()
            }
        }
        try {
            // If the task fails, the listener never counts down, so this waits the full 10000 ms.
            // The ignored false result then returns the empty builder, and the header becomes just
            // "Bearer ".
            countDownLatch.await(10000, TimeUnit.MILLISECONDS)
            return token.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""

    }

}
