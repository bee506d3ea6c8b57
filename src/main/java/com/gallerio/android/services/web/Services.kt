/*
 * Declares the Retrofit endpoints for contacts, conversations, messages, files, groups, calls,
 * notifications and account login. Retrofit builds the implementation: each method returns an
 * unexecuted Call, and the caller runs it with execute or enqueue. Most responses arrive wrapped
 * in HttpResponse, but some return a raw JsonObject or ResponseBody, and callers must read those
 * themselves. Query strings written in an annotation stay fixed, and any @Query parameter is
 * appended after them.
 */
package com.gallerio.android.services.web

import com.google.gson.JsonObject
import com.gallerio.android.models.Account
import com.gallerio.android.models.AddUser
import com.gallerio.android.models.CallData
import com.gallerio.android.models.Contact
import com.gallerio.android.models.Conversation
import com.gallerio.android.models.CountMessages
import com.gallerio.android.models.Feedback
import com.gallerio.android.models.File
import com.gallerio.android.models.Group
import com.gallerio.android.models.HistoryCall
import com.gallerio.android.models.Message
import com.gallerio.android.models.MyContacts
import com.gallerio.android.models.Notification
import com.gallerio.android.models.Participants
import com.gallerio.android.models.SendEmails
import com.gallerio.android.models.SendNotification
import com.gallerio.android.models.SentMessage
import com.gallerio.android.models.SentMessageFile
import com.gallerio.android.models.SharedFilesGroup
import com.gallerio.android.models.Subscription
import com.gallerio.android.models.TokenObject
import com.gallerio.android.models.TokenObjectResult
import com.gallerio.android.models.User
import com.gallerio.android.models.UserAdd
import com.gallerio.android.models.UserEditInfo
import com.gallerio.android.models.WebRtcFileScreen
import com.gallerio.android.models.WebRtcFiles
import com.gallerio.android.services.apiRetrofit.HttpResponse

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface Services {

    /**
     * Fetches the user whose _id matches, with each contact's user populated; the result is still
     * a list even for a single id.
     */
    @GET("User/?populate=contacts.user")
    fun contacts(
        @Query("_id") _id: String): Call<HttpResponse<ArrayList<MyContacts>>>

    /**
     * When access_token is null, Retrofit leaves the parameter out of the URL. The body is
     * returned raw as ResponseBody, not converted.
     */
    @GET("file/download/{id}")
    fun fileDownload(
        @Path("id") id: String,
        @Query("access_token") access_token: String?
        ): Call<ResponseBody>

    /**
     * Paged listing: pageSize sets how many conversations come back and page selects which slice.
     */
    @GET("conversations/getMyConversations")
    fun conversations(
        @Query("pageSize") pageSize: Int,
        @Query("page") page: Int): Call<HttpResponse<ArrayList<Conversation>>>

    /**
     * sort=-date orders newest first, so page and pageSize walk back through a conversation's
     * history with each author populated.
     */
    @GET("Message?sort=-date&populate=author")
    fun lastMessage(
        @Query("conversation") conversation: String,
        @Query("pageSize") pageSize: Int,
        @Query("page") page: Int): Call<HttpResponse<ArrayList<Message>>>

    @GET("messages/messagesBymessage/{id}")
    fun messagesByLastMessage(@Path("id") id: String): Call<HttpResponse<ArrayList<Message>>>

    @POST("users/{id}/addContact")
    fun addContact(
        @Path("id") id: String,
        @Body contact: AddUser
    ): Call<HttpResponse<User>>

    @POST("users/{id}/deleteContact")
    fun deleteContact(
        @Path("id") id: String,
        @Body contact: AddUser
    ): Call<HttpResponse<User>>

    /**
     * The map is serialized as a JSON object whose keys are the map's keys, so the caller picks
     * the field name the server expects.
     */
    @POST("users/doFavorite")
    fun doFavoriteContact(@Body contact: HashMap<String, Contact>): Call<HttpResponse<User>>

    @POST("users/deleteFavorite")
    fun deleteFavoriteContact(@Body contact: HashMap<String, Contact>): Call<HttpResponse<User>>

    @POST("users/doMute")
    fun muteContact(@Body json: HashMap<String, Any>): Call<HttpResponse<User>>

    @POST("users/deleteMute")
    fun delMuteContact(@Body json: HashMap<String, User>): Call<HttpResponse<User>>

    /**
     * Each Part in the list becomes its own multipart part of one request; the response carries a
     * list of JsonObject results.
     */
    @Multipart
    @POST("file/uploadMultipleFiles")
    fun uploadMultipleFiles(@Part files: ArrayList<MultipartBody.Part>): Call<HttpResponse<ArrayList<JsonObject>>>

    /**
     * Both the Call's body type and its File type argument are nullable, so callers must handle a
     * missing body or a null File.
     */
    @POST("file/deleteFavorite/{id}")
    fun delFavoriteFile(
        @Path("id") id: String
    ): Call<HttpResponse<File?>?>

    /**
     * Form-encoded: record is sent as the text true or false in the request body.
     */
    @FormUrlEncoded
    @POST("Call/saveVideo/{id}")
    fun saveCall(
        @Path("id") id: String,
        @Field("record") record: Boolean
    ): Call<HttpResponse<CallData>>

    @POST("notifications/changeStatusSingle/{id}")
    fun changeStatusSingleNotification(@Path("id") id: String): Call<HttpResponse<Any>>

    @POST("conversations/createGroupAndConversation/{GroupId}")
    fun createConversation(@Path("GroupId") GroupId: String): Call<HttpResponse<Conversation>>

    /**
     * The whole base64 string travels as one form field, so request size grows with the encoded
     * data.
     */
    @FormUrlEncoded
    @POST("file/uploadBase64")
    fun uploadBase64(@Field("sender")sender: String, @Field("base64String")base64: String): Call<HttpResponse<WebRtcFileScreen>>

    /**
     * The populate value is a JSON array written into the path literal, with its space pre-encoded
     * as %20; _id is appended after it.
     */
    @GET("Group?populate=[{\"path\":\"users.user\"},%20{\"path\":\"image\"}]")
    fun getGroup(@Query("_id") id: String): Call<HttpResponse<ArrayList<Group>>>

    @GET("account")
    fun getAccount(): Call<HttpResponse<Account>>

    @GET("Call/callsHistory")
    fun historyCalls(@Query("limit") limit: String): Call<HttpResponse<ArrayList<HistoryCall>>>

    /**
     * Takes no parameters; the total comes back as a Long inside HttpResponse, and sizeFilesType
     * narrows it by the type path segment.
     */
    @GET("file/sizeAllFiles")
    fun sizeFiles(): Call<HttpResponse<Long>>

    @GET("file/sizeTypeFiles/{type}")
    fun sizeFilesType(@Path("type") type: String): Call<HttpResponse<Long>>

    @GET("Subscription/user/{userId}")
    fun subscription(@Path("userId") id: String): Call<HttpResponse<Subscription>>

    /**
     * Sends the token in the path and the device details as form fields; the response carries the
     * User.
     */
    @FormUrlEncoded
    @POST("account/token/{token}")
    fun loginQR(
        @Path("token") token: String,
        @Field("deviceId") deviceId: String,
        @Field("description") description: String,
        @Field("os") os: String,
        @Field("type") type: String): Call<HttpResponse<User>>

    /**
     * Shares its URL with publishMessageFile; only the body type differs, and both return a raw
     * JsonObject instead of HttpResponse.
     */
    @POST("conversations/publish/{conversationId}")
    fun publishMessage(
        @Path("conversationId") conversationId: String,
        @Body sentMessage: SentMessage
    ): Call<JsonObject>

    @POST("conversations/publish/{conversationId}")
    fun publishMessageFile(
        @Path("conversationId") conversationId: String,
        @Body sentMessage: SentMessageFile
    ): Call<JsonObject>

    @GET("messages/getMessagesNoSeenByConversation/{userId}")
    fun getMessagesUnread(@Path("userId") userId: String): Call<HttpResponse<ArrayList<CountMessages>>>

    /**
     * Both the conversation id and the user id are path segments, in that order; the reply is a
     * raw JsonObject.
     */
    @GET("messages/seenAllMessage/{conversationId}/{userId}")
    fun readAllMessages(
        @Path("conversationId") conversationId: String,
        @Path("userId") userId: String): Call<JsonObject>

    /**
     * seen is written into the path as true or false, and addressee, typed Any, is written using
     * its toString() value.
     */
    @GET("notifications/findBySeen/{seen}/AndAddresse/{addressee}")
    fun getNotifications(
        @Path("seen") seen: Boolean,
        @Path("addressee") addressee: Any): Call<HttpResponse<ArrayList<Notification>>>

    @POST("emails/email-contact-parallax")
    fun contactParallax(@Body json: HashMap<String, Any>): Call<HttpResponse<Any>>

    @POST("file/share/{groupId}")
    fun shareFile(
        @Path("groupId") groupId: String,
        @Body webRtcFiles: WebRtcFiles
    ): Call<JsonObject>

    @GET("conversations/getMyUnreadMessages")
    fun unreadMessages(): Call<JsonObject>

    @POST("Call/saveFeedback/{id}")
    fun saveFeedback(
        @Path("id") id: String,
        @Body feedback: Feedback): Call<JsonObject>

    /**
     * The token map becomes the JSON body; the matching remove call is a GET that carries only the
     * user id.
     */
    @POST("firebaseAdmin/tokenFirebaseMessage/{idUser}")
    fun pushNotificationToken(
        @Path("idUser") idUser: String,
        @Body token: HashMap<String, String>
    ): Call<HttpResponse<String>>

    @GET("firebaseAdmin/removeTokenFirebaseMessage/{idUser}")
    fun removePushNotificationToken(@Path("idUser") idUser: String): Call<HttpResponse<Any>>

    /**
     * Nested populate JSON: the group with its users and image, plus the chat conversation, each
     * with an explicit model name.
     */
    @GET("Call?populate=[{\"path\":\"group\",\"populate\":[{\"path\":\"users.user\",\"model\":\"User\"}, {\"path\":\"image\",\"model\":\"File\"}]},{\"path\":\"chat\",\"model\":\"Conversation\"}]")
    fun getCall(
        @Query("_id") id: String): Call<HttpResponse<ArrayList<com.gallerio.android.models.Call>>>

    @POST("Call/addUsers/call/{callId}")
    fun addUsersToCall(
        @Path("callId") id: String,
        @Body users: ArrayList<UserAdd>): Call<HttpResponse<JsonObject>>

    @POST("Call/finish/{callId}")
    fun finishCall(
        @Path("callId") id: String,
        @Body participants: Participants): Call<JsonObject>

    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>

    @GET("Call/callsInProgress")
    fun getCallInProgress(@Query("limit") limit: Int): Call<HttpResponse<ArrayList<com.gallerio.android.models.Call>>>

    @GET("users/userStatus/{userId}")
    fun userStatus(@Path("userId") userId: String): Call<HttpResponse<String>>

    @GET("users/redisDeleteStatus/{id}")
    fun removeStatusRemove(@Path("id") id: String): Call<HttpResponse<Any>>

    /**
     * Both verify endpoints post a TokenObject with lang as a query; login answers with a
     * TokenObjectResult, register with a TokenObject.
     */
    @POST("firebaseAdmin/verifyUserLogin")
    fun verifyUserLogin(
        @Query("lang") lang: String,
        @Body body: TokenObject): Call<HttpResponse<TokenObjectResult>>

    @POST("firebaseAdmin/verifyUserRegister")
    fun verifyUserRegister(
        @Query("lang") lang: String,
        @Body body: TokenObject): Call<HttpResponse<TokenObject>>

    /**
     * PUT sends the edited fields as the JSON body for the user named in the path.
     */
    @PUT("User/{UserId}")
    fun saveUser(
        @Path("UserId") UserId: String,
        @Body uerEditInfo: UserEditInfo): Call<HttpResponse<User>>

    @GET("Group/userGroups")
    fun getUserGroups(): Call<HttpResponse<ArrayList<Group>>>

    /**
     * Typed Any, so the converter serializes whatever object is passed according to its runtime
     * type.
     */
    @POST("Group/save")
    fun saveGroup(@Body group: Any): Call<HttpResponse<Any>>

    /**
     * The user list is sent as a JSON array in the body; the reply is an untyped JsonObject.
     */
    @POST("Group/addUsers/{id}")
    fun addUsersGroup(
        @Path("id") id: String,
        @Body users: ArrayList<User>
    ) : Call<HttpResponse<JsonObject>>

    @POST("group/removeUsers/{id}")
    fun removeUsersGroup(
        @Path("id") id: String,
        @Body users: ArrayList<User>
        ) : Call<HttpResponse<JsonObject>>

    @POST("Group/doMute/{groupId}")
    fun muteGroup(
        @Path("groupId") groupId: String,
        @Body Mute: HashMap<String, Any>
    ): Call<HttpResponse<Group>>

    @POST("Group/deleteMute/{groupId}")
    fun delMuteGroup(@Path("groupId") groupId: String): Call<HttpResponse<Group>>

    @POST("Group/doFavorite/{groupId}")
    fun doFavoriteGroup(@Path("groupId") groupId: String): Call<HttpResponse<Group>>

    @POST("Group/deleteFavorite/{groupId}")
    fun deleteFavoriteGroup(@Path("groupId") groupId: String): Call<HttpResponse<Group>>

    @GET("Group/allInCommon/{id}")
    fun groupAllInCommon(@Path("id") id: String): Call<HttpResponse<ArrayList<Group>>>

    /**
     * Both file queries share the fixed filter that excludes previews and avatars, newest first;
     * this one narrows by user, fileListFileId by _id.
     */
    @GET("File?isPreview=false&isAvatar=false&sort=-created")
    fun fileList(@Query("user") user: String) : Call<HttpResponse<ArrayList<File>>>

    @GET("File?isPreview=false&isAvatar=false&sort=-created")
    fun fileListFileId(@Query("_id") id: String) : Call<HttpResponse<ArrayList<File>>>

    @POST("file/doFavorite/{id}")
    fun doFavoriteFile(@Path("id") id: String): Call<HttpResponse<File?>?>

    @GET("file/textDetectionGoogle/{id}")
    fun textDetection(@Path("id") id: String): Call<HttpResponse<File>>

    /**
     * The text goes in the body map and the language in the path; the result comes back as a
     * single String.
     */
    @POST("file/translateSingleText/{lang}")
    fun translateSingleText(
        @Path("lang") lang: String,
        @Body txt: HashMap<String, String>
    ): Call<HttpResponse<String>>

    @POST("file/byGroups")
    fun getSharedFiles(@Body groupsConfig: SharedFilesGroup): Call<HttpResponse<ArrayList<File>>>

    /**
     * response is sent as a path segment next to notificationId; any extra data rides in the body
     * map.
     */
    @POST("group/invitation/{notificationId}/{response}")
    fun responseAddGroup(
        @Path("notificationId") notificationId: String,
        @Path("response") response: String,
        @Body json: HashMap<String, Any>
    ): Call<HttpResponse<Any>>

    /**
     * Both ids fill path segments, and removeFileFromUser=true is always sent after them.
     */
    @POST("group/setImage/{group}/{image}?removeFileFromUser=true")
    fun groupSetImage(
        @Path("group") group: String,
        @Path("image") image: String): Call<HttpResponse<JsonObject>>

    /**
     * includeContacts=true is fixed, and search is appended and URL-encoded by Retrofit.
     */
    @GET("users/search?includeContacts=true")
    fun searchUsers(@Query("search") search: String) : Call<HttpResponse<ArrayList<UserAdd>>>

    @POST("emails/invitation/contact")
    fun sendEmailInvitationContact(@Body content: SendEmails):
            Call<HttpResponse<ArrayList<String>>>

    @POST("notifications/create")
    fun createNotification(@Body sendNotification: SendNotification):
            Call<HttpResponse<Notification>>

    @POST("users/{user}/responseAddContact")
    fun responseAddContact(
        @Path("user") user: String,
        @Body json: HashMap<String, Any>): Call<HttpResponse<Any>>

    @POST("emails/invitation/group")
    fun invitationGroup(@Body json: HashMap<String, Any>):
            Call<HttpResponse<Any>>

    /**
     * Deletion is a POST with no body; the id alone picks the file.
     */
    @POST("file/delete/{id}")
    fun deleteFile(
        @Path("id") id: String
    ): Call<HttpResponse<File>>
}
