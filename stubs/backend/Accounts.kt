// Part of the commercial backend's replacement (see BackendServer.kt): sign-in and start-up,
// restaurant registration, profile, logo and photo, staff users, account requests, team chat,
// notifications, the super admin's platform, and Google Play, which cannot be reached here (its
// verification refuses, as the Play Billing stand-in never buys). Push messages are not sent: FCM
// cannot be had, so a notify action only finds the devices it would reach.
package backend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.model.SubscriptionCatalog
import com.oblavan.app.model.UserRole
import java.text.Normalizer

object Accounts {
    /** Uploaded images by storage path; the answered https address is not served. */
    val images = HashMap<String, ByteArray>()
    /** New passwords asked for in account requests, by request id, kept outside Firestore. */
    private val requestedPasswords = HashMap<String, String>()

    fun answer(call: Call): Map<String, Any?>? = when (call.action) {
        "syncDemoSession" -> {
            val doc = call.restaurant.get().result
            val end = (doc.get("currentPeriodEnd") as? Number)?.toLong() ?: 0L
            if (doc.getBoolean("isDemo") == true && end in 1..now()) {
                BackendServer.resetDemo()
                call.restaurant.update(suspended())
            }
            emptyMap()
        }
        "recordLoginEvent" -> {
            val restaurantId = call.user["restaurantId"] as? String
            if (restaurantId != null) restaurant(restaurantId).update(mapOf("lastAccessAt" to now(), "loginCount" to FieldValue.increment(1.0)))
            event(call, "LOGIN", "Inicio de sesión", "${call.user["displayName"]} (${call.user["role"]})")
            emptyMap()
        }
        "verifyAdminAccessCode" -> {
            call.requireRole(UserRole.ADMIN)
            mapOf("verified" to (BackendServer.adminCodes[call.restaurantId] == call.text("code")))
        }
        "completeSuperAdminPasswordChange" -> {
            call.requireRole(UserRole.SUPER_ADMIN)
            users.document(call.uid).update(mapOf("mustChangePassword" to false))
            emptyMap()
        }
        "refreshPlanCatalog", "syncPlatformDefaults" -> {
            call.user
            ensurePlans()
            emptyMap()
        }
        "registerRestaurantAdminInternal" -> register(call)
        "uploadRestaurantLogo", "uploadProfilePhoto" -> {
            val path = if (call.action == "uploadRestaurantLogo") {
                call.requireRole(UserRole.ADMIN)
                "restaurants/${call.restaurantId}/logo-${now()}.webp"
            } else {
                "users/${call.uid}/photo-${now()}.webp"
            }
            images[path] = android.util.Base64.decode(call.text("contentBase64"), android.util.Base64.DEFAULT)
            val url = "https://storage.example/$path"
            if (call.action == "uploadProfilePhoto") {
                users.document(call.uid).update(mapOf("photoUrl" to url))
                (call.user["restaurantId"] as? String)?.let { restaurant(it).collection("users").document(call.uid).update(mapOf("photoUrl" to url)) }
            }
            mapOf("storagePath" to path, "url" to url)
        }
        "updateRestaurantProfile" -> {
            call.requireRole(UserRole.ADMIN)
            val profile = listOf("name", "address", "phone", "countryCode", "logoStoragePath", "logoUrl", "ownerName", "ownerTaxId")
                .associateWith { call.text(it) } + mapOf("profileCompleted" to true, "updatedAt" to now())
            call.restaurant.update(profile)
            profile
        }
        "createStaffUser" -> createStaffUser(call)
        "deleteStaffUser", "setStaffUserEnabled" -> {
            call.requireRole(UserRole.ADMIN)
            val uid = call.text("uid")
            val target = users.document(uid).get().result.data
            require(target != null && target["restaurantId"] == call.restaurantId) { "Usuario no encontrado" }
            if (call.action == "deleteStaffUser") {
                require(uid != call.uid) { "No puedes borrar la cuenta de tu sesión actual" }
                users.document(uid).delete()
                call.restaurant.collection("users").document(uid).delete()
                FirebaseAuth.getInstance().removeAccount(uid)
            } else {
                require(uid != call.uid || call.flag("enabled")) { "No puedes desactivar la cuenta de tu sesión actual" }
                setActive(uid, call.restaurantId, call.flag("enabled"))
            }
            emptyMap()
        }
        "submitAccountRequest" -> {
            val type = call.text("type")
            require(type == "NAME" || type == "PASSWORD") { "Solicitud no válida" }
            val id = newId()
            if (type == "PASSWORD") requestedPasswords[id] = call.text("value")
            call.restaurant.collection("accountRequests").document(id).set(mapOf(
                "userUid" to call.uid, "userName" to call.user["displayName"], "role" to call.user["role"], "type" to type,
                "requestedDisplay" to if (type == "PASSWORD") "••••" else call.text("value"),
                "status" to "PENDING", "createdAt" to now(), "reviewedAt" to 0, "result" to ""
            ))
            emptyMap()
        }
        "reviewAccountRequest" -> {
            call.requireRole(UserRole.ADMIN)
            val requestId = call.text("requestId")
            val requestRef = call.restaurant.collection("accountRequests").document(requestId)
            val request = requireNotNull(requestRef.get().result.data) { "Solicitud no encontrada" }
            val approve = call.text("decision") == "APPROVE"
            val uid = request["userUid"].toString()
            if (approve && request["type"] == "NAME") {
                users.document(uid).update(mapOf("displayName" to request["requestedDisplay"]))
                call.restaurant.collection("users").document(uid).update(mapOf("displayName" to request["requestedDisplay"]))
            } else if (approve) {
                val password = checkNotNull(requestedPasswords[requestId]) { "No se encontró la nueva contraseña" }
                val user = requireNotNull(users.document(uid).get().result.data) { "Usuario no encontrado" }
                FirebaseAuth.getInstance().addAccount(uid, email(user), AuthRepository.firebasePassword(password))
            }
            requestedPasswords.remove(requestId)
            requestRef.update(mapOf(
                "status" to if (approve) "APPROVED" else "DENIED", "reviewedAt" to now(),
                "result" to if (approve) "Actualizado" else "Negado por Administrador"
            ))
            emptyMap()
        }
        "listTeamChatMessages", "sendTeamChatMessage" -> chat(call)
        "notifyTableOrderCreated", "notifyTableOrderChanged", "notifyNoteCreated", "notifyDeliveryAssigned", "notifyDeliveryStatus" -> {
            // The assigned rider hears of a delivery; the restaurant's Admins hear of the rest.
            val targets = if (call.action == "notifyDeliveryAssigned") {
                listOfNotNull(call.restaurant.collection("deliveryAssignments").document(call.text("deliveryId")).get().result.getString("assignedUid"))
            } else {
                call.restaurant.collection("users").whereEqualTo("role", UserRole.ADMIN.name).get().result.documents.map { it.id }
            }
            val devices = (targets - call.uid).sumOf { call.restaurant.collection("deviceTokens").document(it).collection("tokens").get().result.documents.size }
            mapOf("devices" to devices)
        }
        else -> null
    }

    private fun register(call: Call): Map<String, Any?> {
        val username = call.text("username").lowercase()
        require(username.matches(Regex("[a-z0-9_-]{3,32}"))) { "Usuario inválido" }
        require(call.text("ownerTaxId").length in 10..13) { "Ingresa una cédula o RUC válido" }
        require(call.text("restaurantName").length >= 3) { "Ingresa el nombre del restaurante" }
        require(call.data["password"].toString().length >= 5) { "La contraseña debe tener al menos 5 caracteres" }
        require(call.text("verificationCode").length in 4..32) { "El código privado debe tener entre 4 y 32 caracteres" }
        require(users.whereEqualTo("username", username).get().result.documents.none { it.getString("role") == UserRole.ADMIN.name }) { "Ese usuario ya existe" }
        // The restaurant code comes from its name: "Cevichería Ñuñoa" gives "cevicheria-nunoa", then "-2"… if taken.
        val base = Normalizer.normalize(call.text("restaurantName").lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').take(24).padEnd(3, '0')
        val taken = db.collection("restaurants").get().result.documents.mapNotNull { it.getString("restaurantCode") }.toSet()
        val code = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in taken }
        val restaurantId = newId()
        val uid = newId()
        val now = now()
        // A new restaurant starts on the Free plan; the paid plans come from Google Play or the super admin.
        restaurant(restaurantId).set(mapOf(
            "name" to call.text("restaurantName"), "restaurantCode" to code, "ownerName" to call.text("ownerName"),
            "ownerTaxId" to call.text("ownerTaxId"), "phone" to call.text("phone"), "profileCompleted" to false, "createdAt" to now,
            "registeredUserCount" to 1, "isDemo" to false, "plan" to "FREE", "licenseStatus" to "FREE", "accessEnabled" to true,
            "currentPeriodStart" to 0, "currentPeriodEnd" to 0, "trialEndsAt" to 0, "licenseUpdatedAt" to now,
            "licenseManagedBy" to "GOOGLE_PLAY", "licenseManualOverride" to false
        ))
        val user = mapOf(
            "username" to username, "displayName" to call.text("ownerName"), "role" to UserRole.ADMIN.name, "active" to true,
            "photoUrl" to "", "mustChangePassword" to false
        )
        restaurant(restaurantId).collection("users").document(uid).set(user)
        users.document(uid).set(user + mapOf("restaurantId" to restaurantId, "restaurantCode" to code, "authProvider" to "PASSWORD", "createdAt" to now))
        FirebaseAuth.getInstance().addAccount(uid, "admin.$username@cuentas.example", AuthRepository.firebasePassword(call.data["password"].toString()))
        BackendServer.adminCodes[restaurantId] = call.text("verificationCode")
        event(call, "RESTAURANT_REGISTERED", "Restaurante registrado", "${call.text("restaurantName")} · ${call.text("ownerName")}", restaurantId, uid, UserRole.ADMIN.name)
        return mapOf("restaurantId" to restaurantId, "restaurantCode" to code, "restaurantName" to call.text("restaurantName"))
    }

    private fun createStaffUser(call: Call): Map<String, Any?> {
        call.requireRole(UserRole.ADMIN)
        val username = call.text("username").lowercase()
        val role = call.text("role")
        require(username.length >= 3) { "El usuario debe tener al menos 3 caracteres" }
        require(call.data["password"].toString().length >= 4) { "El PIN debe tener al menos 4 caracteres" }
        require(role in listOf("ADMIN", "STAFF", "DELIVERY")) { "Rol no válido" }
        val staff = call.restaurant.collection("users").get().result.documents
        require(staff.none { it.getString("username") == username }) { "Ese usuario ya existe" }
        require(role != "ADMIN" || users.whereEqualTo("username", username).get().result.documents.none { it.getString("role") == "ADMIN" }) { "Ese usuario ya existe" }
        val maxUsers = (call.plan()["maxUsers"] as? Number)?.toInt() ?: 0
        require(staff.size < maxUsers) { "Tu plan permite hasta $maxUsers usuarios" }
        val uid = newId()
        val code = call.user["restaurantCode"]
        val user = mapOf(
            "username" to username, "displayName" to call.text("displayName"), "role" to role, "active" to true,
            "photoUrl" to "", "mustChangePassword" to false
        )
        call.restaurant.collection("users").document(uid).set(user)
        val global = user + mapOf("restaurantId" to call.restaurantId, "restaurantCode" to code, "authProvider" to "PIN", "createdAt" to now())
        users.document(uid).set(global)
        FirebaseAuth.getInstance().addAccount(uid, email(global), AuthRepository.firebasePassword(call.data["password"].toString()))
        call.restaurant.update(mapOf("registeredUserCount" to FieldValue.increment(1.0)))
        event(call, "USER_CREATED", "Usuario creado", "${call.text("displayName")} ($role)", call.restaurantId, uid, role)
        return mapOf("uid" to uid)
    }

    private fun chat(call: Call): Map<String, Any?> {
        call.requireRole(UserRole.ADMIN, UserRole.STAFF, UserRole.DELIVERY)
        require(call.plan()["internalChatEnabled"] == true) { "El chat del equipo está disponible únicamente en Premium" }
        val messages = call.restaurant.collection("teamChat")
        val now = now()
        if (call.action == "sendTeamChatMessage") {
            val text = call.text("text")
            require(text.isNotBlank() && text.length <= 500) { "Escribe un mensaje de hasta 500 caracteres" }
            val message = mapOf(
                "id" to newId(), "text" to text, "senderUid" to call.uid, "senderName" to call.user["displayName"],
                "senderRole" to call.user["role"], "createdAt" to now, "expiresAt" to now + 86_400_000L
            )
            messages.document(message["id"].toString()).set(message)
            return message
        }
        return mapOf("messages" to messages.orderBy("createdAt").get().result.documents
            .filter { (it.getLong("expiresAt") ?: 0L) > now }.takeLast(100).map { it.data })
    }

    fun setActive(uid: String, restaurantId: String?, enabled: Boolean) {
        users.document(uid).update(mapOf("active" to enabled))
        restaurantId?.let { restaurant(it).collection("users").document(uid).update(mapOf("active" to enabled)) }
    }

    /** The plans of the catalog that subscriptionPlans does not hold yet. */
    fun ensurePlans() {
        SubscriptionCatalog.defaults.forEach { plan ->
            val ref = db.collection("subscriptionPlans").document(plan.id.name)
            if (!ref.get().result.exists()) ref.set(planDocument(plan))
        }
    }

    fun suspended() = mapOf(
        "licenseStatus" to "SUSPENDED", "accessEnabled" to false, "currentPeriodStart" to 0, "currentPeriodEnd" to 0,
        "trialEndsAt" to 0, "licenseUpdatedAt" to now()
    )

    /** A line of the super admin's activity log. */
    fun event(
        call: Call, type: String, title: String, detail: String, restaurantId: String? = call.user["restaurantId"] as? String,
        userUid: String = call.uid, userRole: Any? = call.user["role"]
    ) {
        val doc = restaurantId?.let { restaurant(it).get().result }
        db.collection("platformEvents").document(newId()).set(mapOf(
            "type" to type, "title" to title, "detail" to detail, "restaurantId" to restaurantId.orEmpty(),
            "restaurantCode" to doc?.getString("restaurantCode").orEmpty(), "restaurantName" to doc?.getString("name").orEmpty(),
            "userUid" to userUid, "userRole" to userRole, "createdAt" to now()
        ))
    }
}
