/*
 * Models a chat group: its member entries, file ids and display metadata, and derives what the UI
 * shows from them. Member lists, the display name and the image path are computed on each call
 * from users, with theOthers leaving out the signed-in user held in MyApplication.user. Because
 * theOthers reads that shared user, displayName and groupImage can give different results before
 * and after a user is set.
 */
package com.gallerio.android.models

import android.util.Log

import com.gallerio.android.MyApplication
import com.gallerio.android.utils.Utils

class Group (
        val _id: String?,
        var name: String? = "",
        val users: ArrayList<UserGroup>,
        val files: ArrayList<String>?,
        val createdForEvent: String?,
        val createdForCall: String?,
        var edited: String? = null,
        var image: File? = null,
        var hasCustomImage: Boolean = false,
        var deleted: Boolean? = null,
        var active: Boolean? = true,
        var description: String? = null) {

    fun usersFound(): ArrayList<User> {
        val aux = ArrayList<User>()
        for (u in users) {
            aux.add(u.user)
        }
        return aux
    }

    fun theOthers(): ArrayList<User> {
        val aux = ArrayList<User>()
        for (u in users) {
            // Compares by _id; when MyApplication.user is null, each id is compared to null, so
            // only members without an _id are skipped.
            if (u.user._id != MyApplication.user?._id) {
                aux.add(u.user)
            }
        }
        return aux
    }

    /**
     * Rebuilds the name from the other members when name is null or contains a comma, so others
     * Ana and Luis give "Ana, Luis, " trimmed to "Ana, Luis". A null name with nobody else returns
     * an empty string, while a comma name with nobody else is kept.
     */
    fun displayName(): String {
        var displayNm = ""
        if (name == null) {
            if (MyApplication.user != null && users.isNotEmpty()) {
                val othersInGroup = theOthers()
                var str = ""
                if (othersInGroup.isNotEmpty() && othersInGroup.size > 0) {
                    for (u in othersInGroup) {
                        str += u.fullName + ", "
                    }
                    displayNm = str.substring(0, str.length - 2)
                    Log.i("displayNAme","1 -> " + displayNm)
                    return displayNm
                }
            }
            Log.i("displayNAme","2 -> " + name)
        } else {
            Log.i("displayNAme","3 -> " + name)
            val myRegex = Regex(",")
            if (name?.contains(myRegex) == true) {
                val othersInGroup = theOthers()
                var str = ""
                if (othersInGroup.isNotEmpty() && othersInGroup.size > 0) {
                    for (u in othersInGroup) {
                        str += u.fullName + ", "
                    }
                    displayNm = str.substring(0, str.length - 2)
                    Log.i("displayNAme","1 -> " + displayNm)
                } else {
                    displayNm = name ?: ""
                }
            } else {
                displayNm = name ?: ""
            }
        }
        return displayNm
    }

    fun hasUser(user: User): Boolean {
        return try {
            // single throws when no entry or several entries match, so both cases return false
            // through the catch.
            users.filter { u -> u.user._id == user._id }.single() != null
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    val groupImage: String? get() {
        return if (image != null) {
            "${Utils.hostVersion}file/preview/${image!!._id}"
        } else {
            // With exactly two members, shows the other member's photo, falling back to the
            // group's image path.
            if (this.users.size == 2) {
                val user = theOthers()[0]
                if (user != null && user.photoURL != null) {
                    user.photoURL
                } else {
                    "Group/image/${_id}"
                }
            } else {
                if (_id != null) {
                    "Group/image/${_id}"
                } else {
                    "${Utils.hostVersion}/images/empty-user.jpg"
                }
            }
        }
    }

    fun addUser(user: User, invitedBy: User, joined: Boolean = false) {

    }
}
