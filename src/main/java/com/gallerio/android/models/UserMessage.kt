/*
 * Carries a display name, photo URL and id, all non-null.
 */
package com.gallerio.android.models

class UserMessage constructor(val displayName: String, val photoUrl: String, val _id: String)
