// Stands in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; not served, and
// the ad service cannot be had here): a plain stand-in whose AdView shows a placeholder box with
// the word "Anuncio".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""

    init {
        text = "Anuncio"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(adSize: AdSize) {
        minHeight = (adSize.height * resources.displayMetrics.density).toInt()
    }

    fun loadAd(adRequest: AdRequest) {}

    fun destroy() {}
}

class AdSize private constructor(internal val height: Int) {
    companion object {
        /** The standard banner height of 50 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
