/*
 * A singleton Runnable that dismisses DialogProgress each time it runs.
 */
package com.gallerio.android.activities

import com.gallerio.android.dialogs.DialogProgress

object DismissProgressRunnable : Runnable {
    override fun run() {
        DialogProgress.dismiss()
    }
}
