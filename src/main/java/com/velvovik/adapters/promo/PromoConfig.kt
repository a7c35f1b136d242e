/*
 * Serializable description of one promoted app. Alias and suffix identify the app, the text and
 * media fields feed creatives, and the per-ad-type URLs drive clicks; screen, delay and hits
 * default to 0, 1440 and 1. parse builds one from the mediation settings JSON and throws when a
 * langs list excludes the device language or when alias or title is missing. When the settings are
 * empty, parse returns a shared default instance instead.
 */
package com.velvovik.adapters.promo

import android.os.Build
import android.text.Html

import com.velvovik.mediation.MediationInfo

import java.io.Serializable
import java.util.Locale

import org.json.JSONArray

open class PromoConfig(
    val alias: String,
    val suffix: String
) : Serializable {

    var icon: String? = null
    var title: String? = null
    var promo: String? = null
    var video: String? = null
    var description: String? = null

    var langs: Array<String>? = null

    var bannerUrl: String? = null
    var interUrl: String? = null
    var rewardUrl: String? = null

    var screen = 0
    var delay = 1440
    var hits: Short = 1

    /**
     * Maps a CacheEntry type constant to the field holding that asset; the playable type reads
     * description, and unknown flags give null.
     */
    fun getFieldByFlag(flag: Int): String? {
        return when (flag) {
            CacheEntry.TYPE_ICON -> icon
            CacheEntry.TYPE_PROMO -> promo
            CacheEntry.TYPE_VIDEO_REWARDED -> video
            CacheEntry.TYPE_PLAYABLE -> description
            else -> null
        }
    }

    val plainTitle: String
        get() {
            val title = title
            if (title.isNullOrEmpty()) return ""
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(title).toString()
            }
        }

    companion object {
        /**
         * Every parse call with empty settings returns this same instance, so all callers share
         * its mutable fields.
         */
        private val DEFAULT = PromoConfig("any", "")

        fun getDefault(): PromoConfig = DEFAULT

        fun parse(info: MediationInfo): PromoConfig {
            if (info.settings.isEmpty()) return getDefault()
            val json = info.readSettings()

            json.opt("langs")?.let {
                if (it is JSONArray && it.length() > 0) {
                    val lang = try {
                        Locale.getDefault().language.lowercase(Locale.ENGLISH)
                    } catch (e: Throwable) {
                        logError("Filter creatives by language", e)
                        null
                    }
                    // Without a known device language the creative is not filtered
                    if (lang != null) {
                        var supported = false
                        // Example: langs ["en","de"] on a device whose language is "de" passes,
                        // while on "fr" parse throws.
                        for (index in 0 until it.length()) {
                            if (it.optString(index) == lang) {
                                supported = true
                                break
                            }
                        }
                        if (!supported) {
                            throw Exception("Creative doesn't support $lang language")
                        }
                    }
                }
            }

            val config = PromoConfig(
                json.getString("alias"),
                json.optString("suffix")
            )
            // opt returns null for absent keys, so missing optional fields stay null, whereas
            // getString throws for a missing alias or title.
            config.icon = json.opt("icon")?.toString()

            config.title = json.getString("title")
            config.promo = json.opt("promo")?.toString()
            config.video = json.opt("video")?.toString()
            config.description = json.opt("description")?.toString()

            // Missing numeric keys keep the constructor defaults; hits is narrowed to Short, so
            // values outside its range wrap.
            config.delay = json.optInt("delay", config.delay)
            config.hits = json.optInt("hits", config.hits.toInt()).toShort()

            config.bannerUrl = json.opt("banner_url")?.toString()
            config.interUrl = json.opt("inter_url")?.toString()
            config.rewardUrl = json.opt("reward_url")?.toString()
            config.screen = json.optInt("screen", config.screen)

            return config
        }
    }
}
