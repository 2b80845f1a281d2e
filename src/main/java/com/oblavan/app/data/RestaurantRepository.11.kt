package com.oblavan.app.data

import android.content.Context
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository(
    context: Context,
) {
    private val local = LocalStore(context.applicationContext)

    private var current: UserProfile? = null

    private val _users = MutableStateFlow<List<UserProfile>>(emptyList())
    private val _expenses = MutableStateFlow<List<BusinessExpense>>(emptyList())
    private val _requests = MutableStateFlow<List<AccountRequest>>(emptyList())
    private val _printers = MutableStateFlow(PrinterSettings())
    private val _cashRegister = MutableStateFlow(CashRegisterState())

    suspend fun clearExpenses() {
        // Blank ids are ignored. If no ids remain, the call fails instead of issuing an empty
        // delete.
        val ids = _expenses.value.map { it.id }.filter { it.isNotBlank() }.toSet()
        require(ids.isNotEmpty()) { "No hay gastos para eliminar" }
        deleteExpenses(ids)
    }

    suspend fun requestAccountChange(profile: UserProfile, type: String, value: String) {
        if (AppConfig.demoMode) {
            // The id combines the current millisecond timestamp with the first 6 characters of a
            // random UUID, so two requests in the same millisecond still get different ids.
            val requestId = "r-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}"
            val req = AccountRequest(
                id = requestId, userUid = profile.uid, userName = profile.displayName, role = profile.role.name,
                type = type, requestedDisplay = if (type == "PASSWORD") "••••" else value,
                status = "PENDING", requestedAt = System.currentTimeMillis()
            )
            _requests.value = _requests.value + req
            local.saveRequests(_requests.value)
            // The request record stores only a masked display value. The real password is staged
            // separately under the request id and later applied or discarded by reviewRequest.
            if (type == "PASSWORD") {
                local.storePendingPassword(requestId, value)
            }
        } else {
            BackendApi.call(
                functionName = "submitAccountRequest",
                payload = mapOf("type" to type, "value" to value),
            )
        }
    }

    suspend fun reviewRequest(request: AccountRequest, approve: Boolean) {
        if (AppConfig.demoMode) {
            if (approve) {
                val allUsers = local.loadUsers().toMutableList()
                val idx = allUsers.indexOfFirst { it.uid == request.userUid }
                // If the requesting user no longer exists, no profile changes are made, but the
                // request is still marked resolved below.
                if (idx >= 0) {
                    if (request.type == "NAME") {
                        allUsers[idx] = allUsers[idx].copy(displayName = request.requestedDisplay)
                    } else if (request.type == "PASSWORD") {
                        // Apply the password staged in LocalStore for this request
                        val applied = local.applyPendingPassword(request.id, allUsers[idx].username)
                        // Throwing here happens before saveUsers and before the status update
                        // below, so the request stays PENDING and nothing is written when no
                        // staged password exists for this request id.
                        if (!applied) {
                            throw IllegalStateException("No se encontró la nueva contraseña")
                        }
                    }
                    local.saveUsers(allUsers)
                    // The cached user list is refreshed only when the session belongs to an admin.
                    // Other roles keep their current list.
                    if (current?.role == UserRole.ADMIN) {
                        _users.value = allUsers
                    }
                }
            } else if (request.type == "PASSWORD") {
                local.discardPendingPassword(request.id)
            }
            _requests.value = _requests.value.map {
                if (it.id == request.id) {
                    it.copy(
                        status = if (approve) "APPROVED" else "DENIED",
                        resolvedAt = System.currentTimeMillis(),
                        reviewMessage = if (approve) "Actualizado" else "Negado por Administrador",
                    )
                } else {
                    it
                }
            }
            local.saveRequests(_requests.value)
        } else {
            BackendApi.call(
                functionName = "reviewAccountRequest",
                payload = mapOf(
                    "requestId" to request.id,
                    "decision" to if (approve) "APPROVE" else "DENY",
                ),
            )
        }
    }

    suspend fun createUser(username: String, displayName: String, role: UserRole, password: String) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede crear usuarios" }
        // Trimming and lowercasing happen before the length check, so "  Ab " becomes "ab" and
        // fails the 3-character minimum.
        val normalizedUsername = username.trim().lowercase(Locale.ROOT)
        require(normalizedUsername.length >= 3) { "El usuario debe tener al menos 3 caracteres" }
        require(password.length >= 4) { "El PIN debe tener al menos 4 caracteres" }
        require(role != UserRole.SUPER_ADMIN) { "El Super Admin no pertenece a un restaurante" }

        if (AppConfig.demoMode) {
            val allUsers = local.loadUsers()
            // Uniqueness is checked against the stored users, not the cached flow.
            check(allUsers.none { it.username.equals(normalizedUsername, ignoreCase = true) }) { "Ese usuario ya existe" }
            val newProfile = UserProfile(
                uid = "u-${UUID.randomUUID()}",
                username = normalizedUsername,
                displayName = displayName.trim(),
                role = role,
                enabled = true,
            )
            _users.value = allUsers + newProfile
            local.saveUsers(_users.value)
            local.saveCredential(normalizedUsername, password)
        } else {
            BackendApi.call(
                functionName = "createStaffUser",
                payload = mapOf(
                    "username" to normalizedUsername,
                    "displayName" to displayName.trim(),
                    "role" to role.name,
                    "password" to password,
                ),
            )
        }
    }

    suspend fun deleteUser(user: UserProfile) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede borrar usuarios" }
        require(user.uid != current?.uid) { "No puedes borrar la cuenta de tu sesión actual" }

        if (AppConfig.demoMode) {
            val allUsers = local.loadUsers()
            _users.value = allUsers.filter { it.uid != user.uid }
            local.saveUsers(_users.value)
            local.deleteCredential(user.username)
        } else {
            BackendApi.call(
                functionName = "deleteStaffUser",
                payload = mapOf("uid" to user.uid),
            )
            // The local credential is removed only after the backend call returns, so a failed
            // call leaves it in place.
            local.deleteCredential(user.username)
        }
    }

    suspend fun setUserEnabled(user: UserProfile, enabled: Boolean) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede cambiar accesos" }
        // An admin may re-enable their own account but never disable it, which would lock out the
        // current session.
        check(user.uid != current?.uid || enabled) { "No puedes desactivar la cuenta de tu sesión actual" }
        if (AppConfig.demoMode) {
            _users.value = local.loadUsers().map {
                if (it.uid == user.uid) it.copy(enabled = enabled) else it
            }
            local.saveUsers(_users.value)
        } else {
            BackendApi.call(
                functionName = "setStaffUserEnabled",
                payload = mapOf("uid" to user.uid, "enabled" to enabled),
            )
            // The backend result is not reloaded. The cached entry is patched in place to match.
            _users.value = _users.value.map {
                if (it.uid == user.uid) it.copy(enabled = enabled) else it
            }
        }
    }

    suspend fun savePrinters(settings: PrinterSettings) {
        if (AppConfig.demoMode) {
            _printers.value = settings
            local.savePrinters(settings)
            return
        }
        // The remote write is awaited before the flow is updated, so a failed write leaves the old
        // settings visible.
        awaitResult(
            tenantCollection("settings").document("printers").set(settings.toMap())
        )
        _printers.value = settings
    }

    suspend fun openCash(openingAmount: Double, profile: UserProfile) {
        require(profile.role == UserRole.ADMIN) { "Solo Administrador puede abrir Caja" }
        require(openingAmount >= 0) { "El valor inicial no puede ser negativo" }
        // The register can be opened only while it is closed. The opening amount may be zero but
        // not negative.
        require(!_cashRegister.value.isOpen) { "La Caja ya está abierta" }
        val state = CashRegisterState(
            isOpen = true,
            openingAmount = openingAmount,
            openedAt = System.currentTimeMillis(),
            openedBy = profile.uid,
            openedByName = profile.displayName,
        )
        if (AppConfig.demoMode) {
            _cashRegister.value = state
            local.saveCash(state)
            return
        }
        // The state is published only after the document write succeeds.
        awaitResult(
            tenantCollection("settings").document("cashRegister").set(state.toMap())
        )
        _cashRegister.value = state
    }
}
