package com.velvovik.adapters.promo

import android.content.res.Configuration

/**
 * Reads a promo's `screen` setting, a set of bits where 0 sets no limit: 1 portrait, 2 landscape,
 * 4 phone, 8 tablet (smallest width of 600 dp or more). A check passes when none of its bits is
 * set, or the device's is. Without a context nothing is filtered.
 */
object DeviceFilter {

    fun isOrientationSupported(screen: Int): Boolean {
        return isSupported(screen, 1 or 2) {
            if (it.orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
        }
    }

    fun isDeviceTypeSupported(screen: Int): Boolean {
        return isSupported(screen, 4 or 8) {
            if (it.smallestScreenWidthDp >= 600) 8 else 4
        }
    }

    /**
     * bits picks which half of screen this check reads. Example: screen 5 (portrait, phone) on a
     * landscape device fails the orientation check, since 5 and 2 is 0.
     */
    private inline fun isSupported(screen: Int, bits: Int, deviceBit: (Configuration) -> Int): Boolean {
        // Example: screen 8 (tablet only) has no orientation bit, so orientation passes.
        if (screen and bits == 0) return true
        val config = CrossPromoManager.contextService?.contextOrNull?.resources?.configuration
            ?: return true
        return screen and deviceBit(config) != 0
    }
}
