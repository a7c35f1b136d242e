/*
 * Tests CrossPromoManager's shared entry points under Robolectric. A recording MediationAgent
 * stores each failure callback and analytics event as a list of its arguments. The shadow package
 * manager stands in for installed and queryable apps, and the shadow application records started
 * activities. The cache tests round-trip PromoCache through save and loadCache to watch age,
 * expiry and installed packages.
 */
package com.velvovik.adapters.promo

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import com.cleversolutions.ads.AdType
import com.velvovik.adapters.promo.CacheEntry.Companion.TYPE_PROMO
import com.velvovik.adapters.promo.views.CrossPromo
import com.velvovik.mediation.MediationAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrossPromoManagerTest {

    private lateinit var app: Application

    /**
     * Each override appends its arguments in call order, with analytics params sorted by key as
     * "key=value", so one assertEquals checks a whole sequence.
     */
    private val agent = object : MediationAgent() {
        val calls = ArrayList<List<Any?>>()

        override fun onAdFailedToLoad(error: Int) {
            calls.add(listOf(error))
        }

        override fun onAdFailedToLoad(message: String?, code: Int, delay: Int) {
            calls.add(listOf(message, code, delay))
        }

        override fun logAnalytics(eventName: String, params: Bundle) {
            calls.add(listOf(eventName) + params.keySet().sorted().map { "$it=${params.getString(it)}" })
        }
    }

    @Before
    fun setUp() {
        app = useApplication()
    }

    private fun install(packageName: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })
    }

    /** Makes the package answer the cross-promo intent query only, as a package this app can't see does. */
    @Suppress("DEPRECATION")
    private fun answerIntegrationQuery(packageName: String) {
        // The ResolveInfo is registered both for the bare intent and for the same intent aimed at
        // this package's CrossPromo activity, so either form of the query finds the package.
        val intent = Intent("com.cleversolutions.ads.CrossPromo").addCategory(Intent.CATEGORY_INFO)
        val info = ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = packageName } }
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(intent).setComponent(ComponentName(packageName, CrossPromo::class.java.name)), info
        )
    }

    @Test
    fun reportLoadErrorTakesEachCodesBranch() {
        // The inputs map in order to the expected calls. Code 0 sends the message with code 0 and
        // delay -1. Code 2 uses the int-only callback. Code 3 with an empty message also uses the
        // int-only callback, and with a message sends code 3 and delay -1. Code 4 becomes "The Ad
        // expired" with 1001 and 0. Code 5 keeps the message with code 0 and delay 5000. Code 7
        // sends code 3 and delay 5000. Code 8 becomes the int-only 1004. Code 9 prefixes "9 " to
        // the message.
        listOf(0 to "No fill", 2 to null, 3 to "", 3 to "Not ready", 4 to null, 5 to "Too often", 7 to "Busy", 8 to null, 9 to "timeout")
            .forEach { (code, message) -> CrossPromoManager.reportLoadError(agent, code, message, false) }
        // For code 6 the boolean picks the result: true gives code 3 with a 5000 delay, and false
        // gives code 0 with a 360000 delay.
        CrossPromoManager.reportLoadError(agent, 6, "Installed", true)
        CrossPromoManager.reportLoadError(agent, 6, "Installed", false)
        assertEquals(
            listOf(
                listOf("No fill", 0, -1), listOf(2), listOf(3), listOf("Not ready", 3, -1), listOf("The Ad expired", 1001, 0),
                listOf("Too often", 0, 5000), listOf("Busy", 3, 5000), listOf(1004), listOf("9 timeout", 0, -1),
                listOf("Installed", 3, 5000), listOf("Installed", 0, 360000)
            ),
            agent.calls
        )
    }

    @Test
    fun logCrossPromoEventSendsTheBundle() {
        // An empty content string leaves the "content" key out of the bundle, and a non-empty one
        // adds it.
        CrossPromoManager.logCrossPromoEvent(agent, "model", "Banner", "Click", "")
        CrossPromoManager.logCrossPromoEvent(agent, "model", "Banner", "Show", "com.game")
        assertEquals(
            listOf(
                listOf("CrossPromo", "ad=Banner", "model=model", "state=Click"),
                listOf("CrossPromo", "ad=Banner", "content=com.game", "model=model", "state=Show")
            ),
            agent.calls
        )
    }

    @Test
    fun openPromoStartsSiteOrStorePage() {
        val target = target("""{"alias":"com.game","title":"Game","banner_url":"game.example/site"}""")
        val started = shadowOf(app)
        // A banner with banner_url opens that site, with https added in front of the scheme-less
        // URL.
        CrossPromoManager.openPromo(app, target, "x", AdType.Banner)
        assertEquals("https://game.example/site", started.nextStartedActivity.dataString)

        // An interstitial opens the market page with an encoded referrer that carries the
        // placement "x" and the package as campaign. The intent also carries
        // FLAG_ACTIVITY_NEW_TASK.
        CrossPromoManager.openPromo(app, target, "x", AdType.Interstitial)
        val store = started.nextStartedActivity
        assertEquals(
            "market://details?id=com.game&referrer=utm_source%3DPSVTargetAd%26utm_medium%3Dpsv_x_I_~0" +
                "%26utm_campaign%3Dcom.velvovik.adapters.promo",
            store.dataString
        )
        assertTrue(store.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With noReferrer set, started activities checked, and only an https browser registered,
        // the store link becomes the web page with no referrer.
        CrossPromoManager.noReferrer = true
        started.checkActivities(true)
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).also {
            it.addCategory(Intent.CATEGORY_DEFAULT)
            it.addDataScheme("https")
        })
        CrossPromoManager.openPromo(app, target, "x", AdType.Rewarded)
        assertEquals("https://play.google.com/store/apps/details?id=com.game", started.nextStartedActivity.dataString)
    }

    @Test
    fun isPackageInstalledAsksThePackageManager() {
        install("com.installed")
        // A package this app can only find through the cross-promo query counts as installed, just
        // as one the package manager lists does.
        answerIntegrationQuery("com.visible")
        assertTrue(CrossPromoManager.isPackageInstalled("com.installed"))
        assertTrue(CrossPromoManager.isPackageInstalled("com.visible"))
        assertFalse(CrossPromoManager.isPackageInstalled("com.missing"))
    }

    @Test
    fun savedCacheIsRestoredOlderAndRefreshable() {
        val target = target("""{"alias":"com.game","suffix":"+1","title":"Game"}""")
        completeFile(target.getOrCreateEntry(TYPE_PROMO))
        // After one save and reload, the promo comes back READY with age 1. A kit then resets the
        // age to 0 and sets the new title.
        CrossPromoManager.cache.save()
        CrossPromoManager.cache.apps.clear()
        CrossPromoManager.loadCache()

        val restored = CrossPromoManager.cache.apps.single()
        assertEquals(listOf("com.game", "+1", "[Promo:1]", "1"), listOf(restored.alias, restored.suffix, "${restored.entries}", "${restored.age}"))
        restored.applyKit(parse("""{"alias":"com.game","title":"New"}"""))
        assertEquals("New" to 0, restored.title to restored.age)

        // Four reloads with no kit in between expire the target, which leaves it with no entries
        // and no title.
        repeat(4) {
            CrossPromoManager.cache.save()
            CrossPromoManager.cache.apps.clear()
            CrossPromoManager.loadCache()
        }
        val expired = CrossPromoManager.cache.apps.single()
        assertTrue(expired.entries.isEmpty())
        assertNull(expired.title)
    }

    @Test
    fun restoredInstalledAppsAreSkipped() {
        install("com.installed")
        answerIntegrationQuery("com.visible")
        listOf("com.installed", "com.visible", "com.game").forEach {
            completeFile(target("""{"alias":"$it","title":"Game"}""").getOrCreateEntry(TYPE_PROMO))
        }
        CrossPromoManager.cache.save()
        CrossPromoManager.cache.apps.clear()
        CrossPromoManager.loadCache()
        // The targets whose packages are installed or answer the query are still restored, but
        // they answer 6, while the other answers 1.
        assertEquals(listOf(6, 6, 1), CrossPromoManager.cache.apps.map { it.checkAvailability(TYPE_PROMO, false).code })
    }

    @Test
    fun corruptCacheFileIsDeleted() {
        val file = File(app.cacheDir, "TargetAdCacheMeta")
        // A file that doesn't deserialize is deleted, and the cache stays empty.
        file.writeText("not a cache")
        CrossPromoManager.loadCache()
        assertFalse(file.exists())
        assertTrue(CrossPromoManager.cache.apps.isEmpty())
    }
}
