package com.velvovik.adapters.promo

/** Code 1 carries the ready cache; other codes are load errors, see CrossPromoManager.reportLoadError. */
class LoadResult(
    val cache: AdTargetCache?,
    val code: Int,
    val message: String
)
