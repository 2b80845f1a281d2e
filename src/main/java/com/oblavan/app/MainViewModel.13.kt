package com.oblavan.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.service.EscPosPrinterManager
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = RestaurantRepository(application)
    private val printer = EscPosPrinterManager(application)
    private val _session = MutableStateFlow<UserProfile?>(null)

    fun markNoteReviewed(note: AdminNote) = launchAction { repo.markNoteReviewed(note); "Nota revisada y guardada en historial" }
    fun deleteNote(note: AdminNote) = launchAction { repo.deleteNote(note); "Nota eliminada" }

    fun printNote(note: AdminNote) = launchAction {
        // The plan check runs before the printer lookup, so a plan without printing gets this
        // message even when no printer is set.
        require(activePlan().printingEnabled) { "La impresión está disponible en los planes mensuales" }
        // The first value is handed to the printer and the second names it in the result message.
        // Null means neither the Caja nor the Cocina printer is enabled.
        val printerDestination = receiptPrinterDestination()
            ?: error("Habilita una impresora de Caja o Cocina")
        printer.printNote(note, printerDestination.first, restaurantProfile.value)
        "Nota enviada a impresora de ${printerDestination.second}"
    }

    /**
     * Throws when nobody is signed in, and no request is sent.
     */
    fun requestName(name: String) = launchAction { repo.requestAccountChange(requireNotNull(_session.value), "NAME", name); "Solicitud enviada al Administrador" }
    fun requestPassword(password: String) = launchAction { repo.requestAccountChange(requireNotNull(_session.value), "PASSWORD", password); "Solicitud enviada al Administrador" }
    fun reviewRequest(request: AccountRequest, approve: Boolean) = launchAction { repo.reviewRequest(request, approve); if (approve) "Solicitud aprobada" else "Solicitud negada" }
    fun createUser(username: String, displayName: String, role: UserRole, password: String) = launchAction {
        require(activePlan().userManagementEnabled) { "Meseros y Delivery se habilitan con un plan mensual" }
        val maxUsers = activePlan().maxUsers
        // The limit counts users already in the current list, so with maxUsers 5 a sixth is
        // refused once five exist.
        require(users.value.size < maxUsers) { "Tu plan permite hasta $maxUsers usuarios" }
        repo.createUser(username, displayName, role, password)
        "Usuario creado"
    }
    fun deleteUser(user: UserProfile) = launchAction {
        require(activePlan().userManagementEnabled) { "Administrar usuarios está disponible en los planes mensuales" }
        repo.deleteUser(user)
        "Usuario eliminado"
    }
    fun setUserEnabled(user: UserProfile, enabled: Boolean) = launchAction {
        require(activePlan().userManagementEnabled) { "Administrar usuarios está disponible en los planes mensuales" }
        repo.setUserEnabled(user, enabled)
        "Acceso actualizado"
    }
    fun clearExpenses() = launchAction { repo.clearExpenses(); "Control de Gastos vaciado" }
    fun openCash(amount: Double) = launchAction {
        require(activePlan().extendedReportsEnabled) { "La gestión de caja está disponible en los planes mensuales" }
        // With amount 150.5 the message shows "150.50". The separator follows the device's default
        // locale.
        repo.openCash(amount, requireNotNull(_session.value))
        "Caja abierta con ${"%.2f".format(amount)} en efectivo"
    }
}
