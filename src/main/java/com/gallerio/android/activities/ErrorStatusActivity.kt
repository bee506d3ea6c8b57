/*
 * Shows a full-screen message and image for a server error status passed in the "status" extra. A
 * button moves on to HomeActivity.
 */
package com.gallerio.android.activities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.custom.font.RobotoBlack
import com.custom.font.RobotoThin
import com.gallerio.android.R

class ErrorStatusActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullScreen()
        setContentView(R.layout.activity_error_status)

        var textOne: String? = null
        var textTwo: String? = null
        var imgStatus: Drawable? = null
        // Null without extras and 0 when the key is absent; only 500 and 403 are matched below.
        val statusCode = intent?.extras?.getInt("status")

        // The == true comparison treats a null status as no match.
        if (statusCode?.equals(500) == true) {
            // internal server error
            textOne = getString(R.string.error_500_text_1)
            textTwo = getString(R.string.error_500_text_2)
            imgStatus = getDrawable(R.drawable.e_500_img)
        } else if (statusCode?.equals(403) == true) {
            // client error
            textOne = getString(R.string.error_403_text_1)
            textTwo = getString(R.string.error_403_text_2)
            imgStatus = getDrawable(R.drawable.e_403_img)
        }


        // For any other status the texts and background stay null, so the views show no text and
        // no image.
        findViewById<RobotoBlack>(R.id.text_1).setText(textOne)
        findViewById<RobotoThin>(R.id.text_2).setText(textTwo)
        findViewById<LinearLayout>(R.id.status_code).background = imgStatus

        findViewById<LinearLayout>(R.id.btn_later).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val i = Intent(this@ErrorStatusActivity, HomeActivity::class.java)
                startActivity(i)
                // Finishing keeps this screen off the back stack, so Back from home does not
                // return here.
                finish()
            }
        })
    }



}
