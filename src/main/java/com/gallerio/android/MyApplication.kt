/*
 * Keeps process-wide state in the companion object: the instance stored in onCreate, the signed-in
 * user, and the contact, conversation, notification and file lists shared across screens. onCreate
 * must run before instance is read, and it also starts Sentry error reporting and calls
 * Utils.getHost. The user is set either from a contact record or from a ready User, and getUser
 * falls back to a placeholder when none is set.
 */
package com.gallerio.android

import android.app.Application
import android.content.ContentResolver
import com.gallerio.android.models.Contact
import com.gallerio.android.models.Conversation
import com.gallerio.android.models.File
import com.gallerio.android.models.MyContacts
import com.gallerio.android.models.Notification
import com.gallerio.android.models.Subscription
import com.gallerio.android.models.User
import com.gallerio.android.models.enums.RoleType
import com.gallerio.android.utils.Utils
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import java.util.Locale

class MyApplication : Application() {

    companion object {
        private var singleton: MyApplication? = null
        private var currentUser: User? = null
        @get:JvmName("user") val user: User get() = getUser()
        /**
         * Throws if read before onCreate has stored the instance.
         */
        val instance: MyApplication get() = singleton!!
        var socialNetwork: String? = null
        var subscription: Subscription? = null

        var contacts: List<Contact>? = ArrayList()
        var conversations: ArrayList<Conversation> = ArrayList()
        var notifications: ArrayList<Notification>? = ArrayList()
        var files: ArrayList<File>? = ArrayList()
        var filesShared: ArrayList<File>? = ArrayList()

        fun setUser(user: MyContacts, contentResolver: ContentResolver) {
            // The role is fixed to CLIENT, the 1 is passed as it stands, and the device UUID is
            // taken through the content resolver.
            currentUser = User(user._id, user.hasSubscription,
                                      RoleType.CLIENT, user.isDefeated, user.deleted, user.active,
                                      user.uidFirebase, user.fullName, user.email, user.photoURL,
                                      1, Utils.getUUID(contentResolver), user.status, user.planDuration,
                                      user.company, user.visibility)
        }

        fun setUserInfo(user: User) {
            currentUser = user
        }

        fun getUser(): User {
            // The !! throws when no user is set, and the catch turns that into a blank CLIENT user
            // with PUBLIC visibility and the device's language, so callers never receive null.
            return try{ currentUser!! } catch (e: Exception) {
                User("", false, RoleType.CLIENT, false, false,
                     false, "", "", "","", 1, "",
                     "", "", "", "PUBLIC", Locale.getDefault().language)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        singleton = this
        Sentry.init(getString(R.string.SENTRY_DSN), AndroidSentryClientFactory(applicationContext))
        Utils.getHost(this)
    }
}
