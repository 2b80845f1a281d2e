// Part of the commercial backend's replacement (see BackendServer.kt): the super admin's platform
// (users, plans, licences, complimentary and demo access) and Google Play, whose servers cannot be
// reached here: a purchase cannot be verified, so verification refuses and nothing is granted.
package backend

import com.google.firebase.auth.FirebaseAuth
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserRole

/**
 * Answers the Google Play and super-admin actions: refresh only needs a signed-in, active user,
 * and the other platform actions need SUPER_ADMIN before they change users, plan documents or a
 * restaurant's licence fields, each answering an empty map. A licence runs days × 86,400,000 ms
 * from now, so 30 days ends 2,592,000,000 ms later, and a trial sets both currentPeriodEnd and
 * trialEndsAt; licence, complimentary and demo changes are each passed to Accounts.event.
 */
object Platform {
    fun answer(call: Call): Map<String, Any?>? {
        when (call.action) {
            "verifyGooglePlaySubscription" -> {
                call.requireRole(UserRole.ADMIN)
                throw IllegalStateException("No se pudo verificar la compra con Google Play")
            }
            "refreshGooglePlaySubscription" -> return emptyMap<String, Any?>().also { call.user }
            "setPlatformUserEnabled", "resetPlatformUserPin", "updateSubscriptionPlan", "setRestaurantLicense",
            "grantComplimentaryAccess", "activateDemoAccess" -> call.requireRole(UserRole.SUPER_ADMIN)
            else -> return null
        }
        val now = now()
        when (call.action) {
            "setPlatformUserEnabled", "resetPlatformUserPin" -> {
                val target = requireNotNull(users.document(call.text("uid")).get().result.data) { "Usuario no encontrado" }
                require(target["role"] != UserRole.SUPER_ADMIN.name) { "La cuenta propietaria se administra desde Seguridad" }
                if (call.action == "setPlatformUserEnabled") {
                    Accounts.setActive(call.text("uid"), target["restaurantId"] as? String, call.flag("enabled"))
                } else {
                    require(call.text("temporaryPin").matches(Regex("\\d{5,12}"))) { "El PIN temporal debe tener entre 5 y 12 números" }
                    FirebaseAuth.getInstance().addAccount(call.text("uid"), email(target), AuthRepository.firebasePassword(call.text("temporaryPin")))
                }
            }
            "updateSubscriptionPlan" -> {
                val plan = SubscriptionPlan.valueOf(call.text("plan"))
                db.collection("subscriptionPlans").document(plan.name).set(call.data)
            }
            "setRestaurantLicense" -> {
                val id = call.text("restaurantId")
                val doc = restaurant(id).get().result
                require(doc.exists()) { "Restaurante no encontrado" }
                val days = call.number("days").toInt()
                require(days in 1..366) { "La vigencia debe estar entre 1 y 366 días" }
                require(call.number("amount") in 0.0..10000.0) { "El importe de la transferencia no es válido" }
                val plan = SubscriptionPlan.valueOf(call.text("plan")).name
                val status = LicenseStatus.valueOf(call.text("status")).name
                val manual = call.flag("manualControl")
                restaurant(id).update(mapOf(
                    "plan" to plan, "licenseStatus" to status, "accessEnabled" to call.flag("enabled"), "currentPeriodStart" to now,
                    "currentPeriodEnd" to now + days * 86_400_000L, "licenseUpdatedAt" to now,
                    "licenseManagedBy" to if (manual) "MANUAL" else "GOOGLE_PLAY", "licenseManualOverride" to manual
                ))
                if (call.flag("recordPayment")) {
                    db.collection("subscriptionPayments").document(newId()).set(mapOf(
                        "restaurantId" to id, "restaurantName" to doc.getString("name"), "plan" to plan, "provider" to "MANUAL",
                        "status" to "APPROVED", "amount" to call.number("amount"), "providerTransactionId" to call.text("reference"),
                        "createdAt" to now, "approvedAt" to now
                    ))
                }
                Accounts.event(call, "LICENSE_UPDATED", "Licencia actualizada", "$plan · $status · $days días", id)
            }
            "grantComplimentaryAccess" -> {
                val id = call.text("restaurantId")
                val plan = SubscriptionPlan.valueOf(call.text("plan"))
                require(plan != SubscriptionPlan.FREE) { "Selecciona Standard, Medio o Premium para la prueba gratuita" }
                val days = call.number("days").toInt()
                require(days == 15 || days == 30) { "El periodo gratuito debe ser de 15 o 30 días" }
                require(restaurant(id).get().result.exists()) { "Restaurante no encontrado" }
                restaurant(id).update(trial(plan, now, days * 86_400_000L) + mapOf("licenseManagedBy" to "MANUAL", "licenseManualOverride" to true))
                Accounts.event(call, "COMPLIMENTARY_ACCESS", "Acceso sin costo", "${plan.name} por $days días", id)
            }
            "activateDemoAccess" -> {
                val id = call.text("restaurantId")
                require(restaurant(id).get().result.getBoolean("isDemo") == true) { "Solo el restaurante demo tiene acceso de demostración" }
                BackendServer.resetDemo()
                restaurant(id).update(trial(SubscriptionPlan.PREMIUM, now, 21_600_000L))
                Accounts.event(call, "DEMO_ACTIVATED", "Demo activada", "Acceso Premium por 6 horas", id)
            }
        }
        return emptyMap()
    }

    private fun trial(plan: SubscriptionPlan, now: Long, length: Long) = mapOf(
        "plan" to plan.name, "licenseStatus" to LicenseStatus.TRIAL.name, "accessEnabled" to true, "currentPeriodStart" to now,
        "currentPeriodEnd" to now + length, "trialEndsAt" to now + length, "licenseUpdatedAt" to now
    )
}
