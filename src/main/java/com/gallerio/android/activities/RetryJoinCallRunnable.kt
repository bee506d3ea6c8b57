/*
 * Calls joinCall again on the callback's activity; JoinCallCallback posts this after an exception.
 */
package com.gallerio.android.activities

class RetryJoinCallRunnable(
    private val callback: JoinCallCallback
) : Runnable {
    override fun run() {
        callback.activity.joinCall()
    }

}
