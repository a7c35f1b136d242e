package com.velvovik.adapters.promo

/**
 * Receives a load's progress and error lines; FileDownloader and the observers write through it.
 */
interface CacheLogger {
    fun log(message: String)
    fun logError(message: String)
}

/** Told when a load of the entry it observes finishes; error is null on success. */
interface CacheObserver : CacheLogger {
    fun onLoaded(entry: CacheEntry, error: String?)
}
