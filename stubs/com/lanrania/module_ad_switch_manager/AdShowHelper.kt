/*
 * Stand-in for the ad service (not rebuilt here): the calls succeed and show no ad.
 */
package com.lanrania.module_ad_switch_manager

import android.app.Activity
import android.view.ViewGroup

object AdShowHelper {
    fun loadHalfInteractionAd(activity: Activity, isVip: Boolean, placement: String) {}

    fun loadBannerAd(activity: Activity, placement: String, isVip: Boolean, container: ViewGroup) {}
}
