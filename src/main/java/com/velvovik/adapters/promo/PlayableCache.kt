/*
 * Serves a playable entry from the URL that its owner's config holds under the playable flag, so
 * nothing goes to disk and there is no file to return. Loading hands back that URL. A download
 * only checks that the URL is present and the network is up before finishing the load. The entry
 * reads as invalid once it has failed or has no URL.
 */
package com.velvovik.adapters.promo

import com.velvovik.sdk.base.CASHandler
import java.io.File

/** A playable runs live in a web view from its URL, so nothing is stored on disk. */
class PlayableCache : CacheStrategy {

    private fun getUrl(target: CacheEntry): String? {
        return target.owner?.getFieldByFlag(CacheEntry.TYPE_PLAYABLE)
    }

    override fun loadContent(target: CacheEntry, logger: CacheLogger): Any? {
        return getUrl(target)
    }

    override fun getCacheFile(target: CacheEntry): File? {
        return null
    }

    override fun onLoadFinished(target: CacheEntry, bytes: ByteArray?) {
    }

    override fun startDownload(target: CacheEntry, logger: CacheLogger) {
        when {
            getUrl(target).isNullOrEmpty() -> target.finishLoad(CacheEntry.FAILED, "Playable has no URL")
            !CASHandler.isNetworkConnected() -> target.finishLoad(CacheEntry.NET_ERROR)
            else -> target.finishLoad(CacheEntry.READY)
        }
    }

    override fun checkStatus(target: CacheEntry): String? {
        return if (target.state == CacheEntry.FAILED || getUrl(target).isNullOrEmpty()) "Invalid" else null
    }

    override fun deleteCache(target: CacheEntry) {
        // There is no stored content to remove, so only the state is reset.
        target.state = CacheEntry.INVALID_OR_DELETED
    }
}
