/*
 * Lets the user share a personal sign-up link and invite contacts by e-mail from a bottom sheet.
 * onCreateView builds the link from the host and the current user's id, wires the share and copy
 * actions, and keeps a list of validated addresses shown as removable tags in a horizontal grid.
 * Every tag added or removed changes the shared tags list and then calls activeButton, so the send
 * button is enabled only while at least one address is listed. Sending posts the list with the
 * user to the server; a reply without error opens a confirmation sheet whose accept action also
 * dismisses this one.
 */
package com.gallerio.android.dialogs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.custom.view.MyToast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterTagEmail
import com.gallerio.android.models.SendEmails
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import kotlinx.android.synthetic.main.dialog_invitation_contacts.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogSendInvitations() : BottomSheetDialogFragment() {

    /**
     * Root view inflated in onCreateView; the click handlers and activeButton read it through !!,
     * so they must not run before it is set.
     */
    private var v: View? = null
    /**
     * Backing list shared with AdapterTagEmail; each edit here is followed by the matching notify
     * call so the grid stays in step with it.
     */
    private var tags = arrayListOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.dialog_invitation_contacts, container, false)

        // The link is the host with "-api" removed, then signUp with the user's id as the contact
        // value; the share and copy actions both read it back from this view.
        v!!.txtLinkShare.text = "${Utils.host.replace("-api","")}signUp?contact=${MyApplication.user._id}"
        v!!.btnShareLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"

                    intent.putExtra(Intent.EXTRA_SUBJECT, "Parallax Contact")
                    intent.putExtra(Intent.EXTRA_TEXT, "Agregame como contacto en parallax ${v!!.txtLinkShare.text.toString()}")
                    // The chooser lets the user pick the sending app; any exception from starting
                    // it is only printed.
                    startActivity(Intent.createChooser(intent, "Parallax Contact"))
                }catch (e: Exception)
                {
                    e.printStackTrace()
                }

            }
        })
        // Three rows scrolling sideways, so tags fill columns of three.
        val staggeredGridLayoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL)
        v!!.recyclerviewTagEmail.layoutManager = staggeredGridLayoutManager

        // Removing by the adapter position and then notifying that same position keeps list and
        // adapter aligned; the button state is rechecked because the list may now be empty.
        val email = AdapterTagEmail(tags){position ->
            tags.removeAt(position)
            v!!.recyclerviewTagEmail.adapter!!.notifyItemRemoved(position)
            activeButton()
        }

        v!!.recyclerviewTagEmail.adapter = email

        v!!.btnAddEmail.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Empty or invalid input is ignored without feedback; duplicates are not checked,
                // so the same address can be added twice.
                if(isValidEmail(v!!.txtEmail.text.toString()))
                {
                    tags.add(v!!.txtEmail.text.toString())
                    // The new address is at the end, so its index is size minus one, e.g. 2 after
                    // the third address.
                    v!!.recyclerviewTagEmail.adapter!!.notifyItemInserted(tags.size - 1)
                    v!!.txtEmail.setText("")
                    activeButton()
                }
            }
        })

        // Sets the starting state: with an empty list the send button begins disabled.
        activeButton()
        v!!.btnCopy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The link text is used as both the clip label and its content.
                val clipboard: ClipboardManager = (activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)!!
                val clip: ClipData = ClipData.newPlainText(v!!.txtLinkShare.text.toString(), v!!.txtLinkShare.text.toString())
                clipboard.setPrimaryClip(clip)
                MyToast.makeText(activity, "Copiado", Toast.LENGTH_SHORT).show()
            }
        })

        v!!.btnSendInvitations.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                sendEmailInvitationContact()
            }
        })

        return v!!
    }

    private  fun sendEmailInvitationContact()
    {
        // Sends the tags list as it is at click time, so every address added until then is
        // included.
        val emails = SendEmails(tags, MyApplication.user)
        HttpClient.instance(activity!!).create(Services::class.java).sendEmailInvitationContact(emails).enqueue(object : Callback<HttpResponse<ArrayList<String>>>{
            override fun onFailure(call: Call<HttpResponse<ArrayList<String>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }

            override fun onResponse(call: Call<HttpResponse<ArrayList<String>>>?, response: Response<HttpResponse<ArrayList<String>>>?) {
                try {
                    // A null body makes this cast throw, which lands in the catch and shows the
                    // error toast.
                    val updateResponse = response?.body() as HttpResponse<ArrayList<String>>
                    // Comparing with != true means a null error flag is treated as success as
                    // well.
                    if (updateResponse.error != true)
                    {
                        // Accepting the confirmation closes that sheet and then runs this lambda,
                        // which dismisses the invitation sheet too.
                        val dialog = DialogSendedInvitations {
                            dismiss()
                        }
                        dialog.show(activity!!.supportFragmentManager,"")
                    }
                } catch (e: Exception) {
                    Log.e("BL", "sendEmailInvitationContact", e)
                    activity?.let { MyToast.makeText(it, "Error al enviar invitaciones", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }
    private fun isValidEmail(target: CharSequence?): Boolean {
        // isEmpty covers both null and "", so the pattern is only matched against non-empty text.
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
    private fun activeButton()
    {
        // Called after every list change and once at creation.
        v!!.btnSendInvitations.isEnabled = tags.size > 0
    }
}
