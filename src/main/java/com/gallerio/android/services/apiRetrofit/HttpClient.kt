package com.gallerio.android.services.apiRetrofit

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.gallerio.android.utils.Utils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.Executor

/**
 * Retrofit client on Utils.hostVersion. instance() shares one Retrofit (authorised by AuthInterceptor,
 * answers watched by ResponseInterceptor); setting retrofit to null makes the next instance() build
 * it again on the current host. plainInstance() is a plain client for file downloads.
 */
class HttpClient private constructor(private val client: Retrofit) {

    fun <T> create(service: Class<T>): T = client.create(service)

    companion object {
        var retrofit: Retrofit? = null

        /**
         * ResponseInterceptor opens its screens from an Activity, so it only runs once an
         * Activity has asked for the client; it follows the latest one.
         */
        private var responseInterceptor: ResponseInterceptor? = null

        /** Answers reach the callbacks on the main thread, as on Android (Retrofit only knows that on Dalvik). */
        private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

        fun instance(context: Context): HttpClient {
            val activity = findActivity(context)
            if (activity != null) {
                if (responseInterceptor == null) {
                    responseInterceptor = ResponseInterceptor(activity)
                } else {
                    responseInterceptor!!.context = activity
                }
            }
            if (retrofit == null) {
                if (Utils.hostVersion.isEmpty()) Utils.getHost(context)
                val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(AuthInterceptor(Utils.getString(context, "deviceId"), context.applicationContext ?: context))
                    .addInterceptor(Interceptor { chain ->
                        responseInterceptor?.intercept(chain) ?: chain.proceed(chain.request())
                    })
                    .build()
                retrofit = Retrofit.Builder()
                    .baseUrl(Utils.hostVersion)
                    .client(okHttpClient)
                    .callbackExecutor(mainThread)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return HttpClient(retrofit!!)
        }

        fun plainInstance(): HttpClient {
            return HttpClient(Retrofit.Builder()
                .baseUrl(Utils.hostVersion)
                .callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create())
                .build())
        }

        private fun findActivity(context: Context): Activity? {
            var c: Context? = context
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
            return null
        }
    }
}
