package com.velvovik.adapters.promo

import android.util.Log

/**
 * Logs whether or not debug is on.
 */
fun logError(message: String, error: Throwable? = null) {
    Log.e("CASTargetAds", "Catched $message", error)
}

/** Logs only while CrossPromoManager.debug is on. */
fun logDebug(message: String) {
    if (CrossPromoManager.debug) Log.d("CASTargetAds", message)
}

/** Iterates by index, without an iterator. */
inline fun <T> List<T>.fastForEach(action: (T) -> Unit) {
    // indices is fixed at the start, so removing items inside action indexes past the end.
    for (index in indices) action(this[index])
}
