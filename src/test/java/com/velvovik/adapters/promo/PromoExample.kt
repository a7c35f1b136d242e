/*
 * Runs the whole flow once and prints each step, doing the mediation SDK's part under Robolectric.
 * It loads the saved cache, parses three settings (the untitled one is refused), downloads an icon
 * and a promo from a local server, and checks availability. It then reports the puzzle's video
 * error, logs a click, opens the banner site and store pages, and finally saves and reloads the
 * cache. It asserts nothing, so the output is read by eye.
 */
package com.velvovik.adapters.promo

import android.content.Context
import android.graphics.Bitmap
import com.cleversolutions.ads.AdType
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_ICON
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_PROMO
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_VIDEO_REWARDED
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * The example: does the mediation SDK's part under Robolectric and prints each result.
 * Run it with `mvn -B -q test -Dtest=PromoExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PromoExample {

    @Test
    fun run() {
        // Log output goes to stdout, and with debug on, logDebug lines show as well.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        CrossPromoManager.contextService = object : ContextService {
            override val contextOrNull: Context get() = app
        }
        CrossPromoManager.debug = true
        CrossPromoManager.loadCache()
        println("Cache loaded: ${CrossPromoManager.cache.apps.size} targets")

        val server = MockWebServer()
        val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // Two responses are queued, one each for the icon and promo requests, served in the order
        // the requests arrive.
        repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(png))) }
        server.start()

        val settings = listOf(
            """{"alias":"com.example.game","title":"<b>Example</b> Game","icon":"${server.url("/icon.png")}",
                "promo":"${server.url("/promo.png")}","banner_url":"game.example.com"}""",
            """{"alias":"com.example.puzzle","suffix":"+1","title":"Puzzle","screen":1}""",
            """{"alias":"com.example.untitled"}"""
        )
        // Settings whose parse throws, such as the one with no title, are printed and dropped.
        val configs = settings.mapNotNull {
            try {
                PromoConfig.parse(MediationInfo(it)).also { config -> println("Parsed ${config.alias}${config.suffix}: ${config.plainTitle}") }
            } catch (e: Exception) {
                println("Settings refused: $e")
                null
            }
        }
        val targets = configs.map { AdTargetCache(it) }
        CrossPromoManager.cache.apps.addAll(targets)

        val game = targets[0]
        val loads = LinkedBlockingQueue<CacheEntry>()
        val observer = object : CacheObserver {
            override fun onLoaded(entry: CacheEntry, error: String?) {
                println("Loaded ${entry.typeName} with state ${entry.state}${error?.let { ", error $it" } ?: ""}")
                loads.add(entry)
            }

            override fun log(message: String) = println("  $message")

            override fun logError(message: String) = println("  Error: $message")
        }
        game.addObserver(TYPE_ICON, observer)
        game.addObserver(TYPE_PROMO, observer)
        // Waits for both loads, at most 30 seconds each, and moves on without failing if one never
        // arrives.
        repeat(2) { loads.poll(30, TimeUnit.SECONDS) }
        val promo = game.findEntry(TYPE_PROMO)!!.loadContent(observer) as? Bitmap
        println("States ${game.entries}, promo bitmap ${promo?.width}x${promo?.height}")
        println("Availability of icon and promo: code ${game.checkAvailability(TYPE_ICON or TYPE_PROMO, true).code}")
        server.shutdown()

        val agent = MediationAgent()
        // The video entry is created with no file, so availability reports it not ready. That code
        // and message then go to reportLoadError as the SDK would send them.
        targets[1].getOrCreateEntry(TYPE_VIDEO_REWARDED)
        val video = targets[1].checkAvailability(TYPE_VIDEO_REWARDED, true)
        println("Availability of the puzzle's video: code ${video.code}, ${video.message}")
        CrossPromoManager.reportLoadError(agent, video.code, video.message, false)
        CrossPromoManager.logCrossPromoEvent(agent, "Example", "Banner", "Click", game.alias)
        // The banner opens the https site from banner_url, and the interstitial opens the store
        // page with a referrer.
        CrossPromoManager.openPromo(app, game, "example", AdType.Banner)
        println("Started ${shadowOf(app).nextStartedActivity.dataString}")
        CrossPromoManager.openPromo(app, game, "example", AdType.Interstitial)
        println("Started ${shadowOf(app).nextStartedActivity.dataString}")

        // Saving runs on the IO thread after the observers are told; wait for it.
        awaitIO()
        // Clearing and reloading shows the saved targets coming back, each with its age raised by
        // the load.
        CrossPromoManager.cache.apps.clear()
        CrossPromoManager.loadCache()
        CrossPromoManager.cache.apps.forEach { println("Restored ${it.alias}${it.suffix} with age ${it.age}: ${it.entries}") }
    }
}
