/*
 * Stand-in for the ad service's state (not rebuilt here).
 */
package com.lanrania.module_ad_switch_manager.control

object AdControlManager {
    var homeActivityExist = false
}
