/*
 * Default cache strategy: it maps an entry to a file under the app cache directory, downloads the
 * file on an IO thread, and validates the entry's state against the file and meta data on disk.
 * One instance serves one entry, so the in-flight downloader and the 20-second request throttle
 * are tracked per entry.
 */
package com.velvovik.adapters.promo

import com.velvovik.sdk.base.CASHandler
import java.io.File

open class FileCache : CacheStrategy {

    private var downloader: FileDownloader? = null
    private var nextRequestTime = 0L

    override fun loadContent(target: CacheEntry, logger: CacheLogger): Any? {
        return null
    }

    override fun getCacheFile(target: CacheEntry): File? {
        // Types without an extension here return null without changing the state.
        val ext = when (target.type) {
            CacheEntry.TYPE_ICON -> ".icon"
            CacheEntry.TYPE_PROMO -> ".texture"
            CacheEntry.TYPE_VIDEO_REWARDED -> ".mp4"
            else -> return null
        }

        target.owner?.let { owner ->
            try {
                val rootDir = CrossPromoManager.contextService?.contextOrNull?.cacheDir
                val targetDir = File(rootDir, "/psvtargetadcache/")
                targetDir.mkdirs()
                // A "+0" suffix is dropped: alias "game" with "+0" and a promo entry gives
                // "game.texture", while "+1" gives "game+1.texture".
                val name = "${owner.alias}${if (owner.suffix == "+0") "" else owner.suffix}$ext"
                return File(targetDir, name)
            } catch (e: SecurityException) {
                logError("Get path${e.localizedMessage}")
            } catch (e: Throwable) {
                logError("", e)
            }
        }
        // Reached when the owner is null or building the path threw.
        target.state = CacheEntry.FAILED
        return null
    }

    override fun onLoadFinished(target: CacheEntry, bytes: ByteArray?) {
        downloader = null
    }

    override fun startDownload(target: CacheEntry, logger: CacheLogger) {
        val targetFile = target.getFile()
        if (targetFile == null) {
            target.finishLoad(CacheEntry.FAILED, "Cache path is NULL")
            return
        }
        if (!CASHandler.isNetworkConnected()) {
            target.finishLoad(CacheEntry.NET_ERROR)
            return
        }
        val currentDownloader = downloader
        // A running download is left alone, and this call returns without finishing the load.
        if (currentDownloader != null && !currentDownloader.isDone) {
            logger.log("Cache still loading and wait are done.")
            return
        }
        val now = System.currentTimeMillis()
        if (nextRequestTime > now) {
            target.finishLoad(CacheEntry.NETWORK_REQUESTS_TOO_OFTEN, "Request cannot be so often. Please wait.")
            return
        }
        val owner = target.owner
        if (owner == null) {
            target.finishLoad(CacheEntry.FAILED, "Cache App is NULL")
            return
        }
        // This is set before the URL is resolved, so even an unsupported type starts the 20-second
        // wait. Example: a request at 100000 ms blocks further requests until 120000 ms.
        nextRequestTime = now + 20000
        var url = owner.getFieldByFlag(target.type) ?: ""
        // An empty or "default" URL falls back to a URL built from alias and suffix, with .jpg for
        // promo or .mp4 for video; other types fail.
        if (url.isEmpty() || url == "default") {
            val ext = when (target.type) {
                CacheEntry.TYPE_PROMO -> ".jpg"
                CacheEntry.TYPE_VIDEO_REWARDED -> ".mp4"
                else -> {
                    target.finishLoad(CacheEntry.FAILED, "Not supported cache ${target.typeName}")
                    return
                }
            }
            url = "https://cdn.promo-assets.example/AssetData/HomeVideoAd/${owner.alias}${owner.suffix}$ext"
        }
        if (!url.startsWith("http")) url = "https://$url"
        try {
            CASHandler.postIO(FileDownloader(
                url, targetFile, target, logger
            ).also { downloader = it })
        } catch (e: Throwable) {
            logError("", e)
            target.finishLoad(CacheEntry.FAILED, e.localizedMessage)
            downloader = null
        }
    }

    override fun checkStatus(target: CacheEntry): String? {
        // Only FAILED yields an error text; every other path returns null and may update the
        // state.
        if (target.state == CacheEntry.FAILED) return "Invalid"
        val currentDownloader = downloader
        // While a download runs, the state is left as it is. Otherwise a complete file makes the
        // entry READY, a missing file demotes READY to INVALID_OR_DELETED, and other states stay
        // unchanged.
        if (currentDownloader == null || currentDownloader.isDone) {
            val cacheFile = getCacheFile(target)
            val status = if (cacheFile != null && CacheEntry.isCacheComplete(cacheFile)) {
                CacheEntry.READY
            } else {
                if (target.isReady) {
                    logDebug("validContent: ${target.typeName} set Ready but file not found $cacheFile")
                    CacheEntry.INVALID_OR_DELETED
                } else {
                    return null
                }
            }
            target.state = status
        }
        return null
    }

    override fun deleteCache(target: CacheEntry) {
        try {
            val file = target.getFile()
            if (file != null && file.exists()) {
                logDebug("delete cache ${target.typeName} content: $file")
                file.delete()
            }
        } catch (e: Throwable) {
            logError("delete cached ${target.typeName}", e)
        }
        // The state is reset even if deletion failed or there was no file.
        target.state = CacheEntry.INVALID_OR_DELETED
    }

}
