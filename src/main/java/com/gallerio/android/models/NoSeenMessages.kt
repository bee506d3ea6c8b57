/*
 * Groups an id, a Group and UserDeleteSchema entries; all three fields start null.
 */
package com.gallerio.android.models

import java.util.ArrayList

class NoSeenMessages {
    var _id: String? = null
    var group: Group? = null
    var usersDelete: ArrayList<UserDeleteSchema>? = null
}
