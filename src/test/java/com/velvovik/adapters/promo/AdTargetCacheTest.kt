/*
 * Tests AdTargetCache under Robolectric with the shared fixtures. Each test builds targets from
 * JSON settings, fakes finished downloads with completeFile, and then reads back states, result
 * codes and messages. The tests cover kit refresh, how availability gathers entry errors, the
 * screen filter, playable entries, deletion of content and the rule for a complete cache file.
 */
package com.velvovik.adapters.promo

import com.velvovik.adapters.promo.CacheEntry.Companion.FAILED
import com.velvovik.adapters.promo.CacheEntry.Companion.INVALID_OR_DELETED
import com.velvovik.adapters.promo.CacheEntry.Companion.READY
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_ICON
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_PLAYABLE
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_PROMO
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_VIDEO_REWARDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdTargetCacheTest {

    @Before
    fun setUp() {
        useApplication()
    }

    @Test
    fun applyKitRefreshesOncePerCycle() {
        val target = AdTargetCache("com.game", "")
        target.getOrCreateEntry(TYPE_PROMO).state = READY
        target.impressionCaps[0] = 5
        // The first kit drops the ready promo to INVALID_OR_DELETED and resets the cap to
        // Short.MIN_VALUE. A second kit, even one with a new title, is ignored until
        // setNeedsRefresh(true) is called. That later refresh keeps the cap at 5.
        target.applyKit(parse("""{"alias":"com.game","title":"Old"}"""))
        assertEquals(INVALID_OR_DELETED, target.findEntry(TYPE_PROMO)!!.state)
        assertEquals(Short.MIN_VALUE, target.impressionCaps[0])

        target.impressionCaps[0] = 5
        val changed = parse("""{"alias":"com.game","title":"New"}""")
        target.applyKit(changed)
        assertEquals("Old", target.title)
        target.setNeedsRefresh(true)
        target.applyKit(changed)
        assertEquals("New", target.title)
        assertEquals(5.toShort(), target.impressionCaps[0])

        val installed = AdTargetCache("com.installed", "")
        // A target marked installed stays installed through applyKit and answers code 6 rather
        // than 1.
        installed.resetEntries(CacheEntry.NEED_DELETE_DUE_INSTALLED)
        installed.applyKit(changed)
        assertTrue(installed.isAlreadyInstalled)
        assertEquals(6, installed.checkAvailability(TYPE_PROMO, false).code)
    }

    @Test
    fun checkAvailabilityCollectsEntryErrors() {
        val target = target()
        completeFile(target.getOrCreateEntry(TYPE_PROMO))
        val ready = target.checkAvailability(TYPE_PROMO, true)
        assertEquals(1, ready.code)
        assertSame(target, ready.cache)

        target.getOrCreateEntry(TYPE_VIDEO_REWARDED)
        // The video entry exists but has no file. With true, the request fails with code 3 and
        // "Video Not ready". With false, the same request gives 1, so the ready promo alone is
        // enough.
        val notReady = target.checkAvailability(TYPE_PROMO or TYPE_VIDEO_REWARDED, true)
        assertEquals(3 to "Video Not ready", notReady.code to notReady.message)
        assertEquals(1, target.checkAvailability(TYPE_PROMO or TYPE_VIDEO_REWARDED, false).code)

        completeFile(target.getOrCreateEntry(TYPE_ICON))
        // A complete icon on its own still answers 3.
        assertEquals(3, target.checkAvailability(TYPE_ICON, false).code)
        target.findEntry(TYPE_PROMO)!!.state = FAILED
        // With the promo FAILED, the message names the failing entry and its checkStatus text as "
        // Promo Invalid|", and no cache is returned.
        val failed = target.checkAvailability(TYPE_ICON or TYPE_PROMO, false)
        assertEquals(3 to " Promo Invalid|", failed.code to failed.message)
        assertNull(failed.cache)
    }

    @Test
    fun screenSettingLimitsVideoAndPlayableRequests() {
        // Screen 8 means tablet only. The default test device counts as a phone, so the video
        // answers 6, while the promo ignores the screen setting and answers 1.
        val tabletOnly = target("""{"alias":"com.game","title":"Game","screen":8}""")
        completeFile(tabletOnly.getOrCreateEntry(TYPE_PROMO))
        completeFile(tabletOnly.getOrCreateEntry(TYPE_VIDEO_REWARDED))
        assertEquals(6, tabletOnly.checkAvailability(TYPE_VIDEO_REWARDED, false).code)
        assertEquals(1, tabletOnly.checkAvailability(TYPE_PROMO, false).code)

        // Screen 1 means portrait only. The check passes under the default qualifiers and gives 3
        // with "Orientation not supported" after a switch to landscape. Orientation fails with 3,
        // where device type fails with 6.
        val portraitOnly = target("""{"alias":"com.game","suffix":"+2","title":"Game","screen":1}""")
        completeFile(portraitOnly.getOrCreateEntry(TYPE_VIDEO_REWARDED))
        assertEquals(1, portraitOnly.checkAvailability(TYPE_VIDEO_REWARDED, false).code)
        RuntimeEnvironment.setQualifiers("land")
        val landscape = portraitOnly.checkAvailability(TYPE_VIDEO_REWARDED, false)
        assertEquals(3 to "Orientation not supported", landscape.code to landscape.message)
        // A smallest width of 600 dp makes DeviceFilter treat the device as a tablet, so the
        // tablet-only video now passes.
        RuntimeEnvironment.setQualifiers("sw600dp")
        assertEquals(1, tabletOnly.checkAvailability(TYPE_VIDEO_REWARDED, false).code)
    }

    @Test
    fun playableRunsFromItsUrl() {
        val config = parse("""{"alias":"com.game","title":"Game"}""")
        // The playable URL is read from the description field, which getFieldByFlag returns for
        // flag 8.
        config.description = "https://play.example/game.html"
        val playable = AdTargetCache(config)
        val observer = RecordingObserver()
        // Adding an observer starts the load. For a playable with a URL, that load ends READY with
        // no error.
        playable.addObserver(TYPE_PLAYABLE, observer)
        assertEquals(READY to null, observer.next())
        assertEquals(config.description, playable.findEntry(TYPE_PLAYABLE)!!.loadContent(observer))
        assertNull(playable.findEntry(TYPE_PLAYABLE)!!.getFile())

        val noUrl = target()
        // Without a URL, startDownload fails the load, and checkStatus then reports "Invalid".
        noUrl.addObserver(TYPE_PLAYABLE, observer)
        assertEquals(FAILED, observer.next().first)
        val result = noUrl.checkAvailability(TYPE_PLAYABLE, false)
        assertEquals(3 to " Playable Invalid|", result.code to result.message)
    }

    @Test
    fun resetAndExpireDeleteContent() {
        val target = target()
        val icon = completeFile(target.getOrCreateEntry(TYPE_ICON))
        // The installed reset deletes the cached file and marks the target installed. Setting
        // every state to INVALID_OR_DELETED clears that mark again.
        target.resetEntries(CacheEntry.NEED_DELETE_DUE_INSTALLED)
        assertFalse(icon.exists())
        assertTrue(target.isAlreadyInstalled)
        target.setAllStates(INVALID_OR_DELETED)
        assertFalse(target.isAlreadyInstalled)

        val promo = completeFile(target.getOrCreateEntry(TYPE_PROMO))
        // Expiry deletes the files, drops every entry and clears the title.
        target.expireCache()
        assertFalse(promo.exists())
        assertTrue(target.entries.isEmpty())
        assertNull(target.title)
    }

    @Test
    fun cacheIsCompleteOnlyWithDataAndMeta() {
        val target = target()
        val entry = target.getOrCreateEntry(TYPE_PROMO)
        val file = completeFile(entry)
        val meta = File(file.path + ".casMeta")
        assertTrue(CacheEntry.isCacheComplete(file))
        // A meta with Complete set to "0" is not complete. An empty data file is not complete
        // either, and the check deletes its meta. readMeta on a missing file gives an empty map.
        CacheEntry.writeMeta(meta, hashMapOf("Complete" to "0"))
        assertFalse(CacheEntry.isCacheComplete(file))
        file.writeBytes(ByteArray(0))
        assertFalse(CacheEntry.isCacheComplete(file))
        assertFalse(meta.exists())
        assertTrue(CacheEntry.readMeta(meta).isEmpty())

        // A READY entry whose file vanished is loaded again.
        completeFile(entry)
        file.delete()
        // isReady notices the missing file and moves the entry to INVALID_OR_DELETED.
        assertFalse(target.isReady(TYPE_PROMO))
        assertEquals(INVALID_OR_DELETED, entry.state)
    }
}
