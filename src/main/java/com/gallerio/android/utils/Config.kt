/*
 * Groups the string constants the app shares: push-notification names, header and field keys,
 * server REST paths, socket namespaces, preference keys and USB strings. Config is an interface
 * used only as a namespace, and callers reach values as Config.ROUTE.X or, after importing a
 * nested object, as ROUTESOCKET.CONVERSATIONS. Every entry is a compile-time const, so its value
 * is inlined where it is used. The same text can sit in more than one object, such as "_id" and
 * "deviceId" in PARAM and PreferenceKey, and each copy must be changed on its own.
 */
package com.gallerio.android.utils

interface Config {

    companion object {

        /**
         * The action and extra names are bare strings, so code that sends or filters on them
         * should use these constants, because a string typed by hand would not follow a rename.
         */
        const val ACTION_NOTIFICACION = "pushNotification"
        const val MSG_NOTIFICATION = "msgNotification"
        /**
         * VERSION is a literal and does not read the build's version name, so it has to be updated
         * by hand.
         */
        const val VERSION = "v2.1.0"
        const val TAG = "BL"

    }

    /**
     * Keys for headers and request fields. AUTHORIZATION is the standard HTTP header name, and the
     * others must match the names used on the receiving side exactly, including case.
     */
    object PARAM {

        // AUTH

        const val AUTHORIZATION = "Authorization"
        const val ID = "_id"
        const val OS = "os"
        const val DEVICEID = "deviceId"
        const val USER_ID = "userId"
        const val TOKEN = "token"
        const val DESCRIPTION = "description"
        const val TYPE = "type"

    }

    object ROUTE {

        //Call
        const val CALL_JOIN = "Call/join/{call_id}"
        const val UPDATE_CALL = "Call/{id}"
        const val CALL = "Call/create/{destination}"
        /**
         * The populate query is a JSON array written inline with escaped quotes. It names the
         * paths group, users.user, image and chat, each with the model given beside it.
         */
        const val GET_CALL = "Call?populate=[{\"path\":\"group\",\"populate\":[{\"path\":\"users.user\",\"model\":\"User\"}, {\"path\":\"image\",\"model\":\"File\"}]},{\"path\":\"chat\",\"model\":\"Conversation\"}]"
        const val FINISH_CALL = "Call/finish/{callId}"
        const val ADD_USERS_TO_CALL = "Call/addUsers/call/{callId}"
        const val ICE_SERVERS = "Call/iceServers"

        //Group
        const val USER_GROUPS = "Group/userGroups"
        /**
         * removeFileFromUser=true is fixed in the path, so every call through this route sends it.
         */
        const val GROUP_SET_IMAGE = "group/setImage/{group}/{image}?removeFileFromUser=true"
        const val ADD_USERS_GROUP = "Group/addUsers/{id}"
        const val REMOVE_USERS_GROUP = "group/removeUsers/{id}"
        const val GROUP_ALLINCOMMON = "Group/allInCommon/{id}"


        //Subscription
        const val SUBSCRIPTION = "Subscription/user/{userId}"

        //Files
        const val FILE_DOWNLOAD = "file/download/{id}"
        /**
         * Ends in a slash with no placeholder, unlike FILE_DOWNLOAD, so an id has to be appended
         * to the string rather than bound by name. GROUP_IMAGE below has the same form.
         */
        const val FILE_PREVIEW = "file/preview/"
        const val FILE_UPLOAD = "file/uploadBase64"
        const val FILE_DELETE = "file/delete/{id}"
        const val FILE_DO_FAVORITE = "file/doFavorite/{id}"
        const val FILE_DELETE_FAVORITE = "file/deleteFavorite/{id}"
        /**
         * The query always excludes previews and avatars and fixes the sort on created.
         */
        const val FILE_LIST = "File?isPreview=false&isAvatar=false&sort=-created"
        const val GROUP_IMAGE = "Group/image/"
        const val UPLOAD_FILES = "file/uploadMultipleFiles"
        const val FILE_SHARE = "file/share/{groupId}"



        // ACCOUNT-USER

        const val ACCOUNT = "account"
        const val VERIFY_USER_REGISTER =
            "firebaseAdmin/verifyUserRegister"
        const val VERIFY_USER_LOGIN =
            "firebaseAdmin/verifyUserLogin"
        const val GET_USER = "users/byId/{id}"
        const val SAVE_USER = "User/{UserId}"

        const val SAVE_GROUP = "Group/save"

        const val GET_GROUP =
            "Group?populate=[{\"path\":\"users.user\"},%20{\"path\":\"image\"}]"

        const val DO_FAVORITE_GROUP = "Group/doFavorite/{groupId}"
        const val DELETE_FAVORITE_GROUP = "Group/deleteFavorite/{groupId}"

        const val MUTE_GROUP = "Group/doMute/{groupId}"
        const val DEL_MUTE_GROUP = "Group/deleteMute/{groupId}"

        // LOGIN REQUEST
        const val LOGIN = "account/token/{token}"

        // PUSH NOTIFICATION TOKEN

        const val PUSH_NOTIFICATION_TOKEN =
            "firebaseAdmin/tokenFirebaseMessage/{idUser}"
        const val REMOVE_NOTIFICATION_TOKEN =
            "firebaseAdmin/removeTokenFirebaseMessage/{idUser}"

        //SUSCRIPTIONS
        const val USER_STATUS = "users/userStatus/{userId}"

        // ADD CONTACTS/GET CONTACTS

        const val SEARCH_USERS = "users/search?includeContacts=true"
        const val ADD_CONTACT = "users/{id}/addContact"
        const val RESPONSE_ADD_CONTACT = "users/{user}/responseAddContact"
        const val CONTACTS = "User/?populate=contacts.user"
        const val EMAIL_INVITATION_CONTACT = "emails/invitation/contact"
        const val INVITATION_GROUP = "emails/invitation/group"
        const val EMAIL_CONTACT_PARALLAX = "emails/email-contact-parallax"
        /**
         * Two placeholders: the notification id and the response both go into the path.
         */
        const val RESPONSE_ADD_GROUP = "group/invitation/{notificationId}/{response}"

        //DO FAVORITE CONTACT
        const val DO_FAVORITE_CONTACT = "users/doFavorite"
        const val DELETE_FAVORITE_CONTACT = "users/deleteFavorite"
        //DELETE CONTACT
        const val DELETE_CONTACT = "users/{id}/deleteContact"
        const val DEL_MUTE_CONTACT = "users/deleteMute"
        const val MUTE_CONTACT = "users/doMute"

        // MESSAGE CHAT

        const val REDIS_STATUS_REMOVE = "users/redisDeleteStatus/{id}"
        const val NEW_CONVERSATION = "conversations/new"
        const val SENT_MESSAGE = "conversations/publish/{conversationId}"
        const val UNREAD_MESSAGES = "conversations/getMyUnreadMessages"
        const val MESSAGES_BYLASTMESSAGE = "messages/messagesBymessage/{id}"
        const val MESSAGES_UNREAD = "messages/getMessagesNoSeenByConversation/{userId}"
        const val READ_ALL_MESSAGES = "messages/seenAllMessage/{conversationId}/{userId}"
        const val MY_CONVERSATIONS = "conversations/getMyConversations"
        /**
         * Unlike LAST_MSG_CONVERSATION_LIMIT_1, this route has no conversation placeholder. Its
         * query string only sets a sort on date and populates author.
         */
        const val LAST_MSG_CONVERSATION = "Message?sort=-date&populate=author"
        const val LAST_MSG_CONVERSATION_LIMIT_1 = "conversations/lastMessageByConversationRedis/{conversationId}"
        const val CREATE_CONVERSATION = "conversations/createGroupAndConversation/{GroupId}"

        // NOTIFICATIONS
        const val GET_NOTIFICATIONS = "notifications/findBySeen/{seen}/AndAddresse/{addressee}"
        const val CHANGE_STATUS_SINGLE_NOTIFICATION = "notifications/changeStatusSingle/{id}"
        const val NOTIFICATIONS_CREATE = "notifications/create"

        //TEXT-DETECTION
        const val TEXT_DETECTION = "file/textDetectionGoogle/{id}"
        const val TRANSLATE_SINGLE_TEXT = "file/translateSingleText/{lang}"

        //SIZE FILES
        const val SIZE_FILES = "file/sizeAllFiles"
        const val SIZE_FILES_TYPE = "file/sizeTypeFiles/{type}"
        const val SHARED_FILES_GROUP = "file/byGroups"

        //Call
        const val CALLS_HISTORY = "Call/callsHistory"
        const val CALL_IN_PROGRESS = "Call/callsInProgress"
        const val SAVE_CALL = "Call/saveVideo/{id}"
        const val SAVE_FEEDBACK = "Call/saveFeedback/{id}"

    }

    /**
     * Socket namespaces joined directly to Utils.host, which is how SocketChat.connect builds its
     * URL from CONVERSATIONS. CALL here is not ROUTE.CALL, so the object prefix decides which
     * value a caller gets.
     */
    object ROUTESOCKET {
        const val CONVERSATIONS = "chat"
        const val NOTIFICATIONS = "notification"
        const val CALL = "socket.io/call"
        const val CALLS = "calls"
    }

    /**
     * ID and DEVICEID repeat values from PARAM, but they are separate constants and can drift
     * apart.
     */
    object PreferenceKey {
        const val PREFERENCESNAME = "UserInfo"
        const val AUTHENTICITY_TOKEN = "AuthenticityToken"
        const val HOST = "host"
        const val USER = "USER"
        const val DEVICEID = "deviceId"
        const val ID = "_id"
    }

    /**
     * The two ACTION values equal the platform's USB attach and detach intent actions. The device
     * names are fixed /dev/bus/usb paths, so only a device sitting at exactly one of these two
     * paths would match them.
     */
    object MOVERIOBT35 {
        const val ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED"
        const val ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED"
        const val CONNECTED_DIVICE_NAME = "/dev/bus/usb/002/003"
        const val CONNECTED_DIVICE_NAME_2 = "/dev/bus/usb/002/004"
    }

}
