/*
 * Stand-in for the ad service's device watcher (not rebuilt here): there is no listener to remove.
 */
package com.lanrania.module_ad_switch_manager.control.utils

object UserDeviceUtils {
    fun unRegisterBatteryChangeListener() {}
}
