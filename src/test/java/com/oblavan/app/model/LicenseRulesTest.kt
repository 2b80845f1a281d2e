/*
 * Pins the licence rules at a fixed instant. A trial or a paid period grants its plan only before
 * its end time, and status and flags decide whether access is allowed. The catalog test checks
 * which features each subscription plan switches on.
 */
package com.oblavan.app.model

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.oblavan.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    /**
     * A fixed instant makes the boundary checks at now + 1, now + 5 and now + 10 exact.
     */
    private val now = 1_000_000_000L

    @Test fun trialGivesItsPlanUntilItEnds() {
        val trial = RestaurantLicense(plan = SubscriptionPlan.PREMIUM, status = LicenseStatus.TRIAL, trialEndsAt = now + 1)
        assertEquals(SubscriptionPlan.PREMIUM, trial.effectivePlan(now))
        assertTrue(trial.allowsAccess(now))
        // The trial end is exclusive: at trialEndsAt itself the effective plan is already FREE.
        assertEquals(SubscriptionPlan.FREE, trial.effectivePlan(now + 1))
        // A trial with no end at all counts as expired.
        assertFalse(trial.copy(trialEndsAt = 0L).isPremiumTrial(now))
    }

    @Test fun paidPeriodCountsOnlyWhileActiveAndRunning() {
        val paid = RestaurantLicense(plan = SubscriptionPlan.INTERMEDIATE, status = LicenseStatus.ACTIVE, currentPeriodEnd = now + 10)
        assertEquals(SubscriptionPlan.INTERMEDIATE, paid.effectivePlan(now))
        // The period end is exclusive as well. A zero end or a status other than ACTIVE also falls
        // back to FREE.
        assertEquals(SubscriptionPlan.FREE, paid.effectivePlan(now + 10))
        assertEquals(SubscriptionPlan.FREE, paid.copy(currentPeriodEnd = 0L).effectivePlan(now))
        assertEquals(SubscriptionPlan.FREE, paid.copy(status = LicenseStatus.EXPIRED).effectivePlan(now))
    }

    @Test fun suspendedKeepsPlanButIsDeniedAccess() {
        val suspended = RestaurantLicense(plan = SubscriptionPlan.PREMIUM, status = LicenseStatus.SUSPENDED)
        // The plan is kept while suspended, but access is refused; so is access while past due or
        // when accessEnabled is false, even if the status is ACTIVE.
        assertEquals(SubscriptionPlan.PREMIUM, suspended.effectivePlan(now))
        assertFalse(suspended.allowsAccess(now))
        assertFalse(RestaurantLicense(status = LicenseStatus.PAST_DUE).allowsAccess(now))
        assertFalse(RestaurantLicense(status = LicenseStatus.ACTIVE, accessEnabled = false).allowsAccess(now))
    }

    @Test fun demoLicenceNeedsARunningTrial() {
        val demo = RestaurantLicense(isDemo = true, status = LicenseStatus.TRIAL, trialEndsAt = now + 5)
        assertTrue(demo.allowsAccess(now))
        // A demo licence allows access only during a running trial; an ACTIVE status with a
        // running paid period still denies it.
        assertFalse(demo.allowsAccess(now + 5))
        assertFalse(demo.copy(status = LicenseStatus.ACTIVE, currentPeriodEnd = now + 5).allowsAccess(now))
    }

    @Test fun catalogFlagsPerPlan() {
        val free = SubscriptionCatalog.definition(SubscriptionPlan.FREE)
        assertFalse(free.printingEnabled || free.userManagementEnabled || free.customerManagementEnabled || free.extendedReportsEnabled)
        assertFalse(free.deliveryEnabled || free.internalChatEnabled || free.sriInvoicingEnabled)
        val medio = SubscriptionCatalog.definition(SubscriptionPlan.INTERMEDIATE)
        assertTrue(medio.deliveryEnabled && medio.pedidosYaEnabled && medio.wifiPrintingEnabled)
        assertTrue(medio.sriInvoicingEnabled && medio.payPhoneTapEnabled)
        assertFalse(medio.driveBackupEnabled || medio.whatsappAiEnabled || medio.internalChatEnabled)
        val premium = SubscriptionCatalog.definition(SubscriptionPlan.PREMIUM)
        assertTrue(premium.driveBackupEnabled && premium.whatsappAiEnabled && premium.internalChatEnabled)
        assertTrue(premium.printingEnabled && premium.sriInvoicingEnabled)
    }

    /**
     * Checks that app resources resolve under Robolectric.
     */
    @Test fun appResourcesAreLoaded() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("OblaVan", context.getString(R.string.app_name))
    }
}
