/*
 * Pairs a mutable list of email strings with one User; neither may be null.
 */
package com.gallerio.android.models

import java.util.ArrayList

data class SendEmails(
    var emails: ArrayList<String>,
    var user: User
)
