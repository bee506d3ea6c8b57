/*
 * Shows the splash screen full-screen for one second, then routes the user and closes itself. The
 * user goes to onboarding if the "onboarding" flag is not set, to home if a stored "_id" is
 * non-empty, and otherwise to login.
 */
package com.gallerio.android.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.utils.Utils

class SplashActivity : BaseActivity() {
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        fullScreen()


        findViewById<Roboto>(R.id.txtVersionNumber).text =
            "Version 1.1.5"


        handler.postDelayed({
            if (!Utils.getBoolean(this, "onboarding")) {
                startActivity(Intent(this, OnboardingActivity::class.java))
            } else if (Utils.getString(this, "_id") != "") {
                val home = Intent(this, HomeActivity::class.java)
                startActivity(home)
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }

            finish()
        }, 1000)


    }

    override fun onDestroy() {
        // Drops the pending delayed routing, so leaving early does not open another screen after
        // this one is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
