/*
 * A Retrofit callback for a JsonObject request that ignores any response, successful or not, and
 * only prints the stack trace on failure.
 */
package com.gallerio.android.activities

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FinishCallCallback : Callback<JsonObject> {
    override fun onFailure(call: Call<JsonObject>, t: Throwable?) {
        t!!.printStackTrace()
    }

    override fun onResponse(
        call: Call<JsonObject>,
        response: Response<JsonObject>
    ) {

    }

}
