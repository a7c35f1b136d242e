package com.velvovik.adapters.promo

import java.io.File

/** How one entry's content is stored, fetched, checked and read back. */
interface CacheStrategy {
    /**
     * PlayableCache returns its URL here and never touches the disk.
     */
    fun loadContent(target: CacheEntry, logger: CacheLogger): Any?
    fun getCacheFile(target: CacheEntry): File?
    fun onLoadFinished(target: CacheEntry, bytes: ByteArray?)
    /**
     * Must end in target.finishLoad, as FileDownloader and PlayableCache both do.
     */
    fun startDownload(target: CacheEntry, logger: CacheLogger)
    /** Gives an error text when the entry can't be used, else null. */
    fun checkStatus(target: CacheEntry): String?
    fun deleteCache(target: CacheEntry)
}
