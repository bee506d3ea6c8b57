/*
 * Same as DeleteAllDrawClickListener: a click calls deleteAllDraw on the toggle runnable's
 * activity.
 */
package com.gallerio.android.activities

import android.view.View

class PauseDeleteClickListener(private val toggle: ToggleVideoMasterRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        toggle.activity.deleteAllDraw()
    }

}
