/*
 * Shows the signed-in user's profile: a header with photo, name, email and initial, and a
 * three-tab pager of child fragments. Creating the view inflates the layout, notifies the optional
 * callback and fills the pager. The change-image button starts a chain: the picked image is
 * uploaded as base64, its file id becomes the Firebase profile photo URI, and then the profile is
 * saved to the server and the avatar reloaded. The header is redrawn from MyApplication.user on
 * each resume. The inflated root is kept in v, which most later steps dereference with !!, so they
 * rely on onCreateView having inflated it.
 */
package com.gallerio.android.fragments.home

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterSectionsFragment
import com.gallerio.android.dialogs.DialogSelectPhoto
import com.gallerio.android.fragments.home.profile.GeneralFragment
import com.gallerio.android.fragments.home.profile.HistoryFragment
import com.gallerio.android.fragments.home.profile.SubscriptionFragment
import com.gallerio.android.models.User
import com.gallerio.android.models.UserEditInfo
import com.gallerio.android.models.WebRtcFileScreen
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Call
import retrofit2.Response

/**
 * page is the tab index selected once the pager is filled, counted in the order tabs are added: 0
 * General, 1 History, 2 Subscription, so ProfileFragment(2) opens on Subscription.
 */
class ProfileFragment(private val page: Int = 0): Fragment() {

    /**
     * Root view from inflation, kept so click handlers, network callbacks and onResume can look up
     * children; null until onCreateView succeeds.
     */
    private var v: View? = null
    private var adapter: AdapterSectionsFragment? = null
    private var callback: Callback? = null

    interface Callback {
        fun onCompleteFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        super.onCreate(savedInstanceState)

        try {

            v = inflater.inflate(R.layout.fragment_profile, container, false)

            // setCallback must be called before the view is created. If it is not, no callback is
            // notified and the pager is still filled.
            callback?.onCompleteFragment()
            fillViewPager()

            Handler().postDelayed({


            }, 2000)

        }catch (ex: Exception){

            // If inflation throws, the error is only printed, v stays null and the return below
            // throws.
            ex.printStackTrace()

        }

        return v!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each click opens a new DialogSelectPhoto; its onSaveImage hands the encoded image to
        // uploadBase64, which starts the upload chain.
        v!!.findViewById<RelativeLayout>(R.id.btnChangeImage).setOnClickListener {

            DialogSelectPhoto()
                .setCallback(object : DialogSelectPhoto.CallbackImage{

                    override fun onSaveImage(base64: String) {
                        uploadBase64(base64)
                    }
                })
                .show(activity!!.supportFragmentManager, "")

        }

    }

    /**
     * Uploads the image for the current user id. On a response with a file, it builds the photo
     * URI as Utils.hostVersion + "file/preview/" + file id; for id "abc" that is hostVersion
     * followed by "file/preview/abc". It then updates the Firebase profile with that URI.
     */
    internal fun uploadBase64(base64: String){

        HttpClient.instance(activity!!)
            .create(Services::class.java)!!
            .uploadBase64(MyApplication.user._id!!, base64)
            .enqueue(object: retrofit2.Callback<HttpResponse<WebRtcFileScreen>>{

                override fun onResponse(
                    call: Call<HttpResponse<WebRtcFileScreen>>,
                    response: Response<HttpResponse<WebRtcFileScreen>>
                ) {

                    // A response with no body or no object ends the chain here, with no message
                    // and no profile change.
                    val file = response.body()?.`object` ?: return

                    val user = UserProfileChangeRequest.Builder()
                        .setPhotoUri(Uri.parse("${Utils.hostVersion}file/preview/${file._id}"))
                        .build()

                    FirebaseAuth.getInstance().currentUser!!
                        .updateProfile(user)
                        .addOnCompleteListener(object : OnCompleteListener<Void> {

                            override fun onComplete(task: Task<Void>) {

                                if(task.isSuccessful) {

                                    // saveInfoInServer reads the photo URL back from the Firebase
                                    // user, so it must run only after this update has completed
                                    // successfully.
                                    saveInfoInServer()

                                }else{

                                    Log.i("e", "e", task.exception)

                                }

                            }
                        })

                }

                override fun onFailure(call: Call<HttpResponse<WebRtcFileScreen>>, t: Throwable) {

                    Log.w("errort", "uploadBase64", t)

                }

            })

    }

    /**
     * Sends the stored name and company together with the current Firebase photo URL, then stores
     * the User the server returns and shows its photo.
     */
    internal fun saveInfoInServer(){

        val userInfo = UserEditInfo(
            MyApplication.user.fullName,
            MyApplication.user.company,
            FirebaseAuth.getInstance().currentUser!!.photoUrl!!.toString()
        )

        // If the fragment is no longer attached, activity is null and the save is skipped.
        HttpClient.instance(activity ?: return)
            .create(Services::class.java)!!
            .saveUser(MyApplication.user._id!!, userInfo)
            .enqueue(object: retrofit2.Callback<HttpResponse<User>>{

                override fun onResponse(
                    call: Call<HttpResponse<User>>?,
                    response: Response<HttpResponse<User>>?
                ) {

                    try {
                        // A missing body makes this cast throw; the catch below prints it and
                        // leaves the stored user unchanged.
                        val body = response?.body() as HttpResponse<User>

                        MyApplication.setUserInfo(body.`object` as User)

                        // The avatar is loaded from the server-returned user's photoURL, not from
                        // the Firebase URI set earlier.
                        Glide.with(activity!!)
                            .load(MyApplication.user.photoURL)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(v!!.findViewById<CircleImageView>(R.id.imgUser))

                    }catch (ex: Exception){
                        ex.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<HttpResponse<User>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }

            })

    }

    /**
     * Redraws the header each time the fragment resumes, so changes made to MyApplication.user
     * elsewhere appear on return.
     */
    override fun onResume() {
        super.onResume()

        Glide.with(activity!!)
            .load(MyApplication.user.photoURL)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(v!!.findViewById<CircleImageView>(R.id.imgUser))

        v!!.findViewById<TextView>(R.id.txtNameUser).text = MyApplication.user.fullName
        v!!.findViewById<TextView>(R.id.txtEmail).text = MyApplication.user.email
        v!!.findViewById<TextView>(R.id.txtNameUser).text = MyApplication.user.fullName
        v!!.findViewById<TextView>(R.id.txtEmail).text = MyApplication.user.email
        // Takes the first character of the name, upper-cased. For example, "ana" shows "A". An
        // empty name shows nothing.
        v!!.findViewById<Roboto>(R.id.txtInitial).text = MyApplication.user.fullName.toString().take(1).toUpperCase()

    }

    /**
     * Adds the three pages in a fixed order that defines the tab indices used by page. Called from
     * onCreateView on the main thread, so runOnUiThread runs the block at once, before the view is
     * returned.
     */
    private fun fillViewPager(){

        try {
            activity!!.runOnUiThread {

                adapter = AdapterSectionsFragment(childFragmentManager)
                // The size callbacks of the General and Subscription pages are empty, so any size
                // they report is ignored.
                adapter!!.addFragment(GeneralFragment().setCallback(object: GeneralFragment.Callback {
                    override fun setOnSize(size: Int) { }
                }), activity!!.getString(R.string.general))
                // A limit of 3 covers every other page, so no tab is destroyed while swiping.
                v!!.findViewById<ViewPager>(R.id.viewPagerProfile).offscreenPageLimit = 3
                adapter!!.addFragment(HistoryFragment().setCallback {  }, activity!!.getString(R.string.history))
                adapter!!.addFragment(SubscriptionFragment().setCallback( object: SubscriptionFragment.Callback {
                    override fun setOnSize(size: Int) {
                    }
                }), activity!!.getString(R.string.subscription))

                try {
                    v!!.findViewById<ViewPager>(R.id.viewPagerProfile).adapter = adapter
                    // The adapter must be set before currentItem, or the requested page has
                    // nothing to select.
                    v!!.findViewById<ViewPager>(R.id.viewPagerProfile).currentItem = page
                }catch (ex: Exception){  ex.printStackTrace() }

                // Tabs are built from the pager after its adapter is set, so they match the three
                // pages.
                v!!.findViewById<TabLayout>(R.id.tabLayout)!!.setupWithViewPager(v!!.findViewById(R.id.viewPagerProfile))

            }

        }catch (ex: java.lang.Exception){
            ex.printStackTrace()
        }

    }

    /**
     * Returns this so the callback can be chained onto construction, for example
     * ProfileFragment(1).setCallback(cb).
     */
    fun setCallback(callback: Callback): ProfileFragment{
        this.callback = callback
        return this
    }

}
