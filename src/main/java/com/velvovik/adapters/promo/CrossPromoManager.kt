/*
 * Singleton for the cross-promotion adapter that holds the shared promo cache, the debug and
 * referrer switches, the context source and a lazily built HTTP client. Load failures are turned
 * into agent failure callbacks, and analytics events are sent through the agent as bundles. A tap
 * on a promo first tries the URL for its ad type and falls back to a store listing whose referrer
 * carries a campaign id built from the label, ad type and suffix. loadCache acts only while the
 * cache is empty: it deserializes the saved list, ages each entry, marks installed apps and hands
 * the result to the cache.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.velvovik.adapters.promo.views.CrossPromo
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASAnalytics
import com.cleversolutions.ads.AdType

import java.io.File
import java.io.FileInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object CrossPromoManager {

    val cache = PromoCache()

    var debug: Boolean = false

    var noReferrer: Boolean = false

    var featureFlag: Boolean = false

    var contextService: ContextService? = null

    private var httpClientCache: OkHttpClient? = null

    /**
     * The first read builds a client with 30-second read and connect timeouts, no HTTP cache and
     * redirects followed, stores it in httpClientCache, and later reads reuse that client.
     */
    val httpClient: OkHttpClient
        get() = httpClientCache ?: OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .cache(null)
            .followRedirects(true)
            .followSslRedirects(true)
            .build().also {
                httpClientCache = it
            }

    // Maps internal load error codes to the agent's failure callbacks
    fun reportLoadError(
        agent: MediationAgent,
        errorCode: Int,
        errorMessage: String?,
        onAgentSetup: Boolean
    ) {
        // Code 0, code 3 with a non-empty message, and unknown codes fall through to the
        // two-argument callback at the end; every other listed code returns its own callback
        // directly.
        var code = errorCode
        val message: String? = when (errorCode) {
            0 -> errorMessage

            2 -> return agent.onAdFailedToLoad(2)

            3 ->
                if (errorMessage.isNullOrEmpty()) {
                    return agent.onAdFailedToLoad(3)
                } else {
                    errorMessage
                }

            4 -> {
                return agent.onAdFailedToLoad("The Ad expired", 1001, 0)
            }

            5 -> {
                return agent.onAdFailedToLoad(errorMessage, 0, 5000)
            }

            6 -> {
                // Code 6 picks its callback arguments from onAgentSetup: true passes (3, 5000) and
                // false passes (0, 360000).
                if (onAgentSetup)
                    return agent.onAdFailedToLoad(errorMessage, 3, 5000)
                else
                    return agent.onAdFailedToLoad(errorMessage, 0, 360000)
            }

            7 -> {
                return agent.onAdFailedToLoad(errorMessage, 3, 5000)
            }

            8 -> return agent.onAdFailedToLoad(1004)

            else -> {
                // Unknown codes are reported as code 0 with the original code prefixed to the
                // text, so 9 with message "timeout" becomes "9 timeout".
                code = 0
                "$errorCode $errorMessage"
            }
        }
        agent.onAdFailedToLoad(message, code)
    }

    fun logCrossPromoEvent(
        agent: MediationAgent,
        modelName: String,
        type: String,
        state: String,
        content: String?
    ) {
        val params = Bundle()
        params.putString("model", modelName)
        params.putString("ad", type)
        params.putString("state", state)
        // Null and empty content both leave the key out of the bundle.
        if (!content.isNullOrEmpty()) {
            params.putString("content", content)
        }
        agent.logAnalytics(CASAnalytics.eventNameForCrossPromo, params)
    }

    fun openPromo(context: Context, app: AdTargetCache, label: String, adType: AdType) {
        // Banner, interstitial and rewarded each use their own URL; other ad types, an empty URL
        // or a failed launch all fall back to the store listing.
        val website: String? = when (adType) {
            AdType.Banner -> app.bannerUrl
            AdType.Interstitial -> app.interUrl
            AdType.Rewarded -> app.rewardUrl
            else -> null
        }
        if (website.isNullOrEmpty() || !openUrl(context, website)) {
            openStore(context, app.alias, buildCampaignId(label, adType, app))
        }
    }

    private fun buildCampaignId(label: String, type: AdType, app: AdTargetCache): String {
        val typeIdentifier = when (type) {
            AdType.Interstitial -> "_I"
            AdType.Rewarded -> "_R"
            AdType.Banner -> "_B"
            else -> "_U"
        }
        val suffix = if (app.suffix.isEmpty()) "~0" else app.suffix
        // Example: label "home", Rewarded and an empty suffix give "psv_home_R_~0".
        return "psv_${label}${typeIdentifier}_${suffix}"
    }

    /**
     * Returns true if the package manager knows the package, or on Android 10+ if an activity of
     * that package answers the promo info intent aimed at its CrossPromo class; a missing context
     * or any thrown error gives false.
     */
    fun isPackageInstalled(bundle: String): Boolean {
        try {
            val packageManager = contextService?.contextOrNull?.packageManager
                ?: return false
            // A package this app can't see throws here, and the intent below may still find it.
            val packageInfo = runCatching { packageManager.getPackageInfo(bundle, 0) }.getOrNull()
            if (packageInfo != null) return true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val integrationCheck = Intent("com.cleversolutions.ads.CrossPromo")
                integrationCheck.addCategory(Intent.CATEGORY_INFO)
                integrationCheck.component =
                    ComponentName(bundle, CrossPromo::class.java.name)
                for (resolveInfo in packageManager.queryIntentActivities(integrationCheck, 0)) {
                    val activityInfo = resolveInfo.activityInfo
                    if (activityInfo != null &&
                        activityInfo.packageName == bundle
                    ) return true
                }
            }
        } catch (ignored: Throwable) {
        }
        return false
    }

    private fun openStore(context: Context, bundle: String, campaign: String) {
        val packageName = context.applicationContext.packageName
        // The referrer value is percent-encoded by hand (%3D for "=", %26 for "&") so it stays
        // inside one query parameter; with noReferrer set, only the bare package id is sent.
        val storeQuery = StringBuilder(bundle)
        if (!noReferrer) {
            storeQuery.append("&referrer=")
                .append("utm_source")
                .append("%3D")
                .append("PSVTargetAd")
            if (campaign.isNotEmpty()) {
                storeQuery.append("%26")
                    .append("utm_medium")
                    .append("%3D")
                    .append(campaign)
            }
            if (!packageName.isNullOrEmpty()) {
                storeQuery.append("%26")
                    .append("utm_campaign")
                    .append("%3D")
                    .append(packageName)
            }
        }

        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$storeQuery")
            )

            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, null)
        } catch (activityError: ActivityNotFoundException) {
            openUrl(
                context,
                "https://play.google.com/store/apps/details?id=$storeQuery"
            )
        }
    }

    private fun openUrl(context: Context, url: String): Boolean {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    if (url.startsWith("http")) url else "https://$url"
                )
            )

            if (context !is Activity)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, null)
            return true
        } catch (error: Throwable) {
            logError("", error)
        }
        return false
    }

    /**
     * Two passes mark installed targets with NEED_DELETE_DUE_INSTALLED. On Android 10+, each
     * activity answering the promo info intent is matched by package to an alias. Then each app
     * whose isAlreadyInstalled is false is checked with getPackageInfo, which throws for unknown
     * packages.
     */
    private fun skipInstalledApps(list: ArrayList<AdTargetCache>) {
        if (list.isEmpty()) return
        val packageManager = contextService?.contextOrNull?.packageManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val integrationCheck = Intent("com.cleversolutions.ads.CrossPromo")
                integrationCheck.addCategory(Intent.CATEGORY_INFO)
                for (resolveInfo in packageManager.queryIntentActivities(integrationCheck, 0)) {
                    val packageName = resolveInfo.activityInfo?.packageName ?: continue
                    for (app in list) if (packageName == app.alias) {
                        logDebug("App already installed and skipped: ${app.alias}${app.suffix}")
                        app.resetEntries(CacheEntry.NEED_DELETE_DUE_INSTALLED)
                        break
                    }
                }
            }
        } catch (error: Throwable) {
            logError("Query intent activities failed", error)
        }
        for (app in list) {
            if (!app.isAlreadyInstalled) try {
                packageManager.getPackageInfo(app.alias, 0)
                logDebug("App already installed and skipped: ${app.alias}${app.suffix}")
                app.resetEntries(CacheEntry.NEED_DELETE_DUE_INSTALLED)
            } catch (ignored: Throwable) {
            }
        }
    }

    fun hasFlag(value: Int, flag: Int): Boolean {
        // True only when every bit of flag is set in value: value 6 with flag 2 gives true, but
        // with flag 3 gives false. A flag of 0 always gives true.
        return (value and flag) == flag
    }

    fun loadCache() {
        // A second call after the cache is filled only logs and returns.
        if (cache.apps.isNotEmpty()) {
            logDebug("You call initialization when sdk ready")
            return
        }
        val cacheDir = contextService?.contextOrNull?.cacheDir
            ?: return
        val fileInput = File(cacheDir, "TargetAdCacheMeta")
        try {
            if (!fileInput.exists()) return
            // A file that does not hold an ArrayList yields null and stops the load; elements that
            // are not AdTargetCache are dropped below.
            val result = FileInputStream(fileInput).use { stream ->
                ObjectInputStream(stream).readObject() as? ArrayList<*>
            } ?: return
            val list = ArrayList<AdTargetCache>()
            result.forEach {
                if (it is AdTargetCache) {
                    list.add(it)
                }
            }
            // Each load raises every entry's age by one. Once age passes 3 the entry is expired;
            // otherwise entries already marked installed have all their states set to
            // INVALID_OR_DELETED.
            list.forEach { app ->
                app.age++
                app.setNeedsRefresh(true)
                if (app.age > 3)
                    app.expireCache()
                else {
                    if (app.isAlreadyInstalled)
                        app.setAllStates(CacheEntry.INVALID_OR_DELETED)

                    logDebug("Read cache of ${app.alias}${app.suffix}")
                }
            }
            skipInstalledApps(list)
            cache.restore(list)
        } catch (error: InvalidClassException) {
            Log.e("CASTargetAds", "Load local data ${error.localizedMessage}")
        } catch (error: Throwable) {
            logError("load local data", error)
            fileInput.delete()
        }
    }
}
