package com.gallerio.android.activities

import android.content.Context
import android.content.res.Configuration
import android.hardware.usb.UsbManager
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.models.Call
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.User
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling
import com.twilio.video.Participant
import com.twilio.video.VideoView
import de.hdodenhof.circleimageview.CircleImageView
import tvi.webrtc.SurfaceViewRenderer

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface,
    ActivityCompat.OnRequestPermissionsResultCallback {

    internal var call: Call? = null
    internal var currentParallaxUser: User? = null
    internal var heightFromMaximizeLayout: Int = 0
    internal var master: User? = null
    private var masterRelativeLayout: RelativeLayout? = null
    internal var useCameraPhone: Boolean = false
    private var videoViewForPause: SurfaceViewRenderer? = null
    internal var widthFromMaximizeLayout: Int = 0
    private var indicatorColors: ArrayList<Int> = ArrayList()
    internal val videoViewMap = HashMap<Participant, View>()
    private var orientation: String? = null
    private val displayMetrics = DisplayMetrics()
    private var widthProperty: Int = 0
    private var heightProperty: Int = 0


    internal fun fixSizeContentVideoTextureView(parent: Any?) {
        var imgFoto: CircleImageView? = null
        var txtInicialUser: Roboto? = null
        val relativeChildParent = parent as RelativeLayout
        // Walks indexes from childCount down to 0; the first index is one past the last child, so
        // getChildAt gives null there and neither check matches. Because later iterations
        // overwrite, the lowest-index match of each type is the one kept.
        for (childCount in relativeChildParent.childCount downTo 0) {
            if (relativeChildParent.getChildAt(childCount) is CircleImageView) {
                Log.i("childcount", "hijo relative$childCount")
                imgFoto = relativeChildParent.getChildAt(childCount) as CircleImageView
            }
            if (relativeChildParent.getChildAt(childCount) is Roboto) {
                Log.i("childcount", "hijo relative$childCount")
                txtInicialUser = relativeChildParent.getChildAt(childCount) as Roboto
            }
        }
        // A square half the parent's height, centred; a 400 px tall parent gives 200x200. Both
        // views share this one params object.
        val params = RelativeLayout.LayoutParams((relativeChildParent.height * 0.5).toInt(), (relativeChildParent.height * 0.5).toInt())
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        // Throws if the parent has no CircleImageView or no Roboto child.
        imgFoto!!.layoutParams = params
        txtInicialUser!!.layoutParams = params
    }

    private fun emitScreenShot() {
        Log.i("ScreenShotEvent", "emitScreenShot")
        // currentParallaxUser must be set; master may be null.
        SocketCalling.getInstance().emitMessage(SignalingEvent.CALL_SIGNALLING_IO_SCREENSHOT.value, SignalingMessage(this.currentParallaxUser!!, this.master, null))
    }

    fun changeMaster(newMaster: User) {
        // Emits the role change, then goes full screen straight away without waiting for a reply.
        SocketCalling.getInstance().emitMessage(SignalingEvent.CALL_SIGNALLING_IO_USER_ROLE.value, SignalingMessage(this.currentParallaxUser!!, null, newMaster))
        fullScreen()
    }

    private fun convertDpToPx(dp: Float): Int {
        // Truncates toward zero; 320 dp at density 2.625 gives 840 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun handleNewUserRole(user: User) {
        Log.i("debugroles", "handleNewUserRole user => $user")
        // View updates for the new role must run on the UI thread.
        runOnUiThread(HandleNewUserRoleRunnable(this, user))
    }

    internal fun getNameUser(idUser: String, relativeView: RelativeLayout) {
        Log.i("ADDREMOTEPARTICIPANT", "getNameUser")
        relativeView.visibility = View.VISIBLE
        val btnNameUser = relativeView.getChildAt(0) as Button
        var i = 0
        try {
            val group = this.call!!.group
            for (groupUser in group!!.users) {
                if (groupUser.user._id == idUser) {
                    // Colours follow each user's position in the group list. If there are fewer
                    // colours than users, the index throws and the catch ends the loop.
                    val color = indicatorColors[i]
                    Log.i("ADDREMOTEPARTICIPANT", "getNameUser -> color -> $color")
                    // Shows only the first word of the full name.
                    btnNameUser.text = groupUser.user.fullName!!.split(" ")[0].toString()
                    btnNameUser.backgroundTintList = ContextCompat.getColorStateList(this@TwilioActivity, color)
                    relativeView.backgroundTintList = ContextCompat.getColorStateList(this@TwilioActivity, color)
                    relativeView.bringToFront()
                }
                Log.i("debugroles", "nameuser i++ antes ")
                i++
                Log.i("debugroles", "nameuser i++ desoues ")
            }
        } catch (e: Exception) {
            // Errors are only logged, so a failure leaves the label partly updated.
            e.printStackTrace()
        }

    }

    internal fun getColorUser(idUser: String): String {
        // Runs outside the try, so indicatorColors must not be empty. Unknown users keep this
        // first colour.
        var idColor = indicatorColors[0]
        try {
            val group = this.call!!.group
            var i = 0
            for (groupUser in group!!.users) {
                if (groupUser.user._id == idUser) {
                    idColor = indicatorColors[i]
                }
                i++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Removes every "ff" in the resolved string, not only a leading pair; "#ff2196f3" becomes
        // "#2196f3".
        return getString(idColor).replace("ff", "")
    }

    internal fun orderLayouts() {
        // Waits 3000 ms before reordering; the Handler posts to the looper of the calling thread.
        Handler().postDelayed(OrderLayoutsRunnable(this), 3000L)
    }

    internal fun orderLayoutsHorizontal() {

        try{
            // In landscape the buttons sit on the right and span the full height.
            var paramBtnsActionsParent = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            paramBtnsActionsParent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            (findViewById<View>(R.id.btnsActionsParent) as LinearLayout).layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).layoutParams = paramBtnsActionsParent
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).orientation = LinearLayout.HORIZONTAL

            val relativeParamMessageLayouts = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            relativeParamMessageLayouts.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            (findViewById<View>(R.id.layoutTop) as LinearLayout).layoutParams = relativeParamMessageLayouts
            (findViewById<View>(R.id.layoutTop) as LinearLayout).orientation = LinearLayout.VERTICAL

            // The messages panel is 320 dp wide on the right here. The vertical layout makes it
            // 320 dp tall at the bottom instead.
            val relativeParamMessageLayouts2 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(convertDpToPx(320f), RelativeLayout.LayoutParams.MATCH_PARENT))
            relativeParamMessageLayouts2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            (findViewById<View>(R.id.lnrFragmentMessages) as LinearLayout).layoutParams = relativeParamMessageLayouts2
            (findViewById<View>(R.id.lnrZoom) as LinearLayout).layoutParams = LinearLayout.LayoutParams(convertDpToPx(250f), LinearLayout.LayoutParams.MATCH_PARENT)
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
            (findViewById<View>(R.id.btnsActions) as LinearLayout).orientation = LinearLayout.VERTICAL
            (findViewById<View>(R.id.btnsActions2) as LinearLayout).orientation = LinearLayout.VERTICAL
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).orientation = LinearLayout.VERTICAL
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun orderLayoutsVertical() {
        try {
            val relativeParamButtons = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
            relativeParamButtons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).layoutParams = relativeParamButtons
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).orientation = LinearLayout.VERTICAL

            val relativeParamMessageLayouts = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
            relativeParamMessageLayouts.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            (findViewById<View>(R.id.layoutTop) as LinearLayout).layoutParams = relativeParamMessageLayouts
            (findViewById<View>(R.id.layoutTop) as LinearLayout).orientation = LinearLayout.HORIZONTAL

            val relativeParamMessageLayouts2 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, convertDpToPx(320f)))
            relativeParamMessageLayouts2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            (findViewById<View>(R.id.lnrFragmentMessages) as LinearLayout).layoutParams = relativeParamMessageLayouts2
            (findViewById<View>(R.id.lnrZoom) as LinearLayout).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            (findViewById<View>(R.id.btnsActions) as LinearLayout).orientation = LinearLayout.HORIZONTAL
            (findViewById<View>(R.id.btnsActions2) as LinearLayout).orientation = LinearLayout.HORIZONTAL
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).orientation = LinearLayout.HORIZONTAL
        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    internal fun isConnectedMoverioBt35(): Boolean {
        val manager = this.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = manager.deviceList
        // Any device at either of these fixed USB node paths counts as connected.
        val isConnected = (deviceList["/dev/bus/usb/002/003"] != null || deviceList["/dev/bus/usb/002/004"] != null)

        val imgMoverioConnected = findViewById<ImageView>(R.id.img_ar_glasses_open)
        imgMoverioConnected.visibility = if (isConnected && this.useCameraPhone) View.VISIBLE else View.GONE

        val imgAiPoweredConnected = findViewById<ImageView>(R.id.img_ar_glasses_phone)
        imgAiPoweredConnected.visibility = if (isConnected && !this.useCameraPhone) View.VISIBLE else View.GONE

        // The camera switch is hidden exactly when this method returns true.
        if (isConnected && !this.useCameraPhone) {
            findViewById<ImageView>(R.id.changeCameraBtn).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.changeCameraBtn).visibility = View.VISIBLE
        }

        if (isConnected && !this.useCameraPhone) {
            return true
        }

        return false
    }

    internal fun minimizeXYlayout(relativeLayout: RelativeLayout, top: Int) {
        // Every orientation other than landscape, including undefined, uses the portrait layout.
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE ->
                minimizeLayoutLandscape(relativeLayout, top)
            else ->
                minimizeLayoutPortrait(relativeLayout, top)
        }
    }

    private fun sendViewToBack(child: View) {
        val parent = child.parent as ViewGroup
        parent?.let {
            parent.removeView(child)
            parent.addView(child, 0)
        }
    }


    internal fun maximizeLayout(relativeLayout: RelativeLayout) {
        this.widthProperty = displayMetrics.widthPixels
        this.heightProperty = displayMetrics.heightPixels

        var maximizeHeight = this.heightProperty
        var maximizeWidth = this.widthProperty

        if (this.master!!._id != this.currentParallaxUser!!._id) {
            // Integer division, so this holds whenever width is under twice the height, landscape
            // included. 1080x1920 gives height 1080*9/16 = 607; 1920x1080 gives 1920*9/16 = 1080.
            // A zero height throws ArithmeticException.
            if (widthProperty / heightProperty <= 1) {
                maximizeHeight = widthProperty * 9 / 16
            } else {
                maximizeWidth = heightProperty * 16 / 9
            }
        }else {
            if (orientation == "port") {
                // The master in portrait gets a 16:9 tall area, e.g. width 1080 gives height 1920.
                maximizeHeight = widthProperty * 16 / 9
            }
        }
        // The computed sizes are only stored in the fields; the params applied are always a fixed
        // 1280x720.
        val p1 = RelativeLayout.LayoutParams(1280, 720)
        heightFromMaximizeLayout = maximizeHeight
        widthFromMaximizeLayout = maximizeWidth
        p1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        relativeLayout.layoutParams = p1
        // The same params instance goes to all three layouts so they stay stacked and aligned.
        findViewById<RelativeLayout>(R.id.signaturePadLayout).layoutParams = p1
        findViewById<RelativeLayout>(R.id.svgLayout).layoutParams = p1
        // Re-adding the view at index 0 makes it draw beneath its siblings.
        sendViewToBack(relativeLayout)
        relativeLayout.visibility = View.VISIBLE
        masterRelativeLayout = relativeLayout

        for ((participant, view) in videoViewMap) {
            // keep the master's video view as the one to pause
            if (participant.identity == this.master!!._id) {
                // If several entries match, the last one iterated wins; the cast throws if the
                // view is not a VideoView.
                videoViewForPause = view as VideoView
            }
        }
    }

}
