/*
 * Decides, for a given time, whether a restaurant's trial is running, how long remains, which plan
 * applies and whether access is granted; trial checks feed both plan and access.
 */
package com.oblavan.app.model

data class RestaurantLicense(
    val restaurantId: String = "",
    val restaurantCode: String = "",
    val restaurantName: String = "",
    val ownerEmail: String = "",
    val plan: SubscriptionPlan = SubscriptionPlan.PREMIUM,
    val status: LicenseStatus = LicenseStatus.TRIAL,
    val accessEnabled: Boolean = true,
    val currentPeriodStart: Long = 0L,
    val currentPeriodEnd: Long = 0L,
    /** Fin real del periodo de prueba. Si falta, se usa currentPeriodEnd. */
    val trialEndsAt: Long = 0L,
    val updatedAt: Long = 0L,
    val isDemo: Boolean = false,
    val managedBy: PaymentProvider = PaymentProvider.GOOGLE_PLAY,
    val manualOverride: Boolean = false,
) {
    /**
     * A zero currentPeriodEnd counts as no paid period, so an ACTIVE status alone grants nothing.
     */
    private fun paidPeriodIsActive(now: Long): Boolean =
        status == LicenseStatus.ACTIVE && currentPeriodEnd > 0 && now < currentPeriodEnd

    fun isPremiumTrial(now: Long = System.currentTimeMillis()): Boolean {
        val trialEnd = trialEndsAt.takeIf { it > 0L } ?: currentPeriodEnd
        return accessEnabled && status == LicenseStatus.TRIAL && trialEnd > now
    }

    fun trialRemainingMillis(now: Long = System.currentTimeMillis()): Long {
        val trialEnd = trialEndsAt.takeIf { it > 0L } ?: currentPeriodEnd
        // Returns zero outside a trial; for example, trialEnd 5000 and now 2000 gives 3000.
        return if (isPremiumTrial(now)) (trialEnd - now).coerceAtLeast(0L) else 0L
    }

    fun effectivePlan(now: Long = System.currentTimeMillis()): SubscriptionPlan =
        when {
            isPremiumTrial(now) -> plan
            paidPeriodIsActive(now) -> plan
            // Suspended or past-due licences keep their plan here, though allowsAccess denies
            // them; any other lapsed case drops to FREE.
            status in setOf(LicenseStatus.SUSPENDED, LicenseStatus.PAST_DUE) -> plan
            else -> SubscriptionPlan.FREE
        }

    /**
     * Demo licences get access only during a running trial.
     */
    fun allowsAccess(now: Long = System.currentTimeMillis()): Boolean =
        accessEnabled &&
            status !in setOf(LicenseStatus.SUSPENDED, LicenseStatus.PAST_DUE) &&
            (!isDemo || isPremiumTrial(now))
}
