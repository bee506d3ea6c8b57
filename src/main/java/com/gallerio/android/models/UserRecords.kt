/*
 * Gson maps each JSON key onto the property of the same name, including the user id and the list
 * of file names.
 */
package com.gallerio.android.models

import com.google.gson.annotations.SerializedName

data class UserRecords(
        @SerializedName("fileNames")
        val fileNames: List<String>,
        @SerializedName("_id")
        val _id: String,
        @SerializedName("user")
        val user: String,
        @SerializedName("record")
        val record: Boolean
)
