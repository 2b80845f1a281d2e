/*
 * Persists the restaurant app's data as JSON strings in one private SharedPreferences file: menu,
 * tables, orders, notes, expenses, requests, deliveries, users, profile, printers, cash state,
 * closures, customers and chat. It also keeps a map from username to password hash. Each load
 * parses its key again and each save rewrites the whole value, so callers load, change and save
 * entire lists. Construction runs a fixed chain of one-shot steps, each guarded by its own boolean
 * flag. Passwords are stored as salted PBKDF2 strings; unsalted SHA-256 hex values are still
 * accepted and are upgraded on a successful login.
 */
package com.oblavan.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryRoutePoint
import com.oblavan.app.model.DeliverySaleRecord
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterPaperWidth
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.SeedData
import com.oblavan.app.model.TablePayment
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.TeamChatMessage
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.WhatsAppOrderStatus
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each public load/save pair maps one key to one model type. The companion's public key constants
 * are the strings that registerListener callbacks receive.
 */
class LocalStore(context: Context) {
    /**
     * All state lives in this one file. apply() updates the in-memory map before its asynchronous
     * disk write, so a load right after a save in the same process already sees the new value, and
     * the init steps can build on each other's writes.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Order matters: bootstrap seeds a first install, then the clean-start, owner and access steps
     * run in that order, each reading what the one before wrote. On a first install all four run
     * back to back in one construction. removeRecoverableCredentials runs last and does not depend
     * on the others.
     */
    init {
        bootstrap()
        migrateToV9CleanStart()
        migrateToV11Saas()
        migrateToV12AccessAndEmptyMenu()
        removeRecoverableCredentials()
    }

    /**
     * Seeds a first install: seed menu, tables and users, empty lists for the other collections, a
     * completed demo profile, default printer and cash state, and credentials for the four seed
     * usernames, all hashed from the same default PIN. It also marks admin access as customized,
     * so requiresAdminAccessSetup reports false for any admin afterwards.
     */
    private fun bootstrap() {
        // Once KEY_BOOTSTRAPPED is true this returns at once, so later launches do not reseed over
        // real data.
        if (prefs.getBoolean(KEY_BOOTSTRAPPED, false)) return
        // Each hashPin call draws its own random salt, so the four stored strings differ even
        // though the PIN is the same.
        val credentials = JSONObject()
            .put("demo01", hashPin("12345"))
            .put("meserodemo01", hashPin("12345"))
            .put("deliverydemo01", hashPin("12345"))
            .put("superadmin01", hashPin("12345"))
        // One editor and one apply() write every seed key together with the bootstrapped flag, so
        // the seed and its flag are committed in the same write.
        prefs.edit()
            .putString(KEY_MENU, menuArray(SeedData.menu()).toString())
            .putString(KEY_TABLES, tableArray(SeedData.tables()).toString())
            .putString(KEY_ORDERS, JSONArray().toString())
            .putString(KEY_NOTES, JSONArray().toString())
            .putString(KEY_EXPENSES, JSONArray().toString())
            .putString(KEY_REQUESTS, JSONArray().toString())
            .putString(KEY_DELIVERIES, JSONArray().toString())
            .putString(KEY_USERS, userArray(SeedData.users()).toString())
            .putString(KEY_RESTAURANT_PROFILE, restaurantProfileJson(
                RestaurantProfile(
                    name = "Restaurante Demo",
                    address = "Cuenta de demostración",
                    phone = "0999999999",
                    profileCompleted = true,
                    loaded = true,
                )
            ).toString())
            .putString(KEY_PRINTERS, printerSettingsJson(PrinterSettings()).toString())
            .putString(KEY_CASH, cashJson(CashRegisterState()).toString())
            .putString(KEY_CLOSURES, JSONArray().toString())
            .putString(KEY_CUSTOMERS, JSONArray().toString())
            .putString(KEY_CHAT_MESSAGES, JSONArray().toString())
            .putString(KEY_CREDENTIALS, credentials.toString())
            .putString(KEY_PENDING_PASSWORDS, JSONObject().toString())
            .putBoolean(KEY_ADMIN_ACCESS_CUSTOMIZED, true)
            .putBoolean(KEY_BOOTSTRAPPED, true)
            .apply()
    }

    /**
     * Ensures the user list holds one SUPER_ADMIN with uid "superadmin-local", and that this user
     * has a credential.
     */
    private fun migrateToV11Saas() {
        if (prefs.getBoolean(KEY_V11_SAAS_MIGRATED, false)) return
        // mustChangePassword stays true until changeSuperAdminPassword sets the customized flag.
        // requiresSuperAdminPasswordChange reads that same flag.
        val owner = UserProfile(
            uid = "superadmin-local",
            username = "superadmin01",
            displayName = "Propietario de la plataforma",
            role = UserRole.SUPER_ADMIN,
            mustChangePassword = !prefs.getBoolean(KEY_SUPERADMIN_PASSWORD_CUSTOMIZED, false),
        )
        // Drops every existing SUPER_ADMIN and any user with the owner's uid, then appends the
        // owner. A repeated or stale owner entry cannot leave two, and the owner ends up last in
        // the list.
        val users = loadUsers().filterNot { it.uid == owner.uid || it.role == UserRole.SUPER_ADMIN } + owner
        // The default credential is written only when the username has none, so a password that is
        // already set survives this step.
        val credentials = credentialsJson().apply {
            if (!has(owner.username)) put(owner.username, hashPin("12345"))
        }
        // KEY_CUSTOMERS is rewritten with its own value, or "[]" when absent, so the key exists
        // afterwards even if it was never written.
        prefs.edit()
            .putString(KEY_USERS, userArray(users).toString())
            .putString(KEY_CREDENTIALS, credentials.toString())
            .putString(KEY_CUSTOMERS, prefs.getString(KEY_CUSTOMERS, "[]") ?: "[]")
            .putBoolean(KEY_V11_SAAS_MIGRATED, true)
            .apply()
    }

    /**
     * Runs once. It replaces the user list with the seed users and resets the seed credentials. It
     * empties a menu that is still exactly the old demo menu. It fills in the demo profile when
     * the stored profile is not completed.
     */
    private fun migrateToV12AccessAndEmptyMenu() {
        if (prefs.getBoolean(KEY_V12_ACCESS_MIGRATED, false)) return

        val currentMenu = loadMenu()
        // Builds the ids p01 through p21; padStart gives two digits, so 7 becomes "p07".
        val oldDemoMenuIds = (1..21).map { "p${it.toString().padStart(2, '0')}" }.toSet()
        // Both the count and the id set must match. A menu of 21 items with one id renamed, or the
        // 21 ids plus a 22nd product, is kept as real data; duplicated ids shrink the set and also
        // fail the match.
        val containsOldDemoMenu = currentMenu.size == 21 && currentMenu.map { it.id }.toSet() == oldDemoMenuIds

        // KEY_USERS is overwritten with SeedData.users(), whatever list was stored before.
        val users = SeedData.users()
        val credentials = credentialsJson().apply {
            // These four names are removed, then the seed names are written with fresh hashes.
            // A password already stored under those names is replaced, except the owner's once
            // changed: its customized flag stays set, so the default would never ask to change.
            listOf("admin", "mesero", "delivery", "superadmin0101").forEach { remove(it) }
            put("demo01", hashPin("12345"))
            put("meserodemo01", hashPin("12345"))
            put("deliverydemo01", hashPin("12345"))
            if (!prefs.getBoolean(KEY_SUPERADMIN_PASSWORD_CUSTOMIZED, false)) {
                put("superadmin01", hashPin("12345"))
            }
        }

        // The conditional writes are added to the same editor inside also, so everything this step
        // changes is committed in one apply().
        prefs.edit()
            .putString(KEY_USERS, userArray(users).toString())
            .putString(KEY_CREDENTIALS, credentials.toString())
            .putBoolean(KEY_ADMIN_ACCESS_CUSTOMIZED, true)
            .putBoolean(KEY_V12_ACCESS_MIGRATED, true)
            .also { editor ->
                if (containsOldDemoMenu) {
                    editor.putString(KEY_MENU, JSONArray().toString())
                }
                // Read before apply(), so it sees the profile as stored. A missing profile parses
                // from "{}" with profileCompleted false, so it is replaced by the demo profile
                // too.
                if (!loadRestaurantProfile().profileCompleted) {
                    editor.putString(
                        KEY_RESTAURANT_PROFILE,
                        restaurantProfileJson(
                            RestaurantProfile(
                                name = "Restaurante Demo",
                                address = "Cuenta de demostración",
                                phone = "0999999999",
                                profileCompleted = true,
                                loaded = true,
                            ),
                        ).toString(),
                    )
                }
            }
            .apply()
    }

    /**
     * Runs once to start operations from an empty state. It frees every table and clears orders,
     * notes, account requests, deliveries, cash state and pending passwords. It leaves the menu,
     * expenses, closures, customers, chat, printers and restaurant profile as they are.
     */
    private fun migrateToV9CleanStart() {
        if (prefs.getBoolean(KEY_V9_CLEAN_START, false)) return
        // Keeps each table's id, number and capacity but clears its waiter, open order and amount.
        // An empty or unreadable table list falls back to the seed tables.
        val freshTables = (loadTables().ifEmpty { SeedData.tables() }).map {
            it.copy(status = TableStatus.FREE, waiterUid = "", waiterName = "", openOrderId = "", amount = 0.0)
        }
        // Drops the users with uid "mesero-local" or "delivery-local". If nothing remains, the
        // seed users are written instead of an empty list.
        val baseUsers = loadUsers()
            .filterNot { it.uid == "mesero-local" || it.uid == "delivery-local" }
            .ifEmpty { SeedData.users() }
        // Only these two usernames lose their credentials; every other entry is kept.
        val credentials = credentialsJson().apply {
            remove("mesero")
            remove("delivery")
        }
        prefs.edit()
            .putString(KEY_TABLES, tableArray(freshTables).toString())
            .putString(KEY_ORDERS, JSONArray().toString())
            .putString(KEY_NOTES, JSONArray().toString())
            .putString(KEY_REQUESTS, JSONArray().toString())
            .putString(KEY_DELIVERIES, JSONArray().toString())
            .putString(KEY_USERS, userArray(baseUsers).toString())
            .putString(KEY_CASH, cashJson(CashRegisterState()).toString())
            .putString(KEY_CREDENTIALS, credentials.toString())
            .putString(KEY_PENDING_PASSWORDS, JSONObject().toString())
            .putBoolean(KEY_V9_CLEAN_START, true)
            .apply()
    }

    /**
     * Wraps the callback in a listener, and only non-null keys are forwarded. SharedPreferences
     * holds listeners weakly, so the caller must keep the returned object while it wants updates
     * and later pass it to unregisterListener.
     */
    fun registerListener(callback: (String) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null) callback(key)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    /**
     * Accepts null so a caller can pass a listener field that was never set.
     */
    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        if (listener != null) prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun loadMenu(): List<MenuProduct> = parseArray(KEY_MENU) { it.menuFrom() }
    fun saveMenu(value: List<MenuProduct>) = put(KEY_MENU, menuArray(value))

    /**
     * Sorted by table number on every load, so callers get ascending numbers whatever order was
     * saved.
     */
    fun loadTables(): List<RestaurantTable> = parseArray(KEY_TABLES) { it.tableFrom() }
        .sortedBy { it.number }

    fun saveTables(value: List<RestaurantTable>) = put(KEY_TABLES, tableArray(value))

    fun loadOrders(): List<RestaurantOrder> = parseArray(KEY_ORDERS) { it.orderFrom() }
    fun saveOrders(value: List<RestaurantOrder>) = put(KEY_ORDERS, orderArray(value))
    fun loadNotes(): List<AdminNote> = parseArray(KEY_NOTES) { it.noteFrom() }
    fun saveNotes(value: List<AdminNote>) = put(KEY_NOTES, noteArray(value))
    fun loadExpenses(): List<BusinessExpense> = parseArray(KEY_EXPENSES) { it.expenseFrom() }
    fun saveExpenses(value: List<BusinessExpense>) = put(KEY_EXPENSES, expenseArray(value))
    fun loadRequests(): List<AccountRequest> = parseArray(KEY_REQUESTS) { it.requestFrom() }
    fun saveRequests(value: List<AccountRequest>) = put(KEY_REQUESTS, requestArray(value))
    fun loadDeliveries(): List<DeliveryAssignment> = parseArray(KEY_DELIVERIES) { it.deliveryFrom() }
    fun saveDeliveries(value: List<DeliveryAssignment>) = put(KEY_DELIVERIES, deliveryArray(value))
    /**
     * Every call reparses the whole user JSON. findUser, the migrations and the account methods
     * below all go through it.
     */
    fun loadUsers(): List<UserProfile> = parseArray(KEY_USERS) { it.userFrom() }
    /**
     * Replaces the full list. To change one user, map or filter over loadUsers() first, as
     * changeSuperAdminPassword does.
     */
    fun saveUsers(value: List<UserProfile>) = put(KEY_USERS, userArray(value))

    /**
     * A missing or malformed profile yields a default with loaded = true. A stored "{}" parses to
     * empty fields with profileCompleted = false.
     */
    fun loadRestaurantProfile(): RestaurantProfile = runCatching {
        restaurantProfileFrom(JSONObject(prefs.getString(KEY_RESTAURANT_PROFILE, "{}") ?: "{}"))
    }.getOrDefault(RestaurantProfile(loaded = true))

    /**
     * loaded is forced true here. It is not written to JSON, and restaurantProfileFrom always sets
     * it true on read.
     */
    fun saveRestaurantProfile(value: RestaurantProfile) =
        put(KEY_RESTAURANT_PROFILE, restaurantProfileJson(value.copy(loaded = true)))

    /**
     * Unparsable printer JSON falls back to PrinterSettings(). Missing fields inside valid JSON
     * are filled by printerSettingsFrom instead.
     */
    fun loadPrinters(): PrinterSettings = runCatching {
        printerSettingsFrom(JSONObject(prefs.getString(KEY_PRINTERS, "{}") ?: "{}"))
    }.getOrDefault(PrinterSettings())
    fun savePrinters(value: PrinterSettings) = put(KEY_PRINTERS, printerSettingsJson(value))
    /**
     * Same pattern for cash: invalid JSON gives CashRegisterState(), and missing fields get
     * closed-register defaults from cashFrom.
     */
    fun loadCash(): CashRegisterState = runCatching {
        cashFrom(JSONObject(prefs.getString(KEY_CASH, "{}") ?: "{}"))
    }.getOrDefault(CashRegisterState())
    fun saveCash(value: CashRegisterState) = put(KEY_CASH, cashJson(value))
    /**
     * Each closure embeds its own order, delivery-sale and expense lists; see closureFrom for how
     * bad entries are handled.
     */
    fun loadClosures(): List<DailyClosure> = parseArray(KEY_CLOSURES) { it.closureFrom() }
    fun saveClosures(value: List<DailyClosure>) = put(KEY_CLOSURES, closureArray(value))
    fun loadCustomers(): List<RestaurantCustomer> = parseArray(KEY_CUSTOMERS) { it.customerFrom() }
    fun saveCustomers(value: List<RestaurantCustomer>) = put(KEY_CUSTOMERS, customerArray(value))
    /**
     * Returns only messages whose isActive() holds, oldest createdAt first.
     */
    fun loadChatMessages(): List<TeamChatMessage> = parseArray(
        KEY_CHAT_MESSAGES,
    ) { it.chatMessageFrom() }
        .filter { it.isActive() }
        .sortedBy { it.createdAt }

    /**
     * Runs the same filter and sort before writing. Inactive messages are dropped from storage on
     * the next save, and the stored order matches what loadChatMessages returns.
     */
    fun saveChatMessages(value: List<TeamChatMessage>) =
        put(
            KEY_CHAT_MESSAGES,
            chatMessageArray(
                value.filter { it.isActive() }.sortedBy { it.createdAt },
            ),
        )

    /**
     * Resets operational data to a demo start: empty menu and lists, fresh seed tables, default
     * cash and printer settings, cleared pending passwords, and a completed demo profile stamped
     * with the current time. Users, credentials and all migration and customization flags are left
     * untouched.
     */
    fun resetDemoOperation() {
        // Starts from SeedData.tables(), not from the stored tables, so tables the restaurant
        // added or renumbered are replaced.
        val freshTables = SeedData.tables().map {
            it.copy(
                status = TableStatus.FREE,
                waiterUid = "",
                waiterName = "",
                openOrderId = "",
                amount = 0.0,
            )
        }
        // All keys go through one editor, so the whole reset is committed in a single apply().
        prefs.edit()
            .putString(KEY_MENU, JSONArray().toString())
            .putString(KEY_TABLES, tableArray(freshTables).toString())
            .putString(KEY_ORDERS, JSONArray().toString())
            .putString(KEY_NOTES, JSONArray().toString())
            .putString(KEY_EXPENSES, JSONArray().toString())
            .putString(KEY_REQUESTS, JSONArray().toString())
            .putString(KEY_DELIVERIES, JSONArray().toString())
            .putString(KEY_CUSTOMERS, JSONArray().toString())
            .putString(KEY_CLOSURES, JSONArray().toString())
            .putString(KEY_CHAT_MESSAGES, JSONArray().toString())
            .putString(KEY_CASH, cashJson(CashRegisterState()).toString())
            .putString(KEY_PRINTERS, printerSettingsJson(PrinterSettings()).toString())
            .putString(
                KEY_RESTAURANT_PROFILE,
                restaurantProfileJson(
                    RestaurantProfile(
                        name = "Restaurante Demo",
                        address = "Cuenta oficial de demostración",
                        phone = "0999999999",
                        profileCompleted = true,
                        loaded = true,
                        updatedAt = System.currentTimeMillis(),
                    ),
                ).toString(),
            )
            .putString(KEY_PENDING_PASSWORDS, JSONObject().toString())
            .apply()
    }

    /**
     * Trims the input and compares it without regard to case against the usernames as stored. If
     * two names differ only in case, the first in list order wins.
     */
    fun findUser(username: String): UserProfile? =
        loadUsers().firstOrNull { it.username.equals(username.trim(), ignoreCase = true) }

    /**
     * True only for an ADMIN other than demo01 while the admin-access flag is unset. Bootstrap,
     * the v12 step, customizeAdminAccess and keepDefaultAdminAccess all set that flag, and nothing
     * in this class clears it.
     */
    fun requiresAdminAccessSetup(profile: UserProfile): Boolean =
        profile.role == UserRole.ADMIN &&
            profile.username != "demo01" &&
            !prefs.getBoolean(KEY_ADMIN_ACCESS_CUSTOMIZED, false)

    /**
     * Driven by the global flag, not by the profile's own mustChangePassword field.
     */
    fun requiresSuperAdminPasswordChange(profile: UserProfile): Boolean =
        profile.role == UserRole.SUPER_ADMIN &&
            !prefs.getBoolean(KEY_SUPERADMIN_PASSWORD_CUSTOMIZED, false)

    /**
     * The checks run in order, and each failing require throws IllegalArgumentException with its
     * Spanish message, so a wrong current password is reported before a length problem. On success
     * it updates the hash, the global flag and the stored user.
     */
    fun changeSuperAdminPassword(profile: UserProfile, currentPassword: String, newPassword: String): UserProfile {
        require(profile.role == UserRole.SUPER_ADMIN) { "Esta acción pertenece al Super Admin" }
        // verifyPin may rewrite a legacy hash as PBKDF2 as a side effect, even when a later check
        // then fails.
        require(verifyPin(profile.username, currentPassword)) { "La contraseña actual no es correcta" }
        require(newPassword.length >= 8) { "La nueva contraseña debe tener al menos 8 caracteres" }
        require(newPassword != "12345") { "Debes reemplazar la contraseña temporal" }
        saveCredential(profile.username, newPassword)
        // The flag is global. Once set, requiresSuperAdminPasswordChange is false for every
        // SUPER_ADMIN, and the v11 and v12 steps no longer write the default owner credential.
        prefs.edit().putBoolean(KEY_SUPERADMIN_PASSWORD_CUSTOMIZED, true).apply()
        val updated = profile.copy(mustChangePassword = false)
        // Replaces the user whose uid matches. If none matches, the stored list is unchanged, but
        // the returned profile still has mustChangePassword false.
        saveUsers(loadUsers().map { if (it.uid == profile.uid) updated else it })
        return updated
    }

    /**
     * Renames the admin and sets its password in one call. The old credential is removed, a hash
     * is written under the cleaned name, and the profile is saved with that name.
     */
    fun customizeAdminAccess(profile: UserProfile, username: String, pin: String): UserProfile {
        require(profile.role == UserRole.ADMIN) { "Solo Administrador puede cambiar este acceso" }
        // Trims, lowercases, then strips every character outside a-z, 0-9, underscore and hyphen.
        // For example, "  Caja-01! " becomes "caja-01", and "Año" becomes "ao".
        val safeUsername = username.trim().lowercase()
            .replace(Regex("[^a-z0-9_-]"), "")
        // Length is checked after stripping, so "ab!!" fails with length 2 even though the input
        // had four characters.
        require(safeUsername.length in 3..32) { "El usuario debe tener entre 3 y 32 caracteres" }
        require(pin.length >= 4) { "La contraseña debe tener al menos 4 caracteres" }
        // Any other user whose name matches the cleaned name, ignoring case, blocks the change.
        // The admin's own current name does not block it, so keeping the same name with a new
        // password is allowed.
        require(loadUsers().none { it.uid != profile.uid && it.username.equals(safeUsername, ignoreCase = true) }) {
            "Ese usuario ya está registrado"
        }

        val updatedProfile = profile.copy(
            username = safeUsername,
            displayName = profile.displayName.ifBlank { "Administrador" },
        )
        // Delete must come before save. When the cleaned name equals the old one, the reverse
        // order would remove the hash just written.
        deleteCredential(profile.username)
        saveCredential(safeUsername, pin)
        // Removes the old entry by uid and appends the updated profile, so the admin moves to the
        // end of the user list.
        saveUsers(loadUsers().filterNot { it.uid == profile.uid } + updatedProfile)
        prefs.edit().putBoolean(KEY_ADMIN_ACCESS_CUSTOMIZED, true).apply()
        return updatedProfile
    }

    /**
     * Sets the same flag as customizeAdminAccess without changing the name or password.
     */
    fun keepDefaultAdminAccess() {
        prefs.edit().putBoolean(KEY_ADMIN_ACCESS_CUSTOMIZED, true).apply()
    }

    /**
     * Trims and lowercases the username to match how credentials are keyed, so "  Demo01" finds
     * the "demo01" entry.
     */
    fun verifyPin(username: String, pin: String): Boolean {
        val credentials = credentialsJson()
        val safeUsername = username.trim().lowercase()
        val savedPin = credentials.optString(safeUsername, "")
        // && short-circuits, so an unknown user or a blank stored value returns false without
        // running PBKDF2.
        val accepted = savedPin.isNotBlank() && verifyPinHash(savedPin, pin)
        // On a successful login against a legacy SHA-256 hex value, the entry is replaced by a
        // PBKDF2 hash of the same password. The pbkdf2$ prefix marks entries already upgraded, and
        // an empty PIN is not rehashed.
        if (accepted && !savedPin.startsWith("pbkdf2$") && pin.isNotEmpty()) {
            credentials.put(safeUsername, hashPin(pin))
            prefs.edit().putString(KEY_CREDENTIALS, credentials.toString()).apply()
        }
        return accepted
    }

    /**
     * Overwrites any existing hash for the normalized name; it does not check that such a user
     * exists.
     */
    fun saveCredential(username: String, pin: String) {
        val credentials = credentialsJson()
        credentials.put(username.trim().lowercase(), hashPin(pin))
        prefs.edit().putString(KEY_CREDENTIALS, credentials.toString()).apply()
    }

    /**
     * Removing a name that is absent still rewrites the credentials key with the same content.
     */
    fun deleteCredential(username: String) {
        val credentials = credentialsJson()
        credentials.remove(username.trim().lowercase())
        prefs.edit().putString(KEY_CREDENTIALS, credentials.toString()).apply()
    }

    /**
     * Hashes the password at once and keeps it under the request id, so only a hash is stored
     * while the request is pending.
     */
    fun storePendingPassword(requestId: String, pin: String) {
        val pending = pendingPasswordsJson()
        pending.put(requestId, hashPin(pin))
        prefs.edit().putString(KEY_PENDING_PASSWORDS, pending.toString()).apply()
    }

    /**
     * Moves the stored hash into credentials under the normalized username, then drops the pending
     * entry; both keys are written in one apply(). Returns false and changes nothing when the
     * request id has no entry.
     */
    fun applyPendingPassword(requestId: String, username: String): Boolean {
        val pending = pendingPasswordsJson()
        val savedPin = pending.optString(requestId, "")
        if (savedPin.isBlank()) return false
        val credentials = credentialsJson().apply {
            // The value is already a hash, so it is copied as is rather than passed through
            // hashPin again.
            put(username.trim().lowercase(), savedPin)
        }
        pending.remove(requestId)
        prefs.edit()
            .putString(KEY_CREDENTIALS, credentials.toString())
            .putString(KEY_PENDING_PASSWORDS, pending.toString())
            .apply()
        return true
    }

    /**
     * Removing an unknown id leaves the map unchanged, apart from rewriting the key.
     */
    fun discardPendingPassword(requestId: String) {
        val pending = pendingPasswordsJson()
        pending.remove(requestId)
        prefs.edit().putString(KEY_PENDING_PASSWORDS, pending.toString()).apply()
    }

    /**
     * Applies one GPS fix to the delivery with the given id. It replaces the current position and
     * timestamp, adds the delta to the distance, and appends a route point unless the fix repeats
     * the last one.
     */
    fun updateDeliveryLocation(
        id: String,
        lat: Double,
        lng: Double,
        timestamp: Long,
        distanceDeltaKm: Double,
    ) {
        // Other deliveries pass through unchanged. If no id matches, the unchanged list is still
        // saved.
        val updated = loadDeliveries().map { delivery ->
            if (delivery.id != id) return@map delivery
            val point = DeliveryRoutePoint(lat, lng, timestamp)
            // A fix within 0.0000001 degrees of the last point on both axes counts as the same
            // place, so a stationary rider does not grow the route. An empty route has no last
            // point, so it always gets the new one.
            val samePosition = delivery.routePoints.lastOrNull()?.let {
                kotlin.math.abs(it.latitude - lat) < 0.0000001 &&
                    kotlin.math.abs(it.longitude - lng) < 0.0000001
            } == true
            // takeLast(2000) caps the route: with 2000 stored points, adding one drops the oldest,
            // so the stored JSON stays bounded.
            val points = if (samePosition) delivery.routePoints else (delivery.routePoints + point).takeLast(2000)
            // Distance is clamped at zero: 0.3 km plus a delta of -0.5 km stores 0.0, not -0.2.
            delivery.copy(
                currentLat = lat,
                currentLng = lng,
                distanceKm = (delivery.distanceKm + distanceDeltaKm).coerceAtLeast(0.0),
                routePoints = points,
                locationUpdatedAt = timestamp,
            )
        }
        saveDeliveries(updated)
    }

    /**
     * A missing or corrupt credentials value yields an empty map. Every login then fails, and the
     * next credential write stores a map holding only that entry.
     */
    private fun credentialsJson(): JSONObject = runCatching {
        JSONObject(prefs.getString(KEY_CREDENTIALS, "{}") ?: "{}")
    }.getOrDefault(JSONObject())

    /**
     * Same fallback for pending passwords: a corrupt value reads as an empty map.
     */
    private fun pendingPasswordsJson(): JSONObject = runCatching {
        JSONObject(prefs.getString(KEY_PENDING_PASSWORDS, "{}") ?: "{}")
    }.getOrDefault(JSONObject())

    /**
     * Runs once. It removes the two keys that held readable passwords, then deletes the keystore
     * entry under KEYSTORE_ALIAS. The flag is applied before the keystore step, and runCatching
     * swallows a keystore failure, so that step is not retried on later launches.
     */
    private fun removeRecoverableCredentials() {
        if (prefs.getBoolean(KEY_PASSWORD_VISIBILITY_REMOVED, false)) return
        prefs.edit()
            .remove(KEY_VISIBLE_CREDENTIALS)
            .remove(KEY_PENDING_VISIBLE_PASSWORDS)
            .putBoolean(KEY_PASSWORD_VISIBILITY_REMOVED, true)
            .apply()
        runCatching {
            // The platform "AndroidKeyStore" provider must be loaded with a null parameter before
            // its entries can be queried.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias(KEYSTORE_ALIAS)) keyStore.deleteEntry(KEYSTORE_ALIAS)
        }
    }

    /**
     * Builds "pbkdf2$iterations$salt$hash" using a fresh 16-byte random salt, 120000 iterations
     * and a 256-bit PBKDF2-HMAC-SHA256 key. Each byte array is written as Base64 without line
     * breaks; Base64 never contains "$", so the split in verifyPinHash stays exact.
     */
    private fun hashPin(value: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iterations = PBKDF2_ITERATIONS
        val hash = derivePin(value, salt, iterations)
        return listOf(
            "pbkdf2",
            iterations.toString(),
            Base64.encodeToString(salt, Base64.NO_WRAP),
            Base64.encodeToString(hash, Base64.NO_WRAP),
        ).joinToString("$")
    }

    /**
     * Chooses the format by prefix. A value without "pbkdf2$" is treated as unsalted SHA-256 hex;
     * any other value is parsed and recomputed with its own salt and iteration count.
     */
    private fun verifyPinHash(saved: String, value: String): Boolean {
        if (!saved.startsWith("pbkdf2$")) {
            // The legacy value is the lowercase hex of the SHA-256 of the UTF-8 bytes, 64
            // characters, compared with MessageDigest.isEqual on the string bytes.
            val legacyHash = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }
            return MessageDigest.isEqual(saved.toByteArray(), legacyHash.toByteArray())
        }
        val parts = saved.split('$')
        // Anything other than exactly four parts, such as a value with an extra "$", is rejected.
        if (parts.size != 4) return false
        val iterations = parts[1].toIntOrNull() ?: return false
        // Iteration counts outside 50,000 to 1,000,000 are refused before hashing, so a stored
        // value cannot make derivePin run an arbitrary count. The current 120,000 lies inside this
        // range.
        if (iterations !in 50_000..1_000_000) return false
        // A Base64 decode error makes verifyPinHash return false directly, through the non-local
        // return inside getOrElse.
        val salt = runCatching { Base64.decode(parts[2], Base64.NO_WRAP) }.getOrElse { return false }
        val expectedHash = runCatching { Base64.decode(parts[3], Base64.NO_WRAP) }.getOrElse { return false }
        val actualHash = derivePin(value, salt, iterations)
        // The derived key is always 256 bits, and isEqual returns false for arrays of different
        // length, so a stored hash of another length never matches.
        return MessageDigest.isEqual(expectedHash, actualHash)
    }

    /**
     * clearPassword in finally wipes the spec's copy of the characters even when the factory
     * throws; the caller's String itself is not cleared.
     */
    private fun derivePin(value: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(value.toCharArray(), salt, iterations, PBKDF2_KEY_LENGTH_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Stores the toString() of the JSONArray or JSONObject the caller has already built.
     */
    private fun put(key: String, json: Any) = prefs.edit().putString(key, json.toString()).apply()

    /**
     * Any failure makes the whole list come back empty, not just the bad element: invalid JSON, a
     * non-object element, or a parser exception. For example, three orders where the second is a
     * bare number load as zero orders.
     */
    private fun <T> parseArray(key: String, parser: (JSONObject) -> T): List<T> = runCatching {
        val array = JSONArray(prefs.getString(key, "[]") ?: "[]")
        (0 until array.length()).map { parser(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    private fun userArray(value: List<UserProfile>) = JSONArray().apply { value.forEach { put(it.json()) } }
    /**
     * Writes the role by its enum name; userFrom reads it back with enumValueOf.
     */
    private fun UserProfile.json() = JSONObject().apply {
        put("uid", uid); put("username", username); put("displayName", displayName)
        put("role", role.name); put("active", active); put("photoUrl", photoUrl)
        put("mustChangePassword", mustChangePassword)
    }
    /**
     * An unknown or missing role falls back to STAFF, a missing active to true, and a missing
     * mustChangePassword to false.
     */
    internal fun JSONObject.userFrom() = UserProfile(
        uid = stringField("uid"), username = stringField("username"), displayName = stringField("displayName"),
        role = enum(stringField("role"), UserRole.STAFF), active = booleanField("active", true),
        photoUrl = optString("photoUrl"), mustChangePassword = optBoolean("mustChangePassword", false),
    )

    private fun restaurantProfileJson(value: RestaurantProfile) = JSONObject().apply {
        put("name", value.name); put("address", value.address); put("phone", value.phone)
        put("countryCode", value.countryCode)
        put("logoUrl", value.logoUrl); put("logoStoragePath", value.logoStoragePath); put("profileCompleted", value.profileCompleted)
        put("updatedAt", value.updatedAt)
        put("ownerName", value.ownerName); put("ownerTaxId", value.ownerTaxId)
    }
    /**
     * A blank or missing countryCode becomes "EC". loaded is always true on read.
     */
    private fun restaurantProfileFrom(json: JSONObject) = RestaurantProfile(
        name = json.optString("name"),
        address = json.optString("address"),
        phone = json.optString("phone"),
        countryCode = json.optString("countryCode").ifBlank { "EC" },
        logoUrl = json.optString("logoUrl"),
        logoStoragePath = json.optString("logoStoragePath"),
        profileCompleted = json.optBoolean("profileCompleted", false),
        loaded = true,
        updatedAt = json.optLong("updatedAt", 0L),
        ownerName = json.optString("ownerName"),
        ownerTaxId = json.optString("ownerTaxId"),
    )

    private fun menuArray(value: List<MenuProduct>) = JSONArray().apply { value.forEach { put(it.json()) } }
    private fun MenuProduct.json() = JSONObject().apply {
        put("id", id); put("category", category); put("name", name); put("description", description)
        put("price", price); put("stock", stock); put("active", active); put("imageUrl", imageUrl)
    }
    /**
     * A missing active defaults to true, price to 0.0 and stock to 0; description and imageUrl
     * default to empty strings.
     */
    internal fun JSONObject.menuFrom() = MenuProduct(
        id = stringField("id"), category = stringField("category"), name = stringField("name"),
        description = optString("description"), price = doubleField("price"), stock = intField("stock"),
        active = booleanField("active", true), imageUrl = optString("imageUrl"),
    )

    private fun tableArray(value: List<RestaurantTable>) = JSONArray().apply { value.forEach { put(it.json()) } }
    private fun RestaurantTable.json() = JSONObject().apply {
        put("id", id); put("number", number); put("status", status.name); put("waiterUid", waiterUid)
        put("waiterName", waiterName); put("openOrderId", openOrderId); put("amount", amount)
        put("capacity", capacity)
    }
    /**
     * An unknown status reads as FREE, and a missing capacity as 4.
     */
    internal fun JSONObject.tableFrom() = RestaurantTable(
        id = stringField("id"), number = intField("number"), status = enum(stringField("status"), TableStatus.FREE),
        waiterUid = optString("waiterUid"), waiterName = optString("waiterName"),
        openOrderId = optString("openOrderId"), amount = doubleField("amount"),
        capacity = optInt("capacity", 4),
    )

    // ── Order lines (shared by orders, table payments and deliveries) ─────────
    private fun lineArray(value: List<OrderLine>) = JSONArray().apply { value.forEach { put(it.lineJson()) } }
    private fun OrderLine.lineJson() = JSONObject().apply {
        put("productId", productId); put("name", name); put("qty", qty); put("unitPrice", unitPrice)
        put("changeLabel", changeLabel); put("changedQty", changedQty)
    }
    /**
     * A missing qty or unitPrice reads as 0, and a missing changedQty as 0.
     */
    private fun JSONObject.lineFrom() = OrderLine(
        productId = stringField("productId"), name = stringField("name"), qty = intField("qty"),
        unitPrice = doubleField("unitPrice"), changeLabel = optString("changeLabel"),
        changedQty = optInt("changedQty", 0),
    )

    private fun tablePaymentArray(value: List<TablePayment>) =
        JSONArray().apply { value.forEach { put(it.paymentJson()) } }
    private fun TablePayment.paymentJson() = JSONObject().apply {
        put("id", id); put("items", lineArray(items)); put("paymentMethod", paymentMethod.name)
        put("total", total); put("amountReceived", amountReceived); put("changeDue", changeDue)
        put("paidAt", paidAt)
    }
    /**
     * Each payment carries its own line list in the same format as order items. A missing items
     * array gives no lines, and an unknown method reads as CASH.
     */
    private fun JSONObject.paymentFrom(): TablePayment {
        val lines = optJSONArray("items") ?: JSONArray()
        return TablePayment(
            id = stringField("id"),
            items = (0 until lines.length()).map { lines.getJSONObject(it).lineFrom() },
            paymentMethod = enum(stringField("paymentMethod"), PaymentMethod.CASH),
            total = doubleField("total"), amountReceived = doubleField("amountReceived"),
            changeDue = doubleField("changeDue"), paidAt = longField("paidAt"),
        )
    }

    private fun orderArray(value: List<RestaurantOrder>) = JSONArray().apply { value.forEach { put(it.json()) } }
    /**
     * Every field is written. orderFrom reads each one with a default, so orders lacking some of
     * these keys still load.
     */
    private fun RestaurantOrder.json() = JSONObject().apply {
        put("id", id); put("tableId", tableId); put("tableNumber", tableNumber); put("waiterUid", waiterUid)
        put("waiterName", waiterName); put("items", lineArray(items)); put("notes", notes)
        put("total", total); put("status", status.name); put("paymentMethod", paymentMethod.name)
        put("createdAt", createdAt); put("paidAt", paidAt); put("customerId", customerId)
        put("customerName", customerName); put("customerTaxId", customerTaxId)
        put("customerAddress", customerAddress); put("customerPhone", customerPhone)
        put("customerEmail", customerEmail)
        put("amountReceived", amountReceived); put("changeDue", changeDue)
        put("payments", tablePaymentArray(payments)); put("salesChannel", salesChannel.name)
        put("channelSequence", channelSequence); put("dailySequence", dailySequence)
        put("whatsappFulfillment", whatsappFulfillment.name); put("whatsappStatus", whatsappStatus.name)
        put("requestedPaymentMethod", requestedPaymentMethod.name)
        put("externalReference", externalReference); put("deliveryAssignmentId", deliveryAssignmentId)
        put("printStatus", printStatus); put("printClaimExpiresAt", printClaimExpiresAt)
        put("printedAt", printedAt)
        put("readyAt", readyAt); put("completedAt", completedAt); put("updatedAt", updatedAt)
        put("updatedByUid", updatedByUid); put("updatedByName", updatedByName)
        put("lastAction", lastAction); put("cancelledAt", cancelledAt)
        put("cancelledByUid", cancelledByUid); put("cancelledByName", cancelledByName)
        put("cancellationReason", cancellationReason)
    }
    /**
     * Absent keys take defaults: status OPEN, paymentMethod UNPAID, channel TABLE, both WhatsApp
     * enums NONE, customer name "Consumidor final", and timestamps 0. Item and payment entries are
     * read with getJSONObject, so a non-object entry throws and, through parseArray, empties the
     * whole order list.
     */
    internal fun JSONObject.orderFrom(): RestaurantOrder {
        val itemsArray = optJSONArray("items") ?: JSONArray()
        val paymentsArray = optJSONArray("payments") ?: JSONArray()
        return RestaurantOrder(
            id = stringField("id"), tableId = stringField("tableId"), tableNumber = intField("tableNumber"),
            waiterUid = optString("waiterUid"), waiterName = optString("waiterName"),
            items = (0 until itemsArray.length()).map { itemsArray.getJSONObject(it).lineFrom() },
            notes = optString("notes"), total = doubleField("total"),
            status = enum(stringField("status"), OrderStatus.OPEN),
            paymentMethod = enum(stringField("paymentMethod"), PaymentMethod.UNPAID),
            createdAt = longField("createdAt"), paidAt = optLong("paidAt", 0L),
            customerId = optString("customerId"),
            customerName = optString("customerName", "Consumidor final"),
            customerTaxId = optString("customerTaxId"),
            customerAddress = optString("customerAddress"),
            customerPhone = optString("customerPhone"),
            customerEmail = optString("customerEmail"),
            amountReceived = optDouble("amountReceived", 0.0), changeDue = optDouble("changeDue", 0.0),
            payments = (0 until paymentsArray.length()).map { paymentsArray.getJSONObject(it).paymentFrom() },
            salesChannel = enum(optString("salesChannel"), SalesChannel.TABLE),
            channelSequence = optInt("channelSequence"), dailySequence = optInt("dailySequence"),
            whatsappFulfillment = enum(optString("whatsappFulfillment"), WhatsAppFulfillmentType.NONE),
            whatsappStatus = enum(optString("whatsappStatus"), WhatsAppOrderStatus.NONE),
            requestedPaymentMethod = enum(optString("requestedPaymentMethod"), PaymentMethod.UNPAID),
            externalReference = optString("externalReference"),
            deliveryAssignmentId = optString("deliveryAssignmentId"),
            printStatus = optString("printStatus"),
            printClaimExpiresAt = optLong("printClaimExpiresAt"),
            printedAt = optLong("printedAt", 0L),
            readyAt = optLong("readyAt", 0L), completedAt = optLong("completedAt", 0L),
            updatedAt = optLong("updatedAt", 0L), updatedByUid = optString("updatedByUid"),
            updatedByName = optString("updatedByName"), lastAction = optString("lastAction"),
            cancelledAt = optLong("cancelledAt", 0L), cancelledByUid = optString("cancelledByUid"),
            cancelledByName = optString("cancelledByName"), cancellationReason = optString("cancellationReason"),
        )
    }

    private fun noteArray(value: List<AdminNote>) = JSONArray().apply { value.forEach { put(it.json()) } }
    private fun AdminNote.json() = JSONObject().apply {
        put("id", id); put("type", type); put("subject", subject); put("status", status)
        put("quantity", quantity); put("comment", comment); put("sentByUid", sentByUid)
        put("sentByName", sentByName); put("senderRole", senderRole); put("createdAt", createdAt)
        put("reviewed", reviewed); put("reviewedAt", reviewedAt)
    }
    /**
     * A missing quantity defaults to 1, senderRole to the string "STAFF", and reviewed to false.
     */
    internal fun JSONObject.noteFrom() = AdminNote(
        id = stringField("id"), type = stringField("type"), subject = stringField("subject"),
        status = stringField("status"), quantity = optInt("quantity", 1), comment = optString("comment"),
        sentByUid = stringField("sentByUid"), sentByName = stringField("sentByName"),
        senderRole = optString("senderRole", "STAFF"), createdAt = longField("createdAt"),
        reviewed = optBoolean("reviewed", false), reviewedAt = optLong("reviewedAt", 0L),
    )

    private fun expenseArray(value: List<BusinessExpense>) =
        JSONArray().apply { value.forEach { put(it.json()) } }
    private fun BusinessExpense.json() = JSONObject().apply {
        put("id", id); put("expenseType", expenseType); put("quantity", quantity)
        put("unitValue", unitValue); put("observation", observation); put("createdAt", createdAt)
        put("createdByUid", createdByUid); put("createdByName", createdByName)
        put("cashClosureId", cashClosureId); put("accountedAt", accountedAt)
    }
    /**
     * A missing quantity defaults to 1 and unitValue to 0.0. cashClosureId and accountedAt read as
     * empty and 0 when absent.
     */
    internal fun JSONObject.expenseFrom() = BusinessExpense(
        id = stringField("id"),
        expenseType = stringField("expenseType"),
        quantity = optInt("quantity", 1),
        unitValue = optDouble("unitValue", 0.0),
        observation = optString("observation"),
        createdAt = optLong("createdAt"),
        createdByUid = optString("createdByUid"),
        createdByName = optString("createdByName"),
        cashClosureId = optString("cashClosureId"),
        accountedAt = optLong("accountedAt"),
    )

    private fun chatMessageArray(value: List<TeamChatMessage>) =
        JSONArray().apply { value.forEach { put(it.json()) } }
    private fun TeamChatMessage.json() = JSONObject().apply {
        put("id", id)
        put("text", text)
        put("senderUid", senderUid)
        put("senderName", senderName)
        put("senderRole", senderRole.name)
        put("createdAt", createdAt)
        put("expiresAt", expiresAt)
    }
    /**
     * senderRole is stored by enum name and falls back to STAFF; a missing expiresAt reads as 0.
     */
    internal fun JSONObject.chatMessageFrom() = TeamChatMessage(
        id = stringField("id"),
        text = optString("text"),
        senderUid = optString("senderUid"),
        senderName = optString("senderName"),
        senderRole = enum(optString("senderRole"), UserRole.STAFF),
        createdAt = optLong("createdAt"),
        expiresAt = optLong("expiresAt"),
    )

    private fun requestArray(value: List<AccountRequest>) = JSONArray().apply { value.forEach { put(it.json()) } }
    private fun AccountRequest.json() = JSONObject().apply {
        put("id", id); put("userUid", userUid); put("userName", userName); put("role", role)
        put("type", type); put("requestedDisplay", requestedDisplay); put("status", status)
        put("createdAt", createdAt); put("reviewedAt", reviewedAt); put("result", result)
    }
    /**
     * A missing type defaults to "NAME" and a missing status to "PENDING", so a request stored
     * without them reads as pending.
     */
    internal fun JSONObject.requestFrom() = AccountRequest(
        id = stringField("id"), userUid = stringField("userUid"), userName = stringField("userName"),
        role = stringField("role"), type = optString("type", "NAME"), requestedDisplay = optString("requestedDisplay"),
        status = optString("status", "PENDING"), createdAt = longField("createdAt"),
        reviewedAt = optLong("reviewedAt", 0L), result = optString("result"),
    )

    /**
     * Writes each point as an object with latitude, longitude and timestamp.
     */
    private fun routePointArray(value: List<DeliveryRoutePoint>) = JSONArray().apply {
        value.forEach {
            put(JSONObject()
                .put("latitude", it.latitude)
                .put("longitude", it.longitude)
                .put("timestamp", it.timestamp))
        }
    }

    private fun deliveryArray(value: List<DeliveryAssignment>) = JSONArray().apply { value.forEach { put(it.json()) } }
    /**
     * routePoints are written in full; updateDeliveryLocation caps them at 2000 before saving.
     */
    private fun DeliveryAssignment.json() = JSONObject().apply {
        put("id", id); put("orderId", orderId); put("assignedUid", assignedUid); put("riderName", riderName)
        put("clientName", clientName); put("clientPhone", clientPhone); put("address", address)
        put("destinationLat", destinationLat); put("destinationLng", destinationLng)
        put("currentLat", currentLat); put("currentLng", currentLng)
        put("status", status.name); put("items", lineArray(items)); put("total", total)
        put("paymentMethod", paymentMethod.name); put("assignedAt", assignedAt); put("startedAt", startedAt)
        put("deliveredAt", deliveredAt); put("distanceKm", distanceKm)
        put("routePoints", routePointArray(routePoints))
        put("locationUpdatedAt", locationUpdatedAt); put("cashClosureId", cashClosureId)
        put("accountedAt", accountedAt); put("salesChannel", salesChannel.name)
    }
    /**
     * Items use getJSONObject and throw on a non-object entry, while route points use
     * optJSONObject and skip one. An unknown status reads as ASSIGNED, and a missing channel as
     * DELIVERY.
     */
    internal fun JSONObject.deliveryFrom(): DeliveryAssignment {
        val itemsArray = optJSONArray("items") ?: JSONArray()
        val routeArray = optJSONArray("routePoints") ?: JSONArray()
        return DeliveryAssignment(
            id = stringField("id"), orderId = stringField("orderId"), assignedUid = optString("assignedUid"),
            riderName = optString("riderName"), clientName = optString("clientName"),
            clientPhone = optString("clientPhone"), address = optString("address"),
            destinationLat = optDouble("destinationLat", 0.0),
            destinationLng = optDouble("destinationLng", 0.0),
            currentLat = optDouble("currentLat", 0.0),
            currentLng = optDouble("currentLng", 0.0),
            status = enum(stringField("status"), DeliveryStatus.ASSIGNED),
            items = (0 until itemsArray.length()).map { itemsArray.getJSONObject(it).lineFrom() }, total = doubleField("total"),
            paymentMethod = enum(stringField("paymentMethod"), PaymentMethod.CASH),
            assignedAt = longField("assignedAt"), startedAt = optLong("startedAt", 0L),
            deliveredAt = optLong("deliveredAt", 0L), distanceKm = optDouble("distanceKm", 0.0),
            routePoints = (0 until routeArray.length()).mapNotNull { index ->
                routeArray.optJSONObject(index)?.let {
                    DeliveryRoutePoint(
                        latitude = it.optDouble("latitude", 0.0),
                        longitude = it.optDouble("longitude", 0.0),
                        timestamp = it.optLong("timestamp", 0L),
                    )
                }
            },
            locationUpdatedAt = optLong("locationUpdatedAt", 0L),
            cashClosureId = optString("cashClosureId"), accountedAt = optLong("accountedAt", 0L),
            salesChannel = enum(optString("salesChannel"), SalesChannel.DELIVERY),
        )
    }

    private fun PrinterDeviceConfig.printerJson() = JSONObject().apply {
        put("enabled", enabled); put("protocol", protocol.name); put("name", name); put("address", address)
        put("port", port); put("usbVendorId", usbVendorId)
        put("usbProductId", usbProductId); put("paperWidth", paperWidth.name); put("target", target.name)
    }
    /**
     * Missing fields give a disabled WIFI printer on port 9100 with MM80 paper width. The target
     * falls back to defaultTarget, which is KITCHEN unless the caller passes another.
     */
    private fun JSONObject.printerFrom(defaultTarget: PrinterTarget = PrinterTarget.KITCHEN) = PrinterDeviceConfig(
        enabled = optBoolean("enabled", false),
        protocol = enum(optString("protocol"), PrinterProtocol.WIFI),
        name = optString("name"), address = optString("address"),
        port = optInt("port", 9100),
        usbVendorId = optInt("usbVendorId", 0),
        usbProductId = optInt("usbProductId", 0),
        paperWidth = enum(
            optString("paperWidth"),
            PrinterPaperWidth.MM80,
        ),
        target = enum(optString("target"), defaultTarget),
    )

    /**
     * Only the first three additional printers are written; any beyond that are dropped on save.
     */
    private fun printerSettingsJson(value: PrinterSettings) = JSONObject().apply {
        put("kitchen", value.kitchen.printerJson())
        put("cashier", value.cashier.printerJson())
        put("additional", JSONArray().apply {
            value.additional.take(3).forEach { put(it.printerJson()) }
        })
    }
    /**
     * The read side also stops at three entries. A null or non-object entry becomes a default
     * config rather than being skipped, so list positions are kept.
     */
    private fun printerSettingsFrom(json: JSONObject): PrinterSettings {
        val additionalJson = json.optJSONArray("additional")
        val additional = buildList {
            if (additionalJson != null) {
                for (index in 0 until minOf(additionalJson.length(), 3)) {
                    add((additionalJson.optJSONObject(index) ?: JSONObject()).printerFrom())
                }
            }
        }
        // A missing kitchen or cashier object is replaced by a default config whose target matches
        // its slot.
        return PrinterSettings(
            kitchen = json.optJSONObject("kitchen")?.printerFrom(PrinterTarget.KITCHEN)
                ?: JSONObject().printerFrom(PrinterTarget.KITCHEN),
            cashier = json.optJSONObject("cashier")?.printerFrom(PrinterTarget.CASHIER)
                ?: JSONObject().printerFrom(PrinterTarget.CASHIER),
            additional = additional,
        )
    }

    private fun cashJson(value: CashRegisterState) = JSONObject().apply {
        put("isOpen", value.isOpen); put("openingAmount", value.openingAmount); put("openedAt", value.openedAt)
        put("openedByUid", value.openedByUid); put("openedByName", value.openedByName)
    }
    /**
     * Absent fields read as a closed register with a zero opening amount and empty opener.
     */
    private fun cashFrom(json: JSONObject) = CashRegisterState(
        isOpen = json.optBoolean("isOpen", false), openingAmount = json.optDouble("openingAmount", 0.0),
        openedAt = json.optLong("openedAt", 0L), openedByUid = json.optString("openedByUid"),
        openedByName = json.optString("openedByName"),
    )

    /**
     * Delivery sale records are stored only inside closures; no top-level key holds them.
     */
    private fun deliverySaleArray(value: List<DeliverySaleRecord>) = JSONArray().apply {
        value.forEach { put(JSONObject().apply {
            put("id", it.id); put("riderName", it.riderName); put("clientName", it.clientName)
            put("paymentMethod", it.paymentMethod.name); put("total", it.total)
            put("deliveredAt", it.deliveredAt)
        }) }
    }
    /**
     * An unknown payment method reads as CASH, and missing totals or times as 0.
     */
    private fun deliverySaleFrom(json: JSONObject) = DeliverySaleRecord(
        id = json.optString("id"), riderName = json.optString("riderName"),
        clientName = json.optString("clientName"),
        paymentMethod = enum(json.optString("paymentMethod"), PaymentMethod.CASH),
        total = json.optDouble("total", 0.0), deliveredAt = json.optLong("deliveredAt", 0L),
    )

    private fun closureArray(value: List<DailyClosure>) = JSONArray().apply { value.forEach { put(it.json()) } }
    /**
     * A closure embeds its own order, delivery-sale and expense lists, written with the same
     * mappers as the top-level keys.
     */
    private fun DailyClosure.json() = JSONObject().apply {
        put("id", id); put("openedAt", openedAt); put("closedAt", closedAt)
        put("openingAmount", openingAmount); put("cashSales", cashSales)
        put("transferSales", transferSales); put("cardSales", cardSales)
        put("pendingAtClose", pendingAtClose); put("paidOrders", paidOrders)
        put("closedByUid", closedByUid); put("closedByName", closedByName)
        put("orders", orderArray(orders))
        put("deliverySales", deliverySales); put("deliveryOrders", deliveryOrders)
        put("deliveryRecords", deliverySaleArray(deliveryRecords))
        put("pedidosYaSales", pedidosYaSales); put("pedidosYaOrders", pedidosYaOrders)
        put("expenses", expenseArray(expenses))
    }
    /**
     * Orders inside a closure use getJSONObject, so one bad entry throws and, through parseArray,
     * empties the closure list. Delivery records and expenses skip non-object entries instead.
     */
    internal fun JSONObject.closureFrom(): DailyClosure {
        val ordersArray = optJSONArray("orders") ?: JSONArray()
        val deliveryArray = optJSONArray("deliveryRecords") ?: JSONArray()
        val expensesArray = optJSONArray("expenses") ?: JSONArray()
        return DailyClosure(
            id = stringField("id"), openedAt = longField("openedAt"), closedAt = longField("closedAt"),
            openingAmount = doubleField("openingAmount"), cashSales = doubleField("cashSales"),
            transferSales = doubleField("transferSales"), cardSales = doubleField("cardSales"),
            pendingAtClose = doubleField("pendingAtClose"), paidOrders = intField("paidOrders"),
            closedByUid = stringField("closedByUid"), closedByName = stringField("closedByName"),
            orders = (0 until ordersArray.length()).map { ordersArray.getJSONObject(it).orderFrom() },
            deliverySales = optDouble("deliverySales", 0.0),
            deliveryOrders = optInt("deliveryOrders", 0),
            deliveryRecords = (0 until deliveryArray.length()).mapNotNull {
                deliveryArray.optJSONObject(it)?.let(::deliverySaleFrom)
            },
            pedidosYaSales = optDouble("pedidosYaSales", 0.0),
            pedidosYaOrders = optInt("pedidosYaOrders", 0),
            expenses = (0 until expensesArray.length()).mapNotNull {
                expensesArray.optJSONObject(it)?.expenseFrom()
            },
        )
    }

    private fun customerArray(value: List<RestaurantCustomer>) =
        JSONArray().apply { value.forEach { put(it.json()) } }
    private fun RestaurantCustomer.json() = JSONObject().apply {
        put("id", id); put("names", names); put("taxId", taxId); put("address", address)
        put("phone", phone); put("createdAt", createdAt); put("updatedAt", updatedAt)
        put("email", email)
    }
    /**
     * A missing taxId, address, phone or email reads as an empty string, and missing timestamps as
     * 0.
     */
    internal fun JSONObject.customerFrom() = RestaurantCustomer(
        id = stringField("id"), names = stringField("names"), taxId = optString("taxId"),
        address = optString("address"), phone = optString("phone"),
        createdAt = longField("createdAt"), updatedAt = longField("updatedAt"),
        email = optString("email"),
    )

    /**
     * Each wrapper supplies a default fallback for its type: an empty string, 0.0, 0, 0L or false.
     */
    private fun JSONObject.stringField(key: String, fallback: String = "") = optString(key, fallback)
    private fun JSONObject.doubleField(key: String, fallback: Double = 0.0) = optDouble(key, fallback)
    private fun JSONObject.intField(key: String, fallback: Int = 0) = optInt(key, fallback)
    private fun JSONObject.longField(key: String, fallback: Long = 0L) = optLong(key, fallback)
    /**
     * Returns the fallback when the key is absent. When the key is present, optBoolean also
     * accepts the strings "true" and "false".
     */
    private fun JSONObject.booleanField(key: String, fallback: Boolean = false) =
        if (has(key)) optBoolean(key, fallback) else fallback
    /**
     * Any value that is not the exact name of a constant of T yields the fallback. enumValueOf is
     * case-sensitive, so a status of "open" in lowercase reads as the fallback.
     */
    private inline fun <reified T : Enum<T>> enum(value: String, fallback: T) =
        runCatching { enumValueOf<T>(value) }.getOrDefault(fallback)

    /**
     * The public keys are the ones callers see in registerListener callbacks. The credential,
     * pending-password and migration keys are private to this class.
     */
    companion object {
        // Changing this name points the store at a different file; if that file has no
        // bootstrapped flag, bootstrap seeds it.
        const val PREFS_NAME = "oblavan_local_data_v3"
        const val KEY_MENU = "menu"
        const val KEY_TABLES = "tables"
        const val KEY_ORDERS = "orders"
        const val KEY_NOTES = "notes"
        const val KEY_EXPENSES = "business_expenses"
        const val KEY_REQUESTS = "requests"
        const val KEY_DELIVERIES = "deliveries"
        const val KEY_USERS = "users"
        const val KEY_RESTAURANT_PROFILE = "restaurant_profile"
        const val KEY_PRINTERS = "printers"
        const val KEY_CASH = "cash"
        const val KEY_CLOSURES = "closures"
        const val KEY_CUSTOMERS = "customers"
        const val KEY_CHAT_MESSAGES = "team_chat_messages"
        // Holds a JSON object that maps lowercased usernames to hash strings, in hashPin's format
        // or legacy hex.
        private const val KEY_CREDENTIALS = "credentials"
        // Maps request ids to password hashes until applyPendingPassword or discardPendingPassword
        // removes them.
        private const val KEY_PENDING_PASSWORDS = "pending_passwords"
        // This key and the next are only removed, by removeRecoverableCredentials; nothing in this
        // class writes them.
        private const val KEY_VISIBLE_CREDENTIALS = "admin_visible_credentials"
        private const val KEY_PENDING_VISIBLE_PASSWORDS = "pending_visible_passwords"
        private const val KEY_PASSWORD_VISIBILITY_REMOVED = "password_visibility_removed_v1"
        private const val KEYSTORE_ALIAS = "oblavan_admin_credentials_v1"
        // This flag and the other step flags below are one-shot: once true, the matching step
        // returns at its start. Clearing one makes that step run again on the next construction.
        private const val KEY_V9_CLEAN_START = "v9_clean_operational_start"
        private const val KEY_V11_SAAS_MIGRATED = "v11_saas_migrated"
        // Set by changeSuperAdminPassword; read by the v11 and v12 steps and by
        // requiresSuperAdminPasswordChange.
        private const val KEY_SUPERADMIN_PASSWORD_CUSTOMIZED = "superadmin_password_customized_v1"
        private const val KEY_V12_ACCESS_MIGRATED = "v12_access_migrated"
        private const val KEY_BOOTSTRAPPED = "bootstrapped"
        private const val KEY_ADMIN_ACCESS_CUSTOMIZED = "admin_access_customized_v1"
        // The count is written into every new hash, so verifyPinHash checks each stored hash with
        // its own count. The value must stay within 50,000 to 1,000,000, or new hashes would fail
        // verification.
        private const val PBKDF2_ITERATIONS = 120_000
        // 256 bits gives a 32-byte derived key, the length every stored PBKDF2 hash must decode
        // to.
        private const val PBKDF2_KEY_LENGTH_BITS = 256
    }
}
