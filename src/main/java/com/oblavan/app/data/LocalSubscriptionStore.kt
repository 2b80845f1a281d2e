/*
 * Keeps the subscription platform's data (plan definitions, restaurant accounts with their
 * licenses, subscription payments and activity events) as JSON array strings inside one private
 * SharedPreferences file. Each list is read by a load function that rebuilds model objects with
 * per-field fallbacks, and written whole by a matching save function, so an update means load,
 * change and save the full list. Construction seeds a demo restaurant and the default catalog on
 * first use, then runs flag-guarded one-time migrations in a fixed order. The private array, put
 * and enum helpers hold all JSON parsing, writing and enum lookup.
 */
package com.oblavan.app.data

import android.content.Context
import android.content.SharedPreferences
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.PaymentProvider
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.PlatformActivityEvent
import com.oblavan.app.model.RestaurantAccount
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.SubscriptionCatalog
import com.oblavan.app.model.SubscriptionPayment
import com.oblavan.app.model.SubscriptionPaymentStatus
import com.oblavan.app.model.SubscriptionPlan
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every public load or save call goes straight to the preferences with no cache, so two instances
 * built on the same context see each other's writes.
 */
internal class LocalSubscriptionStore(context: Context) {
    /**
     * The whole store lives under this one preferences name, so renaming it starts from an empty
     * store and runs seeding and every migration again.
     */
    private val prefs = context.getSharedPreferences("mirestaurante_subscription_v11_1", Context.MODE_PRIVATE)

    init {
        // The ready flag is written only after the seed lists, so if the process dies before that
        // write the next construction seeds again and overwrites those lists.
        if (!prefs.getBoolean("ready", false)) {
            val now = System.currentTimeMillis()
            savePlans(SubscriptionCatalog.defaults)
            saveRestaurants(listOf(
                RestaurantAccount(
                    restaurantId = "demo-restaurant",
                    restaurantCode = "demo",
                    name = "Restaurante Demo",
                    ownerEmail = "admin@demo.local",
                    phone = "0999999999",
                    profileCompleted = true,
                    createdAt = now,
                    isDemo = true,
                    registeredUserCount = 3,
                    license = RestaurantLicense(
                        restaurantId = "demo-restaurant",
                        restaurantCode = "demo",
                        restaurantName = "Restaurante Demo",
                        plan = SubscriptionPlan.PREMIUM,
                        status = LicenseStatus.SUSPENDED,
                        accessEnabled = false,
                        isDemo = true,
                        trialEndsAt = 0L,
                        currentPeriodStart = 0L,
                        currentPeriodEnd = 0L,
                        updatedAt = now
                    )
                )
            ))
            savePayments(emptyList())
            saveEvents(emptyList())
            prefs.edit().putBoolean("ready", true).apply()
        }
        // These run on every construction but each returns at once once its own flag is set. On a
        // fresh install all four run right after seeding because none of their flags exist yet, so
        // the seeded demo account is rewritten again and the default catalog is saved three more
        // times.
        migrateDemoToSixHoursControl()
        migrateFreePlanToSingleTable()
        migratePlanCatalogV116()
        migrateRequestedPricesAndPayPhone()
    }

    private fun migratePlanCatalogV116() {
        // Each migration saves its data before setting its flag, so a crash in between repeats the
        // migration, which is harmless because it writes the same result again.
        if (prefs.getBoolean("v11_6_plan_catalog", false)) return
        savePlans(SubscriptionCatalog.defaults)
        prefs.edit().putBoolean("v11_6_plan_catalog", true).apply()
    }

    private fun migrateRequestedPricesAndPayPhone() {
        if (prefs.getBoolean("v11_16_prices_payphone", false)) return
        savePlans(SubscriptionCatalog.defaults)
        prefs.edit().putBoolean("v11_16_prices_payphone", true).apply()
    }

    private fun migrateFreePlanToSingleTable() {
        if (prefs.getBoolean("v11_5_free_single_table", false)) return
        val freeDefinition = SubscriptionCatalog.definition(SubscriptionPlan.FREE)
        // Only the FREE entry is replaced with the catalog definition and the other stored plans
        // keep their edits. Sorting by ordinal puts FREE back in enum position instead of at the
        // end of the list. Because loadPlans falls back to defaults, an empty store still yields a
        // full list here.
        savePlans((loadPlans().filterNot { it.id == SubscriptionPlan.FREE } + freeDefinition).sortedBy { it.id.ordinal })
        prefs.edit().putBoolean("v11_5_free_single_table", true).apply()
    }

    private fun migrateDemoToSixHoursControl() {
        if (prefs.getBoolean("v12_demo_control", false)) return
        val now = System.currentTimeMillis()
        // With no stored restaurants, one default account is made so the demo entry always exists
        // afterwards. Every stored account, not only the demo one, is rewritten with the demo id,
        // code and name, kept as demo, and given a suspended PREMIUM license with access off and
        // zeroed period timestamps.
        val restaurants = loadRestaurants().ifEmpty {
            listOf(RestaurantAccount(restaurantId = "demo-restaurant"))
        }.map { restaurant ->
            restaurant.copy(
                restaurantId = "demo-restaurant",
                restaurantCode = "demo",
                name = "Restaurante Demo",
                phone = restaurant.phone.ifBlank { "0999999999" },
                profileCompleted = true,
                isDemo = true,
                registeredUserCount = 3,
                license = restaurant.license.copy(
                    restaurantId = "demo-restaurant",
                    restaurantCode = "demo",
                    restaurantName = "Restaurante Demo",
                    plan = SubscriptionPlan.PREMIUM,
                    status = LicenseStatus.SUSPENDED,
                    accessEnabled = false,
                    isDemo = true,
                    trialEndsAt = 0L,
                    currentPeriodStart = 0L,
                    currentPeriodEnd = 0L,
                    updatedAt = now
                )
            )
        }
        // The migration also resets the catalog to defaults and clears all activity events, so any
        // event history from before is lost.
        savePlans(SubscriptionCatalog.defaults)
        saveRestaurants(restaurants)
        saveEvents(emptyList())
        prefs.edit().putBoolean("v12_demo_control", true).apply()
    }
    /**
     * Missing JSON fields get defaults that depend on the plan. For example, an INTERMEDIATE entry
     * without sriInvoicingEnabled loads as true, and a FREE entry without printingEnabled loads as
     * false. A missing price takes the catalog price for that id.
     */
    fun loadPlans(): List<PlanDefinition> {
        val plans = array("plans").map { item ->
            val id = enum(item.optString("id"), SubscriptionPlan.BASIC)
            PlanDefinition(
                id = id,
                displayName = item.optString("displayName"),
                monthlyPrice = item.optDouble("monthlyPrice", SubscriptionCatalog.definition(id).monthlyPrice),
                maxUsers = item.optInt("maxUsers"),
                maxTables = item.optInt("maxTables"),
                deliveryEnabled = item.optBoolean("deliveryEnabled"),
                pedidosYaEnabled = item.optBoolean("pedidosYaEnabled"),
                wifiPrintingEnabled = item.optBoolean("wifiPrintingEnabled"),
                driveBackupEnabled = item.optBoolean("driveBackupEnabled"),
                sriInvoicingEnabled = item.optBoolean("sriInvoicingEnabled", id == SubscriptionPlan.INTERMEDIATE || id == SubscriptionPlan.PREMIUM),
                // Derived from the plan, not read from the stored value
                payPhoneTapEnabled = id == SubscriptionPlan.INTERMEDIATE || id == SubscriptionPlan.PREMIUM,
                whatsappAiEnabled = item.optBoolean("whatsappAiEnabled", id == SubscriptionPlan.PREMIUM),
                menuEditingEnabled = item.optBoolean("menuEditingEnabled", true),
                internalChatEnabled = item.optBoolean("internalChatEnabled", id == SubscriptionPlan.PREMIUM),
                userManagementEnabled = item.optBoolean("userManagementEnabled", id != SubscriptionPlan.FREE),
                customerManagementEnabled = item.optBoolean("customerManagementEnabled", id != SubscriptionPlan.FREE),
                printingEnabled = item.optBoolean("printingEnabled", id != SubscriptionPlan.FREE),
                extendedReportsEnabled = item.optBoolean("extendedReportsEnabled", id != SubscriptionPlan.FREE),
                active = item.optBoolean("active", true)
            )
        }
        // An empty list, or stored JSON that fails to parse, gives the built-in defaults instead
        // of no plans.
        return plans.ifEmpty { SubscriptionCatalog.defaults }
    }
    fun savePlans(values: List<PlanDefinition>) {
        put("plans", values.map { p ->
            JSONObject().apply {
                put("id", p.id.name); put("displayName", p.displayName); put("monthlyPrice", p.monthlyPrice)
                put("maxUsers", p.maxUsers); put("maxTables", p.maxTables); put("deliveryEnabled", p.deliveryEnabled)
                put("pedidosYaEnabled", p.pedidosYaEnabled); put("wifiPrintingEnabled", p.wifiPrintingEnabled)
                put("driveBackupEnabled", p.driveBackupEnabled); put("sriInvoicingEnabled", p.sriInvoicingEnabled)
                // This value is written but loadPlans ignores it and derives the flag from the
                // plan id, so editing it has no effect after a reload.
                put("payPhoneTapEnabled", p.payPhoneTapEnabled)
                put("whatsappAiEnabled", p.whatsappAiEnabled); put("menuEditingEnabled", p.menuEditingEnabled)
                put("internalChatEnabled", p.internalChatEnabled)
                put("userManagementEnabled", p.userManagementEnabled)
                put("customerManagementEnabled", p.customerManagementEnabled)
                put("printingEnabled", p.printingEnabled)
                put("extendedReportsEnabled", p.extendedReportsEnabled)
                put("active", p.active)
            }
        })
    }

    /**
     * The license's restaurant id, code, name and owner email come from the outer account object,
     * because saveRestaurants does not write them inside the license. A missing license object
     * becomes an empty one, which loads as PREMIUM, TRIAL, access enabled and managed by
     * GOOGLE_PLAY.
     */
    fun loadRestaurants(): List<RestaurantAccount> = array("restaurants").map { item ->
        val license = item.optJSONObject("license") ?: JSONObject()
        RestaurantAccount(
            restaurantId = item.optString("restaurantId"),
            restaurantCode = item.optString("restaurantCode"),
            name = item.optString("name"),
            ownerEmail = item.optString("ownerEmail"),
            phone = item.optString("phone"),
            profileCompleted = item.optBoolean("profileCompleted"),
            createdAt = item.optLong("createdAt"),
            lastAccessAt = item.optLong("lastAccessAt"),
            ownerName = item.optString("ownerName"),
            ownerTaxId = item.optString("ownerTaxId"),
            loginCount = item.optLong("loginCount"),
            registeredUserCount = item.optLong("registeredUserCount"),
            isDemo = item.optBoolean("isDemo"),
            license = RestaurantLicense(
                restaurantId = item.optString("restaurantId"),
                restaurantCode = item.optString("restaurantCode"),
                restaurantName = item.optString("name"),
                ownerEmail = item.optString("ownerEmail"),
                plan = enum(license.optString("plan"), SubscriptionPlan.PREMIUM),
                status = enum(license.optString("status"), LicenseStatus.TRIAL),
                accessEnabled = license.optBoolean("accessEnabled", true),
                currentPeriodStart = license.optLong("currentPeriodStart"),
                currentPeriodEnd = license.optLong("currentPeriodEnd"),
                trialEndsAt = license.optLong("trialEndsAt"),
                updatedAt = license.optLong("updatedAt"),
                isDemo = license.optBoolean("isDemo", item.optBoolean("isDemo")),
                managedBy = enum(license.optString("managedBy"), PaymentProvider.GOOGLE_PLAY),
                manualOverride = license.optBoolean("manualOverride")
            )
        )
    }
    fun saveRestaurants(values: List<RestaurantAccount>) {
        put("restaurants", values.map { r ->
            JSONObject().apply {
                put("restaurantId", r.restaurantId); put("restaurantCode", r.restaurantCode); put("name", r.name)
                put("ownerEmail", r.ownerEmail); put("phone", r.phone); put("profileCompleted", r.profileCompleted)
                put("createdAt", r.createdAt)
                put("lastAccessAt", r.lastAccessAt)
                put("ownerName", r.ownerName)
                put("ownerTaxId", r.ownerTaxId)
                put("loginCount", r.loginCount)
                put("registeredUserCount", r.registeredUserCount)
                put("isDemo", r.isDemo)
                put("license", JSONObject().apply {
                    put("plan", r.license.plan.name); put("status", r.license.status.name)
                    put("accessEnabled", r.license.accessEnabled); put("currentPeriodStart", r.license.currentPeriodStart)
                    put("currentPeriodEnd", r.license.currentPeriodEnd); put("trialEndsAt", r.license.trialEndsAt)
                    put("updatedAt", r.license.updatedAt)
                    put("isDemo", r.license.isDemo)
                    put("managedBy", r.license.managedBy.name)
                    put("manualOverride", r.license.manualOverride)
                })
            }
        })
    }

    /**
     * A missing plan, provider or status falls back to BASIC, GOOGLE_PLAY or PENDING. A missing
     * amount loads as NaN, because org.json optDouble without a fallback returns NaN.
     */
    fun loadPayments(): List<SubscriptionPayment> = array("payments").map { p ->
        SubscriptionPayment(
            id = p.optString("id"), restaurantId = p.optString("restaurantId"), restaurantName = p.optString("restaurantName"),
            plan = enum(p.optString("plan"), SubscriptionPlan.BASIC), provider = enum(p.optString("provider"), PaymentProvider.GOOGLE_PLAY),
            status = enum(p.optString("status"), SubscriptionPaymentStatus.PENDING), amount = p.optDouble("amount"),
            providerTransactionId = p.optString("providerTransactionId"), clientTransactionId = p.optString("clientTransactionId"),
            createdAt = p.optLong("createdAt"), approvedAt = p.optLong("approvedAt"), paymentUrl = p.optString("paymentUrl")
        )
    }
    fun savePayments(values: List<SubscriptionPayment>) {
        put("payments", values.map { p -> JSONObject().apply {
            put("id", p.id); put("restaurantId", p.restaurantId); put("restaurantName", p.restaurantName)
            put("plan", p.plan.name); put("provider", p.provider.name); put("status", p.status.name)
            put("amount", p.amount); put("providerTransactionId", p.providerTransactionId); put("clientTransactionId", p.clientTransactionId)
            put("createdAt", p.createdAt); put("approvedAt", p.approvedAt); put("paymentUrl", p.paymentUrl)
        } })
    }


    /**
     * Events come back sorted newest first by createdAt, whatever order they were stored in.
     */
    fun loadEvents(): List<PlatformActivityEvent> = array("events").map { e ->
        PlatformActivityEvent(
            id = e.optString("id"),
            type = e.optString("type"),
            title = e.optString("title"),
            detail = e.optString("detail"),
            restaurantId = e.optString("restaurantId"),
            restaurantCode = e.optString("restaurantCode"),
            restaurantName = e.optString("restaurantName"),
            userUid = e.optString("userUid"),
            userRole = e.optString("userRole"),
            createdAt = e.optLong("createdAt")
        )
    }.sortedByDescending { it.createdAt }

    fun saveEvents(values: List<PlatformActivityEvent>) {
        // Only the first 100 events are kept, in the order given, so which events survive depends
        // on the caller's list order. A list built from loadEvents with new events placed first
        // drops the oldest.
        put("events", values.take(100).map { e ->
            JSONObject().apply {
                put("id", e.id)
                put("type", e.type)
                put("title", e.title)
                put("detail", e.detail)
                put("restaurantId", e.restaurantId)
                put("restaurantCode", e.restaurantCode)
                put("restaurantName", e.restaurantName)
                put("userUid", e.userUid)
                put("userRole", e.userRole)
                put("createdAt", e.createdAt)
            }
        })
    }

    /**
     * Any failure, such as malformed JSON or an element that is not an object, discards the whole
     * list for that key and returns an empty list, not the entries that did parse.
     */
    private fun array(key: String): List<JSONObject> = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        buildList { for (i in 0 until array.length()) add(array.getJSONObject(i)) }
    }.getOrDefault(emptyList())

    private fun put(key: String, values: List<JSONObject>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load straight after a save already sees the new list.
        prefs.edit().putString(key, JSONArray(values).toString()).apply()
    }

    /**
     * Matching ignores case by uppercasing first. For example, "premium" resolves to PREMIUM,
     * while null, blank or unknown names return the given fallback.
     */
    private inline fun <reified E : Enum<E>> enum(value: String?, fallback: E): E =
        runCatching { enumValueOf<E>((value ?: "").uppercase()) }.getOrElse { fallback }
}
