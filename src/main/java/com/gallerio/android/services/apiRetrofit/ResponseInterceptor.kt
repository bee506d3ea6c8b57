/*
 * Inspects every OkHttp response and opens an error screen for two status codes. A 401 starts
 * ErrorSubscriptionActivity. A 500 starts ErrorStatusActivity with the code in the "status" extra.
 * The response is returned unchanged either way.
 */
package com.gallerio.android.services.apiRetrofit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.gallerio.android.activities.ErrorStatusActivity
import com.gallerio.android.activities.ErrorSubscriptionActivity
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class ResponseInterceptor(var context: Context) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The cast runs before the request is sent, so a non-Activity context fails the whole
        // call.
        val activity = context as Activity
        val request = chain.request()
        val response = chain.proceed(request)

        // Exceptions from logging or starting an activity are caught here so the response still
        // reaches the caller.
        try {
            Log.i("INTERCEPTORRESPONSE", "CODE -> ${response!!.code()}")
            Log.i("INTERCEPTORRESPONSE", "RUTA -> ${request!!.url()}")

            if(response!!.code() == 401) {

                activity.startActivity(Intent(context, ErrorSubscriptionActivity::class.java))
                Log.i("INTERCEPTORRESPONSE", "ENTRE AL IF")
            }

            if (response!!.code() == 500){
                val intent = Intent(context, ErrorStatusActivity::class.java)
                intent.putExtra("status", response!!.code())
                activity.startActivity(intent)
            }

        }catch (e : Exception){
            e.printStackTrace()
        }

        return response

    }
}
