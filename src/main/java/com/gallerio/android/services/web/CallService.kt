/*
 * Retrofit endpoints for calls: creating, joining, listing ICE servers and updating status. Each
 * returns a Call the caller must execute or enqueue, with the body wrapped in HttpResponse.
 */
package com.gallerio.android.services.web

import com.gallerio.android.models.StunServer
import com.gallerio.android.services.apiRetrofit.HttpResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface CallService {
    /**
     * The origin argument fills the {destination} path segment.
     */
    @POST("Call/create/{destination}")
    fun createCall(@Path("destination") origin: String): Call<HttpResponse<com.gallerio.android.models.Call>>

    @POST("Call/join/{call_id}")
    fun joinCall(@Path("call_id") call_id: String): Call<HttpResponse<String>>

    @GET("Call/iceServers")
    fun getIceServers(): Call<HttpResponse<ArrayList<StunServer>>>

    @PUT("Call/{id}")
    fun updateCallStatus(@Path("id") id: String, @Body contact: HashMap<String, String>): Call<HttpResponse<com.gallerio.android.models.Call>>
}
