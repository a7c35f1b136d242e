// Stand-in for the mediation SDK's ad formats (the SDK can't be had here).
package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded
}
