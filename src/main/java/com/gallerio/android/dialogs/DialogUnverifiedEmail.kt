/*
 * A full-screen dialog that can't be cancelled shows the unverified email address passed in its
 * arguments and offers one button back to login. Pressing it blanks the "deviceId" and "_id"
 * strings through Utils, passes a new LoginFragment to a callback and dismisses itself. A callback
 * can be set with setCallback before showing. isShow reports whether the dialog window is visible.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.gallerio.android.R
import com.gallerio.android.fragments.login.LoginFragment
import com.gallerio.android.utils.Utils

class DialogUnverifiedEmail : DialogFragment() {
    private var callback: Callback? = null
    private var v: View? = null
    interface Callback {
        fun onCloseDialog(mLoginFragment: LoginFragment)
    }

    /**
     * The arguments must hold an "unverifiedEmail" entry, or the non-null assertions throw when
     * the view is built.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments
        v = inflater.inflate(R.layout.dialog_unverified_email, container, false)
        setCancelable(false)
        v!!.let {
            it.findViewById<LinearLayout>(R.id.btn_back_login).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val mActivity = activity
                    Utils.setString(mActivity!!, "deviceId", "")
                    Utils.setString(activity!!, "_id", "")
                    // Hand a new login screen to the caller
                    val mLoginFragment = LoginFragment()
                    // Without a callback from setCallback, a host fragment or activity that implements Callback is used.
                    (callback ?: parentFragment as? Callback ?: activity as? Callback)?.onCloseDialog(mLoginFragment)
                    this@DialogUnverifiedEmail.dismiss()
                }
            })
            val unverifiedEmail = it.findViewById<TextView>(R.id.unverified_email)
            unverifiedEmail.text = args!!["unverifiedEmail"]!!.toString()
        }
        setCancelable(false)
        return v as View
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is created, so the full-screen theme
        // takes effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // The window exists only once the dialog has started, so its size is forced to fill
            // the screen here rather than at creation.
            val window: Window? = dialog!!.window
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    val isShow: Boolean
        get() = if (dialog != null) {
            dialog!!.isShowing
        } else false

    /**
     * Returns this so it can be chained, for example
     * DialogUnverifiedEmail().setCallback(cb).show(manager, tag).
     */
    fun setCallback(callback: Callback): DialogUnverifiedEmail {
        this.callback = callback
        return this
    }
}
