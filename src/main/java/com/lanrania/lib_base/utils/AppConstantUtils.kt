/*
 * App-wide state read from the system: whether the device is in dark (night) mode.
 */
package com.lanrania.lib_base.utils

import android.content.res.Configuration
import android.content.res.Resources

object AppConstantUtils {
    fun isDark(): Boolean =
        Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
