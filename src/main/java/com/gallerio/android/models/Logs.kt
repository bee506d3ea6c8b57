/*
 * Gson-mapped log entry; each field reads the JSON key of the same name.
 */
package com.gallerio.android.models

import com.google.gson.annotations.SerializedName

data class Logs (
    @SerializedName("_id")
    val _id: String,
    @SerializedName("action")
    val action: String,
    @SerializedName("date")
    val date: String)
