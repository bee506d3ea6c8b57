/*
 * Each property's SerializedName matches its JSON key, so Gson fills these read-only fields,
 * including _id and __v, straight from the payload.
 */
package com.gallerio.android.models

import com.google.gson.annotations.SerializedName

/**
 * Fields are non-null Kotlin types, yet Gson can leave them null when a key is missing.
 */
data class CallData(

	@SerializedName("public") val public : Boolean,
	@SerializedName("deleted") val deleted : Boolean,
	@SerializedName("active") val active : Boolean,
	@SerializedName("_id") val _id : String,
	@SerializedName("group") val group : String,
	@SerializedName("chat") val chat : String,
	@SerializedName("status") val status : String,
	@SerializedName("subscription") val subscription : String,
	@SerializedName("logs") val logs : List<Logs>,
	@SerializedName("userRecords") val userRecords : List<UserRecords>,
	@SerializedName("created") val created : String,
	@SerializedName("__v") val __v : Int,
	@SerializedName("edited") val edited : String
)
