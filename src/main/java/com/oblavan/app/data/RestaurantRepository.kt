package com.oblavan.app.data

import android.content.Context
import android.content.SharedPreferences
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.TeamChatMessage
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestaurantRepository(private val context: Context) {
    private var chatActive = false
    private var chatPollingJob: Job? = null
    private var chatRequested = false
    private val local = LocalStore(context)
    private val tenantStore = TenantStore(context)

    private val _menu = MutableStateFlow<List<MenuProduct>>(emptyList())
    val menu: StateFlow<List<MenuProduct>> = _menu.asStateFlow()

    private val _tables = MutableStateFlow<List<RestaurantTable>>(emptyList())
    val tables: StateFlow<List<RestaurantTable>> = _tables.asStateFlow()

    private val _orders = MutableStateFlow<List<RestaurantOrder>>(emptyList())
    val orders: StateFlow<List<RestaurantOrder>> = _orders.asStateFlow()

    private val _notes = MutableStateFlow<List<AdminNote>>(emptyList())
    val notes: StateFlow<List<AdminNote>> = _notes.asStateFlow()

    private val _expenses = MutableStateFlow<List<BusinessExpense>>(emptyList())
    val expenses: StateFlow<List<BusinessExpense>> = _expenses.asStateFlow()

    private val _requests = MutableStateFlow<List<AccountRequest>>(emptyList())
    val requests: StateFlow<List<AccountRequest>> = _requests.asStateFlow()

    private val _deliveries = MutableStateFlow<List<DeliveryAssignment>>(emptyList())
    val deliveries: StateFlow<List<DeliveryAssignment>> = _deliveries.asStateFlow()

    private val _users = MutableStateFlow<List<UserProfile>>(emptyList())
    val users: StateFlow<List<UserProfile>> = _users.asStateFlow()

    private val _restaurantProfile = MutableStateFlow(RestaurantProfile())
    val restaurantProfile: StateFlow<RestaurantProfile> = _restaurantProfile.asStateFlow()

    private val _printers = MutableStateFlow(PrinterSettings())
    val printers: StateFlow<PrinterSettings> = _printers.asStateFlow()

    private val _cashRegister = MutableStateFlow(CashRegisterState())
    val cashRegister: StateFlow<CashRegisterState> = _cashRegister.asStateFlow()

    private val _closures = MutableStateFlow<List<DailyClosure>>(emptyList())
    val closures: StateFlow<List<DailyClosure>> = _closures.asStateFlow()

    private val _customers = MutableStateFlow<List<RestaurantCustomer>>(emptyList())
    val customers: StateFlow<List<RestaurantCustomer>> = _customers.asStateFlow()

    private val _chatMessages = MutableStateFlow<List<TeamChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<TeamChatMessage>> = _chatMessages.asStateFlow()

    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * With SupervisorJob, one failing child does not cancel the other coroutines launched in this
     * scope.
     */
    private val chatScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var restaurantId: String = ""
    private var current: UserProfile? = null
    private var localListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    // Lanza la notificación en segundo plano. No-op en modo local/demo.
    private fun notifyInBackground(action: String, data: Map<String, Any?>) {
        if (AppConfig.demoMode) return
        chatScope.launch { notifyInBackgroundRequest(action, data) }
    }

    fun start(profile: UserProfile) {
        // Previous listeners and chat polling are removed first, so nothing from the old session
        // keeps writing into the flows after restaurantId and current change.
        stop()
        current = profile
        // This is set before any loading, so everything that follows reads the new tenant.
        restaurantId = if (AppConfig.demoMode) "demo-restaurant" else tenantStore.requireFor(profile.uid).restaurantId
        // Limpia el estado de la sesion anterior: evita que pedidos/datos del restaurante o del
        // rol previo persistan mientras las nuevas listas aun no cargan.
        _orders.value = emptyList()
        _notes.value = emptyList()
        _expenses.value = emptyList()
        _requests.value = emptyList()
        _deliveries.value = emptyList()
        _users.value = emptyList()
        _restaurantProfile.value = RestaurantProfile()
        _closures.value = emptyList()
        _customers.value = emptyList()
        _chatMessages.value = emptyList()

        if (AppConfig.demoMode) {
            loadLocal(profile)
            // This listener repeats the per-role filters of loadLocal for each changed key, so any
            // rule changed in one place must be changed in the other, or a reload would show
            // different data than the first load.
            localListener = local.registerListener { key ->
                when (key) {
                    "menu" -> _menu.value = local.loadMenu()
                    "tables" -> _tables.value = local.loadTables()
                    "orders" -> _orders.value = if (profile.role == UserRole.DELIVERY) emptyList() else local.loadOrders()
                    "notes" -> _notes.value = local.loadNotes()
                    "business_expenses" -> _expenses.value = if (profile.role == UserRole.ADMIN) local.loadExpenses().filter { it.cashClosureId.isBlank() && it.accountedAt <= 0L }.sortedByDescending { it.createdAt } else emptyList()
                    "requests" -> _requests.value = local.loadRequests()
                    "deliveries" -> {
                        val all = local.loadDeliveries()
                        _deliveries.value = when (profile.role) {
                            UserRole.ADMIN, UserRole.STAFF -> all
                            UserRole.DELIVERY -> all.filter { it.assignedUid == profile.uid }
                            UserRole.SUPER_ADMIN -> emptyList()
                        }
                    }
                    "users" -> {
                        val allUsers = local.loadUsers()
                        _users.value = when (profile.role) {
                            UserRole.ADMIN -> allUsers.filter { it.role != UserRole.SUPER_ADMIN }
                            // Staff see their own stored record (or the passed profile if none is
                            // stored) plus every delivery user; distinctBy keeps the first entry
                            // per uid, so the self entry wins on a duplicate.
                            UserRole.STAFF -> (listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile) + allUsers.filter { user -> user.role == UserRole.DELIVERY }).distinctBy { user -> user.uid }
                            else -> listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile)
                        }
                    }
                    "restaurant_profile" -> _restaurantProfile.value = local.loadRestaurantProfile()
                    "printers" -> _printers.value = local.loadPrinters()
                    "cash" -> _cashRegister.value = local.loadCash()
                    "closures" -> _closures.value = if (profile.role == UserRole.ADMIN) local.loadClosures().sortedByDescending { it.closedAt } else emptyList()
                    "customers" -> _customers.value = if (profile.role in setOf(UserRole.ADMIN, UserRole.STAFF)) local.loadCustomers().sortedBy { it.name.lowercase() } else emptyList()
                    "team_chat_messages" -> if (chatActive) _chatMessages.value = local.loadChatMessages()
                }
            }
        } else {
            attachFirebase(profile)
        }
        // This runs after data is loaded, so a chat requested before start is resumed for the new
        // session.
        activateChatIfRequested()
    }

    fun stop() {
        listeners.forEach { it.remove() }
        listeners.clear()
        chatPollingJob?.cancel()
        chatPollingJob = null
        chatActive = false
        // Messages are cleared so the previous session's chat is not shown after stop.
        _chatMessages.value = emptyList()
        local.unregisterListener(localListener)
        localListener = null
    }

    private fun loadLocal(profile: UserProfile) {
        _menu.value = local.loadMenu()
        _tables.value = local.loadTables()
        // Un repartidor no recibe pedidos; solo ve sus entregas asignadas.
        _orders.value = if (profile.role == UserRole.DELIVERY) emptyList() else local.loadOrders()
        _notes.value = local.loadNotes()
        // Only expenses not yet tied to a cash closure are listed: a blank cashClosureId and an
        // accountedAt of zero or less, newest first.
        _expenses.value = if (profile.role == UserRole.ADMIN) local.loadExpenses().filter { expense -> expense.cashClosureId.isBlank() && expense.accountedAt <= 0L }.sortedByDescending { expense -> expense.createdAt } else emptyList()
        _requests.value = local.loadRequests()
        val allDeliveries = local.loadDeliveries()
        // This when covers every UserRole, so adding a role forces a decision here; super admins
        // get no deliveries.
        _deliveries.value = when (profile.role) {
            UserRole.ADMIN, UserRole.STAFF -> allDeliveries
            UserRole.DELIVERY -> allDeliveries.filter { assignment -> assignment.assignedUid == profile.uid }
            UserRole.SUPER_ADMIN -> emptyList()
        }
        val allUsers = local.loadUsers()
        _users.value = when (profile.role) {
            UserRole.ADMIN -> allUsers.filter { user -> user.role != UserRole.SUPER_ADMIN }
            // Staff see their own stored record (or the passed profile if none is stored) plus
            // every delivery user; distinctBy keeps the first entry per uid, so the self entry
            // wins on a duplicate.
            UserRole.STAFF -> (listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile) + allUsers.filter { user -> user.role == UserRole.DELIVERY }).distinctBy { user -> user.uid }
            else -> listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile)
        }
        _restaurantProfile.value = local.loadRestaurantProfile()
        _printers.value = local.loadPrinters()
        _cashRegister.value = local.loadCash()
        // Closures are listed newest first and only for admins.
        _closures.value = if (profile.role == UserRole.ADMIN) local.loadClosures().sortedByDescending { it.closedAt } else emptyList()
        // The sort is case-insensitive through lowercase, so "ana" and "Ana" sort together; only
        // admin and staff receive customers.
        _customers.value = if (profile.role in setOf(UserRole.ADMIN, UserRole.STAFF)) local.loadCustomers().sortedBy { it.name.lowercase() } else emptyList()
    }

}
