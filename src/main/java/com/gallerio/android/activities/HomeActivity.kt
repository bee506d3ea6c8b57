/*
 * Hosts the main tabbed screen: a bottom navigation bar swaps five fragments into one container,
 * and the activity keeps the user's contacts, their online status, two socket connections and the
 * call dialogs up to date. findContacts is the central path. Its server answer refreshes
 * MyApplication's user and contacts. It then fires one status request per contact, reopens the
 * sockets and sorts the list. When the last status answer arrives, finishUpdateStatus rebuilds the
 * home or contacts fragment. The refresh flags, buttonId and numContactStatus are shared by the
 * navigation listener, fragment callbacks and socket callbacks, and changeFragment clears the
 * flags once a rebuild happens.
 */
package com.gallerio.android.activities

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Explode
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.custom.view.MyToast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogBottomSheets
import com.gallerio.android.dialogs.DialogCalling
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.fragments.home.ConversationsFragment
import com.gallerio.android.fragments.home.HomeFragment
import com.gallerio.android.fragments.home.LibraryFragment
import com.gallerio.android.fragments.home.MyContactsFragment
import com.gallerio.android.fragments.home.ProfileFragment
import com.gallerio.android.models.Call
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactStatus
import com.gallerio.android.models.MyContacts
import com.gallerio.android.models.ReceiveCall
import com.gallerio.android.models.ReceiveCallGroup
import com.gallerio.android.models.enums.TypeNotification
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalls
import com.gallerio.android.services.socket.SocketManager
import com.gallerio.android.services.socket.SocketNotifications
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import kotlinx.android.synthetic.main.activity_home.*
import java.util.Locale
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : BaseActivity(), SocketCalls.SocketCallsInterface, BaseActivity.WifiCallback {
    /**
     * The BaseActivity.WifiCallback events reach this activity because onCreate passes it to
     * BaseActivity.setCallback. Only the open-connection event is logged; the close-connection,
     * sound-output, USB and battery events are ignored here.
     */
    override fun onOpenConection(){
        Log.i("Logout", "onOpenConection")
    }

    override fun onCloseConection() {

    }
    override fun onChangeSoundOutputMode(state: Int) {

    }

    override fun onChangeSoundOutputModeBt(state: Int) {

    }

    override fun onChangeUSBReceiver(state: Int) {

    }

    override fun onChangeBatteryStatus(level: Int, scale: Int, icon: Int) {

    }

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so the non-null
     * assertions in those two methods depend on onCreate having run first.
     */
    private var mNotificationsReceiver: BroadcastReceiver? = null
    /**
     * One-shot flag telling changeFragment and finishUpdateStatus to rebuild the home fragment
     * even if its tab is already selected. It starts true so the first contact load rebuilds home,
     * and changeFragment resets it to false after any replacement.
     */
    var isRefreshHome: Boolean = true
    /**
     * One-shot counterpart of isRefreshHome for the contacts tab. The fragment callbacks set the
     * two flags as opposites; receiveNotification sets only the one for the current tab.
     */
    var isRefreshContacts: Boolean= false
    override fun onDestroy() {
        super.onDestroy()
        // Closing and clearing the calls socket here, as in onPause, lets connectSocket see a null
        // socket and open a fresh one next time.
        SocketManager.disconnectSocket(SocketCalls.instance.socketCalls)
        SocketCalls.instance.socketCalls = null
    }


    /**
     * Kept so closeDialogCall can dismiss the incoming-call dialog created in handleIncomingCall.
     */
    private var dialogCall: DialogReceiveCall? = null
    /**
     * Kept so handleCallingAnswer and closeDialogCall can dismiss the outgoing-call dialog created
     * in handleCalling.
     */
    private var dialogCalling: DialogCalling? = null

    companion object {
        /**
         * Used for the camera, microphone and storage request; onRequestPermissionsResult forwards
         * the result with this code to every attached fragment.
         */
        private const val CAMERA_MIC_PERMISSION_REQUEST_CODE = 5
    }

    /**
     * Builds a fresh fragment for each tab and hands it to changeFragment, which may skip the swap
     * if that tab is already shown. Returning true keeps the tapped item highlighted.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        runOnUiThread {
            // Every tab shows the toolbar first; the account branch may hide it again.
            this@HomeActivity.toolbar.visibility = View.VISIBLE
            when (item.itemId) {
                R.id.navigation_home -> {
                    val fragment = HomeFragment().setCallback(object : HomeFragment.iCallback {
                        override fun onRefresh() {
                            // findContacts only enqueues a request, so the flags set right after
                            // are in place before its answer reaches finishUpdateStatus.
                            runOnUiThread { findContacts() }
                            isRefreshHome = true
                            isRefreshContacts = false
                        }

                        override fun onSeeHistory() {
                            profilePage = 1
                            // Selecting the account item re-enters this listener, which passes
                            // profilePage = 1 into ProfileFragment and then resets it to 0.
                            tablayout.selectedItemId = R.id.navigation_account
                        }

                    })

                    changeFragment(fragment, item.itemId)

                }
                R.id.navigation_contacts -> {
                    val fragment = MyContactsFragment().setCallback(object : MyContactsFragment.Callback {
                        override fun onRefresh() {
                            runOnUiThread { findContacts() }
                            isRefreshContacts = true
                            isRefreshHome = false
                        }

                        override fun onRefreshContactsOnly() {
                            runOnUiThread {
                                findContacts()
                            }
                        }

                    })

                    changeFragment(fragment, item.itemId)
                }
                R.id.navigation_chat -> {
                    val fragment = ConversationsFragment()
                    changeFragment(fragment, item.itemId)
                }
                R.id.navigation_account -> {
                    // When the account tab is already current, changeFragment skips the swap
                    // (unless a refresh flag is set), so onCompleteFragment may not fire again and
                    // the toolbar is hidden directly.
                    if (buttonId == R.id.navigation_account)
                        toolbar.visibility = View.GONE
                    val fragment = ProfileFragment(profilePage).setCallback(object : ProfileFragment.Callback {
                        override fun onCompleteFragment() {
                            toolbar.visibility = View.GONE
                        }
                    })
                    changeFragment(fragment, item.itemId)
                    // profilePage applies to a single ProfileFragment creation; later visits fall
                    // back to page 0.
                    profilePage = 0
                }
                R.id.navigation_library -> {
                    val fragment = LibraryFragment()
                    changeFragment(fragment, item.itemId)
                }

            }
        }
        return@OnNavigationItemSelectedListener true
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Registers this activity for BaseActivity's connection and device-state callbacks
        // implemented above.
        BaseActivity.setCallback(this, this)
        setSupportActionBar(toolbar)

        toolbar.title = ""
        title = ""
        tablayout.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Shows each local "pushNotification" broadcast as a styled long toast.
        mNotificationsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The non-null assertion throws if a sender omits the "message" extra.
                var message: String = intent.getStringExtra("message")!!

                // Comma-separated parts become lines, e.g. "a,b" is shown as "a.\nb".
                message=message.replace(",",".\n")
                var toast: Toast = Toast.makeText(this@HomeActivity, message, Toast.LENGTH_LONG)
                // Restyles the platform's default toast layout by looking up its
                // android.R.id.message text view.
                val view: View = toast.view
                val text: TextView = view.findViewById(android.R.id.message)
                text.setTextSize(14f)
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bell, 0, 0, 0)
                text.setCompoundDrawablePadding(5)
                text.gravity = Gravity.CENTER
                text.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                view.setBackgroundColor(Color.WHITE)
                toast.show()
            }
        }

        // If a rationale is due, requestPermissionForCameraAndMicrophone only shows a toast and
        // does not ask again.
        if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone()
        }
        // Contacts are loaded right away only when a user id is already stored. onResume, which
        // follows onCreate, also calls findContacts when MyApplication.user has an id.
        if (Utils.getString(this, "_id").isNotEmpty()) {
            HttpClient.retrofit = null
            runOnUiThread { findContacts() }

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.enterTransition = Explode()
                window.exitTransition = Explode()
            }
        // Registers the device's push token with the server on every creation of this activity.
        pushNotificationLogin()
    }

    /**
     * Chains three async steps: it gets the Firebase instance-id token, posts it with the
     * lower-case device language for the stored "_id", and then subscribes to the topic
     * "notifications-" plus the user id. The topic step runs from onResponse, which Retrofit calls
     * for any HTTP reply, error codes included. A transport failure in onFailure skips it
     * silently.
     */
    private fun pushNotificationLogin(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
            OnCompleteListener<InstanceIdResult> { task ->
                if (!task.isSuccessful) {
                    Log.w("LOGINACTIVITY", "getInstanceId failed", task.getException())
                    // Without a token there is nothing to register, so the server call and topic
                    // subscription are skipped.
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token: String = task.result?.token!!
                val hashMap = HashMap<String, String>()
                hashMap["token"] = token
                hashMap["lang"] = Locale.getDefault().language.toLowerCase()
                HttpClient.instance(this).create(Services::class.java)
                    .pushNotificationToken(Utils.getString(this, "_id"), hashMap)
                    .enqueue(object : Callback<HttpResponse<String>> {
                        override fun onResponse(
                            call: retrofit2.Call<HttpResponse<String>>,
                            response: Response<HttpResponse<String>>
                        ) {
                            try {
                                // Any exception while subscribing is caught and printed. A failed
                                // subscription only shows a short "ERROR" toast.
                                FirebaseMessaging.getInstance()
                                    .subscribeToTopic("notifications-" + MyApplication.user._id)
                                    .addOnCompleteListener(OnCompleteListener { task ->
                                        if (!task.isSuccessful) {
                                            Toast.makeText(
                                                baseContext,
                                                "ERROR",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    })
                            } catch (exc: Exception) {
                                exc.printStackTrace()
                            }
                        }

                        override fun onFailure(call: retrofit2.Call<HttpResponse<String>>, t: Throwable) {
                        }
                    })
            })
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {

        return super.onCreateView(name, context, attrs)
    }

    override fun onResume() {

        super.onResume()
        try {
            // Any exception here is only logged, so resuming never fails because the user data is
            // missing.
            if (MyApplication.user._id != null) {
                findContacts()
            }
        } catch (e: Exception) {
            Log.i("print", "backtrace", e)
        }
        // Paired with the unregister in onPause, so toasts appear only while this screen is in the
        // foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationsReceiver!!, IntentFilter("pushNotification"))
    }

    /**
     * Asks for all three permissions at once. If the system says a rationale should be shown for
     * any of them, only a toast appears and no request is made on this call.
     */
    private fun requestPermissionForCameraAndMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO) ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)
        ) {
            Toast.makeText(this, "Permisos necesarios", Toast.LENGTH_LONG).show()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.RECORD_AUDIO,
                    WRITE_EXTERNAL_STORAGE
                ),
                CAMERA_MIC_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Returns true only when all three of camera, microphone and storage are granted; one missing
     * permission triggers a request.
     */
    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        val resultCamera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        val resultMic = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
        val resultStorage = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
        return (resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED &&
                resultStorage == PackageManager.PERMISSION_GRANTED)
    }


    /**
     * The tab item whose fragment was last put in the container; it starts null, so the first
     * changeFragment call always swaps.
     */
    var buttonId: Int? = null


    /**
     * Fetches the user's contact list for the stored "_id". The first element of the answer
     * replaces MyApplication's user, and its contacts are kept only if both joined and user.email
     * are non-null. On success the follow-up steps run on the UI thread: status requests, socket
     * reconnect and sort. Failures in the request are only logged and leave the current data and
     * fragments untouched.
     */
    fun findContacts() {
        HttpClient.retrofit = null
        HttpClient.instance(this).create(Services::class.java).contacts(Utils.getString(this, "_id")).enqueue(object : Callback<HttpResponse<ArrayList<MyContacts>>> {
            override fun onResponse(call: retrofit2.Call<HttpResponse<ArrayList<MyContacts>>>, response: Response<HttpResponse<ArrayList<MyContacts>>>) {
                val contactsTemp = arrayListOf<Contact>()
                var parsed = false
                try {
                    // A null body, a null object or an empty list throws here, and the catch
                    // leaves parsed false.
                    var list = response.body()!!.`object`!!
                    MyApplication.setUser(list[0], contentResolver)
                    for (contact in list[0].contacts) {
                        if (contact.joined != null && contact.user.email != null)
                            contactsTemp.add(contact)
                    }
                    parsed = true

                }catch (e : Exception){
                    e.printStackTrace()
                }

                // Runs even when parsing failed; MyApplication.contacts then keeps its previous
                // list.
                try{
                    Log.i("CONTACTACTIVITY", "findContacts 1 -> " + Gson().toJson(contactsTemp))
                    if (parsed) MyApplication.contacts = contactsTemp
                    Log.i("CONTACTACTIVITY", "findContacts 2 -> " + Gson().toJson(contactsTemp))
                    // The follow-up steps run even when parsing failed, as long as
                    // MyApplication.user already has an id from earlier.
                    if (MyApplication.user._id != null) {
                        runOnUiThread {
                            // The order here matters. updateStatus enqueues the status requests
                            // first, and fillViewPager then resets numContactStatus to 0 before
                            // any answer can be counted, because Retrofit delivers callbacks on
                            // the main thread after this block ends.
                            updateStatus()
                            // The calls socket is dropped and reopened on every successful contact
                            // load.
                            SocketManager.disconnectSocket(SocketCalls.instance.socketCalls)
                            connectSocket()
                            fillViewPager()

                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: retrofit2.Call<HttpResponse<ArrayList<MyContacts>>>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Both sockets' listeners are tied to the visible screen. The calls socket is closed and
        // nulled here, and reopened through findContacts and connectSocket in onResume.
        SocketManager.disconnectSocket(SocketCalls.instance.socketCalls)
        SocketCalls.instance.socketCalls = null
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationsReceiver!!)
    }

    /**
     * Sorts contacts by user.fullName into a new ArrayList that holds the same Contact objects.
     * Status answers from updateStatus therefore still reach the listed contacts, and the size
     * used as their target count is unchanged.
     */
    fun fillViewPager() {
        MyApplication.contacts = ArrayList(MyApplication.contacts!!.sortedWith(compareBy { it.user.fullName }))
        numContactStatus = 0

    }

    /**
     * Counts finished status requests, successes and failures alike. When it reaches the contact
     * count, finishUpdateStatus is called.
     */
    var numContactStatus: Int = 0

    /**
     * Page index handed to the next ProfileFragment; onSeeHistory sets it to 1.
     */
    var profilePage: Int = 0

    /**
     * Called once all status answers are in, so numContactStatus equals the contact count. The
     * home branch therefore depends only on isRefreshHome when there is at least one contact. If
     * neither flag is set, no fragment is rebuilt and only the tab bar is made visible.
     */
    fun finishUpdateStatus() {
            if (numContactStatus != 0 && isRefreshHome) {
                val fragment = HomeFragment().setCallback(object : HomeFragment.iCallback {
                    override fun onRefresh() {
                        runOnUiThread { findContacts() }
                        isRefreshHome = true
                        isRefreshContacts = false
                    }

                    override fun onSeeHistory() {
                        profilePage = 1
                        tablayout.selectedItemId = R.id.navigation_account
                    }

                })
                // changeFragment swaps in the rebuilt fragment without animation, because
                // isRefreshHome is still true, and then clears both flags.
                changeFragment(fragment, R.id.navigation_home)
                numContactStatus = 0
            } else if (isRefreshContacts) {
                val fragment = MyContactsFragment().setCallback(object : MyContactsFragment.Callback {
                    override fun onRefresh() {
                        runOnUiThread { findContacts() }
                        isRefreshContacts = true
                        isRefreshHome = false
                    }

                    override fun onRefreshContactsOnly() {
                        findContacts()
                    }

                })
                changeFragment(fragment, R.id.navigation_contacts)
            }
        // Runs in every case, so the bottom bar is shown after each full status round.
        tablayout.visibility = View.VISIBLE
    }

    override fun onBackPressed() {

        super.onBackPressed()
        // The dialog is created here and never shown, so finish() runs after the default back
        // handling.
        val dialog = Dialog(applicationContext)
        if (dialog.isShowing) {

        } else
            finish()

    }

    /**
     * Swaps the container's fragment only when the tab changes or a refresh flag is set. A slide
     * animation is used only for plain tab changes. Each swap is added to the back stack and
     * clears both refresh flags, so a refresh rebuilds at most once. Example: on home with no
     * flags, tapping contacts swaps with animation; tapping home again does nothing.
     */
    fun changeFragment(fragment: androidx.fragment.app.Fragment, buttonId: Int?) {

        if (this.buttonId != buttonId || isRefreshHome || isRefreshContacts) {
            val fragmentManager: FragmentManager = supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager?.beginTransaction()!!
            if(!isRefreshHome && !isRefreshContacts)
            fragmentTransaction?.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            try {
                fragmentTransaction.replace(R.id.fragmentHome, fragment)
                    ?.addToBackStack(null)?.commit()
            }catch (e :Exception){
                // A failed commit is only printed, but buttonId and the flags below are still
                // updated as if the swap happened.
                e.printStackTrace()
            }
            // This.buttonId is the field; the parameter of the same name shadows it inside this
            // method.
            this.buttonId = buttonId
            isRefreshHome = false
            isRefreshContacts = false
        }
    }


    /**
     * Enqueues one status request per contact and sets each contact's status from the answer
     * "offline", "online" or "away"; any other answer leaves the status unchanged. With an empty
     * list, no request is sent and finishUpdateStatus is not reached. Example: with 3 contacts,
     * the third callback to return, success or failure, brings the count to 3 and triggers
     * finishUpdateStatus.
     */
    fun updateStatus() {
            val services = HttpClient.instance(this).create(Services::class.java)
            MyApplication.contacts?.let {
                for (contact in it) {
                    services.userStatus(contact.user._id!!).enqueue(object : Callback<HttpResponse<String>> {
                        override fun onFailure(call: retrofit2.Call<HttpResponse<String>>, t: Throwable) {
                            Log.d("BL", "onFailure user status: ${t.message}")
                            numContactStatus++
                            if (numContactStatus == MyApplication.contacts!!.size)
                                finishUpdateStatus()
                        }

                        override fun onResponse(call: retrofit2.Call<HttpResponse<String>>, response: Response<HttpResponse<String>>) {
                            val contactResponse = response.body()
                            when (contactResponse?.`object`) {
                                "offline" -> {
                                    contact.status = ContactStatus.OFFLINE
                                }
                                "online" -> {
                                    contact.status = ContactStatus.ONLINE
                                }
                                "away" -> {
                                    contact.status = ContactStatus.AWAY
                                }
                            }
                            numContactStatus++
                            if (numContactStatus == MyApplication.contacts!!.size) {
                                finishUpdateStatus()
                            }
                        }

                    })
                }
            }

    }

    /**
     * Cancelling through rLOut only closes the dialog. rLTry clears the stored "deviceId" and
     * "_id", opens LoginActivity and finishes this screen.
     */
    private fun showLogoutDialog() {
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        val view = layoutInflater.inflate(R.layout.dialog_logout, null)
        dialog.setContentView(view)
        val rLOut = view.findViewById<LinearLayout>(R.id.rLOut)
        val rLTry = view.findViewById<LinearLayout>(R.id.rLTry)

        rLOut.setOnClickListener {
            dialog.cancel()
        }

        rLTry.setOnClickListener {
            Utils.setString(this, "deviceId", "")
            Utils.setString(this, "_id", "")
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        dialog.show()
    }

    /**
     * Start socket connection to calls and notifications
     */
    fun connectSocket() {
        // Opens the calls socket only when it is absent or not connected, and routes its call
        // events to this activity's SocketCallsInterface methods.
        if (SocketCalls.instance.socketCalls == null || !SocketCalls.instance.socketCalls!!.connected()) {
            SocketCalls.instance.connect(this)
            SocketCalls.instance.setCallback(this)
            Utils.setCallback(this)
        }

        // The notifications socket is opened with the current MyApplication.user, so findContacts
        // must have set the user first.
        if (SocketNotifications.instance.socket == null || !SocketNotifications.instance.socket!!.connected()) {
            SocketNotifications.instance.connect(this, MyApplication.user)
            SocketNotifications.instance.setCallback(object : SocketNotifications.SocketNotificationInterface {
                override fun receiveMessageNotification(messages : String){
                    Log.i("recibiendo", messages)
                    val intent = Intent("msgNotification")
                     // Relays the event as a local "msgNotification" broadcast with no extras; the
                     // message text is only logged.
                     LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                }

                override fun receiveNotification(type: String)

                {
                    runOnUiThread {
                        // Marks the current tab for a rebuild so the contact reload triggered
                        // below refreshes it through finishUpdateStatus.
                        if (buttonId == R.id.navigation_home) isRefreshHome = true
                        if (buttonId == R.id.navigation_contacts) isRefreshContacts = true

                        // Only the three contact-related types reload contacts. Any other type
                        // only leaves the flag set, and that flag is consumed by the next
                        // changeFragment call.
                        if (type == TypeNotification.ADD_CONTACT.toString()) {
                            findContacts()
                        } else if (type == TypeNotification.RESPONSE_ADD_CONTACT.toString()) {

                            findContacts()
                        } else if (type == TypeNotification.RESPONSE_DELETE_CONTACT.toString()) {
                            findContacts()
                        }
                    }
                }

                override fun updateUser() {
                    runOnUiThread {
                        findContacts()
                    }
                }
            })
        }
        //Check if socket is properly connected
        Handler(Looper.getMainLooper()).postDelayed({
            // One second later, if the screen is still resumed and the calls socket is still not
            // connected, it is dropped and connectSocket runs again. This repeats every second
            // until the socket connects or the activity leaves the resumed state; the
            // notifications socket is not rechecked here.
            if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && (SocketCalls.instance.socketCalls==null||!SocketCalls.instance.socketCalls!!.connected())){
                SocketManager.disconnectSocket(SocketCalls.instance.socketCalls)
                connectSocket()
            }
        },1000)
    }

    /**
     * Opens the video call screen when the call is accepted
     */
    override fun handleCallAnswer(callAccepted: Boolean, call: Call) {
        // On acceptance, TwilioActivity receives the call id and the whole call as JSON. On
        // rejection, a bottom sheet with the rejection message is posted to the main looper.
        if (callAccepted) {
            val intent = Intent(this, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))
            startActivity(intent)
        } else {
            try {
                Handler(Looper.getMainLooper()).post {
                    val dialogBottomSheets = DialogBottomSheets()
                    dialogBottomSheets.setMessage(getString(R.string.your_call_rejected)).show(supportFragmentManager, "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens the video call screen when the outgoing call is accepted and closes the calling dialog
     */
    override fun handleCallingAnswer(callAccepted: Boolean, call: Call) {
        // Expects handleCalling to have created dialogCalling. Only the rejected branch wraps the
        // dismissal in a try, where a missing dialog is caught and printed.
        if (callAccepted) {
            val intent = Intent(this, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))
            startActivity(intent)
            dialogCalling!!.dismiss()
        } else {
            try {
                dialogCalling!!.dismiss()
                Handler(Looper.getMainLooper()).post {
                    MyToast.makeText(this, getString(R.string.your_call_rejected), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

    /**
     * Shows the dialog for an incoming call
     */
    override fun handleIncomingCall(call: ReceiveCall) {
        // Accepting stamps the call with this user's deviceID before sending it to the socket;
        // cancelling sends a rejection for the unmodified call.
        dialogCall = DialogReceiveCall()
                .setCallback(object : DialogReceiveCall.Callback {
                    override fun onAccept() {
                        call.deviceId = MyApplication.user.deviceID
                        SocketCalls.instance.acceptCall(call)
                    }

                    override fun onCancel() {
                        SocketCalls.instance.rejectCall(call)
                    }
                }).setCaller(call)
        dialogCall!!.show(supportFragmentManager, "")
    }

    override fun closeDialogCall() {
        try {
            // Throws when no incoming-call dialog was created yet; the exception is only logged.
            dialogCall!!.dismiss()
        } catch (e: Exception) {
            Log.e("dialogCall", "dialogCall", e)
        }
    }


    /**
     * Shows the dialog for an outgoing call
     */
    override fun handleCalling(call: ReceiveCallGroup) {
        try {

            Log.i("handleCalling", "Desde homeActivity")
            // The dialog shows the first element of callee.theOthers(). A null callee or an empty
            // result throws, is caught below, and no dialog is shown.
            dialogCalling = DialogCalling()
                .setCallback(object : DialogCalling.Callback {
                    override fun onCancel() {
                        // Cancelling marks the group call as cancelled and sends it as a
                        // ReceiveCall with the third field null through the same reject path used
                        // for incoming calls.
                        call.cancel = true
                        val receiveCall = ReceiveCall(call.call, call.caller, null, call.accept, call.cancel, call.deviceId)
                        SocketCalls.instance.rejectCall(receiveCall)
                    }
                })
                .setCaller(call.callee!!.theOthers()[0])
            dialogCalling!!.show(supportFragmentManager, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun closeDialogCalling() {
        try {
            // A missing or already dismissed outgoing-call dialog only prints the exception.
            dialogCalling!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to every attached fragment, so fragments that asked for permissions
        // see the answer.
        for (fragment in supportFragmentManager.fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
