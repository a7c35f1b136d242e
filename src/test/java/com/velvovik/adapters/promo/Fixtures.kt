package com.velvovik.adapters.promo

import android.app.Application
import android.content.Context
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationInfo
import com.velvovik.sdk.base.CASHandler
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Hands CrossPromoManager this test's application, as the mediation SDK does, with an empty cache. */
fun useApplication(): Application {
    val app = RuntimeEnvironment.getApplication()
    // contextOrNull is a getter, so every read gets this test's application.
    CrossPromoManager.contextService = object : ContextService {
        override val contextOrNull: Context get() = app
    }
    // The manager's state outlives a test, so it is reset here.
    CrossPromoManager.cache.apps.clear()
    CrossPromoManager.noReferrer = false
    CASHandler.networkConnected = true
    return app
}

fun parse(settings: String): PromoConfig = PromoConfig.parse(MediationInfo(settings))

fun target(settings: String = """{"alias":"com.game","title":"Game"}"""): AdTargetCache =
    AdTargetCache(parse(settings)).also { CrossPromoManager.cache.apps.add(it) }

/** Gives the entry a complete cached file, as a finished download leaves it. */
fun completeFile(entry: CacheEntry): File {
    val file = entry.getFile()!!
    file.writeBytes(byteArrayOf(1, 2, 3))
    CacheEntry.writeMeta(File(file.path + ".casMeta"), hashMapOf("Complete" to "1"))
    // The state is set by hand, since no load ran.
    entry.state = CacheEntry.READY
    return file
}

/** Waits until the IO thread has run what was posted before, such as a download and its cache save. */
fun awaitIO() {
    // The await result is ignored: after 30 seconds the test goes on, and its next check fails
    // instead.
    CountDownLatch(1).also { done -> CASHandler.postIO { done.countDown() } }.await(30, TimeUnit.SECONDS)
}

class RecordingObserver : CacheObserver {
    /**
     * Blocking, since onLoaded runs on the download thread.
     */
    private val results = LinkedBlockingQueue<Pair<Int, String?>>()

    /** The state and error of the next finished load. */
    fun next(): Pair<Int, String?> = results.poll(10, TimeUnit.SECONDS) ?: error("No load finished")

    override fun onLoaded(entry: CacheEntry, error: String?) {
        // The state is taken when the load is reported, not when next() reads it.
        results.add(entry.state to error)
    }

    override fun log(message: String) {}

    override fun logError(message: String) {}
}
