/*
 * Keeps per-restaurant tutorial completion and plan-offer timing in private shared preferences; an
 * offer is due once the current time reaches the stored next-offer time.
 */
package com.oblavan.app.data

import android.content.Context
import android.content.SharedPreferences

class SaasExperienceStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mirestaurante_saas_experience_v11_1", Context.MODE_PRIVATE)
    private val offerIntervalMillis = 10 * 60 * 1000L

    fun tutorialCompleted(restaurantId: String): Boolean =
        prefs.getBoolean("tutorial_$restaurantId", false)

    fun completeTutorial(restaurantId: String) {
        prefs.edit().putBoolean("tutorial_$restaurantId", true).apply()
    }

    /**
     * A missing key reads as 0, so the first check is due; if scheduled at now=1000, this returns
     * true from 601000.
     */
    fun shouldShowPlanOffer(restaurantId: String, now: Long): Boolean =
        now >= prefs.getLong("next_plan_offer_$restaurantId", 0L)

    fun scheduleNextPlanOffer(restaurantId: String, now: Long) {
        prefs.edit().putLong("next_plan_offer_$restaurantId", now + offerIntervalMillis).apply()
    }

    /**
     * Removing the key makes the next check fall back to 0, so it returns true.
     */
    fun makePlanOfferDueOnEntry(restaurantId: String) {
        prefs.edit().remove("next_plan_offer_$restaurantId").apply()
    }
}
