// Stands in for the app's commercial backend (its commercial-api, operational-api and menu-ai
// functions), a server that cannot be had here: a small working replacement, an HTTP server on
// 127.0.0.1 in the app's own process, doing the work on the same Firestore replacement and Firebase
// Auth stand-in that the app uses. start() provisions it as a deployment is (the super admin, the
// plans, the suspended demo restaurant and its users) and points the app at it through the
// `oblavan.backend.url` property. Requests are answered one at a time, in the envelope the app reads.
package backend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.SeedData
import com.oblavan.app.model.SubscriptionCatalog
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserRole
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BackendServer {
    private var server: HttpServer? = null

    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/functions/v1/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }.also { server = it }
        seed()
        return "http://127.0.0.1:${running.address.port}/functions/v1/commercial-api".also { System.setProperty("oblavan.backend.url", it) }
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            val request = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            @Suppress("UNCHECKED_CAST")
            val data = plain(request.optJSONObject("data") ?: JSONObject()) as Map<String, Any?>
            val call = Call(request.optString("action"), data, exchange.requestHeaders.getFirst("Authorization"))
            val answer = Accounts.answer(call) ?: Platform.answer(call) ?: Orders.answer(call) ?: Sri.answer(call) ?: throw IllegalArgumentException("Acción no disponible")
            200 to JSONObject().put("ok", true).put("data", JSONObject(answer))
        } catch (e: IllegalArgumentException) {
            400 to refusal(e.message)
        } catch (e: IllegalStateException) {
            400 to refusal(e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to refusal("No se pudo completar la operación")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun refusal(message: String?) = JSONObject().put("ok", false).put("error", JSONObject().put("message", message))

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> List(value.length()) { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /** The deployment's own accounts and data, provisioned afresh at every start. */
    private fun seed() {
        Accounts.ensurePlans()
        val now = now()
        val demo = restaurant("demo-restaurant")
        demo.set(mapOf(
            "name" to "Restaurante Demo", "address" to "Cuenta oficial de demostración", "phone" to "0999999999",
            "countryCode" to "EC", "profileCompleted" to true, "restaurantCode" to "demo", "isDemo" to true, "createdAt" to now,
            "registeredUserCount" to 3, "plan" to SubscriptionPlan.PREMIUM.name, "licenseStatus" to LicenseStatus.SUSPENDED.name,
            "accessEnabled" to false, "currentPeriodStart" to 0, "currentPeriodEnd" to 0, "trialEndsAt" to 0,
            "licenseUpdatedAt" to now, "licenseManagedBy" to "MANUAL", "licenseManualOverride" to true
        ))
        resetDemo()
        adminCodes["demo-restaurant"] = "demo"
        SeedData.users().forEach { user ->
            val superAdmin = user.role == UserRole.SUPER_ADMIN
            users.document(user.uid).set(mapOf(
                "username" to user.username, "displayName" to user.displayName, "role" to user.role.name, "active" to true,
                "photoUrl" to "", "mustChangePassword" to superAdmin, "authProvider" to if (superAdmin) "PASSWORD" else "PIN", "createdAt" to now
            ) + if (superAdmin) emptyMap() else mapOf("restaurantId" to "demo-restaurant", "restaurantCode" to "demo"))
            if (superAdmin) {
                FirebaseAuth.getInstance().addAccount(user.uid, "${user.username}@superadmin.example", AuthRepository.superAdminFirebasePassword("12345"), mapOf("superAdmin" to true))
            } else {
                demo.collection("users").document(user.uid).set(mapOf(
                    "username" to user.username, "displayName" to user.displayName, "role" to user.role.name,
                    "active" to true, "photoUrl" to "", "mustChangePassword" to false
                ))
                FirebaseAuth.getInstance().addAccount(user.uid, "demo.${user.username}@cuentas.example", AuthRepository.firebasePassword("12345"))
            }
        }
    }

    /** Clears the demo restaurant's daily work and gives it its eight free tables again, as the app's local demo does. */
    fun resetDemo() {
        val demo = restaurant("demo-restaurant")
        demoCollections.forEach { name -> demo.collection(name).get().result.documents.forEach { demo.collection(name).document(it.id).delete() } }
        SeedData.tables().forEach { table ->
            demo.collection("tables").document(table.id).set(mapOf(
                "number" to table.number, "status" to "FREE", "waiterUid" to "", "waiterName" to "", "openOrderId" to "", "amount" to 0.0, "capacity" to table.capacity
            ))
        }
    }

    private val demoCollections = listOf(
        "menu", "tables", "orders", "notes", "expenses", "accountRequests", "deliveryAssignments", "dailyClosures",
        "customers", "settings", "dailyCounters", "teamChat", "sri", "sriInvoices"
    )

    /** Each restaurant's private Admin code, kept by the server alone. */
    val adminCodes = HashMap<String, String>()
}

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
val users get() = db.collection("users")

fun restaurant(id: String): DocumentReference = db.collection("restaurants").document(id)

fun now() = System.currentTimeMillis()

fun newId() = UUID.randomUUID().toString()

/** The sign-in e-mail the app builds for an account (AuthRepository): Admins' names are global. */
fun email(user: Map<String, Any?>) = if (user["role"] == UserRole.ADMIN.name && user["username"] != "demo01") {
    "admin.${user["username"]}@cuentas.example"
} else {
    "${user["restaurantCode"]}.${user["username"]}@cuentas.example"
}

/** A plan as subscriptionPlans keeps it, under the names the app reads and sends. */
fun planDocument(plan: PlanDefinition) = mapOf(
    "plan" to plan.id.name, "displayName" to plan.displayName, "monthlyPrice" to plan.monthlyPrice, "maxUsers" to plan.maxUsers,
    "maxTables" to plan.maxTables, "deliveryEnabled" to plan.deliveryEnabled, "pedidosYaEnabled" to plan.pedidosYaEnabled,
    "wifiPrintingEnabled" to plan.wifiPrintingEnabled, "driveBackupEnabled" to plan.driveBackupEnabled,
    "sriInvoicingEnabled" to plan.sriInvoicingEnabled, "payPhoneTapEnabled" to plan.payPhoneTapEnabled,
    "whatsappAiEnabled" to plan.whatsappAiEnabled, "menuEditingEnabled" to plan.menuEditingEnabled,
    "internalChatEnabled" to plan.internalChatEnabled, "userManagementEnabled" to plan.userManagementEnabled,
    "customerManagementEnabled" to plan.customerManagementEnabled, "printingEnabled" to plan.printingEnabled,
    "extendedReportsEnabled" to plan.extendedReportsEnabled, "active" to plan.active
)

/** One request: its action, its data, and the caller named by the ID token in Authorization. */
class Call(val action: String, val data: Map<String, Any?>, authorization: String?) {
    private val uidOrNull = authorization?.removePrefix("Bearer ")?.removePrefix("id-token-")
    val uid: String get() = requireNotNull(uidOrNull) { "Debes iniciar sesión nuevamente" }

    /** The caller's users/{uid} document. */
    val user: Map<String, Any?> by lazy {
        val found = requireNotNull(users.document(uid).get().result.data) { "Debes iniciar sesión nuevamente" }
        check(found["active"] != false) { "El acceso de este usuario está deshabilitado" }
        found
    }
    val restaurantId: String get() = requireNotNull(user["restaurantId"] as? String) { "Esta cuenta todavía no pertenece a un restaurante" }
    val restaurant: DocumentReference get() = restaurant(restaurantId)

    fun text(key: String) = data[key]?.toString()?.trim().orEmpty()
    fun number(key: String) = (data[key] as? Number)?.toDouble() ?: 0.0
    fun flag(key: String) = data[key] == true

    fun requireRole(vararg roles: UserRole) = require(roles.any { it.name == user["role"] }) { "Tu cuenta no tiene permiso para esta acción" }

    /** The plan the caller's restaurant runs on now, with its features as the super admin set them. */
    fun plan(): Map<String, Any?> {
        val doc = restaurant.get().result
        fun millis(field: String) = (doc.get(field) as? Number)?.toLong() ?: 0L
        val license = RestaurantLicense(
            plan = runCatching { SubscriptionPlan.valueOf(doc.getString("plan").orEmpty()) }.getOrDefault(SubscriptionPlan.PREMIUM),
            status = runCatching { LicenseStatus.valueOf(doc.getString("licenseStatus").orEmpty()) }.getOrDefault(LicenseStatus.TRIAL),
            accessEnabled = doc.getBoolean("accessEnabled") ?: true,
            currentPeriodEnd = millis("currentPeriodEnd").takeIf { it > 0 } ?: millis("trialEndsAt"),
            trialEndsAt = millis("trialEndsAt"),
            isDemo = doc.getBoolean("isDemo") ?: false
        )
        if (!license.allowsAccess()) return emptyMap()
        val plan = license.effectivePlan()
        return db.collection("subscriptionPlans").document(plan.name).get().result.data ?: planDocument(SubscriptionCatalog.definition(plan))
    }
}
