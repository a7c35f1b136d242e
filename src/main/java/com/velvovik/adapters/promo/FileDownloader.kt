package com.velvovik.adapters.promo

import okhttp3.Request
import java.io.File
import java.io.IOException

/** Fetches url into file, with the meta that marks it complete, and finishes the target's load. */
class FileDownloader(
    private val url: String,
    private val file: File,
    private val target: CacheEntry,
    private val logger: CacheLogger
) : Runnable {

    /**
     * Set on the download thread and read from others.
     */
    @Volatile
    var isDone = false
        private set

    override fun run() {
        logger.log("Load ${target.typeName} from $url")
        // Starts as FAILED, so a non-2xx response or an unexpected throwable finishes as FAILED.
        var state = CacheEntry.FAILED
        var message: String? = null
        var bytes: ByteArray? = null
        try {
            val request = Request.Builder().url(url).build()
            CrossPromoManager.httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The whole body is held in memory; it goes both to the file and to
                    // finishLoad.
                    val body = response.body!!.bytes()
                    val metaFile = File(file.path + ".casMeta")
                    // The old meta goes before the file is written, so a partial file never has one.
                    metaFile.delete()
                    file.writeBytes(body)
                    // The meta is written last, so only a fully written file is marked complete.
                    CacheEntry.writeMeta(metaFile, hashMapOf("Complete" to "1"))
                    bytes = body
                    state = CacheEntry.READY
                } else {
                    message = "Response code ${response.code}"
                }
            }
        } catch (e: IOException) {
            // IO failures are kept apart from FAILED; DownloadTest expects a later try after
            // NET_ERROR.
            state = CacheEntry.NET_ERROR
            message = e.toString()
        } catch (e: Throwable) {
            logError("Load ${target.typeName} $url", e)
            message = e.toString()
        }
        // Set before finishLoad, so observers told there already see the downloader as done.
        isDone = true
        target.finishLoad(state, message, bytes)
    }
}
