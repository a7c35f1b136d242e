package com.velvovik.adapters.promo.views

import android.app.Activity

/**
 * Declared in the manifest with the cross-promo intent filter, so that other apps can tell that
 * this one is installed.
 */
class CrossPromo : Activity()
