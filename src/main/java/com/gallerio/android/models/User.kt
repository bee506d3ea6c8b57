/*
 * Describes a user account: identity, role, state flags, profile data and preferences, with
 * defaults for status, company, visibility and email verification.
 */
package com.gallerio.android.models

import com.gallerio.android.models.enums.RoleType

import java.util.Locale

/**
 * As a data class, equality and copy cover every constructor field; preferredLanguage defaults to
 * the device locale when each instance is built.
 */
data class User (
  val _id: String?,
  val hasSubscription: Boolean,

  val role: RoleType?,

  val isDefeated: Boolean,

  val deleted: Boolean,

  val active: Boolean,

  val uidFirebase: String?,

  var fullName: String?,

  val email: String?,

  val photoURL: String?,

  val _v: Int?,

  var deviceID: String?,

  var status: String? = null,

  var planDuration: String? = null,

  var company: String? = "",

  var visibility: String? = "PUBLIC",

  var preferredLanguage: String? = Locale.getDefault().language,

  var isEmailVerified: Boolean? = false
)
