/*
 * Tests PromoConfig.parse on MediationInfo settings. The tests cover required and optional fields
 * with their defaults, the refusals for a missing title or an unmatched language, and the shared
 * default for empty settings.
 */
package com.velvovik.adapters.promo

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PromoConfigTest {

    @Test
    fun parsesRequiredAndOptionalFields() {
        val config = parse(
            """{"alias":"com.game","suffix":"+1","title":"<b>Big</b> Game","icon":"i.png",
            "promo":"p.jpg","video":"v.mp4","description":"d.html","delay":60,"hits":3,"banner_url":"b.example",
            "inter_url":"i.example","reward_url":"r.example","screen":5}"""
        )
        assertEquals("com.game+1", config.alias + config.suffix)
        assertEquals("Big Game", config.plainTitle)
        // Flags 1, 2, 4 and 8 give the icon, promo, video and description fields. The combined
        // flag 3 gives null.
        assertEquals(listOf("i.png", "p.jpg", "v.mp4", "d.html", null), listOf(1, 2, 4, 8, 3).map(config::getFieldByFlag))
        assertEquals(listOf(60, 3, 5), listOf(config.delay, config.hits.toInt(), config.screen))
        assertEquals(listOf("b.example", "i.example", "r.example"), listOf(config.bannerUrl, config.interUrl, config.rewardUrl))

        val plain = parse("""{"alias":"com.game","title":"Game"}""")
        // With only alias and title given, delay defaults to 1440, hits to 1 and screen to 0,
        // which means no screen limit.
        assertEquals(listOf(1440, 1, 0), listOf(plain.delay, plain.hits.toInt(), plain.screen))
        assertNull(plain.icon)
    }

    @Test
    fun missingTitleOrLanguageThrows() {
        assertThrows(JSONException::class.java) { parse("""{"alias":"com.game"}""") }
        val language = Locale.getDefault().language
        // A langs list without the device language is refused. A list that contains it parses.
        assertThrows(Exception::class.java) {
            parse("""{"alias":"com.game","title":"Game","langs":["x$language"]}""")
        }
        assertEquals("Game", parse("""{"alias":"a","title":"Game","langs":["xx","$language"]}""").title)
    }

    @Test
    fun emptySettingsGiveTheSharedDefault() {
        // Empty settings return the very same default instance.
        assertSame(PromoConfig.getDefault(), parse(""))
    }
}
