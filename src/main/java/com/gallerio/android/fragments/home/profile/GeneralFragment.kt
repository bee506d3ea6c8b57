/*
 * Builds the general profile tab. It inflates the layout and wires five rows: one opens the logout
 * dialog and the others start separate activities. It also requests a file-size total from the
 * server to fill a storage gauge. After the first layout pass of lnrGeneral, its measured height
 * goes to the Callback set through setCallback, so the host can size its container to this
 * content. The storage request runs asynchronously through Retrofit and writes into the views held
 * in v when it returns.
 */
package com.gallerio.android.fragments.home.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.custom.font.RobotoBold
import com.custom.font.RobotoMedium
import com.gallerio.android.R
import com.gallerio.android.activities.ChangePasswordActivity
import com.gallerio.android.activities.EditInfoActivity
import com.gallerio.android.activities.PrivacyPolicyActivity
import com.gallerio.android.activities.StorageActivity
import com.gallerio.android.dialogs.DialogLogout
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import retrofit2.Call
import retrofit2.Response

class GeneralFragment : Fragment() {

    /**
     * Root view inflated in onCreateView; every later lookup and both asynchronous callbacks read
     * it with !!.
     */
    private var v: View? = null
    /**
     * 5 × 1024 × 1024 × 1024 bytes, the denominator for the percentage shown in the storage gauge.
     */
    private var SIZE_5_GIGABYTE: Long = 5368709120
    /**
     * Must be set through setCallback before the first layout pass, because onGlobalLayout
     * dereferences it with !!.
     */
    private var callback: Callback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)
        try {
            v = inflater.inflate(R.layout.fragment_profile_general, container, false)
            // Only inflation and listener registration sit inside the try; the listener body runs
            // later, outside it.
            val viewTreeObserver = v!!.findViewById<LinearLayout>(R.id.lnrGeneral).viewTreeObserver
            // Report the measured height to the callback once the layout is done
            viewTreeObserver!!.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // Removes itself first, so the height is reported once and not on every later
                // relayout.
                override fun onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        v!!.findViewById<LinearLayout>(R.id.lnrGeneral).viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                    } else {
                        v!!.findViewById<LinearLayout>(R.id.lnrGeneral).viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                    }
                    val width: Int = v!!.findViewById<LinearLayout>(R.id.lnrGeneral).measuredWidth
                    val height: Int = v!!.findViewById<LinearLayout>(R.id.lnrGeneral).measuredHeight
                    Log.i("size", "size" + v!!.findViewById<LinearLayout>(R.id.lnrGeneral).height)
                    callback!!.setOnSize(height)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each row is a LinearLayout acting as a button; every row except logout starts an
        // activity from the hosting activity, which must be attached because of activity!!.
        v!!.findViewById<LinearLayout>(R.id.btnLogout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    logout()
                }
            }
        )
        v!!.findViewById<LinearLayout>(R.id.btnChangePassword).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    startActivity(Intent(activity!!, ChangePasswordActivity::class.java))
                }
            }
        )
        v!!.findViewById<LinearLayout>(R.id.btnStorage).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    startActivity(Intent(activity!!, StorageActivity::class.java))
                }
            }
        )
        v!!.findViewById<LinearLayout>(R.id.btnInfoAccount).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    startActivity(Intent(activity!!, EditInfoActivity::class.java))
                }
            }
        )
        v!!.findViewById<LinearLayout>(R.id.btnPrivacyPolicy).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    startActivity(Intent(activity!!, PrivacyPolicyActivity::class.java))
                }
            }
        )

        // Starts the storage request last, after every view is inflated and wired, so the response
        // can find its views in v.
        getSizeFiles()
        return v!!
    }

    private fun getSizeFiles() {
        HttpClient.instance(activity!!).create(
            Services::class.java
        )!!.sizeFiles().enqueue(object : retrofit2.Callback<HttpResponse<Long>> {
            override fun onResponse(
                call: Call<HttpResponse<Long>>?,
                response: Response<HttpResponse<Long>>?
            ) {

                // Returns without touching the views when the response, its body or the wrapped
                // value is null.
                val sizeFiles: Long = response?.body()?.getObject() ?: return
                // Used share of the 5 GB storage quota, in percent
                val usedStorage: Float = sizeFiles.toFloat() * 100 / SIZE_5_GIGABYTE
                // The bar takes the truncated integer while the text keeps one decimal. For
                // example, 1073741824 bytes gives 1073741824 × 100 / 5368709120 = 20.0, so
                // progress 20 and "20.0%". And 1000000000 bytes gives 18.626…, so progress 18 and
                // "18.6%".
                v!!.findViewById<ProgressBar>(R.id.progressBarStorage).progress =
                    usedStorage.toInt()
                // String.format without a locale uses the device default, so the decimal separator
                // can be a comma.
                v!!.findViewById<RobotoMedium>(R.id.txtPercentStorage).text =
                    String.format("%.1f", usedStorage) + "%"
                v!!.findViewById<RobotoBold>(R.id.txtStorage).text =
                    Utils.humanReadableByteCount(sizeFiles)
            }

            // A failed request is only logged; the gauge keeps whatever the layout sets.
            override fun onFailure(call: Call<HttpResponse<Long>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })
    }


    /**
     * The dialog is shown on the activity's fragment manager with an empty tag.
     */
    private fun logout() {
        val dialogLogout = DialogLogout()
        dialogLogout.show(activity!!.supportFragmentManager!!, "")
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    fun setCallback(callback: Callback): GeneralFragment {
        this.callback = callback
        return this
    }

    /**
     * Implemented by the host to receive the measured height of lnrGeneral in pixels.
     */
    interface Callback {
        fun setOnSize(size: Int)
    }
}
