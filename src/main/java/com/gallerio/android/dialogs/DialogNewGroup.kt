/*
 * Bottom sheet for creating a group: the user picks members, can upload a group image, types a
 * name and saves. Members come back from AddMembersGroupActivity in onActivityResult and are
 * appended to members; fillAdapterMembersAdded rebuilds the horizontal list from that same list
 * each time it changes. A chosen image is uploaded at once, and the returned file record is kept
 * in fileGroup so saveGroup can attach it to the Group. saveGroup posts the group and only after
 * that succeeds sends invitations, then clears the form, dismisses and notifies the Callback given
 * to setCallback.
 */
package com.gallerio.android.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.RobotoMedium
import com.custom.view.MyToast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.AddMembersGroupActivity
import com.gallerio.android.adapters.AdapterMembersAddedGroup
import com.gallerio.android.models.File
import com.gallerio.android.models.Group
import com.gallerio.android.models.User
import com.gallerio.android.models.UserGroup
import com.gallerio.android.models.WebRtcFileScreen
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Response

@Suppress("DEPRECATION")
class DialogNewGroup() : BottomSheetDialogFragment() {
    /**
     * Members chosen so far. saveGroup adds the current user to this list before validating, and
     * the user stays in it if validation then fails. Cancel and a finished save replace the list
     * object rather than clearing it, so the adapter has to be rebuilt to show the new list.
     */
    var members: ArrayList<User> = arrayListOf();
    private var v: View? = null;
    var nameGroup:String? = null;
    /**
     * Starts as the creation time, formatted in the device's default time zone. Choosing an image
     * overwrites it with a compact yyyyMMdd_HHmmss stamp, so its format depends on whether an
     * image was picked.
     */
    var timeStamp: String? = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Date());
    private var callback: Callback? = null;
    /**
     * Server record of the uploaded group image. It is null until uploadBase64 receives a body,
     * and saveGroup uses it both for the Group's file and for its image flag.
     */
    var fileGroup:WebRtcFileScreen? = null;
    /**
     * Preview URL made of Utils.hostVersion, file/preview/ and the file id. It is used here only
     * to load the thumbnail with Glide.
     */
    var fileGroupRoute:String? = null;
    companion object {
        /**
         * Links the startActivityForResult call in the add-contacts listener to the check in
         * onActivityResult.
         */
        const val PICK_CONTACT_REQUEST = 134
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i("contextDialogNewGroup",  "onCreateView -> ${activity!!}")
        v = inflater.inflate(R.layout.dialog_new_group, container, false);

        v!!.findViewById<LinearLayout>(R.id.btnAddContacts).setOnClickListener {
            // The three-member limit is checked only here, before the picker opens. The current
            // list goes along as JSON under membersDialog.
            if(members.size < 3){
                startActivityForResult(Intent(activity!!, AddMembersGroupActivity::class.java).putExtra("membersDialog", Gson().toJson(members)), PICK_CONTACT_REQUEST)
            }else{
                MyToast.makeText(activity!!, getString(R.string.limit_reached), Toast.LENGTH_SHORT).show()
            }
        }

        v!!.findViewById<RobotoMedium>(R.id.btnSave).setOnClickListener {
            saveGroup();
        }

        v!!.findViewById<RobotoMedium>(R.id.btnCancel).setOnClickListener {
            // Clears the form state before dismissing, so a reused instance starts empty.
            members = arrayListOf()
            nameGroup = null;
            fileGroup = null;
            fileGroupRoute = null;
            this.dismiss();
        }

        v!!.findViewById<LinearLayout>(R.id.btnSendInvitations).setOnClickListener {
            DialogSendInvitations().show(this.activity!!.supportFragmentManager, "");
        }

        v!!.findViewById<RelativeLayout>(R.id.btnChangeImage).setOnClickListener {
            // The image arrives as base64 and is uploaded immediately, so its server record exists
            // before the user saves.
            DialogSelectPhoto(false).setCallback(object : DialogSelectPhoto.CallbackImage{
                override fun onSaveImage(base64: String) {
                    timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    uploadBase64(base64);
                }
            }).show(activity!!.supportFragmentManager, "");
        }

        // Registers a handler that writes a name into txtNameGroup whenever changeNameGroup is
        // called on this callback.
        AddMembersGroupActivity().setCallback(object : AddMembersGroupActivity.Callback{
            override fun changeNameGroup(name: String) {
                v!!.findViewById<TextInputEditText>(R.id.txtNameGroup).setText(name);
            }
        });

        // Shows any members already held in the list when the view is built.
        fillAdapterMembersAdded();
        return v!!;
    }

    /**
     * Builds a new layout manager and adapter over members on every call instead of notifying the
     * old adapter. Any exception inside, such as a missing activity or view hitting !!, is caught
     * and only printed.
     */
    fun fillAdapterMembersAdded() {

        try {
            val llmAlbums = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false)
            v!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerviewMembersAdded)
                .setLayoutManager(llmAlbums)
            v!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerviewMembersAdded)
                .setAdapter(
                    AdapterMembersAddedGroup(
                        members,
                        object : AdapterMembersAddedGroup.Callback {
                            override fun onDeleteMember(
                                contact: User,
                                position: Int
                            ) {
                                // The whole adapter is rebuilt after removal, so positions stay in
                                // line with members.
                                members.removeAt(position)
                                fillAdapterMembersAdded();
                            }
                        },
                        activity!!
                    )
                );
            // Keeps the newest member in view; with three members this scrolls to index 2.
            v!!.findViewById<RecyclerView>(R.id.recyclerviewMembersAdded).scrollToPosition(members.size - 1);
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uploads the image under the current user's id. The response object is cast to
     * WebRtcFileScreen, and its _id builds the preview URL; for example, id abc gives hostVersion
     * + file/preview/abc.
     */
    fun uploadBase64(base64:String) {
        val services = HttpClient.instance(activity!!).create(Services::class.java)!!
        val call =
            services.uploadBase64(
                MyApplication.user._id!!,
                base64
            )
        call.enqueue(object : retrofit2.Callback<HttpResponse<WebRtcFileScreen>?> {
            override fun onResponse(
                call: Call<HttpResponse<WebRtcFileScreen>?>,
                response: Response<HttpResponse<WebRtcFileScreen>?>
            ) {
                // Retrofit gives a null body for unsuccessful responses, so a rejected upload
                // returns here and leaves fileGroup as it was.
                val r = response.body() ?: return
                fileGroup = r.`object` as WebRtcFileScreen;
                fileGroupRoute = Utils.hostVersion+"file/preview/" + fileGroup!!._id

                // The response can arrive after the fragment has been detached. In that case
                // fileGroup is still stored, but the thumbnail is skipped.
                val act = activity ?: return
                Glide.with(act)
                    .load(fileGroupRoute)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(v!!.findViewById<CircleImageView>(R.id.imgGroup));
            }
            // Only logs, so fileGroup keeps whatever value it had before this upload.
            override fun onFailure(
                call: Call<HttpResponse<WebRtcFileScreen>?>,
                t: Throwable
            ) {
                Log.w("errort", "uploadBase64 asdadasdsadaddadasdsad", t)
            }
        })
    }

    /**
     * Because the current user is added before validation, the size check below means at least one
     * other person. A UserGroup is built for every member, and only the current user's entry gets
     * a joined time, in UTC.
     */
    private fun saveGroup() {
        var membersGroup:ArrayList<UserGroup> = arrayListOf()

        if(!members.contains(MyApplication.user))
            members.add(MyApplication.user);

        members.forEach {
            var userGroup = UserGroup(it);

            if(userGroup.user._id == MyApplication.user._id){
                userGroup.joined = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date());
            }

            membersGroup.add(userGroup);
        }

        // The name is read from the field at save time. An empty string fails the check below.
        nameGroup = v!!.findViewById<TextInputEditText>(R.id.txtNameGroup).text.toString();

        // For example, one picked contact plus the current user gives size 2, which passes.
        if(members.size <= 1 || nameGroup == null || nameGroup == ""){
            MyToast.makeText(activity!!, "completa todos los campos requeridos", Toast.LENGTH_SHORT).show();
            return;
        }else {
            val created:String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date());
            // fileGroup is converted to File by a Gson round trip, so fields whose names match
            // carry over. A null fileGroup serializes to null and gives a null File, and the flag
            // after it records whether an image was uploaded.
            val group = Group(null,nameGroup!!.toString(), membersGroup,null, null, null, created, Gson().fromJson(Gson().toJson(fileGroup), object : TypeToken<File?>() {}.type), fileGroup != null, false, true)

            val services2 = HttpClient.instance(activity!!).create(Services::class.java)!!
            val call2 = services2.saveGroup(group)
            call2.enqueue(object : retrofit2.Callback<HttpResponse<Any>?> {
                override fun onResponse(
                    call: Call<HttpResponse<Any>?>,
                    response: Response<HttpResponse<Any>?>
                ) {
                    // An HTTP error stops here, before any invitations are sent. The form stays
                    // filled, with the current user already in members.
                    if (!response.isSuccessful) {
                        context?.let { MyToast.makeText(it, it.getString(R.string.created_error), Toast.LENGTH_SHORT).show() }
                        return
                    }
                    var emails = arrayListOf<String>();

                    // members now includes the current user, who is filtered out by _id so only
                    // the other members are invited.
                    members.forEach {
                        if(it._id != MyApplication.user._id)
                            emails.add(it.email!!)
                    }

                    val params = HashMap<String, Any>()
                    params["emails"] = emails
                    // The inviting user is sent as a JSON string, and the group is identified by
                    // its displayName.
                    params["user"] = Gson().toJson(MyApplication.user);
                    params["group"] = group.displayName();

                    val services2 = HttpClient.instance(activity!!).create(Services::class.java)!!
                    val call2 = services2.invitationGroup(params)
                    call2.enqueue(object : retrofit2.Callback<HttpResponse<Any>?> {
                        override fun onResponse(
                            call: Call<HttpResponse<Any>?>,
                            response: Response<HttpResponse<Any>?>
                        ) {
                            // Form state is cleared once the group is saved. If the invitation
                            // call fails, the group already exists, so the dialog closes as well.
                            members = arrayListOf();
                            nameGroup = null;
                            fileGroup = null;
                            fileGroupRoute = null;
                            this@DialogNewGroup.dismiss();

                            // This path dereferences callback with !!, so setCallback has to be
                            // called before saving.
                            callback!!.onGroupAdded();
                            MyToast.makeText(context, context!!.getString(R.string.created_success), Toast.LENGTH_SHORT).show()
                        }
                        override fun onFailure(call: Call<HttpResponse<Any>?>, t: Throwable) {
                            Log.d("errort", "onFailure uploadBase64 status: " + t.message)
                            members = arrayListOf();
                            nameGroup = null;
                            fileGroup = null;
                            fileGroupRoute = null;
                            this@DialogNewGroup.dismiss();
                            callback?.onGroupAdded();
                            context?.let { MyToast.makeText(it, it.getString(R.string.created_success), Toast.LENGTH_SHORT).show() }
                        }
                    })
                }

                // A network failure on save only shows an error toast and leaves the form intact
                // for another attempt.
                override fun onFailure(call: Call<HttpResponse<Any>?>, t: Throwable) {
                    Log.d("errort", "onFailure uploadBase64 status: " + t.message)
                    context?.let { MyToast.makeText(it, it.getString(R.string.created_error), Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }


    /**
     * Other request codes and non-OK results are ignored. Returned members are appended without
     * removing duplicates, and then the list is rebuilt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
            members.addAll(Gson().fromJson(data?.getExtras()!!.getString("members"), object : TypeToken<ArrayList<User>?>() {}.type));
            fillAdapterMembersAdded();
        }
    }

    /**
     * This override and the other lifecycle overrides below only log the host activity. Each reads
     * activity with !!.
     */
    override fun onResume() {
        super.onResume();
        Log.i("contextDialogNewGroup",  "onResume -> ${activity!!}")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.i("contextDialogNewGroup", "onAttach activity -> ${activity!!}")
        Log.i("contextDialogNewGroup", "onAttach context -> $context")
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("contextDialogNewGroup",  "onCreate -> ${activity!!}")
    }

    /**
     * Returns the default bottom-sheet dialog unchanged.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.i("contextDialogNewGroup",  "onActivityCreated -> ${activity!!}")
    }

    override fun onStart() {
        super.onStart()
        Log.i("contextDialogNewGroup",  "onStart -> ${activity!!}")
    }

    /**
     * Returns this so the call can be chained, as in DialogNewGroup().setCallback(cb).show(...).
     */
    fun setCallback(callback: Callback):DialogNewGroup {
        this.callback = callback;
        return this;
    }


    /**
     * onGroupAdded runs after the group is saved, whether or not the invitation call succeeds.
     */
    interface Callback {
        fun onGroupAdded();
    }

}
