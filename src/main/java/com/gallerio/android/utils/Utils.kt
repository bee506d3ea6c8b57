/*
 * Gathers app-wide helpers in one companion object: it caches the device id, stores the server
 * host and other values in preferences, starts calls and conversations, toggles group and contact
 * favorites on the server, formats durations and byte sizes, checks upload size and builds
 * ViewPager dot indicators. State shared across calls lives in companion fields: the cached id,
 * the socket callback, host and hostVersion, and one cached SharedPreferences and Editor that
 * every preference getter and setter reuses. Each network helper enqueues a Retrofit request and
 * acts only inside its callback, opening the chat screen, passing a ReceiveCallGroup to the
 * registered callback, or swapping a star drawable and flipping the favorite flag. setCallback has
 * to run before createCall's success path, and getHost or setHost before hostVersion is read.
 */
package com.gallerio.android.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.custom.view.MyToast
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.ChatActivity
import com.gallerio.android.models.Call
import com.gallerio.android.models.Contact
import com.gallerio.android.models.Conversation
import com.gallerio.android.models.Group
import com.gallerio.android.models.ReceiveCallGroup
import com.gallerio.android.models.User
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalls
import com.gallerio.android.services.web.CallService
import com.gallerio.android.services.web.Services

import java.text.SimpleDateFormat

import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no instance state; every helper sits in the companion object and is called as Utils.name.
 */
class Utils {

    companion object {
        /**
         * Filled lazily by getUUID and reused for the rest of the process.
         */
        var uuid: String? = null
        /**
         * Set through setCallback; only createCall's success path reads it.
         */
        private var callback: SocketCalls.SocketCallsInterface? = null

        /**
         * Default server root, replaced by getHost with the stored value or by setHost; it has to
         * end with a slash because the API path is appended to it directly.
         */
        var host = "https://api.parallax.page/"

        /**
         * Host followed by a fixed API path; rebuilt only by getHost and setHost, so it holds
         * nothing useful until one of them has run.
         */
        @JvmField var hostVersion = ""
        fun getHostVersion() = hostVersion
        /**
         * Caches filled on first use by sharedPreferences and getEditor; every preference helper
         * below goes through them.
         */
        var pref: SharedPreferences? = null
        var editor: SharedPreferences.Editor? = null

        /**
         * Reads ANDROID_ID from secure settings on the first call and returns the cached value
         * afterwards, so the resolver passed later is ignored.
         */
        fun getUUID(contentResolver: ContentResolver): String {
            if (uuid == null) {
                uuid = Settings.Secure.getString(contentResolver,
                        Settings.Secure.ANDROID_ID)
            }

            return uuid!!
        }

        /**
         * Registers the receiver for calls created here; a later call replaces the earlier
         * receiver.
         */
        fun setCallback(callback: SocketCalls.SocketCallsInterface) {
            this.callback = callback
        }

        /**
         * Asks the server to create a call to userId, and on success marks the call as created
         * here and hands it to the registered callback as an outgoing call for the current user
         * and device.
         */
        fun createCall(context: Context, userId: String) {
            val callService = HttpClient.instance(context).create(CallService::class.java)
            callService.createCall(userId).enqueue(object : Callback<HttpResponse<Call>> {
                override fun onResponse(call: retrofit2.Call<HttpResponse<Call>>, response: Response<HttpResponse<Call>>) {
                    try {
                        val res = response.body() as HttpResponse<Call>

                        // A null error flag throws here and ends up in the catch below, which
                        // shows the generic call error.
                        if (res.error!!) {
                            if (res.message != null) {
                                // Only the no-subscription message gets a toast; any other message
                                // returns without telling the user.
                                when (res.message) {
                                    "call.messages.no-sub" -> {
                                        MyToast.makeText(context, context.getString(R.string.no_active_subscription),
                                                Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } else {
                                MyToast.makeText(context, context.getString(R.string.error_call), Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            val myCall = res.`object` as Call
                            // The id is recorded as created on this device before the callback
                            // runs; callCreatedHere and the callback must both be set, or the
                            // catch below logs the exception and shows an error.
                            SocketCalls.instance.callCreatedHere!![myCall._id!!] = true

                            // The two false flags and the current user's own device id build the
                            // ReceiveCallGroup that handleCalling receives.
                            callback!!.handleCalling(ReceiveCallGroup(myCall,
                                    MyApplication.user,
                                    myCall.group,
                                    false,
                                    false,
                                    MyApplication.user.deviceID))
                        }
                    } catch (e: Exception) {
                        // Also reached when the body is null, because the cast to a non-null type
                        // fails, and when the call or its id is null.
                        Log.e("DialogContact", "createCall", e)
                        MyToast.makeText(context, context.getString(R.string.error_call), Toast.LENGTH_SHORT).show()
                    }
                }

                // A network failure is only logged, so the user sees no toast in this case.
                override fun onFailure(call: retrofit2.Call<HttpResponse<Call>>, t: Throwable) {
                    Log.d("DialogContact", "onFailure ", t)
                }
            })
        }


        /**
         * Creates or fetches the conversation with userId and, when the server reports no error,
         * opens ChatActivity with it.
         */
        fun createConversation(context: Context, userId: String) {
            val service = HttpClient.instance(context).create(Services::class.java)
            service.createConversation(userId).enqueue(
                    object : Callback<HttpResponse<Conversation>> {
                        override fun onFailure(call: retrofit2.Call<HttpResponse<Conversation>>, t: Throwable) {
                            Log.d("DialogContact", "onFailure ", t)
                        }

                        override fun onResponse(call: retrofit2.Call<HttpResponse<Conversation>>, response: Response<HttpResponse<Conversation>>) {
                            try {
                                // A null body makes this cast throw; the exception is only printed
                                // and nothing is shown.
                                val res = response.body() as HttpResponse<Conversation>

                                // Error responses are ignored, so nothing opens and no message
                                // appears.
                                if (!res.error!!) {
                                    val conversation = res.`object` as Conversation
                                    val intent = Intent(context, ChatActivity::class.java)

                                    // The conversation is passed as a Gson JSON string, so
                                    // ChatActivity has to deserialize the "conversation" extra
                                    // with a matching model.
                                    intent.putExtra("conversation", Gson().toJson(conversation))
                                    intent.putExtra("userName", conversation.name)

                                    context.startActivity(intent)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    })
        }

        /**
         * Diferencia entre las dos fechas como H:MM:SS, descartando los días completos
         */
        fun getHourMinutes(start: String, end: String): String {
            // The trailing Z is a quoted literal, so both timestamps are read in the device's
            // default time zone; input that does not match this exact pattern makes parse throw,
            // and nothing here catches it.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

            val cA = format.parse(start)
            val fA = format.parse(end)

            // Milliseconds become whole seconds, and any fraction is dropped.
            var difference = ((fA!!.time - cA!!.time) / 1000).toInt()

            // Whole days are removed: 90061 seconds (one day, one hour, one minute, one second)
            // becomes 3661.
            if (difference >= 24 * 3600) {
                difference = difference - (difference / (86400)) * 86400
            }

            // 3661 gives hour 1 and leaves 61 seconds.
            val hour: Int = if (difference >= 3600) {
                (difference / (3600)).also { difference -= it * 3600 }
            } else {
                0
            }

            // 61 gives minute 1 and leaves 1 second, so the result is "1:01:01".
            val minute = if (difference >= 60) {
                (difference / (60)).also { difference -= it * 60 }
            } else {
                0
            }

            // Hours are not padded, while minutes and seconds are zero-padded to two digits.
            return "$hour:${if (minute > 9) "" else "0"}$minute:${if (difference > 9) "" else "0"}$difference"
        }

        fun getHost(context: Context): String {
            // The stored host is read first, falling back to the in-memory one, and the result is
            // then written back.
            host = getString(context, "host", host)
            // Written back so the value in use is always the one stored, including the default on
            // first run.
            setString(context, "host", host)
            // Kept in step with host so Retrofit setup can read the versioned base.
            hostVersion = "${host}api/v2.1.0/"
            Log.i("host", host)
            return host
        }

        /**
         * Switches the server at runtime and persists it, so later getHost calls return hs.
         */
        fun setHost(context: Context, hs: String) {
            host = hs
            hostVersion = "${hs}api/v2.1.0/"

            setString(context, "host", hs)
        }

        private fun sharedPreferences(context: Context): SharedPreferences {

            if (pref == null) {
                // Cached on first use, so every later call shares this instance whatever context
                // it passes.
                pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
            }

            return pref!!
        }

        /**
         * Clears the same "UserInfo" file through a fresh editor, unlike deletePreferences, which
         * uses the cached one.
         */
        fun clearPreferences(context: Context) {
            val prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
            prefs.edit().clear().apply()
        }

        fun deletePreferences(context: Context) {
            // Both lines reach the same cached editor, so the clear queued here is committed by
            // the apply.
            getEditor(context).clear()
            getEditor(context).apply()
        }

        /**
         * Hands out one Editor for the whole process; puts from different callers collect in it
         * until some apply commits them.
         */
        fun getEditor(context: Context): SharedPreferences.Editor {

            if (editor == null) {
                editor = sharedPreferences(context).edit()
            }

            return editor!!
        }

        fun getString(context: Context, key: String): String {
            // A missing key returns an empty string.
            return sharedPreferences(context).getString(key, "")!!
        }

        fun getString(context: Context, key: String, default: String): String {
            return sharedPreferences(context).getString(key, default)!!
        }

        /**
         * apply commits in the background, so the in-memory preferences show the value right away
         * while the disk write may finish later.
         */
        fun setString(context: Context, key: String, value: String) {
            getEditor(context).putString(key, value)
            getEditor(context).apply()
        }

        fun getBoolean(context: Context, key: String): Boolean {
            return sharedPreferences(context).getBoolean(key, false)
        }

        /**
         * Uses the same shared editor as setString.
         */
        fun setBoolean(context: Context, key: String, value: Boolean) {
            getEditor(context).putBoolean(key, value)
            getEditor(context).apply()
        }

        /**
         * Crea los dots del viewpager y marca el de la posicion seleccionada
         */
        fun createDots(dotsCount: Int, context: Context,
                       linear: LinearLayout, resources: Resources, pager: ViewPager): ArrayList<ImageView> {
            // Builds one unselected dot per page inside linear, highlights the first, and keeps
            // the highlight in step with the pager; the returned list is the same one the listener
            // updates.
            var dots = ArrayList<ImageView>()

            // loop for creating ImageView array
            for (i in 0 until dotsCount) {
                dots.add(ImageView(context))
                dots[i].setImageDrawable(resources.getDrawable(R.drawable.dot_nonselected, null))

                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // setMargins takes raw pixels, so the spacing does not scale with screen density.
                params.setMargins(7, 0, 7, 0) //left, top, right, bottom

                linear.addView(dots[i], params)
            }

            // dotsCount must be at least 1, because with zero dots this index throws.
            dots[0].setImageDrawable(resources.getDrawable(R.drawable.dot_selected, null))

            // set the page change listener for the view pager
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    // Asks the adapter to instantiate the selected page before the dots are
                    // redrawn.
                    pager.adapter!!.instantiateItem(pager, position)

                    // change the status for the dots at the current selected
                    for (i in 0 until pager.adapter!!.count) {
                        dots[i].setImageDrawable(resources.getDrawable(R.drawable.dot_nonselected, null))
                    }
                    dots[position].setImageDrawable(resources.getDrawable(R.drawable.dot_selected, null))
                }
            })
            return dots
        }

        /**
         * devuelve el tamaño del archivo en string
         */
        fun humanReadableByteCount(bytes: Long): String {
            val unit = 1024

            // Values under 1024, including zero and negatives, are printed as plain bytes.
            if (bytes < unit) return "$bytes B"

            // exp is the 1024-power of bytes rounded down: 1536 gives about 1.06, so exp is 1.
            val exp: Int = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
            // exp 1 picks K, 2 picks M and so on; the largest Long reaches only exp 6, the last
            // letter.
            val pre = "KMGTPE"[exp - 1].toString()

            // 1536 / 1024 gives "1.50 KB"; the decimal separator follows the default locale.
            return String.format("%.2f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
        }

        /***
         * checkea tamaño del archivo <= 50mb
         */
        fun fileHasValidSize(uri: Uri, activity: Context): Boolean {

            // Reads the SIZE column of the content row behind uri and accepts sizes up to and
            // including 50 MiB.
            var cursor = activity.contentResolver.query(uri, null, null, null, null)
            // A provider without a SIZE column gives -1 here, and the getLong below then fails.
            val sizeIndex = cursor!!.getColumnIndex(OpenableColumns.SIZE)

            val size = try {
                // The row position is not checked, so an empty cursor also makes getLong fail,
                // after the finally has closed the cursor.
                cursor.moveToFirst()
                cursor.getLong(sizeIndex)
            } finally {
                cursor.close()
            }

            // The limit is 52,428,800 bytes, and a file of exactly that size passes.
            return size <= (50 * (1024 * 1024)) // 50MB
        }

        /**
         * Recibe un grupo y crea o destruye el estado de favorite con letra de typescript
         * (group.user.favorite)
         */
        fun setFavorite(group: Group, mView: ImageView, mContext: Context, services: Services) {

            // Finds the group member entry for the logged-in user and sends a remove or add
            // favorite request depending on that entry's current flag; the local flag and icon
            // change only after the server reports success.
            Log.i("favoritosTest", " 1 -> ${Gson().toJson(group)}")
            Log.i("favoritosTest", " 2 -> size${Gson().toJson(group.users.size)}")

            // Each entry whose user id matches sends its own request, so a duplicated member entry
            // would send the request twice.
            group.users.forEach { user ->
                Log.i("favoritosTest", " 2.5 -> entrando for group.users${Gson().toJson(group.users)}")

                if (user.user._id == MyApplication.user._id!!) {

                    // A null favorite flag throws here and stops the loop, because this part is
                    // outside any try.
                    if (user.favorite!!) {
                        Log.i("favoritosTest", " 3 -> is favorite? ${Gson().toJson(user.favorite!!)}")
                        Log.i("favoritosTest", " 4 -> group id? ${Gson().toJson(group._id)}")

                        services.deleteFavoriteGroup(group._id!!).enqueue(
                                object : Callback<HttpResponse<Group>> {
                                    override fun onFailure(call: retrofit2.Call<HttpResponse<Group>>, t: Throwable) {
                                        Log.d("DialogContact", "onFailure 1 ", t)
                                    }

                                    override fun onResponse(call: retrofit2.Call<HttpResponse<Group>>, response: Response<HttpResponse<Group>>) {
                                        try {
                                            Log.i("responseBody", "${Gson().toJson(response.body())}")
                                            Log.i("responseBody", "-1-")
                                            val res = response.body() as HttpResponse<Group>
                                            Log.i("responseBody", "-2-")
                                            // On error the star and flag are left unchanged, so
                                            // the view keeps showing the server's previous state.
                                            if (res.error!!) {
                                                Log.i("responseBody", "-3-")
                                            } else {
                                                Log.i("responseBody", "-4-")
                                                mView.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_star_border_vector, null))
                                                // Updating the shared entry in place makes the next
                                                // tap send the opposite request.
                                                user.favorite = false
                                            }
                                            Log.i("responseBody", "-5-")
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                })
                    } else {

                        services.doFavoriteGroup(group._id!!).enqueue(
                                object : Callback<HttpResponse<Group>> {
                                    override fun onFailure(call: retrofit2.Call<HttpResponse<Group>>, t: Throwable) {
                                        Log.d("DialogContact", "onFailure 2", t)
                                    }

                                    override fun onResponse(call: retrofit2.Call<HttpResponse<Group>>, response: Response<HttpResponse<Group>>) {
                                        try {
                                            val res = response.body() as HttpResponse<Group>
                                            Log.i("responseBody1", "-1-")
                                            // Same handling as the removal branch: on error the
                                            // view stays unchanged.
                                            if (res.error!!) {
                                                Log.i("responseBody1", "-2-")
                                            } else {
                                                Log.i("responseBody1", "-3-")
                                                mView.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_star_favorite, null))
                                                // Marks the entry as favorite so the next call takes
                                                // the delete branch.
                                                user.favorite = true
                                            }
                                            Log.i("responseBody1", "-4-")
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                })
                    }
                }
            }
        }

        /**
         * Crea o destruye el estado de favorite del contacto
         */
        fun setFavorite(contact: Contact, mView: ImageView, mContext: Context, services: Services) {


            // Toggles a contact's favorite state on the server from its current flag, then updates
            // the icon and flag only when the response reports no error.
            Log.i("favoritosTest", " 1 -> ${Gson().toJson(contact)}")

            if (contact.favorite) {

                // The contact is sent wrapped under the "contact" key as the request body.
                val contacts = HashMap<String, Contact>()
                contacts["contact"] = contact

                services.deleteFavoriteContact(contacts).enqueue(
                        object : Callback<HttpResponse<User>> {
                            override fun onFailure(call: retrofit2.Call<HttpResponse<User>>, t: Throwable) {
                                Log.d("DialogContact", "onFailure 3", t)
                            }

                            override fun onResponse(call: retrofit2.Call<HttpResponse<User>>, response: Response<HttpResponse<User>>) {
                                try {
                                    val res = response.body() as HttpResponse<User>
                                    // A null body or null error flag throws inside the try and is
                                    // only printed, leaving the contact unchanged.
                                    if (!res.error!!) {
                                        mView.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_star_border_vector, null))
                                        contact.favorite = false
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        })
            } else {

                val contacts = HashMap<String, Contact>()
                contacts["contact"] = contact

                services.doFavoriteContact(contacts).enqueue(
                        object : Callback<HttpResponse<User>> {
                            override fun onFailure(call: retrofit2.Call<HttpResponse<User>>, t: Throwable) {
                                Log.d("DialogContact", "onFailure 4", t)
                            }

                            override fun onResponse(call: retrofit2.Call<HttpResponse<User>>, response: Response<HttpResponse<User>>) {
                                try {
                                    val res = response.body() as HttpResponse<User>
                                    // Success sets the filled star and the flag, so the next call
                                    // removes the favorite.
                                    if (!res.error!!) {
                                        mView.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_star_favorite, null))
                                        contact.favorite = true
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        })
            }
        }
    }

}
