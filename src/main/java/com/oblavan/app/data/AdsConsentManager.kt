package com.oblavan.app.data

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Ad consent state for the Free plan banner. No consent form is served here, so ads may be
 * requested and there are no privacy options to show.
 */
object AdsConsentManager {
    val canRequestAds: StateFlow<Boolean> = MutableStateFlow(true)
    val privacyOptionsRequired: StateFlow<Boolean> = MutableStateFlow(false)

    fun showPrivacyOptions(activity: Activity) = Unit
}
