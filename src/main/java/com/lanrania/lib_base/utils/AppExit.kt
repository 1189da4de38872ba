/*
 * "Press back again to exit": the first back press runs onFirstPress (the caller's toast), a second
 * one within EXIT_WINDOW_MS finishes the activity.
 */
package com.lanrania.lib_base.utils

import android.app.Activity
import android.os.SystemClock

object AppExit {
    private const val EXIT_WINDOW_MS = 2000L
    private var lastPress = 0L

    fun onBackPressed(activity: Activity, onFirstPress: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        if (lastPress != 0L && now - lastPress < EXIT_WINDOW_MS) {
            lastPress = 0L
            activity.finish()
        } else {
            lastPress = now
            onFirstPress()
        }
    }
}
