/*
 * Tracks one piece of cached promo content of a given type and its load state, handing file
 * handling, downloads and validation to a strategy chosen by type. Observers register through
 * loadWithObserver and are notified by finishLoad, which then calls
 * CrossPromoManager.cache.save(). Whether a download completed is recorded in a meta file next to
 * the content.
 */
package com.velvovik.adapters.promo

import android.util.Log
import com.velvovik.sdk.base.CASEvent
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class CacheEntry : Serializable {

    companion object {

        const val INVALID_OR_DELETED = 0
        const val READY = 1
        const val FAILED = -1
        const val NET_ERROR = 2
        const val NETWORK_REQUESTS_TOO_OFTEN = 5
        const val NEED_DELETE_DUE_INSTALLED = -2

        const val TYPE_ICON = 1
        const val TYPE_PROMO = 2
        const val TYPE_VIDEO_REWARDED = 4
        const val TYPE_PLAYABLE = 8

        /**
         * Returns an empty map when the file is missing or cannot be read.
         */
        fun readMeta(metaFile: File): HashMap<String, String?> {
            try {
                if (!metaFile.exists()) return HashMap()

                metaFile.inputStream().use { stream ->
                    return ObjectInputStream(stream).readObject() as HashMap<String, String?>
                }
            } catch (e: Throwable) {
                logError("Read Meta file cache", e)
            }
            return HashMap()
        }

        fun writeMeta(metaFile: File, map: HashMap<String, String?>) {
            // An empty map is never written, so any existing file stays untouched.
            if (map.isEmpty()) return
            try {
                ObjectOutputStream(metaFile.outputStream()).use { out ->
                    out.writeObject(map)
                }
            } catch (e: Throwable) {
                logError("Write Meta file cache", e)
            }
        }

        /**
         * Counts as complete only when the content file is non-empty and its meta file, named path
         * + ".casMeta", maps "Complete" to "1"; otherwise a leftover meta file for a missing or
         * empty content file is deleted.
         */
        fun isCacheComplete(cacheFile: File): Boolean {
            try {
                val metaFile = File(cacheFile.path + ".casMeta")
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    val complete = readMeta(metaFile)["Complete"]
                    return complete == "1"
                }
                if (metaFile.exists()) metaFile.delete()
            } catch (e: Throwable) {
                logError("", e)
            }
            return false
        }

    }

    var type = 0
    var state = 0
    @Transient
    var owner: AdTargetCache? = null
    @Transient
    var observers: CASEvent<CacheObserver>? = null
    @Transient
    private var strategy: CacheStrategy? = null

    /**
     * Created lazily per type and kept in a transient field, so it is rebuilt after
     * deserialization; its download and throttle state belongs to this entry only.
     */
    private val strategyInstance: CacheStrategy
        get() {
            return strategy ?: when (type) {
                TYPE_ICON, TYPE_PROMO -> BitmapCache()
                TYPE_PLAYABLE -> PlayableCache()
                else -> FileCache()
            }.also { strategy = it }
        }

    val typeName: String
        get() = when (type) {
            TYPE_ICON -> "Icon"
            TYPE_PROMO -> "Promo"
            TYPE_VIDEO_REWARDED -> "Video"
            TYPE_PLAYABLE -> "Playable"
            else -> type.toString()
        }

    inline val isReady: Boolean
        get() = state == READY

    fun getFile(): File? {
        return strategyInstance.getCacheFile(this)
    }

    fun deleteContent() {
        strategyInstance.deleteCache(this)
    }

    fun loadContent(logger: CacheLogger): Any? {
        return strategyInstance.loadContent(this, logger)
    }

    fun finishLoad(newState: Int, message: String? = null, bytes: ByteArray? = null) {
        // The state is set before the strategy runs because BitmapCache decodes the bytes only
        // when READY; each observer's exception is logged so the remaining observers are still
        // notified.
        state = newState
        strategyInstance.onLoadFinished(this, bytes)
        observers?.fastForEach {
            try {
                it.onLoaded(this, message)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
        }
        CrossPromoManager.cache.save()
    }

    fun loadWithObserver(observer: CacheObserver) {
        val currentObservers = observers
        if (currentObservers == null) {
            observers = CASEvent<CacheObserver>().also { it.add(observer) }
        } else {
            currentObservers.add(observer)
        }
        // Only empty, network-failed or throttled entries start a download; READY, FAILED and
        // installed entries report to the observer at once with a null message. The observer is
        // added first so finishLoad reaches it, even when startDownload fails synchronously.
        if (state == INVALID_OR_DELETED
            || state == NET_ERROR
            || state == NETWORK_REQUESTS_TOO_OFTEN
        ) {
            observer.log("Begin load cache $typeName with state $state")
            strategyInstance.startDownload(this, observer)
        } else {
            observer.log("No need to load Cache $typeName with state $state")
            observer.onLoaded(this, null)
        }
    }

    fun checkValidity(): String? {
        return strategyInstance.checkStatus(this)
    }

    override fun toString(): String {
        return "$typeName:$state"
    }
}
