/*
 * Runs real downloads through FileDownloader against a MockWebServer. Adding an observer starts
 * the entry's load, and the test then blocks on RecordingObserver.next for the state and error.
 * The tests cover a successful load into file, meta and bitmap, an HTTP failure, offline and
 * refused connections, and an entry with no URL, along with observer removal.
 */
package com.velvovik.adapters.promo

import android.graphics.Bitmap
import com.velvovik.adapters.promo.CacheEntry.Companion.FAILED
import com.velvovik.adapters.promo.CacheEntry.Companion.NETWORK_REQUESTS_TOO_OFTEN
import com.velvovik.adapters.promo.CacheEntry.Companion.NET_ERROR
import com.velvovik.adapters.promo.CacheEntry.Companion.READY
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_ICON
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_PROMO
import com.velvovik.sdk.base.CASHandler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val server = MockWebServer()
    private val observer = RecordingObserver()

    @Before
    fun setUp() {
        useApplication()
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun promoTarget(url: String) =
        target("""{"alias":"com.game","title":"Game","promo":"$url"}""")

    @Test
    fun loadsPromoImageIntoFileAndBitmap() {
        // The image is 7 by 5, so the decoded bitmap's size shows that the stored file was read
        // back.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        val target = promoTarget(server.url("/promo.png").toString())
        target.addObserver(TYPE_PROMO, observer)
        assertEquals(READY to null, observer.next())
        val entry = target.findEntry(TYPE_PROMO)!!
        val file = entry.getFile()!!
        // Both the data file and the .casMeta file that marks it complete exist.
        assertTrue(file.exists() && File(file.path + ".casMeta").exists())
        assertTrue(target.isReady(TYPE_PROMO))
        val bitmap = entry.loadContent(observer) as Bitmap
        assertEquals(7 to 5, bitmap.width to bitmap.height)
        // The download thread saves the cache after telling the observers.
        awaitIO()
        assertTrue(File(RuntimeEnvironment.getApplication().cacheDir, "TargetAdCacheMeta").exists())

        // Once the content is deleted, the file is gone and loadContent gives null.
        entry.deleteContent()
        assertFalse(file.exists())
        assertNull(entry.loadContent(observer))
    }

    @Test
    fun httpErrorFails() {
        server.enqueue(MockResponse().setResponseCode(404))
        promoTarget(server.url("/missing.png").toString()).addObserver(TYPE_PROMO, observer)
        // A non-2xx response leaves the state FAILED with "Response code 404".
        assertEquals(FAILED to "Response code 404", observer.next())
    }

    @Test
    fun networkErrorsAllowALaterTry() {
        // When offline, the load ends NET_ERROR before any request reaches the server.
        CASHandler.networkConnected = false
        val offline = promoTarget(server.url("/promo.png").toString())
        offline.addObserver(TYPE_PROMO, observer)
        assertEquals(NET_ERROR, observer.next().first)
        assertEquals(0, server.requestCount)

        CASHandler.networkConnected = true
        val url = server.url("/promo.png").toString()
        // With the server shut down, the connection is refused and the IOException gives
        // NET_ERROR. An immediate retry answers NETWORK_REQUESTS_TOO_OFTEN.
        server.shutdown()
        val refused = promoTarget(url)
        refused.addObserver(TYPE_PROMO, observer)
        assertEquals(NET_ERROR, observer.next().first)
        refused.addObserver(TYPE_PROMO, observer)
        assertEquals(NETWORK_REQUESTS_TOO_OFTEN, observer.next().first)
    }

    @Test
    fun iconWithoutUrlFailsAndObserversCanLeave() {
        val target = target()
        target.addObserver(TYPE_ICON, observer)
        // The default settings have no icon URL, so the icon load fails. The observer stays
        // registered after the load until it is removed.
        assertEquals(FAILED to "Not supported cache Icon", observer.next())
        assertFalse(target.hasNoObservers)
        target.removeObserver(TYPE_ICON, observer)
        assertTrue(target.hasNoObservers)
        target.addObserver(TYPE_ICON, observer)
        observer.next()
        // removeObserverFromAll removes the observer from every entry of the target.
        target.removeObserverFromAll(observer)
        assertTrue(target.hasNoObservers)
    }
}
