/*
 * Extends the file cache for image entries by keeping the decoded Bitmap behind a SoftReference,
 * so the garbage collector may drop it and loadContent then decodes it again from the cache file.
 */
package com.velvovik.adapters.promo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.lang.ref.SoftReference

class BitmapCache : FileCache() {

    private var bitmapRef: SoftReference<Bitmap>? = null

    override fun loadContent(target: CacheEntry, logger: CacheLogger): Any? {
        // Decodes from disk only when no bitmap is held or the held one was reclaimed.
        var content = bitmapRef?.get()
        if (content == null) {
            // Load bitmap content from file in memory
            val file = getCacheFile(target)
            if (file != null && file.exists()) {
                val error = try {
                    val options = BitmapFactory.Options()
                    file.inputStream().use { imgStream ->
                        content = BitmapFactory.decodeStream(imgStream, null, options)
                    }
                    if (content == null) {
                        logger.logError("${target.typeName} Bitmap load in memory failed ${file.absolutePath}")
                    } else {
                        logger.log("${target.typeName} Bitmap load in memory successes ${file.absolutePath}")
                        bitmapRef = SoftReference(content)
                    }
                    // Returns null when decoding yields nothing; the logging after the catch runs
                    // only when an exception was thrown.
                    return content
                } catch (e: Throwable) {
                    e
                }
                logError("Create ${target.typeName} bitmap ${file.absolutePath}", error)
            }
        }
        return content
    }

    override fun onLoadFinished(target: CacheEntry, bytes: ByteArray?) {
        // Create bitmap instance in memory only when content ready and download completed.
        if (target.isReady && bytes != null) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    bitmapRef = SoftReference(bitmap)
                }
            } catch (e: Throwable) {
                logError("Create ${target.typeName} bitmap", e)
            }
        }
        // super clears the downloader, which marks the download as finished for FileCache.
        super.onLoadFinished(target, bytes)
    }

    override fun deleteCache(target: CacheEntry) {
        // Drops the in-memory bitmap before the file is deleted, so a stale image is not returned.
        bitmapRef = null
        super.deleteCache(target)
    }

}
