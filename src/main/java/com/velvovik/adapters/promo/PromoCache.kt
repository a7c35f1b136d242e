/*
 * Holds the in-memory target list and writes a copy of it with Java serialization. Save is
 * synchronized on this instance, so two saves never interleave, and it does nothing when no
 * context is available.
 */
package com.velvovik.adapters.promo

import java.io.File
import java.io.ObjectOutputStream

/** The known targets, saved to the cache dir's "TargetAdCacheMeta" that CrossPromoManager.loadCache reads. */
class PromoCache {

    val apps = ArrayList<AdTargetCache>()

    fun restore(list: ArrayList<AdTargetCache>) {
        apps.addAll(list)
    }

    @Synchronized
    fun save() {
        val cacheDir = CrossPromoManager.contextService?.contextOrNull?.cacheDir ?: return
        try {
            ObjectOutputStream(File(cacheDir, "TargetAdCacheMeta").outputStream()).use {
                it.writeObject(ArrayList(apps))
            }
        } catch (e: Throwable) {
            logError("Save cache", e)
        }
    }
}
