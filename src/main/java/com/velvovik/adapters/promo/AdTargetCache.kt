/*
 * Holds one promo target's settings, copied from a PromoConfig, plus per-type CacheEntry objects
 * that track downloaded content. applyKit refreshes the settings and periodically invalidates the
 * entries; checkAvailability then judges from the entries and the device whether the target can be
 * used. Because CacheEntry.owner is transient, methods reassign it before querying an entry, since
 * file paths are built from the owner's alias and suffix.
 */
package com.velvovik.adapters.promo

import java.io.Serializable

class AdTargetCache(
    alias: String,
    suffix: String
) : PromoConfig(alias, suffix), Serializable {

    /**
     * Minute number (millis / 60000) of the last reset; 0 means no reset has happened yet.
     */
    private var lastResetMinute = 0L
    var age = 0
    val impressionCaps = ShortArray(3) { Short.MIN_VALUE }
    val entries = ArrayList<CacheEntry>()

    /**
     * applyKit copies the kit only while this is true and then clears it; setNeedsRefresh re-arms
     * it. Transient, so it is not serialized with the object.
     */
    @Transient
    private var needsRefresh = true

    constructor(kit: PromoConfig) : this(kit.alias, kit.suffix) {
        applyKit(kit)
    }

    val hasNoObservers: Boolean
        get() = entries.all {
            it.observers?.run { root == null } ?: true
        }

    val isAlreadyInstalled: Boolean
        get() = entries.firstOrNull()?.run {
            state == CacheEntry.NEED_DELETE_DUE_INSTALLED
        } ?: false

    fun removeObserver(type: Int, observer: CacheObserver) {
        findEntry(type)?.observers?.remove(observer)
    }

    fun removeObserverFromAll(observer: CacheObserver) {
        entries.forEach {
            it.observers?.remove(observer)
        }
    }

    fun applyKit(kit: PromoConfig) {
        if (!needsRefresh) return
        needsRefresh = false
        icon = kit.icon
        title = kit.title
        promo = kit.promo
        video = kit.video
        description = kit.description
        delay = kit.delay
        hits = kit.hits
        langs = kit.langs
        bannerUrl = kit.bannerUrl
        interUrl = kit.interUrl
        rewardUrl = kit.rewardUrl
        screen = kit.screen
        age = 0

        val nowMinute = System.currentTimeMillis() / 60000
        // Reset on first apply or when the delay in minutes has passed
        if (lastResetMinute == 0L || (delay >= 0 && lastResetMinute + delay < nowMinute)) {
            // If already installed - don't reset cache more due we need skip load
            if (!isAlreadyInstalled) {
                setAllStates(CacheEntry.INVALID_OR_DELETED)
            }
            lastResetMinute = nowMinute
            impressionCaps.fill(Short.MIN_VALUE)
            logDebug("Reset impression cap for $alias$suffix")
        }
    }

    fun setNeedsRefresh(refresh: Boolean) {
        needsRefresh = refresh
    }

    fun checkAvailability(types: Int, requiredFullCache: Boolean): LoadResult {
        // Device checks apply only when screen is non-zero and the request includes rewarded video
        // or playable.
        if (screen != 0) {
            if (CrossPromoManager.hasFlag(types, CacheEntry.TYPE_VIDEO_REWARDED)
                || CrossPromoManager.hasFlag(types, CacheEntry.TYPE_PLAYABLE)
            ) {
                if (!DeviceFilter.isDeviceTypeSupported(screen)) {
                    return LoadResult(null, 6, "Device type not supported")
                }
                if (!DeviceFilter.isOrientationSupported(screen)) {
                    return LoadResult(null, 3, "Orientation not supported")
                }
            }
        }
        var msg = " "
        var requested = types
        for (entry in entries) {
            entry.owner = this
            if (entry.state == CacheEntry.NEED_DELETE_DUE_INSTALLED) {
                return LoadResult(null, 6, "Already installed")
            }
            // Example: types ICON|PROMO (3) with an invalid promo clears bit 2 and leaves 1, which
            // is icon only, so the final check fails.
            if (entry.type and requested == entry.type) {
                val error = entry.checkValidity()
                if (!error.isNullOrEmpty()) {
                    msg += "${entry.typeName} $error|"
                    requested = requested and entry.type.inv()
                    continue
                }
                // This check is reached only by entries that passed validation.
                if (requiredFullCache && !entry.isReady) {
                    return LoadResult(null, 3, "${entry.typeName} Not ready")
                }
            }
        }
        // An icon alone does not count as available.
        if (requested == 0 || requested == CacheEntry.TYPE_ICON) {
            logDebug("Invalid cache for $alias$suffix")
            return LoadResult(null, 3, msg)
        }
        return LoadResult(this, 1, "")
    }

    fun addObserver(type: Int, observer: CacheObserver) {
        getOrCreateEntry(type).loadWithObserver(observer)
    }

    fun resetEntries(code: Int) {
        logDebug("Cache deleted and set code $code for $alias$suffix")
        // Keeps at least one entry so the code is still recorded, for example for
        // isAlreadyInstalled.
        if (entries.isEmpty()) {
            entries.add(CacheEntry().apply {
                type = CacheEntry.TYPE_ICON
            })
        }
        entries.fastForEach {
            it.owner = this
            // Skipping entries that already have this code avoids deleting their content twice.
            if (it.state != code) {
                it.deleteContent()
                it.state = code
            }
        }
    }

    fun findEntry(type: Int): CacheEntry? {
        return entries.find { it.type == type }
    }

    fun isReady(type: Int): Boolean {
        // checkValidity may first sync the state with the file on disk.
        return findEntry(type)?.run {
            owner = this@AdTargetCache
            checkValidity()
            isReady
        } ?: false
    }

    fun getOrCreateEntry(type: Int): CacheEntry {
        return (findEntry(type) ?: CacheEntry().apply {
            this.type = type
            entries.add(this)
        }).apply {
            // The owner must be set before checkValidity, because the path depends on it and a
            // null owner marks the entry FAILED.
            owner = this@AdTargetCache
            checkValidity()
        }
    }

    /**
     * Changes only the state codes; unlike resetEntries, no content is deleted.
     */
    fun setAllStates(state: Int) {
        logDebug("Cache state set to code $state for $alias$suffix")
        for (entry in entries) {
            entry.state = state
            entry.owner = this
        }
    }

    /**
     * Clears the copied kit fields except delay, hits and screen, deletes the content of entries
     * not already invalid, and then empties the list.
     */
    fun expireCache() {
        logDebug("Too old cache deleted: $alias$suffix with age $age")
        icon = null
        title = null
        promo = null
        video = null
        description = null
        langs = null
        bannerUrl = null
        interUrl = null
        rewardUrl = null

        for (entry in entries) {
            if (entry.state != CacheEntry.INVALID_OR_DELETED) {
                entry.deleteContent()
                entry.state = CacheEntry.INVALID_OR_DELETED
            }
        }
        entries.clear()
    }

}
