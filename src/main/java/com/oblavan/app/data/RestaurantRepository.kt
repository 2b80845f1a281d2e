package com.oblavan.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Patterns
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BestSellingProductsReport
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryRoutePoint
import com.oblavan.app.model.DeliverySaleRecord
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderCreatorSalesRow
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterPaperWidth
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.ProductSalesRow
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.SalesSummary
import com.oblavan.app.model.TablePayment
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.TeamChatMessage
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.WhatsAppOrderStatus
import com.oblavan.app.model.paymentEntries
import com.oblavan.app.model.remainingItems
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.oblavan.app.data.notifyInBackground as notifyInBackgroundRequest

/**
 * Repositorio central del negocio.
 *
 * En modo DEMO funciona local y publica los cambios en StateFlows. En modo
 * PRODUCCIÓN usa Firestore y delega algunas mutaciones al backend.
 */
class RestaurantRepository(private val context: Context) {
    /**
     * True while chat messages are being published. activateChatIfRequested sets it, and stop and
     * setTeamChatEnabled(false) clear it. The polling loop and refreshTeamChatMessages both stop
     * when it turns false, and the demo listener ignores chat changes while it is false.
     */
    private var chatActive = false
    /**
     * The production polling loop. It is cancelled before a new one is launched, so at most one
     * loop writes chat messages at a time.
     */
    private var chatPollingJob: Job? = null
    /**
     * The caller's wish from setTeamChatEnabled. stop does not reset it, so a later start turns
     * chat back on while it stays true. sendTeamChatMessage also requires it.
     */
    private var chatRequested = false
    /**
     * Backing storage for demo mode. Its change listener drives the flows, and some demo mutations
     * read from it directly rather than from the published lists.
     */
    private val local = LocalStore(context)
    /**
     * Maps a signed-in uid to its tenant session. In production restaurantId comes from here, and
     * profile saves write the restaurant name back into the session.
     */
    private val tenantStore = TenantStore(context)

    /**
     * Each private MutableStateFlow is written only inside this class, and the public StateFlow
     * beside it is the read-only view that callers collect. Lists start empty until start loads a
     * source.
     */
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

    /**
     * Holds the default RestaurantProfile until a source loads. If the Firestore listener reports
     * an error, only loaded is set to false and the other fields keep their last values.
     */
    private val _restaurantProfile = MutableStateFlow(RestaurantProfile())
    val restaurantProfile: StateFlow<RestaurantProfile> = _restaurantProfile.asStateFlow()

    /**
     * Only replaced when a printers document exists, so a missing document leaves the previous
     * settings in place.
     */
    private val _printers = MutableStateFlow(PrinterSettings())
    val printers: StateFlow<PrinterSettings> = _printers.asStateFlow()

    /**
     * Set from the cashRegister settings document, or from a default CashRegisterState when that
     * document is missing. Many mutations read isOpen from here before they accept a sale or a
     * delivery change.
     */
    private val _cashRegister = MutableStateFlow(CashRegisterState())
    val cashRegister: StateFlow<CashRegisterState> = _cashRegister.asStateFlow()

    private val _closures = MutableStateFlow<List<DailyClosure>>(emptyList())
    val closures: StateFlow<List<DailyClosure>> = _closures.asStateFlow()

    private val _customers = MutableStateFlow<List<RestaurantCustomer>>(emptyList())
    val customers: StateFlow<List<RestaurantCustomer>> = _customers.asStateFlow()

    private val _chatMessages = MutableStateFlow<List<TeamChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<TeamChatMessage>> = _chatMessages.asStateFlow()

    /**
     * Every Firestore registration added by attachFirebase goes here, so stop can remove them all
     * in one pass.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Fire-and-forget work such as notifications and chat polling. The SupervisorJob keeps one
     * failing child from cancelling the others, and Dispatchers.IO keeps network calls off the
     * main thread.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Tenant al que pertenece el usuario; el token FCM se registra bajo este id.
    private var restaurantId: String = ""
    /**
     * The signed-in profile. It is null before start, and most role checks read it, so calls made
     * before start fail on their require.
     */
    private var current: UserProfile? = null
    /**
     * The SharedPreferences listener registered in demo mode. It is kept so stop can unregister
     * exactly this instance.
     */
    private var localListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    // Lanza la notificación en segundo plano. No-op en modo local/demo.
    private fun notifyInBackground(action: String, data: Map<String, Any?>) {
        if (AppConfig.demoMode) return
        // The call returns before the request finishes, and no result or error is reported back to
        // the caller.
        backgroundScope.launch { notifyInBackgroundRequest(action, data) }
    }

    /**
     * Begins a session. It clears the previous one, resolves the tenant, empties the per-session
     * lists, attaches the demo or Firestore source, and then resumes chat if it was requested.
     * Calling it again with another profile is the supported way to switch users.
     */
    fun start(profile: UserProfile) {
        // Runs first so listeners and chat polling from the previous profile cannot keep writing
        // into the flows after the new profile takes over.
        stop()
        current = profile
        // Demo mode uses a fixed tenant id. In production the tenant session for this uid decides
        // which restaurant document every path below points to.
        restaurantId = if (AppConfig.demoMode) "demo-restaurant" else tenantStore.requireFor(profile.uid).restaurantId
        // Limpia el estado de la sesion anterior: evita que pedidos/datos del restaurante o del
        // rol previo persistan mientras las nuevas listas aun no cargan.
        _orders.value = emptyList()
        // menu, tables, printers and cashRegister are not cleared here. They keep the previous
        // session's values until loadLocal or the matching snapshot listener replaces them.
        _notes.value = emptyList()
        _expenses.value = emptyList()
        _requests.value = emptyList()
        _deliveries.value = emptyList()
        _users.value = emptyList()
        _restaurantProfile.value = RestaurantProfile()
        _closures.value = emptyList()
        _customers.value = emptyList()
        _chatMessages.value = emptyList()

        // In demo mode loadLocal fills every flow once. After that, the listener reloads only the
        // key that changed.
        if (AppConfig.demoMode) {
            loadLocal(profile)
            // Each key names a stored list, and each branch repeats the role filter used by
            // loadLocal. If a filter changes in one place and not the other, the list will look
            // different after the first change to that key.
            localListener = local.registerListener { key ->
                when (key) {
                    "menu" -> _menu.value = local.loadMenu()
                    "tables" -> _tables.value = local.loadTables()
                    "orders" -> _orders.value = if (profile.role == UserRole.DELIVERY) emptyList() else local.loadOrders()
                    "notes" -> _notes.value = local.loadNotes()
                    "business_expenses" -> _expenses.value = if (profile.role == UserRole.ADMIN) local.loadExpenses().filter { it.cashClosureId.isBlank() && it.accountedAt <= 0L }.sortedByDescending { it.createdAt } else emptyList()
                    "requests" -> _requests.value = local.loadRequests()
                    "deliveries" -> {
                        // Admin and staff see every delivery, a rider sees only their own, and
                        // SUPER_ADMIN sees none. This is the same split the Firestore queries
                        // make.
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
                            // Staff get their own stored record, or the session profile when none
                            // is stored, followed by every delivery user. distinctBy keeps the
                            // first entry per uid, so the staff member's own record wins over a
                            // duplicate.
                            UserRole.STAFF -> (listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile) + allUsers.filter { user -> user.role == UserRole.DELIVERY }).distinctBy { user -> user.uid }
                            else -> listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile)
                        }
                    }
                    "restaurant_profile" -> _restaurantProfile.value = local.loadRestaurantProfile()
                    "printers" -> _printers.value = local.loadPrinters()
                    "cash" -> _cashRegister.value = local.loadCash()
                    "closures" -> _closures.value = if (profile.role == UserRole.ADMIN) local.loadClosures().sortedByDescending { it.closedAt } else emptyList()
                    "customers" -> _customers.value = if (profile.role in setOf(UserRole.ADMIN, UserRole.STAFF)) local.loadCustomers().sortedBy { it.names.lowercase() } else emptyList()
                    "team_chat_messages" -> if (chatActive) _chatMessages.value = local.loadChatMessages()
                }
            }
        } else {
            // Production mode. The listeners attached here fill the flows asynchronously, so the
            // lists stay empty until the first snapshots arrive.
            attachFirebase(profile)
        }
        // Runs after the data source is set up, so chat that was enabled before a restart or user
        // switch comes back without another setTeamChatEnabled call.
        activateChatIfRequested()
    }

    /**
     * Detaches everything start attached and clears chat. It leaves chatRequested and the other
     * flows as they are; start resets the per-session lists itself.
     */
    fun stop() {
        listeners.forEach { it.remove() }
        listeners.clear()
        chatPollingJob?.cancel()
        chatPollingJob = null
        chatActive = false
        _chatMessages.value = emptyList()
        local.unregisterListener(localListener)
        localListener = null
    }

    /**
     * Fills every flow once from LocalStore, applying the same role filters that the demo listener
     * and the Firestore queries apply.
     */
    private fun loadLocal(profile: UserProfile) {
        _menu.value = local.loadMenu()
        _tables.value = local.loadTables()
        // Un repartidor no recibe pedidos; solo ve sus entregas asignadas.
        _orders.value = if (profile.role == UserRole.DELIVERY) emptyList() else local.loadOrders()
        _notes.value = local.loadNotes()
        // Only admins see expenses, and only those not yet taken into a closure: blank
        // cashClosureId and accountedAt of zero or less. They are listed newest first.
        _expenses.value = if (profile.role == UserRole.ADMIN) local.loadExpenses().filter { expense -> expense.cashClosureId.isBlank() && expense.accountedAt <= 0L }.sortedByDescending { expense -> expense.createdAt } else emptyList()
        _requests.value = local.loadRequests()
        val allDeliveries = local.loadDeliveries()
        _deliveries.value = when (profile.role) {
            UserRole.ADMIN, UserRole.STAFF -> allDeliveries
            UserRole.DELIVERY -> allDeliveries.filter { assignment -> assignment.assignedUid == profile.uid }
            UserRole.SUPER_ADMIN -> emptyList()
        }
        val allUsers = local.loadUsers()
        _users.value = when (profile.role) {
            UserRole.ADMIN -> allUsers.filter { user -> user.role != UserRole.SUPER_ADMIN }
            UserRole.STAFF -> (listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile) + allUsers.filter { user -> user.role == UserRole.DELIVERY }).distinctBy { user -> user.uid }
            else -> listOf(allUsers.firstOrNull { user -> user.uid == profile.uid } ?: profile)
        }
        _restaurantProfile.value = local.loadRestaurantProfile()
        _printers.value = local.loadPrinters()
        _cashRegister.value = local.loadCash()
        // Closures are admin-only and listed newest first. customers below are limited to admin
        // and staff and sorted by lowercase names, so "ana" and "Ana" sort together.
        _closures.value = if (profile.role == UserRole.ADMIN) local.loadClosures().sortedByDescending { it.closedAt } else emptyList()
        _customers.value = if (profile.role in setOf(UserRole.ADMIN, UserRole.STAFF)) local.loadCustomers().sortedBy { it.names.lowercase() } else emptyList()
    }

    /**
     * Records the request first. Disabling cancels polling and empties the messages at once, while
     * enabling defers to activateChatIfRequested, which does nothing until start has set current.
     */
    fun setTeamChatEnabled(enabled: Boolean) {
        chatRequested = enabled
        if (!enabled) {
            chatPollingJob?.cancel()
            chatPollingJob = null
            chatActive = false
            _chatMessages.value = emptyList()
            return
        }
        activateChatIfRequested()
    }

    /**
     * Activates chat at most once per session. It needs a signed-in profile, a pending request,
     * chat not already active, and a role of ADMIN, STAFF or DELIVERY, so SUPER_ADMIN never gets
     * chat.
     */
    private fun activateChatIfRequested() {
        val profile = current ?: return
        if (!chatRequested || chatActive || profile.role !in setOf(UserRole.ADMIN, UserRole.STAFF, UserRole.DELIVERY)) return
        chatActive = true
        if (AppConfig.demoMode) {
            // Demo mode loads once. Later changes arrive through the team_chat_messages branch of
            // the local listener, which publishes only while chatActive is true.
            _chatMessages.value = local.loadChatMessages()
            return
        }

        // Cancels any stale loop before launching a new one, so two loops never poll and overwrite
        // each other.
        chatPollingJob?.cancel()
        // Polls the backend every 3 seconds while the chat stays active.
        chatPollingJob = backgroundScope.launch {
            while (isActive && chatActive) {
                // A failed call is ignored and the loop tries again after the delay, so one
                // network error does not end polling.
                runCatching { refreshTeamChatMessages() }
                delay(3_000)
            }
        }
    }

    /**
     * Replaces the whole message list with what the backend returns. Rows that are not maps are
     * dropped, an unknown senderRole reads as STAFF, and missing times read as 0. Rows with blank
     * id or text, and rows no longer active at this moment, are filtered out. The rest are sorted
     * oldest first.
     */
    private suspend fun refreshTeamChatMessages() {
        if (AppConfig.demoMode || !chatActive) return
        val response = BackendApi.callOperational("listTeamChatMessages")
        // A response without a messages list is treated as empty, which clears the published
        // messages.
        val rawMessages = response["messages"] as? List<*> ?: emptyList<Any>()
        val now = System.currentTimeMillis()
        val messages = rawMessages.mapNotNull { item ->
            val row = item as? Map<String, Any?> ?: return@mapNotNull null
            TeamChatMessage(
                id = row["id"]?.toString().orEmpty(),
                text = row["text"]?.toString().orEmpty(),
                senderUid = row["senderUid"]?.toString().orEmpty(),
                senderName = row["senderName"]?.toString().orEmpty(),
                senderRole = row["senderRole"]?.toString()
                    .orEmpty()
                    .let { runCatching { UserRole.valueOf(it) }.getOrDefault(UserRole.STAFF) },
                createdAt = (row["createdAt"] as? Number)?.toLong() ?: 0L,
                expiresAt = (row["expiresAt"] as? Number)?.toLong() ?: 0L
            )
        }.filter { it.id.isNotBlank() && it.text.isNotBlank() && it.isActive(now) }
            .sortedBy { it.createdAt }
        _chatMessages.value = messages
    }

    /**
     * Needs a session and chatRequested, not chatActive. So a message can be sent while polling
     * has not yet started, and the send path publishes it itself.
     */
    suspend fun sendTeamChatMessage(text: String) {
        val profile = requireNotNull(current) { "Debes iniciar sesión nuevamente" }
        require(chatRequested) { "El chat del equipo está disponible únicamente en Premium" }
        // Removes ASCII control characters except tab, line feed and carriage return, after
        // trimming. A text made only of control characters therefore ends up blank and is rejected
        // below.
        val cleanText = text.trim()
            .replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]"), "")
        require(cleanText.isNotBlank()) { "Escribe un mensaje" }
        // The 500 limit is counted on the cleaned text in UTF-16 chars, so an emoji counts as two.
        require(cleanText.length <= 500) { "El mensaje puede tener máximo 500 caracteres" }

        // Demo mode appends to the stored list, drops expired messages, keeps the newest 100 by
        // list order, and saves and publishes the result.
        if (AppConfig.demoMode) {
            val now = System.currentTimeMillis()
            // expiresAt is 24 hours later: 24 × 60 × 60 × 1000 = 86,400,000 ms after createdAt.
            val message = TeamChatMessage(
                id = "chat-${UUID.randomUUID()}",
                text = cleanText,
                senderUid = profile.uid,
                senderName = profile.displayName,
                senderRole = profile.role,
                createdAt = now,
                expiresAt = now + 24 * 60 * 60 * 1000
            )
            // takeLast keeps the tail of the list. With 101 active messages, the oldest one is
            // dropped.
            val messages = (local.loadChatMessages() + message)
                .filter { it.isActive(now) }
                .takeLast(100)
            local.saveChatMessages(messages)
            _chatMessages.value = messages
            return
        }

        // The backend stores the message. id, createdAt and expiresAt are read from its reply when
        // present, with local fallbacks so the message can be shown right away.
        val response = BackendApi.callOperational(
            "sendTeamChatMessage",
            mapOf("text" to cleanText)
        )
        val now = System.currentTimeMillis()
        // When the backend returns no id, a local random id is used. The next refresh replaces the
        // list with the server's own ids.
        val id = response["id"]?.toString().orEmpty().ifBlank { "chat-${UUID.randomUUID()}" }
        val createdAt = (response["createdAt"] as? Number)?.toLong() ?: now
        val expiresAt = (response["expiresAt"] as? Number)?.toLong() ?: now + 24 * 60 * 60 * 1000
        val message = TeamChatMessage(
            id = id,
            text = cleanText,
            senderUid = profile.uid,
            senderName = profile.displayName,
            senderRole = profile.role,
            createdAt = createdAt,
            expiresAt = expiresAt
        )
        // Shows the sent message at once: any copy with the same id is replaced, expired entries
        // are dropped, and the list is sorted by createdAt.
        _chatMessages.value = (_chatMessages.value.filterNot { it.id == message.id } + message)
            .filter { it.isActive(now) }
            .sortedBy { it.createdAt }
        // Pulls the server list. A failure is swallowed, so the locally added message stays
        // visible until the next successful poll.
        runCatching { refreshTeamChatMessages() }
    }

    /**
     * Attaches one snapshot listener per collection this role may read. Admins get unrestricted
     * queries, other roles get queries filtered by their uid or by role, and flows a role cannot
     * read are set to empty. Every registration goes into listeners for stop.
     */
    private fun attachFirebase(profile: UserProfile) {
        val db = FirebaseFirestore.getInstance()
        // Every path below hangs off this tenant document, which start selected through
        // restaurantId.
        val restaurantDoc = TenantPaths.restaurant(db, restaurantId)

        fun menuCollection() = restaurantDoc.collection("menu")
        fun tablesCollection() = restaurantDoc.collection("tables")
        fun ordersCollection() = restaurantDoc.collection("orders")
        fun notesCollection() = restaurantDoc.collection("notes")
        fun expensesCollection() = restaurantDoc.collection("expenses")
        fun requestsCollection() = restaurantDoc.collection("accountRequests")
        fun deliveryCollection() = restaurantDoc.collection("deliveryAssignments")
        fun usersCollection() = restaurantDoc.collection("users")
        fun closuresCollection() = restaurantDoc.collection("dailyClosures")
        fun customersCollection() = restaurantDoc.collection("customers")

        // On an existing document it publishes the profile and syncs the tenant session's name. On
        // an error it only marks the profile as not loaded. A missing document without an error
        // changes nothing.
        listeners += restaurantDoc.addSnapshotListener { snapshot, error ->
            if (snapshot != null && snapshot.exists()) {
                val loadedProfile = restaurantProfileFrom(snapshot)
                _restaurantProfile.value = loadedProfile
                val session = tenantStore.current()
                // The session is rewritten only when it belongs to this restaurant and the stored
                // name actually differs, so ordinary snapshots cause no write.
                if (session != null && session.restaurantId == restaurantId && loadedProfile.name.isNotBlank() && session.restaurantName != loadedProfile.name) {
                    tenantStore.save(session.copy(restaurantName = loadedProfile.name))
                }
            } else if (error != null) {
                _restaurantProfile.value = _restaurantProfile.value.copy(loaded = false)
            }
        }

        // A null snapshot, which is what an error delivers, turns into an empty list, so a failed
        // listener clears the menu rather than keeping stale items.
        listeners += menuCollection().addSnapshotListener { snapshot, _ ->
            _menu.value = snapshot?.documents?.map(::menuFrom).orEmpty()
        }
        // Tables are sorted by number, which addTable relies on when it picks the next number.
        listeners += tablesCollection().addSnapshotListener { snapshot, _ ->
            _tables.value = snapshot?.documents?.map(::tableFrom)?.sortedBy { it.number }.orEmpty()
        }
        // Only admin and staff read orders; delivery users and SUPER_ADMIN get an empty list.
        if (profile.role == UserRole.ADMIN || profile.role == UserRole.STAFF) {
            listeners += ordersCollection().addSnapshotListener { snapshot, _ ->
                _orders.value = snapshot?.documents?.map(::orderFrom).orEmpty()
            }
        } else {
            _orders.value = emptyList()
        }

        // Admins read every note. Every other role reads only notes whose sentByUid is their own
        // uid, and addNote publishes new notes into the same flow.
        val notesQuery = if (profile.role == UserRole.ADMIN) {
            notesCollection()
        } else {
            notesCollection().whereEqualTo("sentByUid", profile.uid)
        }
        listeners += notesQuery.addSnapshotListener { snapshot, _ ->
            _notes.value = snapshot?.documents?.map(::noteFrom).orEmpty()
        }

        // Admin-only. The same unaccounted filter as demo mode hides expenses already taken into a
        // closure, newest first.
        if (profile.role == UserRole.ADMIN) {
            listeners += expensesCollection().addSnapshotListener { snapshot, _ ->
                _expenses.value = snapshot?.documents?.map(::expenseFrom).orEmpty()
                    .filter { it.cashClosureId.isBlank() && it.accountedAt <= 0 }
                    .sortedByDescending { it.createdAt }
            }
        } else {
            _expenses.value = emptyList()
        }

        // Admins read every account request, while other users read only requests they submitted
        // themselves.
        val requestsQuery = if (profile.role == UserRole.ADMIN) {
            requestsCollection()
        } else {
            requestsCollection().whereEqualTo("userUid", profile.uid)
        }
        listeners += requestsQuery.addSnapshotListener { snapshot, _ ->
            _requests.value = snapshot?.documents?.map(::requestFrom).orEmpty()
        }

        // Admin and staff read every assignment, a rider reads only those with their assignedUid,
        // and SUPER_ADMIN gets none.
        when (profile.role) {
            UserRole.ADMIN -> {
                listeners += deliveryCollection().addSnapshotListener { snapshot, _ ->
                    _deliveries.value = snapshot?.documents?.map(::deliveryFrom).orEmpty()
                }
            }
            UserRole.STAFF -> {
                listeners += deliveryCollection().addSnapshotListener { snapshot, _ ->
                    _deliveries.value = snapshot?.documents?.map(::deliveryFrom).orEmpty()
                }
            }
            UserRole.DELIVERY -> {
                listeners += deliveryCollection().whereEqualTo("assignedUid", profile.uid)
                    .addSnapshotListener { snapshot, _ ->
                        _deliveries.value = snapshot?.documents?.map(::deliveryFrom).orEmpty()
                    }
            }
            // SUPER_ADMIN has no restaurant-level delivery view, so no listener is attached.
            UserRole.SUPER_ADMIN -> _deliveries.value = emptyList()
        }

        // Admins read every user, closure and customer. Closures come newest first and customers
        // by lowercase names.
        if (profile.role == UserRole.ADMIN) {
            listeners += usersCollection().addSnapshotListener { snapshot, _ ->
                _users.value = snapshot?.documents?.map(::userFrom).orEmpty()
            }
            listeners += closuresCollection().addSnapshotListener { snapshot, _ ->
                _closures.value = snapshot?.documents?.map(::closureFrom)?.sortedByDescending { it.closedAt }.orEmpty()
            }
            listeners += customersCollection().addSnapshotListener { snapshot, _ ->
                _customers.value = snapshot?.documents?.map(::customerFrom)?.sortedBy { it.names.lowercase() }.orEmpty()
            }
        } else if (profile.role == UserRole.STAFF) {
            // Staff solo ve su propio perfil y los usuarios domiciliarios, sin duplicados por uid.
            listeners += usersCollection().whereEqualTo("role", UserRole.DELIVERY.name)
                .addSnapshotListener { snapshot, _ ->
                    _users.value = (listOf(profile) + snapshot?.documents?.map(::userFrom).orEmpty())
                        .distinctBy { it.uid }
                }
            // Staff also read the customer list, but closures stay empty for them.
            listeners += customersCollection().addSnapshotListener { snapshot, _ ->
                _customers.value = snapshot?.documents?.map(::customerFrom)?.sortedBy { it.names.lowercase() }.orEmpty()
            }
            _closures.value = emptyList()
        } else {
            // Delivery users and SUPER_ADMIN see only their own profile and no closures or
            // customers.
            _users.value = listOf(profile)
            _closures.value = emptyList()
            _customers.value = emptyList()
        }

        // The printers settings document. When it is missing, the last published settings stay in
        // place.
        listeners += restaurantDoc.collection("settings").document("printers")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null && snapshot.exists()) _printers.value = printersFrom(snapshot)
            }
        // The shared cash register state. A missing document resets it to the default
        // CashRegisterState, which the sale and delivery checks treat as the register's current
        // state.
        listeners += restaurantDoc.collection("settings").document("cashRegister")
            .addSnapshotListener { snapshot, _ ->
                _cashRegister.value = if (snapshot != null && snapshot.exists()) cashFrom(snapshot) else CashRegisterState()
            }
    }

    /**
     * Stores this device's FCM token under the current tenant for the given uid. It needs start to
     * have set restaurantId first, and it does nothing in demo mode.
     */
    suspend fun registerDeviceToken(uid: String) {
        if (AppConfig.demoMode) return
        // Ruta bajo el tenant actual: deviceTokens/{uid}/tokens/{tokenId}
        val token = awaitResult(FirebaseMessaging.getInstance().token)
        val tenantDeviceTokens = TenantPaths.collection(FirebaseFirestore.getInstance(), restaurantId, "deviceTokens")
        // The document id is the token's hashCode read as unsigned and written in hex, so saving
        // the same token again overwrites one document. Example: hashCode -1 becomes 4294967295,
        // which is "ffffffff".
        val tokenId = token.hashCode().toUInt().toString(16)
        awaitResult(
            tenantDeviceTokens.document(uid).collection("tokens").document(tokenId).set(
                mapOf("token" to token, "updatedAt" to System.currentTimeMillis())
            )
        )
    }

    /**
     * Admin-only. It validates and normalizes every field, checks the logo, and then saves either
     * locally or through BackendApi. The owner fields default to the values currently published,
     * so callers can leave them out.
     */
    suspend fun saveRestaurantProfile(
        name: String,
        address: String,
        phone: String,
        selectedLogo: Uri?,
        ownerName: String = _restaurantProfile.value.ownerName,
        ownerTaxId: String = _restaurantProfile.value.ownerTaxId,
        countryCode: String = _restaurantProfile.value.countryCode,
    ): RestaurantProfile {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede editar el restaurante" }
        val trimmedName = name.trim()
        val trimmedAddress = address.trim()
        val trimmedPhone = phone.trim()
        // Normalizes with Locale.US so, for example, " ec " becomes "EC" whatever the device
        // locale is.
        val normalizedCountryCode = countryCode.trim().uppercase(Locale.US)
        require(trimmedName.length >= 3) { "El nombre del restaurante debe tener al menos 3 caracteres" }
        // The address is optional: blank is accepted, but any given address needs at least 5
        // characters. The phone check below counts every character, not only digits.
        require(trimmedAddress.isBlank() || trimmedAddress.length >= 5) { "Ingresa una dirección válida" }
        require(trimmedPhone.length >= 7) { "Ingresa un teléfono válido" }
        require(normalizedCountryCode in SUPPORTED_COUNTRY_CODES) { "Selecciona un país válido" }

        val currentProfile = _restaurantProfile.value
        // Runs before any copy or upload, so an unsupported type or a file over 5 MB fails without
        // side effects.
        selectedLogo?.let { validateRestaurantLogo(it) }
        if (AppConfig.demoMode) {
            // A new logo is copied into app storage and referenced by its file Uri. Otherwise the
            // previous logoSource is kept. The first save therefore needs a logo, or the require
            // below throws.
            val picked = selectedLogo?.let { copyDemoRestaurantLogo(it)?.toString() } ?: currentProfile.logoSource
            require(picked.isNotBlank()) { "Carga el logo del restaurante" }
            // Demo mode builds the profile directly. ownerTaxId keeps digits only, so "0912-3456"
            // is stored as "09123456".
            val saved = RestaurantProfile(
                name = trimmedName,
                address = trimmedAddress,
                phone = trimmedPhone,
                countryCode = normalizedCountryCode,
                logoUrl = picked,
                loaded = true,
                profileCompleted = true,
                updatedAt = System.currentTimeMillis(),
                ownerName = ownerName.trim(),
                ownerTaxId = ownerTaxId.filter { it.isDigit() },
            )
            local.saveRestaurantProfile(saved)
            _restaurantProfile.value = saved
            // Keeps the tenant session's restaurant name in step with the profile that was just
            // saved.
            tenantStore.current()?.let { tenantStore.save(it.copy(restaurantName = trimmedName)) }
            return saved
        }
        val profile = requireNotNull(current)
        // Read before any network call, so a missing tenant session fails before the logo upload
        // or the profile update.
        val tenant = tenantStore.requireFor(profile.uid)
        var logoStoragePath = currentProfile.logoStoragePath
        var logoUrl = currentProfile.logoUrl
        // Only a newly picked logo is uploaded. Otherwise the stored storage path and URL are sent
        // again unchanged.
        if (selectedLogo != null) {
            // Sube el logo al backend; devuelve storagePath y url.
            val uploaded = BackendApi.uploadImage(context, "uploadRestaurantLogo", selectedLogo)
            logoStoragePath = uploaded["storagePath"]?.toString().orEmpty()
            logoUrl = uploaded["url"]?.toString().orEmpty()
        }
        // A storage path is required. A profile with only a logo URL, or with no logo at all, is
        // rejected here, after any upload.
        require(logoStoragePath.isNotBlank()) { "Carga el logo del restaurante" }
        val normalizedOwnerName = ownerName.trim()
        val normalizedOwnerTaxId = ownerTaxId.filter { it.isDigit() }
        // Actualiza el perfil en el backend.
        val saved = BackendApi.call(
            "updateRestaurantProfile",
            mapOf(
                "name" to trimmedName,
                "address" to trimmedAddress,
                "phone" to trimmedPhone,
                "countryCode" to normalizedCountryCode,
                "logoStoragePath" to logoStoragePath,
                "logoUrl" to logoUrl,
                "ownerName" to normalizedOwnerName,
                "ownerTaxId" to normalizedOwnerTaxId
            )
        )
        // Prefers the values the backend returned and falls back to what was sent for any blank
        // field. profileCompleted defaults to true when the reply lacks it.
        val updated = RestaurantProfile(
            name = (saved["name"]?.toString().orEmpty()).ifBlank { trimmedName },
            address = (saved["address"]?.toString().orEmpty()).ifBlank { trimmedAddress },
            phone = (saved["phone"]?.toString().orEmpty()).ifBlank { trimmedPhone },
            countryCode = (saved["countryCode"]?.toString().orEmpty()).ifBlank { normalizedCountryCode },
            logoUrl = (saved["logoUrl"]?.toString().orEmpty()).ifBlank { logoUrl },
            logoStoragePath = (saved["logoStoragePath"]?.toString().orEmpty()).ifBlank { logoStoragePath },
            profileCompleted = saved["profileCompleted"] as? Boolean ?: true,
            loaded = true,
            updatedAt = System.currentTimeMillis(),
            ownerName = (saved["ownerName"]?.toString().orEmpty()).ifBlank { normalizedOwnerName },
            ownerTaxId = (saved["ownerTaxId"]?.toString().orEmpty()).ifBlank { normalizedOwnerTaxId },
        )
        // Publishes at once. The restaurant document listener will later replace this with the
        // stored document as read by restaurantProfileFrom.
        _restaurantProfile.value = updated
        tenantStore.save(tenant.copy(restaurantName = updated.name))
        return updated
    }

    /**
     * Writes to restaurant-profile/logo.<ext> under filesDir. A new logo with the same extension
     * overwrites the old file, while a different extension leaves the earlier file beside it.
     */
    private fun copyDemoRestaurantLogo(uri: Uri): Uri {
        // logoExtension throws for unsupported types, so no file is created for them.
        val target = File(File(context.filesDir, "restaurant-profile").apply { mkdirs() }, "logo.${logoExtension(uri)}")
        context.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "No se pudo leer el logo seleccionado" }
            target.outputStream().use { output -> input.copyTo(output) }
        }
        return Uri.fromFile(target)
    }

    /**
     * Calls logoExtension only for its exception on an unsupported type, then checks the size.
     */
    private fun validateRestaurantLogo(uri: Uri) {
        logoExtension(uri)
        // An unknown size (-1) is accepted; only a known size above 5 MB is rejected.
        val size = runCatching {
            // A provider that cannot report a length, or that throws, yields -1, and the size
            // check then lets the file through.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes; a file of 5,242,881 bytes is rejected.
        if (size > 5L * 1024 * 1024 && size >= 0) throw IllegalArgumentException("El logo debe pesar máximo 5 MB")
    }

    /**
     * The MIME type reported by the resolver decides first. Only when it is missing or unknown is
     * the last path segment's suffix checked. A content Uri without a suffix and with an unknown
     * type throws.
     */
    private fun logoExtension(uri: Uri): String {
        val mime = context.contentResolver.getType(uri)?.lowercase()
        return when {
            mime == "image/jpeg" || mime == "image/jpg" -> "jpg"
            mime == "image/png" -> "png"
            mime == "image/webp" -> "webp"
            else -> {
                // Suffixes are compared in lowercase, so "LOGO.PNG" maps to "png".
                val path = uri.lastPathSegment.orEmpty().lowercase()
                when {
                    path.endsWith(".jpg") || path.endsWith(".jpeg") -> "jpg"
                    path.endsWith(".png") -> "png"
                    path.endsWith(".webp") -> "webp"
                    else -> throw IllegalStateException("Usa un logo PNG, JPG o WEBP")
                }
            }
        }
    }

    /**
     * Admin-only. A blank id gets a generated "p-" id with the time and a random part, and the
     * text fields are trimmed. In production only Firestore is written, and the menu listener
     * publishes the change.
     */
    suspend fun saveProduct(product: MenuProduct) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede editar el menú" }
        require(product.name.trim().length >= 2) { "Ingresa el nombre del producto" }
        require(product.price >= 0.0) { "El precio no puede ser negativo" }
        // A blank category becomes "General", so every product lands in some category.
        val cleanProduct = product.copy(
            id = product.id.ifBlank { "p-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}" },
            category = product.category.trim().ifBlank { "General" },
            name = product.name.trim(),
            description = product.description.trim(),
        )
        if (AppConfig.demoMode) {
            // Replaces by id and re-sorts by "category|name" in lowercase, so "Bebidas|Agua" sorts
            // before "bebidas|cola".
            _menu.value = (_menu.value.filterNot { it.id == cleanProduct.id } + cleanProduct)
                .sortedBy { it.category.lowercase() + "|" + it.name.lowercase() }
            local.saveMenu(_menu.value); return
        }
        // The document id is the product id, and MenuProduct.toMap leaves the id out of the stored
        // fields.
        tenantCollection("menu").document(cleanProduct.id).set(cleanProduct.toMap()).awaitResult()
    }

    /**
     * Imports up to 200 products. Each one needs a name of at least 2 characters and a
     * non-negative price, and its category|name key must not already be in the menu. Accepted
     * products get fresh ids, truncated text and active set to true. It returns how many were
     * written.
     */
    suspend fun saveImportedProducts(products: List<MenuProduct>): Int {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede editar el menú" }
        require(products.isNotEmpty() && products.size <= 200) { "No hay productos válidos para importar" }
        // The existing keys are built from trimmed, lowercase category and name, so " Bebidas "
        // and "bebidas" match.
        val existing = _menu.value.map { it.category.trim().lowercase() + "|" + it.name.trim().lowercase() }.toSet()
        val clean = products.mapNotNull { product ->
            val name = product.name.trim()
            val category = product.category.trim().ifBlank { "General" }
            val key = category.lowercase() + "|" + name.lowercase()
            // Example: if "General|Agua" is already in the menu, an imported "agua" with a blank
            // category becomes key "general|agua" and is skipped.
            if (name.length < 2 || product.price < 0.0 || key in existing) return@mapNotNull null
            product.copy(
                id = "p-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}",
                category = category.take(80), name = name.take(120),
                description = product.description.trim().take(300), active = true,
            )
        }.distinctBy { it.category.lowercase() + "|" + it.name.lowercase() }
        // Throws when every row was skipped, so a call that would add nothing fails instead of
        // returning 0.
        require(clean.isNotEmpty()) { "Todos los productos detectados ya existen en el menú" }
        if (AppConfig.demoMode) {
            _menu.value = (_menu.value + clean).sortedBy { it.category.lowercase() + "|" + it.name.lowercase() }
            local.saveMenu(_menu.value); return clean.size
        }
        // One batch holds at most 200 writes, which stays within Firestore's 500-write batch
        // limit, and all products are stored or none are.
        FirebaseFirestore.getInstance().batch().also { batch ->
            clean.forEach { batch.set(tenantCollection("menu").document(it.id), it.toMap()) }
        }.commit().awaitResult()
        return clean.size
    }

    /**
     * Admin-only. In production the product is removed from the flow only after the delete
     * succeeds.
     */
    suspend fun deleteProduct(product: MenuProduct) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede eliminar productos" }
        require(product.id.isNotBlank()) { "Producto inválido" }
        if (AppConfig.demoMode) {
            _menu.value = _menu.value.filterNot { it.id == product.id }; local.saveMenu(_menu.value); return
        }
        tenantCollection("menu").document(product.id).delete().awaitResult()
        _menu.value = _menu.value.filterNot { it.id == product.id }
    }

    /**
     * Any caller may add a table. Capacity must be 2, 4 or 6, and the number is one more than the
     * highest existing number.
     */
    suspend fun addTable(capacity: Int) {
        require(capacity in setOf(2, 4, 6)) { "La capacidad debe ser 2, 4 o 6 puestos" }
        // Gaps are not refilled: with tables 1 and 3 the next number is 4. With no tables it is 1.
        val nextNumber = (_tables.value.maxOfOrNull { it.number } ?: 0) + 1
        val table = RestaurantTable(
            id = "t-${UUID.randomUUID()}",
            number = nextNumber,
            capacity = capacity
        )
        if (AppConfig.demoMode) {
            _tables.value = (_tables.value + table).sortedBy { it.number }
            local.saveTables(_tables.value)
            return
        }
        tenantCollection("tables").document(table.id).set(table.toMap()).awaitResult()
        // Publishes after the write. filterNot avoids a duplicate if the listener has already
        // delivered the new table.
        _tables.value = (_tables.value.filterNot { it.id == table.id } + table).sortedBy { it.number }
    }

    /**
     * The status check uses the latest published copy of the table, so an occupied table cannot be
     * removed from a stale reference.
     */
    suspend fun deleteTable(table: RestaurantTable) {
        val currentTable = _tables.value.find { it.id == table.id } ?: table
        check(currentTable.status != TableStatus.OCCUPIED) { "No se puede eliminar una mesa ocupada" }
        if (AppConfig.demoMode) {
            _tables.value = _tables.value.filterNot { it.id == currentTable.id }
            local.saveTables(_tables.value)
            return
        }
        tenantCollection("tables").document(currentTable.id).delete().awaitResult()
        _tables.value = _tables.value.filterNot { it.id == currentTable.id }
    }

    /**
     * Opens an order on a free table. The order and the table are written together, both are
     * published, and in production the backend is notified. The waiter can be any active admin or
     * staff user, not only the caller.
     */
    suspend fun submitOrder(
        table: RestaurantTable,
        waiter: UserProfile,
        lines: List<OrderLine>,
        note: String
    ): RestaurantOrder {
        val currentTable = _tables.value.find { it.id == table.id } ?: table
        require(currentTable.status == TableStatus.FREE) {
            "La Mesa ${currentTable.number} ya tiene un pedido abierto"
        }
        // The waiter's role and active flag come from the profile passed in, not from the users
        // flow.
        require(waiter.role in setOf(UserRole.ADMIN, UserRole.STAFF) && waiter.active) {
            "Selecciona un usuario habilitado"
        }
        require(lines.isNotEmpty()) { "El pedido no tiene productos" }
        val now = System.currentTimeMillis()

        // The total is the sum of line subtotals. dailySequence comes from nextDailyOrderSequence,
        // which in production runs a Firestore transaction before anything is written.
        val order = RestaurantOrder(
            id = "o-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}",
            tableId = currentTable.id,
            tableNumber = currentTable.number,
            waiterUid = waiter.uid,
            waiterName = waiter.displayName,
            items = lines,
            notes = note,
            total = lines.sumOf { it.subtotal },
            createdAt = now,
            dailySequence = nextDailyOrderSequence(now)
        )
        // The table stores the open order id and amount. markPaid, updateTableOrder and
        // cancelTableOrder look the order up through these fields.
        val updatedTable = currentTable.copy(
            status = TableStatus.OCCUPIED,
            waiterUid = waiter.uid,
            waiterName = waiter.displayName,
            openOrderId = order.id,
            amount = order.total
        )

        // Demo mode saves the menu too, although this method does not change it.
        if (AppConfig.demoMode) {
            publishOrderLocally(order, currentTable, updatedTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
            local.saveMenu(_menu.value)
            return order
        }

        val fs = FirebaseFirestore.getInstance()
        val restaurant = TenantPaths.restaurant(fs, restaurantId)
        // One batch writes the order and the occupied table, so Firestore never holds one without
        // the other.
        fs.runBatch { batch ->
            batch.set(restaurant.collection("orders").document(order.id), order.toMap())
            batch.set(restaurant.collection("tables").document(currentTable.id), updatedTable.toMap())
        }.awaitResult()
        // Publishes only after the commit, so a failed write leaves the flows unchanged.
        publishOrderLocally(order, currentTable, updatedTable)
        notifyInBackground("notifyTableOrderCreated", mapOf("orderId" to order.id))
        return order
    }

    /**
     * Replaces or appends the order by id and swaps in the updated table. Used by submitOrder
     * after the demo save or the Firestore commit.
     */
    private fun publishOrderLocally(
        order: RestaurantOrder,
        table: RestaurantTable,
        updatedTable: RestaurantTable
    ) {
        _orders.value = _orders.value.filterNot { it.id == order.id } + order
        _tables.value = _tables.value.map { if (it.id == table.id) updatedTable else it }
    }

    /**
     * Replaces the lines of an open table order that has no payments yet. It marks each line as
     * added, modified or unchanged, recomputes the total, and writes the order and the table's
     * amount together. Admins may edit any such order; staff only their own.
     */
    suspend fun updateTableOrder(order: RestaurantOrder, lines: List<OrderLine>, note: String): RestaurantOrder {
        // Lines are matched by productId, or by trimmed lowercase name when the product id is
        // blank.
        fun lineKey(line: OrderLine): String = line.productId.ifBlank { line.name.trim().lowercase() }

        /** Swaps the committed order and its table into the published state. */
        fun publish(
            oldOrder: RestaurantOrder,
            newOrder: RestaurantOrder,
            oldTable: RestaurantTable,
            newTable: RestaurantTable
        ) {
            _orders.value = _orders.value.map { if (it.id == oldOrder.id) newOrder else it }
            _tables.value = _tables.value.map { if (it.id == oldTable.id) newTable else it }
        }

        val user = requireNotNull(current) { "Debes iniciar sesión nuevamente" }
        val currentOrder = _orders.value.firstOrNull { it.id == order.id } ?: order
        require(currentOrder.status == OrderStatus.OPEN && currentOrder.salesChannel == SalesChannel.TABLE) { "El pedido ya no está abierto" }
        require(currentOrder.payments.isEmpty()) { "No se puede modificar una mesa que ya tiene pagos parciales" }
        require(user.role == UserRole.ADMIN || (user.role == UserRole.STAFF && currentOrder.waiterUid == user.uid)) { "Solo el Administrador o el Mesero asignado puede modificar este pedido" }
        require(lines.isNotEmpty()) { "Agrega al menos un producto; para quitar todo usa Anular pedido" }
        // Allows at most 100 lines, each with qty 1 to 10,000 and a non-negative unit price.
        require(lines.size <= 100 && lines.all { it.qty in 1..10_000 && it.unitPrice >= 0.0 }) { "El detalle del pedido no es válido" }
        // The note is trimmed and cut to 1,000 characters.
        val cleanNote = note.trim().take(1_000)
        val now = System.currentTimeMillis()
        // associateBy keeps the last line per key, so if the old order had two lines with one key,
        // only the later one is compared.
        val originalKeys = currentOrder.items.associateBy { lineKey(it) }
        // Marks each line as added, modified or unchanged against the previous items.
        val changedLines = lines.map { line ->
            val key = lineKey(line)
            // A key missing from the old items means the line is new and is marked Agregado for
            // its full quantity.
            val original = originalKeys[key]
            when {
                original == null -> line.copy(changeLabel = "Agregado", changedQty = line.qty)
                // A quantity increase with the same name and price (within 0.001) counts as added
                // for the difference only: 2 → 5 gives changedQty 3.
                line.qty > original.qty && line.name == original.name && abs(line.unitPrice - original.unitPrice) < 0.001 -> line.copy(changeLabel = "Agregado", changedQty = line.qty - original.qty)
                // A decrease, rename or price change is marked modified with changedQty 0. Old items
                // missing from lines are dropped without a marker.
                line.qty != original.qty || line.name != original.name || abs(line.unitPrice - original.unitPrice) >= 0.001 -> line.copy(changeLabel = "Modificado", changedQty = 0)
                else -> line.copy(changeLabel = "", changedQty = 0)
            }
        }
        // The total is recomputed from the new lines' subtotals, and the table's amount
        // below is set to match it.
        val updated = currentOrder.copy(items = changedLines, notes = cleanNote, total = changedLines.sumOf { it.subtotal }, updatedAt = now, updatedByUid = user.uid, updatedByName = user.displayName, lastAction = "MODIFIED")
        // The table must be in the published list and still occupied, or the edit is refused
        // before anything is written.
        val currentTable = _tables.value.firstOrNull { it.id == currentOrder.tableId } ?: error("No se encontró la Mesa ${currentOrder.tableNumber}")
        require(currentTable.status == TableStatus.OCCUPIED) { "La mesa ya no tiene un pedido abierto" }
        // The table's amount follows the new total, so the table screen shows the edited value.
        val updatedTable = currentTable.copy(amount = updated.total)
        if (AppConfig.demoMode) {
            publish(currentOrder, updated, currentTable, updatedTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
        } else {
            val firestore = FirebaseFirestore.getInstance()
            val restaurantRef = TenantPaths.restaurant(firestore, restaurantId)
            // Order and table are written in one batch, so the order total and the table amount
            // change together.
            firestore.runBatch { batch ->
                batch.set(restaurantRef.collection("orders").document(updated.id), updated.toMap())
                batch.set(restaurantRef.collection("tables").document(updatedTable.id), updatedTable.toMap())
            }.awaitResult()
            publish(currentOrder, updated, currentTable, updatedTable)
            notifyInBackground("notifyTableOrderChanged", mapOf("orderId" to updated.id, "action" to "MODIFIED"))
        }
        return updated
    }

    /**
     * Cancels an open, unpaid table order. It records who cancelled it, when and why, frees its
     * table in the same write, and in production notifies the backend with the reason.
     */
    suspend fun cancelTableOrder(order: RestaurantOrder, reason: String): RestaurantOrder {
        /** Swaps the committed order and its table into the published state. */
        fun publish(
            oldOrder: RestaurantOrder,
            newOrder: RestaurantOrder,
            oldTable: RestaurantTable,
            newTable: RestaurantTable
        ) {
            _orders.value = _orders.value.map { if (it.id == oldOrder.id) newOrder else it }
            _tables.value = _tables.value.map { if (it.id == oldTable.id) newTable else it }
        }

        val user = requireNotNull(current) { "Debes iniciar sesión nuevamente" }
        val currentOrder = _orders.value.firstOrNull { it.id == order.id } ?: order
        require(currentOrder.status == OrderStatus.OPEN && currentOrder.salesChannel == SalesChannel.TABLE) { "El pedido ya no está abierto" }
        require(currentOrder.payments.isEmpty()) { "No se puede anular una mesa que ya tiene pagos parciales" }
        require(user.role == UserRole.ADMIN || (user.role == UserRole.STAFF && currentOrder.waiterUid == user.uid)) { "Solo el Administrador o el Mesero asignado puede anular este pedido" }
        // Collapses whitespace, cuts the reason to 300 characters and uses a default text when it
        // is blank. Example: "  mesa \n equivocada " becomes "mesa equivocada".
        val cleanReason = reason.trim().replace(Regex("\\s+"), " ").take(300).ifBlank { "Cliente canceló el pedido" }
        val now = System.currentTimeMillis()
        val cancelled = currentOrder.copy(
            status = OrderStatus.CANCELLED,
            updatedAt = now,
            updatedByUid = user.uid,
            updatedByName = user.displayName,
            lastAction = "CANCELLED",
            cancelledAt = now,
            cancelledByUid = user.uid,
            cancelledByName = user.displayName,
            cancellationReason = cleanReason
        )
        // The table has to be in the published list. Unlike updateTableOrder, its status is not
        // checked before it is freed.
        val currentTable = _tables.value.firstOrNull { it.id == currentOrder.tableId } ?: error("No se encontró la Mesa ${currentOrder.tableNumber}")
        // Freeing clears the waiter, the open order id and the amount, which returns the table to
        // the state submitOrder requires.
        val freeTable = currentTable.copy(status = TableStatus.FREE, openOrderId = "", waiterName = "", waiterUid = "", amount = 0.0)
        if (AppConfig.demoMode) {
            publish(currentOrder, cancelled, currentTable, freeTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
        } else {
            val firestore = FirebaseFirestore.getInstance()
            val restaurantRef = TenantPaths.restaurant(firestore, restaurantId)
            firestore.runBatch { batch ->
                batch.set(restaurantRef.collection("orders").document(cancelled.id), cancelled.toMap())
                batch.set(restaurantRef.collection("tables").document(freeTable.id), freeTable.toMap())
            }.awaitResult()
            publish(currentOrder, cancelled, currentTable, freeTable)
            notifyInBackground("notifyTableOrderChanged", mapOf("orderId" to cancelled.id, "action" to "CANCELLED", "reason" to cleanReason))
        }
        return cancelled
    }

    // --- Recepción / mesas / cocina ---

    suspend fun markPaid(
        table: RestaurantTable,
        method: PaymentMethod,
        customer: RestaurantCustomer? = null,
        amountReceived: Double = 0.0,
        selectedItems: List<OrderLine>? = null,
        requireOpenCash: Boolean = true,
    ): RestaurantOrder {
        // requireOpenCash defaults to true. Only a caller that passes false can take a payment
        // while the register is closed.
        if (requireOpenCash) {
            require(_cashRegister.value.isOpen) { "Abre Caja antes de registrar cobros" }
        }
        val latestTable = _tables.value.firstOrNull { it.id == table.id } ?: table
        // Finds the order by the table's openOrderId first. Failing that, it takes the newest OPEN
        // order with this tableId, and with neither it throws.
        val currentOrder = _orders.value.firstOrNull {
            it.id == latestTable.openOrderId && it.status == OrderStatus.OPEN
        } ?: _orders.value
            .filter { it.tableId == latestTable.id && it.status == OrderStatus.OPEN }
            .maxByOrNull { it.createdAt }
            ?: error("No existe un pedido abierto para la Mesa ${latestTable.number}")
        // May be null. applyPayment then lets the payment through its staff check and records
        // blank updatedBy fields.
        val user = current
        // Only CASH, TRANSFER and CARD are accepted here.
        val payMethod =
            if (method in setOf(PaymentMethod.CASH, PaymentMethod.TRANSFER, PaymentMethod.CARD)) {
                method
            } else {
                throw IllegalArgumentException("Selecciona una forma de pago")
            }
        // The id and time are fixed before the transaction. If Firestore reruns the transaction
        // body, the retry records the same payment id and paidAt.
        val paymentId = "pay-${UUID.randomUUID()}"
        val paidAt = System.currentTimeMillis()

        // Demo mode applies the payment to the published order and table and saves both lists.
        if (AppConfig.demoMode) {
            val (updatedOrder, updatedTable) = applyPayment(
                user = user,
                selectedItems = selectedItems,
                method = payMethod,
                amountReceived = amountReceived,
                paymentId = paymentId,
                paidAt = paidAt,
                customer = customer,
                order = currentOrder,
                table = latestTable,
            )
            publishPaymentLocally(updatedOrder, updatedTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
            return updatedOrder
        }

        val db = FirebaseFirestore.getInstance()
        val restaurantRef = TenantPaths.restaurant(db, restaurantId)
        val orderRef = restaurantRef.collection("orders").document(currentOrder.id)
        val tableRef = restaurantRef.collection("tables").document(latestTable.id)
        // Inside the transaction the order and table are read again from Firestore and
        // applyPayment reruns on them. Its rules are therefore checked against stored values
        // rather than the published lists.
        val (updatedOrder, updatedTable) = awaitResult(
            db.runTransaction { transaction ->
                val latestOrder = orderFrom(transaction.get(orderRef))
                val latestTableFromFirestore = tableFrom(transaction.get(tableRef))
                val result = applyPayment(
                    user = user,
                    selectedItems = selectedItems,
                    method = payMethod,
                    amountReceived = amountReceived,
                    paymentId = paymentId,
                    paidAt = paidAt,
                    customer = customer,
                    order = latestOrder,
                    table = latestTableFromFirestore,
                )
                // The indexing assignment writes the whole document, so the order and table maps
                // replace what was stored.
                transaction[orderRef] = result.first.toMap()
                transaction[tableRef] = result.second.toMap()
                result
            },
        )
        // Publishes the pair produced by the attempt that committed.
        publishPaymentLocally(updatedOrder, updatedTable)
        return updatedOrder
    }

    /**
     * Same key rule as the local lineKey in updateTableOrder: product id, else trimmed lowercase
     * name. Payment selections are matched to order lines with it.
     */
    private fun lineKey(line: OrderLine): String =
        line.productId.ifBlank { line.name.trim().lowercase() }

    /**
     * Rounds to two decimals with Math.rint, which rounds halves to even. Example: 3.14159 gives
     * 3.14, and 0.125 gives 0.12 because 12.5 rounds to 12.
     */
    private fun cents(value: Double): Double = Math.rint(value * 100.0) / 100.0

    /**
     * Works out one table payment without side effects. It checks order and table state, turns the
     * selected quantities into payment lines, checks cash coverage, appends the payment, and
     * returns the order and table updated for a full or partial payment. Demo mode and the
     * Firestore transaction both call it.
     */
    private fun applyPayment(
        user: UserProfile?,
        selectedItems: List<OrderLine>?,
        method: PaymentMethod,
        amountReceived: Double,
        paymentId: String,
        paidAt: Long,
        customer: RestaurantCustomer?,
        order: RestaurantOrder,
        table: RestaurantTable,
    ): Pair<RestaurantOrder, RestaurantTable> {
        require(order.status == OrderStatus.OPEN && order.salesChannel == SalesChannel.TABLE) {
            "La mesa ya no tiene un pedido pendiente"
        }
        require(table.status == TableStatus.OCCUPIED && table.openOrderId == order.id) {
            "La mesa cambió de estado; vuelve a abrirla antes de cobrar"
        }
        // Staff may charge only orders they opened. Admins, and a null user, pass this check.
        check(user?.role != UserRole.STAFF || order.waiterUid == user.uid) {
            "Solo el Mesero asignado puede cobrar esta mesa"
        }

        // remainingItems gives what is still unpaid after the earlier payments.
        val remaining = order.remainingItems()
        // A null selection means pay everything still unpaid. Lines with zero or negative quantity
        // are ignored.
        val requestedItems = (selectedItems ?: remaining).filter { it.qty > 0 }
        // Quantities are summed per product key, so two selected lines for the same product count
        // as one request.
        val requestedByProduct = requestedItems
            .groupBy { lineKey(it) }
            .mapValues { (_, lines) -> lines.sumOf { it.qty } }

        // Every requested product must still have an unpaid line; otherwise it was paid in an
        // earlier entry.
        require(requestedByProduct.isNotEmpty()) { "Selecciona al menos un producto para cobrar" }
        requestedByProduct.keys.forEach { productKey ->
            require(remaining.any { lineKey(it) == productKey }) {
                "Uno de los productos seleccionados ya fue pagado"
            }
        }

        // Builds one payment line per unpaid line that was requested, using the requested
        // quantity. Unrequested lines are skipped.
        val paymentItems = remaining.mapNotNull { line ->
            val qty = requestedByProduct[lineKey(line)] ?: 0
            // Example: 3 unpaid coffees and 4 selected throws. Selecting 2 produces a payment line
            // with qty 2.
            require(qty <= line.qty) {
                "La cantidad seleccionada de ${line.name} supera el saldo pendiente"
            }
            if (qty > 0) line.copy(qty = qty) else null
        }
        val total = cents(paymentItems.sumOf { it.subtotal })
        require(total > 0.0) { "El valor parcial debe ser mayor a cero" }

        // For transfer and card the received amount is taken to be the exact total, so no change
        // is computed.
        val received = if (method == PaymentMethod.CASH) amountReceived else total
        // Cash may be short by less than one cent. For a total of 10.00, 9.995 passes (9.995 +
        // 0.009 ≥ 10.00) but 9.99 fails.
        require(method != PaymentMethod.CASH || received + 0.009 >= total) {
            "El valor recibido no cubre este pago"
        }
        // Cash within one cent of the total is billed as the exact total. Example: total 10.00 and
        // received 10.004 give change 0, while received 20.00 gives change 10.00.
        val billedTotal = if (method == PaymentMethod.CASH && abs(received - total) < 0.01) total else received
        val payment = TablePayment(
            id = paymentId,
            items = paymentItems,
            paymentMethod = method,
            total = total,
            amountReceived = billedTotal,
            changeDue = cents((billedTotal - total).coerceAtLeast(0.0)),
            paidAt = paidAt,
        )
        // Appends the payment and recomputes what is unpaid. The order is fully paid when nothing
        // remains.
        val payments = order.payments + payment
        val paidOrder = order.copy(payments = payments)
        val remainingAfter = paidOrder.remainingItems()
        val fullyPaid = remainingAfter.isEmpty()

        // Only a full payment sets PAID, the method, paidAt and the customer fields, with fixed
        // fallbacks when no customer is given. A partial payment keeps the order OPEN and keeps
        // any customer fields already set. amountReceived and changeDue are totals over all
        // payments.
        val updatedOrder = order.copy(
            status = if (fullyPaid) OrderStatus.PAID else OrderStatus.OPEN,
            paymentMethod = if (fullyPaid) method else PaymentMethod.UNPAID,
            paidAt = if (fullyPaid) paidAt else 0L,
            customerId = if (fullyPaid) customer?.id.orEmpty() else order.customerId,
            customerName = if (fullyPaid) {
                customer?.names?.takeIf { it.isNotBlank() } ?: "Consumidor Final"
            } else {
                order.customerName
            },
            customerTaxId = if (fullyPaid) {
                customer?.taxId?.takeIf { it.isNotBlank() } ?: "9999999999999"
            } else {
                order.customerTaxId
            },
            customerAddress = if (fullyPaid) {
                customer?.address?.takeIf { it.isNotBlank() } ?: "000000"
            } else {
                order.customerAddress
            },
            customerPhone = if (fullyPaid) {
                customer?.phone?.takeIf { it.isNotBlank() } ?: "000000"
            } else {
                order.customerPhone
            },
            customerEmail = if (fullyPaid) customer?.email.orEmpty() else order.customerEmail,
            amountReceived = cents(payments.sumOf { it.amountReceived }),
            changeDue = cents(payments.sumOf { it.changeDue }),
            payments = payments,
            salesChannel = SalesChannel.TABLE,
            updatedAt = paidAt,
            updatedByUid = user?.uid.orEmpty(),
            updatedByName = user?.displayName.orEmpty(),
            lastAction = if (fullyPaid) "PAID" else "PARTIAL_PAYMENT",
        )
        // A full payment frees the table. A partial one leaves it occupied with the unpaid
        // subtotal: a 30.00 order with 12.00 paid leaves 18.00.
        val updatedTable = if (fullyPaid) {
            table.copy(
                status = TableStatus.FREE,
                waiterName = "",
                openOrderId = "",
                waiterUid = "",
                amount = 0.0,
            )
        } else {
            table.copy(amount = cents(remainingAfter.sumOf { it.subtotal }))
        }
        return updatedOrder to updatedTable
    }

    /**
     * Swaps the paid order and its table into the flows by id. markPaid calls it after the demo
     * update or the committed transaction.
     */
    private fun publishPaymentLocally(order: RestaurantOrder, table: RestaurantTable) {
        _orders.value = _orders.value.map { if (it.id == order.id) order else it }
        _tables.value = _tables.value.map { if (it.id == table.id) table else it }
    }

    /**
     * Admin-only. It normalizes the customer, checks the fields and rejects a tax id already used
     * by another customer, then saves. createdAt is kept on edits and set to now on creation, and
     * updatedAt always becomes now.
     */
    suspend fun saveCustomer(customer: RestaurantCustomer): RestaurantCustomer {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede gestionar clientes" }
        val names = customer.names.trim().replace(Regex("\\s+"), " ")
        // Keeps letters and digits only, in uppercase, so "0912-345.678" becomes "0912345678".
        val taxId = customer.taxId.trim().filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)
        val phone = customer.phone.trim()
        val email = customer.email.trim().lowercase(Locale.ROOT)
        require(names.length in 3..100) { "Ingresa nombres válidos" }
        require(taxId.length in 5..20) { "Ingresa una cédula, RUC o pasaporte válido" }
        // Only digits are counted, so "+593 99 123 4567" has 12 digits and passes the 7 to 15
        // range.
        require(phone.filter(Char::isDigit).length in 7..15) { "Ingresa un celular válido" }
        require(email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email).matches()) { "Ingresa un correo válido" }
        // The duplicate check runs against the published list, with the customer's own id excluded
        // so an edit can keep its tax id.
        require(_customers.value.none { it.id != customer.id && it.taxId == taxId }) { "Ya existe un cliente con esa identificación" }
        val now = System.currentTimeMillis()
        val saved = customer.copy(
            id = customer.id.ifBlank { "cli-${UUID.randomUUID()}" },
            names = names,
            taxId = taxId,
            phone = phone,
            email = email,
            createdAt = if (customer.createdAt > 0) customer.createdAt else now,
            updatedAt = now
        )
        if (AppConfig.demoMode) {
            _customers.value = (_customers.value.filterNot { it.id == saved.id } + saved)
                .sortedBy { it.names.lowercase(Locale.ROOT) }
            local.saveCustomers(_customers.value)
        } else {
            // Production writes only. The customers listener publishes the change.
            tenantCollection("customers").document(saved.id).set(saved.toMap()).awaitResult()
        }
        return saved
    }

    /**
     * Admin-only. In production nothing is removed locally; the customers listener drops the
     * entry.
     */
    suspend fun deleteCustomer(customer: RestaurantCustomer) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede gestionar clientes" }
        if (AppConfig.demoMode) {
            _customers.value = _customers.value.filterNot { it.id == customer.id }
            local.saveCustomers(_customers.value)
        } else {
            tenantCollection("customers").document(customer.id).delete().awaitResult()
        }
    }

    /**
     * Records a PedidosYa sale as already paid, with the admin as creator and fixed customer
     * fallbacks. It needs an open register. The id is built from the day, a per-day channel
     * sequence padded to two digits (3 gives "03") and a random part.
     */
    suspend fun createPedidosYaSale(lines: List<OrderLine>, customer: RestaurantCustomer?, notes: String): RestaurantOrder {
        val user = current
        require(user?.role == UserRole.ADMIN) { "Solo Administrador puede registrar Pedidos Ya" }
        require(_cashRegister.value.isOpen) { "Abre Caja antes de registrar ventas" }
        require(lines.isNotEmpty()) { "Agrega al menos un producto" }
        val total = lines.sumOf { it.subtotal }
        val now = System.currentTimeMillis()
        // The day string uses the device's default time zone. Orders are grouped by calendar day
        // on that basis here and in nextDailyOrderSequence.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        val sameDayPedidosYa = _orders.value.filter {
            it.salesChannel == SalesChannel.PEDIDOS_YA &&
                SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(it.createdAt)) == day
        }
        // Takes one more than the highest channelSequence among today's PedidosYa orders still in
        // the orders flow. With none it is 1.
        val sequence = sameDayPedidosYa.maxOfOrNull { it.channelSequence }?.plus(1) ?: 1
        val order = RestaurantOrder(
            id = "py-$day-${sequence.toString().padStart(2, '0')}-${java.util.UUID.randomUUID().toString().take(5)}",
            "PEDIDOS_YA",
            waiterUid = current?.uid ?: "",
            waiterName = current?.displayName ?: "",
            items = lines,
            notes = notes.trim(),
            total = total,
            status = OrderStatus.PAID,
            paymentMethod = PaymentMethod.PEDIDOS_YA,
            createdAt = now,
            paidAt = now,
            customerId = customer?.id ?: "",
            customerName = customer?.names?.takeIf { it.isNotBlank() } ?: "Consumidor Final",
            customerTaxId = customer?.taxId?.takeIf { it.isNotBlank() } ?: "9999999999999",
            customerAddress = customer?.address?.takeIf { it.isNotBlank() } ?: "000000",
            customerPhone = customer?.phone?.takeIf { it.isNotBlank() } ?: "000000",
            customerEmail = customer?.email.orEmpty(),
            amountReceived = total,
            changeDue = 0.0,
            salesChannel = SalesChannel.PEDIDOS_YA,
            channelSequence = sequence,
            dailySequence = nextDailyOrderSequence(now)
        )
        if (AppConfig.demoMode) {
            _orders.value = _orders.value + order
            local.saveOrders(_orders.value); local.saveMenu(_menu.value)
        } else {
            val restaurantRef = TenantPaths.restaurant(FirebaseFirestore.getInstance(), restaurantId)
            // A batch with one write. The order is published after the commit.
            FirebaseFirestore.getInstance().runBatch { batch ->
                batch.set(restaurantRef.collection("orders").document(order.id), order.toMap())
            }.awaitResult()
            _orders.value = _orders.value + order
        }
        return order
    }

    /**
     * Gives the note an id and, when createdAt is 0, the current time. It always starts
     * unreviewed. Any signed-in role may add one. In production the backend is notified and the
     * list is re-sorted newest first.
     */
    suspend fun addNote(note: AdminNote): AdminNote {
        val finalNote = note.copy(
            id = note.id.ifBlank { "n-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}" },
            createdAt = if (note.createdAt == 0L) System.currentTimeMillis() else note.createdAt,
            reviewed = false,
            reviewedAt = 0L
        )
        if (AppConfig.demoMode) {
            _notes.value = _notes.value + finalNote
            local.saveNotes(_notes.value)
        } else {
            tenantCollection("notes").document(finalNote.id).set(finalNote.toMap()).awaitResult()
            notifyInBackground("notifyNoteCreated", mapOf("noteId" to finalNote.id))
            _notes.value = (_notes.value.filterNot { it.id == finalNote.id } + finalNote).sortedByDescending { it.createdAt }
        }
        return finalNote
    }

    /**
     * Admin-only. Production updates just the reviewed and reviewedAt fields, leaving the rest of
     * the note document as stored.
     */
    suspend fun markNoteReviewed(note: AdminNote) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede revisar notas" }
        val reviewed = note.copy(reviewed = true, reviewedAt = System.currentTimeMillis())
        if (AppConfig.demoMode) {
            _notes.value = _notes.value.map { if (it.id == note.id) reviewed else it }
            local.saveNotes(_notes.value)
        } else {
            tenantCollection("notes").document(note.id).update(
                mapOf("reviewed" to true, "reviewedAt" to reviewed.reviewedAt)
            ).awaitResult()
            _notes.value = _notes.value.map { if (it.id == note.id) reviewed else it }
        }
    }

    /**
     * Admin-only. Other users cannot remove notes they have sent.
     */
    suspend fun deleteNote(note: AdminNote) {
        require(current?.role == UserRole.ADMIN) { "Las notas enviadas quedan registradas; solo Administrador puede eliminarlas" }
        if (AppConfig.demoMode) {
            _notes.value = _notes.value.filterNot { it.id == note.id }
            local.saveNotes(_notes.value)
        } else {
            tenantCollection("notes").document(note.id).delete().awaitResult()
            _notes.value = _notes.value.filterNot { it.id == note.id }
        }
    }

    /**
     * Admin-only, and the register must be open. The type and observation have their whitespace
     * collapsed and their lengths checked. The expense is stored with a "g-" id and listed newest
     * first.
     */
    suspend fun addExpense(
        type: String,
        quantity: Int,
        unitValue: Double,
        observation: String
    ): BusinessExpense {
        val actor = current ?: throw IllegalArgumentException("Debes iniciar sesión nuevamente")
        require(actor.role == UserRole.ADMIN) { "Solo el Administrador puede registrar gastos" }
        require(_cashRegister.value.isOpen) { "Abre la Caja antes de registrar un gasto" }
        val cleanType = type.trim().replace(Regex("\\s+"), " ")
        val cleanObservation = observation.trim().replace(Regex("\\s+"), " ")
        require(cleanType.length in 2..80) { "Ingresa un tipo de gasto válido" }
        require(quantity in 1..10_000) { "La cantidad debe estar entre 1 y 10.000" }
        // isFinite rejects NaN and infinity. The value must lie in (0, 1,000,000].
        require(unitValue.isFinite() && unitValue > 0.0 && unitValue <= 1_000_000.0) { "Ingresa un valor válido" }
        require(cleanObservation.length <= 300) { "La observación puede tener máximo 300 caracteres" }
        val expenseNow = System.currentTimeMillis()
        val expense = BusinessExpense(
            id = "g-$expenseNow-${UUID.randomUUID().toString().take(6)}",
            expenseType = cleanType,
            quantity = quantity,
            unitValue = unitValue,
            observation = cleanObservation,
            createdAt = expenseNow,
            createdByUid = actor.uid,
            createdByName = actor.displayName
        )
        // Demo mode rebuilds the list from the stored expenses rather than from the flow before
        // appending.
        if (AppConfig.demoMode) {
            _expenses.value = (local.loadExpenses() + expense).sortedByDescending { it.createdAt }
            local.saveExpenses(_expenses.value)
        } else {
            tenantCollection("expenses").document(expense.id).set(expense.toMap()).awaitResult()
            _expenses.value = (_expenses.value.filterNot { it.id == expense.id } + expense).sortedByDescending { it.createdAt }
        }
        return expense
    }

    /**
     * Admin-only. Blank ids are dropped, and at least one id must remain. The stored expenses are
     * deleted and then removed from the flow.
     */
    suspend fun deleteExpenses(ids: Set<String>) {
        val actor = current ?: throw IllegalArgumentException("Debes iniciar sesión nuevamente")
        require(actor.role == UserRole.ADMIN) { "Solo el Administrador puede eliminar gastos" }
        val cleanIds = ids.filter { it.isNotBlank() }.toSet()
        require(cleanIds.isNotEmpty()) { "Selecciona al menos un gasto" }
        if (AppConfig.demoMode) {
            _expenses.value = local.loadExpenses().filterNot { it.id in cleanIds }.sortedByDescending { it.createdAt }
            local.saveExpenses(_expenses.value)
        } else {
            // Example: 1,000 ids run as batches of 450, 450 and 100. Each batch commits on its
            // own, so a failure leaves earlier batches deleted and the flow not yet updated.
            val firestore = FirebaseFirestore.getInstance()
            val root = TenantPaths.restaurant(firestore, restaurantId)
            // Firestore batches are limited in size, so deletions are split into chunks
            cleanIds.chunked(450).forEach { chunk ->
                firestore.runBatch { batch ->
                    chunk.forEach { id -> batch.delete(root.collection("expenses").document(id)) }
                }.awaitResult()
            }
            _expenses.value = _expenses.value.filterNot { it.id in cleanIds }
        }
    }

    /**
     * Deletes every expense currently published, that is, every unaccounted one for an admin.
     */
    suspend fun clearExpenses() {
        val ids = _expenses.value.map { it.id }.filter { it.isNotBlank() }.toSet()
        require(ids.isNotEmpty()) { "No hay gastos para eliminar" }
        deleteExpenses(ids)
    }

    /**
     * Demo mode stores the request with a masked display for passwords and keeps the real value
     * staged in LocalStore under the request id. Production sends type and value to the backend
     * and relies on the requests listener to show the result.
     */
    suspend fun requestAccountChange(profile: UserProfile, type: String, value: String) {
        if (AppConfig.demoMode) {
            val requestId = "r-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}"
            val req = AccountRequest(
                id = requestId, userUid = profile.uid, userName = profile.displayName, role = profile.role.name,
                type = type, requestedDisplay = if (type == "PASSWORD") "••••" else value,
                status = "PENDING", createdAt = System.currentTimeMillis()
            )
            _requests.value = _requests.value + req
            local.saveRequests(_requests.value)
            // The staged value is looked up by request id when the request is approved.
            if (type == "PASSWORD") {
                local.storePendingPassword(requestId, value)
            }
        } else {
            BackendApi.call(
                action = "submitAccountRequest",
                data = mapOf("type" to type, "value" to value),
            )
        }
    }

    /**
     * In demo mode approval applies the change to the stored user and marks the request APPROVED.
     * Denial marks it DENIED and discards any staged password. Production sends the decision to
     * the backend.
     */
    suspend fun reviewRequest(request: AccountRequest, approve: Boolean) {
        if (AppConfig.demoMode) {
            if (approve) {
                val allUsers = local.loadUsers().toMutableList()
                val idx = allUsers.indexOfFirst { it.uid == request.userUid }
                if (idx >= 0) {
                    if (request.type == "NAME") {
                        allUsers[idx] = allUsers[idx].copy(displayName = request.requestedDisplay)
                    } else if (request.type == "PASSWORD") {
                        // Apply the password staged in LocalStore for this request
                        val applied = local.applyPendingPassword(request.id, allUsers[idx].username)
                        // A missing staged password throws before users or the request are saved,
                        // so the request stays PENDING.
                        if (!applied) {
                            throw IllegalStateException("No se encontró la nueva contraseña")
                        }
                    }
                    local.saveUsers(allUsers)
                    // Only an admin's users flow is replaced. For other roles the stored list
                    // changes without being published.
                    if (current?.role == UserRole.ADMIN) {
                        _users.value = allUsers
                    }
                }
            } else if (request.type == "PASSWORD") {
                local.discardPendingPassword(request.id)
            }
            // Runs even when the user was not found, so the request is then marked APPROVED
            // without any user change.
            _requests.value = _requests.value.map {
                if (it.id == request.id) {
                    it.copy(
                        status = if (approve) "APPROVED" else "DENIED",
                        reviewedAt = System.currentTimeMillis(),
                        result = if (approve) "Actualizado" else "Negado por Administrador",
                    )
                } else {
                    it
                }
            }
            local.saveRequests(_requests.value)
        } else {
            BackendApi.call(
                action = "reviewAccountRequest",
                data = mapOf(
                    "requestId" to request.id,
                    "decision" to if (approve) "APPROVE" else "DENY",
                ),
            )
        }
    }

    /**
     * Admin-only. The username is trimmed and lowercased, needs at least 3 characters, and may not
     * take the SUPER_ADMIN role. The PIN must be at least 4 characters.
     */
    suspend fun createUser(username: String, displayName: String, role: UserRole, password: String) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede crear usuarios" }
        val normalizedUsername = username.trim().lowercase(Locale.ROOT)
        require(normalizedUsername.length >= 3) { "El usuario debe tener al menos 3 caracteres" }
        require(password.length >= 4) { "El PIN debe tener al menos 4 caracteres" }
        require(role != UserRole.SUPER_ADMIN) { "El Super Admin no pertenece a un restaurante" }

        if (AppConfig.demoMode) {
            val allUsers = local.loadUsers()
            // Usernames are unique regardless of case, checked against the stored users in demo
            // mode.
            check(allUsers.none { it.username.equals(normalizedUsername, ignoreCase = true) }) { "Ese usuario ya existe" }
            val newProfile = UserProfile(
                uid = "u-${UUID.randomUUID()}",
                username = normalizedUsername,
                displayName = displayName.trim(),
                role = role,
                active = true,
            )
            _users.value = allUsers + newProfile
            local.saveUsers(_users.value)
            // Demo credentials are kept in LocalStore under the normalized username.
            local.saveCredential(normalizedUsername, password)
        } else {
            BackendApi.call(
                action = "createStaffUser",
                data = mapOf(
                    "username" to normalizedUsername,
                    "displayName" to displayName.trim(),
                    "role" to role.name,
                    "password" to password,
                ),
            )
        }
    }

    /**
     * Admin-only, and the current session's own account cannot be deleted.
     */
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
                action = "deleteStaffUser",
                data = mapOf("uid" to user.uid),
            )
            // Production also removes any local credential kept for this username.
            local.deleteCredential(user.username)
        }
    }

    /**
     * Admin-only. It changes a user's active flag.
     */
    suspend fun setUserEnabled(user: UserProfile, enabled: Boolean) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede cambiar accesos" }
        // An admin may not disable their own account, but enabling it is allowed.
        check(user.uid != current?.uid || enabled) { "No puedes desactivar la cuenta de tu sesión actual" }
        if (AppConfig.demoMode) {
            _users.value = local.loadUsers().map {
                if (it.uid == user.uid) it.copy(active = enabled) else it
            }
            local.saveUsers(_users.value)
        } else {
            BackendApi.call(
                action = "setStaffUserEnabled",
                data = mapOf("uid" to user.uid, "enabled" to enabled),
            )
            _users.value = _users.value.map {
                if (it.uid == user.uid) it.copy(active = enabled) else it
            }
        }
    }

    /**
     * Publishes after the write in production. PrinterSettings.toMap fixes the kitchen and cashier
     * targets and keeps at most three additional printers.
     */
    suspend fun savePrinters(settings: PrinterSettings) {
        if (AppConfig.demoMode) {
            _printers.value = settings
            local.savePrinters(settings)
            return
        }
        awaitResult(
            tenantCollection("settings").document("printers").set(settings.toMap())
        )
        _printers.value = settings
    }

    /**
     * Admin-only. It opens the register with a non-negative starting amount and records who opened
     * it and when. A register that is already open cannot be opened again.
     */
    suspend fun openCash(openingAmount: Double, profile: UserProfile) {
        require(profile.role == UserRole.ADMIN) { "Solo Administrador puede abrir Caja" }
        require(openingAmount >= 0) { "El valor inicial no puede ser negativo" }
        require(!_cashRegister.value.isOpen) { "La Caja ya está abierta" }
        val state = CashRegisterState(
            isOpen = true,
            openingAmount = openingAmount,
            openedAt = System.currentTimeMillis(),
            openedByUid = profile.uid,
            openedByName = profile.displayName,
        )
        if (AppConfig.demoMode) {
            _cashRegister.value = state
            local.saveCash(state)
            return
        }
        awaitResult(
            tenantCollection("settings").document("cashRegister").set(state.toMap())
        )
        _cashRegister.value = state
    }

    /**
     * Admin-only. It builds a DailyClosure from the sales since opening, stores it, resets every
     * table and the register, removes all orders except open reservations and all accounted
     * expenses, and stamps accounted deliveries with the closure id.
     */
    suspend fun closeCash(profile: UserProfile): DailyClosure {
        require(profile.role == UserRole.ADMIN) { "Solo Administrador puede cerrar Caja" }
        val cash = _cashRegister.value
        require(cash.isOpen) { "La Caja no está abierta" }
        // All three checks must pass before anything is written: no delivery en route, no open
        // WhatsApp order, no occupied table.
        require(_deliveries.value.none { it.status == DeliveryStatus.EN_ROUTE }) {
            "Finaliza el Delivery en recorrido antes de cerrar Caja"
        }
        require(_orders.value.none { it.salesChannel == SalesChannel.WHATSAPP_AI && it.status == OrderStatus.OPEN }) {
            "Finaliza o cancela los pedidos WhatsApp IA antes de cerrar Caja"
        }
        require(_tables.value.none { it.status == TableStatus.OCCUPIED }) {
            "Cobra o anula todas las mesas ocupadas antes de cerrar Caja"
        }
        val closingTime = System.currentTimeMillis()
        // Open reservations survive the closure; every other order is cleared.
        val openReservations = _orders.value.filter {
            it.salesChannel == SalesChannel.RESERVATION && it.status == OrderStatus.OPEN
        }
        val reservationIds = openReservations.map { it.id }.toSet()
        val ordersBeforeClosing = _orders.value.filter { it.id !in reservationIds }
        // Counts PAID orders with any paidAt up to the close, not only since openedAt. A paidAt of
        // 0 is excluded.
        val paidSales = ordersBeforeClosing.filter { it.status == OrderStatus.PAID && it.paidAt in 1..closingTime }
        val tablePaidSales = paidSales.filter { it.salesChannel == SalesChannel.TABLE }
        // Table orders count each payment entry made while the register was open, deduplicated by
        // payment id. A table paid in two parts adds two entries.
        val tableCashEntries = tablePaidSales
            .flatMap { order -> order.paymentEntries() }
            .filter { it.paidAt in cash.openedAt..closingTime }
            .distinctBy { it.id }
        // Every non-table channel counts its whole order: WhatsApp, reservations, PedidosYa and so
        // on.
        val counterPaidSales = paidSales.filter { it.salesChannel != SalesChannel.TABLE }
        // Deliveries that were delivered while the register was open and not yet taken into a
        // closure.
        val closedDeliveries = unaccountedDeliveries(cash.openedAt, closingTime)
        // Unaccounted expenses created at any time up to the close, not only since opening.
        val unaccountedExpenses = _expenses.value.filter {
            it.cashClosureId.isBlank() && it.accountedAt <= 0L && it.createdAt in 1..closingTime
        }
        val paidOrderIds = paidSales.map { it.id }.toSet()
        // WhatsApp orders fulfilled by delivery add their whole order total to deliverySales.
        val whatsAppDeliveryOrders = paidSales.filter {
            it.salesChannel == SalesChannel.WHATSAPP_AI &&
                it.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY
        }
        // Deliveries without a paid order in this closure. Only these add to the method totals, so
        // an order that is also a delivery is counted once.
        val standaloneClosedDeliveries = closedDeliveries.filter {
            it.orderId.isBlank() || it.orderId !in paidOrderIds
        }
        val closureDeliveries = closedDeliveries.map {
            DeliverySaleRecord(
                id = it.id,
                riderName = it.riderName,
                clientName = it.clientName,
                paymentMethod = it.paymentMethod,
                total = it.total,
                deliveredAt = it.deliveredAt,
            )
        }
        // The occupied-tables check above already rejects the close, so this is zero unless the
        // tables flow changed in between.
        val pending = _tables.value.filter { it.status == TableStatus.OCCUPIED }.sumOf { it.amount }

        // Example: a table paid 10 cash and 20 card, a WhatsApp delivery paid 15 by transfer, and
        // a 12 PedidosYa sale give cash 10, card 20, transfer 15. PedidosYa is left out of the
        // method totals, so pedidosYaSales is 12. paidOrders is 2 (WhatsApp and PedidosYa) + 2
        // entries = 4. deliverySales is 15 and deliveryOrders 1. The id is "c-" plus the closing
        // time down to the second.
        val closure = DailyClosure(
            id = "c-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(closingTime))}",
            openedAt = cash.openedAt,
            closedAt = closingTime,
            openingAmount = cash.openingAmount,
            cashSales = tableCashEntries.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total } +
                counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total } +
                standaloneClosedDeliveries.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total },
            transferSales = tableCashEntries.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
                counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
                standaloneClosedDeliveries.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total },
            cardSales = tableCashEntries.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
                counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
                standaloneClosedDeliveries.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total },
            pendingAtClose = pending,
            paidOrders = counterPaidSales.size + tableCashEntries.size + standaloneClosedDeliveries.size,
            closedByUid = profile.uid,
            closedByName = profile.displayName,
            orders = ordersBeforeClosing.sortedBy { it.createdAt },
            deliverySales = standaloneClosedDeliveries.sumOf { it.total } +
                whatsAppDeliveryOrders.sumOf { it.total },
            deliveryOrders = standaloneClosedDeliveries.size + whatsAppDeliveryOrders.size,
            deliveryRecords = closureDeliveries,
            pedidosYaSales = paidSales.filter { it.salesChannel == SalesChannel.PEDIDOS_YA }.sumOf { it.total },
            pedidosYaOrders = paidSales.count { it.salesChannel == SalesChannel.PEDIDOS_YA },
            expenses = unaccountedExpenses.sortedBy { it.createdAt },
        )
        // Every table is reset, whatever its state.
        val resetTables = _tables.value.map {
            it.copy(
                status = TableStatus.FREE,
                waiterName = "",
                waiterUid = "",
                openOrderId = "",
                amount = 0.0,
            )
        }
        val resetCash = CashRegisterState()
        val accountedDeliveryIds = closedDeliveries.map { it.id }.toSet()
        // Accounted deliveries keep their rows but get the closure id and time, so
        // unaccountedDeliveries skips them from now on.
        val closedDeliveryRows = _deliveries.value.map {
            if (it.id in accountedDeliveryIds) it.copy(cashClosureId = closure.id, accountedAt = closingTime) else it
        }
        val accountedExpenseIds = unaccountedExpenses.map { it.id }.toSet()
        // Expenses taken into the closure leave the flow and live on only inside the closure's
        // expenses list.
        val closedExpenseRows = _expenses.value.filter { it.id !in accountedExpenseIds }

        // Demo mode appends the closure to the stored list, drops duplicate ids, and saves every
        // affected list.
        if (AppConfig.demoMode) {
            _closures.value = (local.loadClosures() + closure)
                .distinctBy { it.id }
                .sortedByDescending { it.closedAt }
            _orders.value = openReservations
            _tables.value = resetTables
            _cashRegister.value = resetCash
            _deliveries.value = closedDeliveryRows
            _expenses.value = closedExpenseRows
            local.saveClosures(_closures.value)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
            local.saveCash(_cashRegister.value)
            local.saveDeliveries(_deliveries.value)
            local.saveExpenses(_expenses.value)
        } else {
            val db = FirebaseFirestore.getInstance()
            val restaurant = TenantPaths.restaurant(db, restaurantId)
            // One batch writes the closure, every reset table and the reset register, updates the
            // accounted deliveries, and deletes the closed orders and expenses. Either all of it
            // is stored or none of it.
            db.batch().apply {
                set(restaurant.collection("dailyClosures").document(closure.id), closure.toMap())
                _tables.value.forEach {
                    // resetTables was built from the same list, so each table finds its reset
                    // copy.
                    val resetTable = resetTables.first { table -> table.id == it.id }
                    set(restaurant.collection("tables").document(it.id), resetTable.toMap())
                }
                ordersBeforeClosing.forEach { order ->
                    delete(restaurant.collection("orders").document(order.id))
                }
                closedDeliveries.forEach {
                    update(
                        restaurant.collection("deliveryAssignments").document(it.id),
                        mapOf(
                            "cashClosureId" to closure.id,
                            "accountedAt" to closingTime,
                        ),
                    )
                }
                unaccountedExpenses.forEach {
                    delete(restaurant.collection("expenses").document(it.id))
                }
                set(restaurant.collection("settings").document("cashRegister"), resetCash.toMap())
            }.commit().awaitResult()
            // Publishes only after the commit, so a failed batch leaves the register open and the
            // flows unchanged.
            publishClosureLocally(
                closure = closure,
                orders = openReservations,
                tables = resetTables,
                cashRegister = resetCash,
                deliveries = closedDeliveryRows,
                expenses = closedExpenseRows,
            )
        }
        return closure
    }

    // Publica el cierre (reemplazando uno con el mismo id, más reciente primero) y el estado resultante.
    private fun publishClosureLocally(
        closure: DailyClosure,
        orders: List<RestaurantOrder>,
        tables: List<RestaurantTable>,
        cashRegister: CashRegisterState,
        deliveries: List<DeliveryAssignment>,
        expenses: List<BusinessExpense>,
    ) {
        // Drops any closure with the same id before adding this one, then sorts newest first.
        _closures.value = (_closures.value.filter { it.id != closure.id } + closure)
            .sortedByDescending { it.closedAt }
        _orders.value = orders
        _tables.value = tables
        _cashRegister.value = cashRegister
        _deliveries.value = deliveries
        _expenses.value = expenses
    }

    /**
     * Borra las ventas cobradas y los deliveries entregados (sin cierre) de la caja abierta.
     * Solo para Administrador y con la caja abierta.
     */
    suspend fun clearActiveSales(profile: UserProfile) {
        require(profile.role == UserRole.ADMIN) { "Solo Administrador puede vaciar ventas activas" }
        val cash = _cashRegister.value
        require(cash.isOpen) { "Abre Caja antes de vaciar las ventas activas" }
        val now = System.currentTimeMillis()
        // Raised to at least 1, so an order or delivery with a time of 0 never falls inside the
        // window.
        val since = cash.openedAt.coerceAtLeast(1L)

        // Mesas abiertas con cobros parciales dentro de la caja actual.
        val partiallyPaid = _orders.value.filter { order ->
            order.status == OrderStatus.OPEN && order.payments.any { it.paidAt in since..now }
        }
        // A table order that is still open with a payment in this window blocks the clear.
        require(partiallyPaid.isEmpty()) {
            "No se puede vaciar mientras existan cobros parciales en mesas abiertas. Completa o anula esas mesas primero."
        }

        // Order ids of deliveries that are assigned or en route. If any of these orders was paid
        // in the window, the clear is refused.
        val activeDeliveryOrderIds = _deliveries.value
            .filter { it.status == DeliveryStatus.ASSIGNED || it.status == DeliveryStatus.EN_ROUTE }
            .map { it.orderId }
            .filter { !it.isBlank() }
            .toSet()
        val hasActiveDelivery = _orders.value.any {
            it.status == OrderStatus.PAID && it.paidAt in since..now && it.id in activeDeliveryOrderIds
        }
        require(!hasActiveDelivery) {
            "Finaliza o cancela el Delivery en curso antes de vaciar las ventas activas."
        }

        // Every channel is included, table orders too, as long as the order is PAID within the
        // window.
        val paidOrders = _orders.value.filter {
            it.status == OrderStatus.PAID && it.paidAt in since..now
        }
        val deliveredAssignments = _deliveries.value.filter {
            it.status == DeliveryStatus.DELIVERED &&
                it.deliveredAt in since..now &&
                it.cashClosureId.isBlank() &&
                it.accountedAt <= 0L
        }
        // With nothing to remove, it returns without writing.
        if (paidOrders.isEmpty() && deliveredAssignments.isEmpty()) return

        val orderIds = paidOrders.map { it.id }.toSet()
        val deliveryIds = deliveredAssignments.map { it.id }.toSet()

        // Removes the cleared ids from both flows. It runs after the demo decision or after every
        // batch has committed.
        fun publishClearedSales(removedOrderIds: Set<String>, removedDeliveryIds: Set<String>) {
            _orders.value = _orders.value.filter { it.id !in removedOrderIds }
            _deliveries.value = _deliveries.value.filter { it.id !in removedDeliveryIds }
        }

        if (AppConfig.demoMode) {
            publishClearedSales(orderIds, deliveryIds)
            local.saveOrders(_orders.value)
            local.saveDeliveries(_deliveries.value)
            return
        }

        val firestore = FirebaseFirestore.getInstance()
        val restaurantRef = TenantPaths.restaurant(firestore, restaurantId)
        // Orders and deliveries are deleted together in batches of 450 references. A failed batch
        // stops the loop: earlier batches stay deleted and the flows are not updated.
        val refs = paidOrders.map { restaurantRef.collection("orders").document(it.id) } +
            deliveredAssignments.map { restaurantRef.collection("deliveryAssignments").document(it.id) }
        // Lotes por debajo del límite de escrituras por batch de Firestore.
        for (chunk in refs.chunked(450)) {
            val batch = firestore.batch()
            for (ref in chunk) {
                batch.delete(ref)
            }
            batch.commit().awaitResult()
        }
        publishClearedSales(orderIds, deliveryIds)
    }

    /**
     * Inserts or replaces an order built elsewhere and re-sorts by createdAt. Only demo mode
     * persists it.
     */
    fun publishOperationalOrder(order: RestaurantOrder) {
        _orders.value = (_orders.value.filter { it.id != order.id } + order)
            .sortedBy { it.createdAt }
        if (AppConfig.demoMode) {
            local.saveOrders(_orders.value)
        }
    }

    /**
     * Only the assigned rider may move a delivery, and only while the register is open. ASSIGNED
     * goes to EN_ROUTE with startedAt, and EN_ROUTE goes to DELIVERED with deliveredAt; any other
     * status throws.
     */
    suspend fun updateDeliveryStatus(delivery: DeliveryAssignment, status: DeliveryStatus) {
        val persisted = _deliveries.value.firstOrNull { it.id == delivery.id } ?: delivery
        val user = current
        require(user?.role == UserRole.DELIVERY && persisted.assignedUid == user?.uid) { "Solo el Delivery asignado puede actualizar este pedido" }
        require(_cashRegister.value.isOpen) { "El Administrador debe abrir Caja para iniciar o finalizar un Delivery" }
        val now = System.currentTimeMillis()
        val updated = when (status) {
            DeliveryStatus.EN_ROUTE -> {
                require(persisted.status == DeliveryStatus.ASSIGNED) { "Este pedido ya fue aceptado o finalizado" }
                // A rider may have only one delivery en route. For a rider the published list
                // holds only their own assignments.
                require(_deliveries.value.none { it.id != persisted.id && it.status == DeliveryStatus.EN_ROUTE }) { "Finaliza el recorrido activo antes de aceptar otro pedido" }
                persisted.copy(status = status, startedAt = now)
            }
            DeliveryStatus.DELIVERED -> {
                require(persisted.status == DeliveryStatus.EN_ROUTE) { "Primero acepta e inicia el recorrido" }
                persisted.copy(status = status, deliveredAt = now)
            }
            else -> error("Cambio de estado Delivery no permitido")
        }
        if (AppConfig.demoMode) {
            // Demo mode rewrites the stored list and then publishes it filtered for the rider.
            val all = local.loadDeliveries().map { if (it.id == persisted.id) updated else it }
            local.saveDeliveries(all); publishDeliveryLocally(all); return
        }
        // WhatsApp deliveries change status through the backend. Other channels update the
        // Firestore document directly and notify the backend.
        if (persisted.salesChannel == SalesChannel.WHATSAPP_AI) {
            BackendApi.callOperational("updateWhatsappDeliveryStatus", mapOf("deliveryId" to persisted.id, "status" to status.name))
        } else {
            val fields = when (status) {
                DeliveryStatus.EN_ROUTE -> mapOf("status" to status.name, "startedAt" to updated.startedAt)
                DeliveryStatus.DELIVERED -> mapOf("status" to status.name, "deliveredAt" to updated.deliveredAt)
                else -> emptyMap<String, Any?>()
            }
            tenantCollection("deliveryAssignments").document(persisted.id).update(fields).awaitResult()
            notifyInBackground("notifyDeliveryStatus", mapOf("deliveryId" to persisted.id))
        }
        // Publishes the change at once; the filter inside publishDeliveryLocally keeps a rider's
        // view limited to their own rows.
        publishDeliveryLocally(_deliveries.value.filter { it.id != persisted.id } + updated)
    }

    /**
     * A rider's list is filtered to their own uid. Other roles see the full list passed in.
     */
    private fun publishDeliveryLocally(deliveries: List<DeliveryAssignment>) {
        val user = current
        _deliveries.value = if (user?.role == UserRole.DELIVERY) deliveries.filter { it.assignedUid == user?.uid } else deliveries
    }

    /**
     * Admin or staff only, with the register open. It needs a rider, a client name, at least one
     * item and a CASH, TRANSFER or CARD method. It stores the delivery as ASSIGNED with tracking
     * and closure fields cleared.
     */
    suspend fun assignDelivery(delivery: DeliveryAssignment) {
        val user = current
        require(user?.role == UserRole.ADMIN || user?.role == UserRole.STAFF) { "Solo Administrador o Mesero puede asignar Delivery" }
        require(_cashRegister.value.isOpen) { "Abre Caja antes de asignar un Delivery" }
        require(delivery.assignedUid.isNotBlank()) { "Selecciona un usuario Delivery" }
        require(delivery.clientName.isNotBlank()) { "Ingresa el nombre del cliente" }
        require(delivery.items.isNotEmpty()) { "Agrega al menos un producto al Delivery" }
        require(delivery.paymentMethod in setOf(PaymentMethod.CASH, PaymentMethod.TRANSFER, PaymentMethod.CARD)) { "Selecciona la forma de pago del Delivery" }
        val deliveryId = delivery.id.ifBlank { "d-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}" }
        // A blank orderId takes the delivery's own id, so later matches against paid order ids
        // treat it as a standalone delivery.
        val operationId = delivery.orderId.ifBlank { deliveryId }
        // Una asignación nueva empieza sin recorrido ni cierre registrados
        val stored = delivery.copy(
            id = deliveryId,
            orderId = operationId,
            currentLat = 0.0,
            currentLng = 0.0,
            status = DeliveryStatus.ASSIGNED,
            assignedAt = System.currentTimeMillis(),
            startedAt = 0L,
            deliveredAt = 0L,
            distanceKm = 0.0,
            routePoints = emptyList(),
            locationUpdatedAt = 0L,
            cashClosureId = "",
            accountedAt = 0L
        )
        if (AppConfig.demoMode) {
            // Demo mode appends to the stored list and publishes it unfiltered.
            val all = local.loadDeliveries() + stored
            local.saveDeliveries(all)
            _deliveries.value = all
            return
        }
        tenantCollection("deliveryAssignments").document(stored.id).set(stored.toMap()).awaitResult()
        notifyInBackground("notifyDeliveryAssigned", mapOf("deliveryId" to stored.id))
        // Replaces any row with the same id and appends, so the caller sees the assignment before
        // the listener does.
        _deliveries.value = _deliveries.value.filter { it.id != stored.id } + stored
    }

    /**
     * Totals sales for the inclusive range from..to. Table orders count by payment entry and other
     * channels by whole order, with unaccounted deliveries and expenses added. With
     * includeClosures, the orders, delivery records and expenses stored in closures are merged in.
     */
    fun salesSummary(from: Long, to: Long, includeClosures: Boolean = false): SalesSummary {
        // Closure orders come first, so distinctBy keeps the closure copy when the same id is also
        // still in the orders flow.
        val closureOrders = if (includeClosures) _closures.value.flatMap { it.orders } else emptyList()
        val allOrders = (closureOrders + _orders.value).distinctBy { it.id }
        val paid = allOrders.filter { it.status == OrderStatus.PAID && it.paidAt in from..to }
        // Table payments are counted by paidAt, so a table paid partly before from counts only the
        // entries inside the range.
        val tableClosed = allOrders
            .filter { it.salesChannel == SalesChannel.TABLE }
            .flatMap { order -> order.paymentEntries().filter { it.paidAt in from..to } }
            .distinctBy { it.id }
        // Includes PedidosYa, WhatsApp and reservation orders. The voucher totals below drop
        // PedidosYa, which is reported only through pedidosYaSales.
        val counterPaidSales = paid.filter { it.salesChannel != SalesChannel.TABLE }
        val pedidosYaOrders = paid.filter { it.salesChannel == SalesChannel.PEDIDOS_YA }
        val whatsAppOrders = paid.filter { it.salesChannel == SalesChannel.WHATSAPP_AI }
        val whatsAppDeliveryOrders = whatsAppOrders.filter { it.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY }
        val reservationOrders = paid.filter { it.salesChannel == SalesChannel.RESERVATION }
        val paidOrderIds = paid.map { it.id }.toSet()
        // Skip deliveries already counted through a paid order
        val legacyDelivery = unaccountedDeliveries(from, to).filter {
            // Deliveries linked to a paid order in the range are skipped, since their sale is
            // already counted through that order.
            it.orderId.isBlank() || it.orderId !in paidOrderIds
        }
        // Closure delivery records in the range, deduplicated by id. Records whose id matches a
        // paid order id are skipped.
        val deliveryClosures = if (includeClosures) {
            _closures.value.flatMap { it.deliveryRecords }.filter { it.deliveredAt in from..to && it.id !in paidOrderIds }.distinctBy { it.id }
        } else emptyList()
        // Only expenses still unaccounted come from the flow; accounted ones come from closures
        // when those are included.
        val activeExpenses = _expenses.value.filter { it.createdAt in from..to && it.cashClosureId.isBlank() && it.accountedAt <= 0L }
        val closedExpenses = if (includeClosures) {
            _closures.value.flatMap { it.expenses }.filter { it.createdAt in from..to }.distinctBy { it.id }
        } else emptyList()
        val expenses = (activeExpenses + closedExpenses).distinctBy { it.id }

        // Cash comes from table entries, non-PedidosYa counter orders, standalone deliveries and
        // closure deliveries. Example: entries 10 and counter 5 give 15 with no deliveries.
        // transfer and card follow the same rule.
        val cash = tableClosed
            .filter { it.paymentMethod == PaymentMethod.CASH }
            .sumOf { it.total } +
            counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CASH }
                .sumOf { it.total } +
            legacyDelivery.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total } +
            deliveryClosures.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total }

        val transfer = tableClosed.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
            counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.TRANSFER }
                .sumOf { it.total } +
            legacyDelivery.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
            deliveryClosures.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total }

        val card = tableClosed.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
            counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CARD }
                .sumOf { it.total } +
            legacyDelivery.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
            deliveryClosures.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total }

        // Counts only standalone and closure deliveries.
        val deliveryAmount = legacyDelivery.sumOf { it.total } + deliveryClosures.sumOf { it.total }
        // WhatsApp delivery orders are added only here and in deliveryOrders, not to
        // deliveryAmount.
        val allDeliveryAmount = deliveryAmount + whatsAppDeliveryOrders.sumOf { it.total }

        // pendingTables is the current occupied amount, whatever range was asked for.
        return SalesSummary(
            from = from,
            to = to,
            cash = cash,
            transfer = transfer,
            card = card,
            paidTables = tableClosed.sumOf { it.total },
            deliverySales = allDeliveryAmount,
            pendingTables = _tables.value.filter { it.status == TableStatus.OCCUPIED }.sumOf { it.amount },
            paidOrders = counterPaidSales.size + tableClosed.size + legacyDelivery.size + deliveryClosures.size,
            deliveryOrders = legacyDelivery.size + deliveryClosures.size + whatsAppDeliveryOrders.size,
            pedidosYaSales = pedidosYaOrders.sumOf { it.total },
            pedidosYaOrders = pedidosYaOrders.size,
            whatsappAiSales = whatsAppOrders.sumOf { it.total },
            whatsappAiOrders = whatsAppOrders.size,
            whatsappAiDeliverySales = whatsAppDeliveryOrders.sumOf { it.total },
            reservationSales = reservationOrders.sumOf { it.total },
            reservationOrders = reservationOrders.size,
            expenses = expenses.sumOf { it.total },
            expenseCount = expenses.size,
            expenseRecords = expenses.sortedByDescending { it.createdAt }
        )
    }

    /**
     * Ranks products by quantity sold and creators by orders in the inclusive range. Closure
     * orders are always included, and undistributed deliveries add their items.
     */
    fun bestSellingProducts(from: Long, to: Long): BestSellingProductsReport {
        // One paid unit: a table payment entry, or a whole order from another channel, tagged with
        // who created it.
        data class PaidSlice(
            val id: String,
            val creator: String,
            val items: List<OrderLine>,
            val total: Double
        )

        // One sold item line with its source id and creator, ready for grouping by product.
        data class SoldLine(
            val productId: String,
            val productName: String,
            val quantity: Int,
            val unitPrice: Double,
            val orderId: String,
            val creator: String
        )

        // Quién registró la venta: el mesero o, si no hay, el canal de origen.
        fun creator(order: RestaurantOrder): String = order.waiterName.ifBlank {
            when (order.salesChannel) {
                SalesChannel.PEDIDOS_YA -> "Pedidos Ya"
                SalesChannel.DELIVERY -> "Delivery"
                SalesChannel.WHATSAPP_AI -> "Pedido WhatsApp IA"
                SalesChannel.RESERVATION -> "Reservación"
                else -> "Administrador"
            }
        }

        // Closure copies come first, so a duplicate id still in the flow is dropped.
        val orders = (_closures.value.flatMap { it.orders } + _orders.value).distinctBy { it.id }
        val paidActiveOrders = orders.filter { it.status == OrderStatus.PAID && it.paidAt in from..to }
        val paidOrderIds = paidActiveOrders.map { it.id }.toSet()
        // Repartos entregados en el periodo que no corresponden a un pedido ya cobrado.
        val deliveries = _deliveries.value.filter {
            it.status == DeliveryStatus.DELIVERED &&
                it.deliveredAt in from..to &&
                (it.orderId.isBlank() || it.orderId !in paidOrderIds)
        }
        // Las mesas cuentan cada pago del periodo; los demás canales, el pedido cobrado completo.
        val slices = buildList<PaidSlice> {
            // Table orders add one slice per payment entry in the range, with the items of that
            // payment.
            orders.filter { it.salesChannel == SalesChannel.TABLE }.forEach { order ->
                order.paymentEntries()
                    .filter { it.paidAt in from..to }
                    .forEach { payment -> add(PaidSlice(payment.id, creator(order), payment.items, payment.total)) }
            }
            // Other channels add their whole order. distinctBy then keeps the first slice per id.
            paidActiveOrders.filter { it.salesChannel != SalesChannel.TABLE }.forEach { order ->
                add(PaidSlice(order.id, creator(order), order.items, order.total))
            }
        }.distinctBy { it.id }
        // Slice items and delivery items go into one list. Lines with qty 0 or less, or a blank
        // name, are dropped.
        val lines = buildList<SoldLine> {
            slices.forEach { slice ->
                slice.items.forEach { item ->
                    add(
                        SoldLine(
                            productId = item.productId,
                            productName = item.name,
                            quantity = item.qty,
                            unitPrice = item.unitPrice,
                            orderId = slice.id,
                            creator = slice.creator
                        )
                    )
                }
            }
            // Delivered assignments with no paid order in the range are credited to their rider,
            // or to "Delivery" when the name is blank.
            deliveries.forEach { delivery ->
                val rider = delivery.riderName.ifBlank { "Delivery" }
                delivery.items.forEach { item ->
                    add(
                        SoldLine(
                            productId = item.productId,
                            productName = item.name,
                            quantity = item.qty,
                            unitPrice = item.unitPrice,
                            orderId = delivery.id,
                            creator = rider
                        )
                    )
                }
            }
        }.filter { it.quantity > 0 && it.productName.isNotBlank() }
        // Groups by productId, else lowercase name. salesTotal is qty × unitPrice, not the paid
        // total: 3 at 2.50 gives 7.50. Rows are sorted by quantity, then by sales total.
        val products = lines.groupBy { line ->
            line.productId.ifBlank { line.productName.trim().lowercase(Locale.getDefault()) }
        }.map { (key, group) ->
            ProductSalesRow(
                productId = key,
                productName = group.first().productName,
                quantity = group.sumOf { it.quantity },
                orderCount = group.map { it.orderId }.distinct().size,
                salesTotal = group.sumOf { it.quantity * it.unitPrice },
                orderedBy = group.map { it.creator }.filter { it.isNotBlank() }.distinct().sorted()
            )
        }.sortedWith(compareByDescending<ProductSalesRow> { it.quantity }
            .thenByDescending { it.salesTotal })
        // Creators are counted from slices only, so delivery-only items appear in products but not
        // here. A table paid in two entries counts as two orders for its waiter.
        val creators = slices.groupBy { it.creator }
            .map { (creator, group) ->
                OrderCreatorSalesRow(
                    userName = creator,
                    orderCount = group.size,
                    itemCount = group.sumOf { slice -> slice.items.sumOf { it.qty } },
                    salesTotal = group.sumOf { it.total }
                )
            }.sortedWith(compareByDescending<OrderCreatorSalesRow> { it.orderCount }
            .thenByDescending { it.salesTotal })
        return BestSellingProductsReport(from, to, products, creators)
    }

    /**
     * DELIVERED in the range and not yet taken into a closure. closeCash and salesSummary both
     * rely on this rule.
     */
    private fun unaccountedDeliveries(from: Long, to: Long): List<DeliveryAssignment> = _deliveries.value.filter {
        it.status == DeliveryStatus.DELIVERED &&
            it.deliveredAt in from..to &&
            it.accountedAt <= 0L &&
            it.cashClosureId.isBlank()
    }

    /**
     * A reference to a named collection under the current tenant. It depends on restaurantId,
     * which start sets.
     */
    private fun tenantCollection(name: String): CollectionReference = TenantPaths.collection(FirebaseFirestore.getInstance(), restaurantId, name)

    /**
     * Returns the next order number for the day of now, shared by all channels.
     */
    private suspend fun nextDailyOrderSequence(now: Long): Int {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        if (AppConfig.demoMode) {
            // Demo mode takes the highest of dailySequence and channelSequence among today's
            // orders in the flow and in stored closures, and adds 1.
            val currentMax = (_orders.value + local.loadClosures().flatMap { it.orders })
                .filter { SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(it.createdAt)) == day }
                .maxOfOrNull { maxOf(it.dailySequence, it.channelSequence) }
                ?: 0
            return currentMax + 1
        }
        // Production keeps one counter document per day under dailyCounters.
        val counterRef = TenantPaths.restaurant(FirebaseFirestore.getInstance(), restaurantId)
            .collection("dailyCounters")
            .document(day)
        return awaitResult(
            // Contador diario compartido: el número es único del día, no por canal.
            FirebaseFirestore.getInstance().runTransaction { tx ->
                val lastOrder = tx.get(counterRef).getLong("lastOrder") ?: 0L
                // The transaction reads lastOrder, adds 1 and writes it back with merge. A missing
                // document starts at 1.
                val next = (lastOrder + 1L).toInt()
                tx.set(counterRef, mapOf("lastOrder" to next, "updatedAt" to now, "day" to day), SetOptions.merge())
                next
            }
        )
    }

    /**
     * Missing fields read as defaults. active defaults to true, so a product without that field is
     * shown.
     */
    private fun menuFrom(d: DocumentSnapshot) = MenuProduct(
        id = d.id, category = d.s("category"), name = d.s("name"),
        description = d.s("description"), price = d.n("price"),
        stock = d.l("stock").toInt(), active = d.b("active", true), imageUrl = d.s("imageUrl")
    )

    /**
     * An unknown status reads as FREE, and a capacity of 0 or less reads as 4.
     */
    private fun tableFrom(d: DocumentSnapshot) = RestaurantTable(
        id = d.id, number = d.l("number").toInt(),
        status = d.s("status").let { status -> runCatching { TableStatus.valueOf(status) }.getOrDefault(TableStatus.FREE) },
        waiterUid = d.s("waiterUid"), waiterName = d.s("waiterName"),
        openOrderId = d.s("openOrderId"), amount = d.n("amount"),
        capacity = d.l("capacity").toInt().takeIf { it > 0 } ?: 4
    )

    /**
     * A blank countryCode falls back to "EC". loaded is always set to true for a profile built
     * from a document, whatever is stored.
     */
    private fun restaurantProfileFrom(d: DocumentSnapshot) = RestaurantProfile(
        name = d.s("name"),
        address = d.s("address"),
        phone = d.s("phone"),
        countryCode = d.s("countryCode").ifBlank { "EC" },
        logoUrl = d.s("logoUrl"),
        logoStoragePath = d.s("logoStoragePath"),
        profileCompleted = d.b("profileCompleted"),
        loaded = true,
        updatedAt = d.l("updatedAt"),
        ownerName = d.s("ownerName"),
        ownerTaxId = d.s("ownerTaxId")
    )

    /**
     * Items that are not maps are dropped. Unknown enum names fall back to OPEN, UNPAID, TABLE and
     * NONE. A blank customerName becomes "Consumidor Final".
     */
    private fun orderFrom(d: DocumentSnapshot): RestaurantOrder {
        val items = (d.get("items") as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.map {
                OrderLine(
                    productId = it["productId"]?.toString().orEmpty(),
                    name = it["name"]?.toString().orEmpty(),
                    qty = (it["qty"] as? Number)?.toInt() ?: 0,
                    unitPrice = (it["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                    changeLabel = it["changeLabel"]?.toString().orEmpty(),
                    changedQty = (it["changedQty"] as? Number)?.toInt() ?: 0
                )
            } ?: emptyList()
        return RestaurantOrder(
            id = d.id,
            tableId = d.s("tableId"),
            tableNumber = d.l("tableNumber").toInt(),
            waiterUid = d.s("waiterUid"),
            waiterName = d.s("waiterName"),
            items = items,
            notes = d.s("notes"),
            total = d.n("total"),
            status = runCatching { OrderStatus.valueOf(d.s("status")) }.getOrDefault(OrderStatus.OPEN),
            paymentMethod = runCatching { PaymentMethod.valueOf(d.s("paymentMethod")) }.getOrDefault(PaymentMethod.UNPAID),
            createdAt = d.l("createdAt"),
            paidAt = d.l("paidAt"),
            customerId = d.s("customerId"),
            customerName = d.s("customerName").ifBlank { "Consumidor Final" },
            customerTaxId = d.s("customerTaxId"),
            customerAddress = d.s("customerAddress"),
            customerPhone = d.s("customerPhone"),
            customerEmail = d.s("customerEmail"),
            amountReceived = d.n("amountReceived"),
            changeDue = d.n("changeDue"),
            payments = (d.get("payments") as? List<*>)
                ?.mapNotNull { it as? Map<String, Any?> }
                ?.map { tablePaymentFromMap(it) }
                ?: emptyList(),
            salesChannel = runCatching { SalesChannel.valueOf(d.s("salesChannel")) }
                .getOrDefault(SalesChannel.TABLE),
            channelSequence = d.l("channelSequence").toInt(),
            dailySequence = d.l("dailySequence").toInt(),
            whatsappFulfillment = runCatching { WhatsAppFulfillmentType.valueOf(d.s("whatsappFulfillment")) }
                .getOrDefault(WhatsAppFulfillmentType.NONE),
            whatsappStatus = runCatching { WhatsAppOrderStatus.valueOf(d.s("whatsappStatus")) }
                .getOrDefault(WhatsAppOrderStatus.NONE),
            requestedPaymentMethod = runCatching { PaymentMethod.valueOf(d.s("requestedPaymentMethod")) }
                .getOrDefault(PaymentMethod.UNPAID),
            externalReference = d.s("externalReference"),
            deliveryAssignmentId = d.s("deliveryAssignmentId"),
            printStatus = d.s("printStatus"),
            printClaimExpiresAt = d.l("printClaimExpiresAt"),
            printedAt = d.l("printedAt"),
            readyAt = d.l("readyAt"),
            completedAt = d.l("completedAt"),
            updatedAt = d.l("updatedAt"),
            updatedByUid = d.s("updatedByUid"),
            updatedByName = d.s("updatedByName"),
            lastAction = d.s("lastAction"),
            cancelledAt = d.l("cancelledAt"),
            cancelledByUid = d.s("cancelledByUid"),
            cancelledByName = d.s("cancelledByName"),
            cancellationReason = d.s("cancellationReason")
        )
    }

    /**
     * Builds a note from its document, with the document id as the note id.
     */
    private fun noteFrom(d: DocumentSnapshot) = AdminNote(
        id = d.id,
        type = d.s("type"),
        subject = d.s("subject"),
        status = d.s("status"),
        quantity = d.l("quantity").toInt(),
        comment = d.s("comment"),
        sentByUid = d.s("sentByUid"),
        sentByName = d.s("sentByName"),
        senderRole = d.s("senderRole"),
        createdAt = d.l("createdAt"),
        reviewed = d.b("reviewed"),
        reviewedAt = d.l("reviewedAt")
    )

    /**
     * quantity is raised to at least 1. The closure fields drive the unaccounted filter in the
     * expenses listener.
     */
    private fun expenseFrom(d: DocumentSnapshot) = BusinessExpense(
        id = d.id,
        expenseType = d.s("expenseType"),
        quantity = d.l("quantity").toInt().coerceAtLeast(1),
        unitValue = d.n("unitValue"),
        observation = d.s("observation"),
        createdAt = d.l("createdAt"),
        createdByUid = d.s("createdByUid"),
        createdByName = d.s("createdByName"),
        cashClosureId = d.s("cashClosureId"),
        accountedAt = d.l("accountedAt")
    )

    /**
     * Unlike the other mappers, which use l for their times, this reads createdAt and
     * expiresAt through timestampMillis. An unknown senderRole reads as STAFF.
     */
    private fun chatMessageFrom(d: DocumentSnapshot) = TeamChatMessage(
        id = d.id,
        text = d.s("text"),
        senderUid = d.s("senderUid"),
        senderName = d.s("senderName"),
        senderRole = runCatching { UserRole.valueOf(d.s("senderRole")) }.getOrDefault(UserRole.STAFF),
        createdAt = d.timestampMillis("createdAt"),
        expiresAt = d.timestampMillis("expiresAt")
    )

    /**
     * Builds an account request from its document, with the document id as the request id.
     */
    private fun requestFrom(d: DocumentSnapshot) = AccountRequest(
        id = d.id,
        userUid = d.s("userUid"),
        userName = d.s("userName"),
        role = d.s("role"),
        type = d.s("type"),
        requestedDisplay = d.s("requestedDisplay"),
        status = d.s("status"),
        createdAt = d.l("createdAt"),
        reviewedAt = d.l("reviewedAt"),
        result = d.s("result")
    )

    /**
     * Items and route points that are not maps are dropped. Unknown status reads as ASSIGNED,
     * payment method as CASH and sales channel as DELIVERY.
     */
    private fun deliveryFrom(d: DocumentSnapshot): DeliveryAssignment {
        val assignmentItems = (d.get("items") as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.map {
                OrderLine(
                    productId = it["productId"]?.toString().orEmpty(),
                    name = it["name"]?.toString().orEmpty(),
                    qty = (it["qty"] as? Number)?.toInt() ?: 0,
                    unitPrice = (it["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                    changeLabel = it["changeLabel"]?.toString().orEmpty(),
                    changedQty = (it["changedQty"] as? Number)?.toInt() ?: 0
                )
            } ?: emptyList()
        // Coordinates and timestamps missing from a route point read as 0.
        val route = (d.get("routePoints") as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.map {
                DeliveryRoutePoint(
                    latitude = (it["latitude"] as? Number)?.toDouble() ?: 0.0,
                    longitude = (it["longitude"] as? Number)?.toDouble() ?: 0.0,
                    timestamp = (it["timestamp"] as? Number)?.toLong() ?: 0L
                )
            } ?: emptyList()
        return DeliveryAssignment(
            id = d.id,
            orderId = d.s("orderId"),
            assignedUid = d.s("assignedUid"),
            riderName = d.s("riderName"),
            clientName = d.s("clientName"),
            clientPhone = d.s("clientPhone"),
            address = d.s("address"),
            destinationLat = d.n("destinationLat"),
            destinationLng = d.n("destinationLng"),
            currentLat = d.n("currentLat"),
            currentLng = d.n("currentLng"),
            status = runCatching { DeliveryStatus.valueOf(d.s("status")) }.getOrDefault(DeliveryStatus.ASSIGNED),
            items = assignmentItems,
            total = d.n("total"),
            paymentMethod = runCatching { PaymentMethod.valueOf(d.s("paymentMethod")) }.getOrDefault(PaymentMethod.CASH),
            assignedAt = d.l("assignedAt"),
            startedAt = d.l("startedAt"),
            deliveredAt = d.l("deliveredAt"),
            distanceKm = d.n("distanceKm"),
            routePoints = route,
            locationUpdatedAt = d.l("locationUpdatedAt"),
            cashClosureId = d.s("cashClosureId"),
            accountedAt = d.l("accountedAt"),
            salesChannel = runCatching { SalesChannel.valueOf(d.s("salesChannel")) }
                .getOrDefault(SalesChannel.DELIVERY)
        )
    }

    /**
     * An unknown role reads as STAFF. active defaults to true when the field is missing.
     */
    private fun userFrom(d: DocumentSnapshot) = UserProfile(
        uid = d.id,
        username = d.s("username"),
        displayName = d.s("displayName"),
        role = runCatching { UserRole.valueOf(d.s("role")) }.getOrDefault(UserRole.STAFF),
        active = d.b("active", true),
        photoUrl = d.s("photoUrl"),
        mustChangePassword = d.b("mustChangePassword")
    )

    /**
     * Builds a customer from its document, with the document id as the customer id.
     */
    private fun customerFrom(d: DocumentSnapshot) = RestaurantCustomer(
        id = d.id,
        names = d.s("names"),
        taxId = d.s("taxId"),
        address = d.s("address"),
        phone = d.s("phone"),
        createdAt = d.l("createdAt"),
        updatedAt = d.l("updatedAt"),
        email = d.s("email")
    )

    // Turns raw Firestore snapshot data into printer settings, cash register state and daily closure models.
    private fun printerDeviceFrom(
        raw: Any?,
        target: PrinterTarget = PrinterTarget.KITCHEN,
    ): PrinterDeviceConfig {
        // A missing or non-map value yields a default config tagged with the given target.
        val m = raw as? Map<*, *> ?: return PrinterDeviceConfig(target = target)
        // Missing fields read as: disabled, WIFI, port 9100, MM80 paper, and the passed target
        // when no valid stored target exists.
        return PrinterDeviceConfig(
            enabled      = m["enabled"] as? Boolean ?: false,
            protocol     = runCatching { PrinterProtocol.valueOf(m["protocol"]?.toString() ?: "") }
                               .getOrDefault(PrinterProtocol.WIFI),
            name         = m["name"]?.toString()    ?: "",
            address      = m["address"]?.toString() ?: "",
            port         = (m["port"]        as? Number)?.toInt() ?: 9100,
            usbVendorId  = (m["usbVendorId"] as? Number)?.toInt() ?: 0,
            usbProductId = (m["usbProductId"] as? Number)?.toInt() ?: 0,
            paperWidth   = runCatching { PrinterPaperWidth.valueOf(m["paperWidth"]?.toString() ?: "") }
                               .getOrDefault(PrinterPaperWidth.MM80),
            target       = runCatching { PrinterTarget.valueOf(m["target"]?.toString() ?: "") }
                               .getOrDefault(target),
        )
    }

    // At most three additional printers are read.
    private fun printersFrom(d: DocumentSnapshot) = PrinterSettings(
        kitchen = printerDeviceFrom(d.get("kitchen"), PrinterTarget.KITCHEN),
        cashier = printerDeviceFrom(d.get("cashier"), PrinterTarget.CASHIER),
        additional = (d.get("additional") as? List<*>)?.take(3)?.map { printerDeviceFrom(it) }.orEmpty(),
    )

    /**
     * Missing fields read as false, 0 and blank, so an empty document means a closed register.
     */
    private fun cashFrom(d: DocumentSnapshot) = CashRegisterState(
        isOpen        = d.b("isOpen"),
        openingAmount = d.n("openingAmount"),
        openedAt      = d.l("openedAt"),
        openedByUid   = d.s("openedByUid"),
        openedByName  = d.s("openedByName"),
    )

    /**
     * The stored totals are read as they were saved, not recomputed. Nested orders, delivery
     * records and expenses use the map readers, and non-map entries are dropped.
     */
    private fun closureFrom(d: DocumentSnapshot): DailyClosure {
        val rawOrders = d.get("orders") as? List<*> ?: emptyList<Any>()
        val orders = rawOrders.mapNotNull { o -> (o as? Map<*,*>)?.let { orderFromMap(it) } }
        val rawDelivery = d.get("deliveryRecords") as? List<*> ?: emptyList<Any>()
        val deliveryRecords = rawDelivery.mapNotNull { o ->
            val m = o as? Map<*,*> ?: return@mapNotNull null
            DeliverySaleRecord(
                id = m["id"]?.toString() ?: "",
                riderName = m["riderName"]?.toString() ?: "",
                clientName = m["clientName"]?.toString() ?: "",
                paymentMethod = runCatching {
                    PaymentMethod.valueOf(m["paymentMethod"]?.toString() ?: "")
                }.getOrDefault(PaymentMethod.CASH),
                total = (m["total"] as? Number)?.toDouble() ?: 0.0,
                deliveredAt = (m["deliveredAt"] as? Number)?.toLong() ?: 0L,
            )
        }
        val rawExpenses = d.get("expenses") as? List<*> ?: emptyList<Any>()
        val expenses = rawExpenses.mapNotNull { o -> (o as? Map<*,*>)?.let { expenseFromMap(it) } }
        return DailyClosure(
            id             = d.id,
            openedAt       = d.l("openedAt"),
            closedAt       = d.l("closedAt"),
            openingAmount  = d.n("openingAmount"),
            cashSales      = d.n("cashSales"),
            transferSales  = d.n("transferSales"),
            cardSales      = d.n("cardSales"),
            pendingAtClose = d.n("pendingAtClose"),
            paidOrders     = d.l("paidOrders").toInt(),
            closedByUid    = d.s("closedByUid"),
            closedByName   = d.s("closedByName"),
            orders         = orders,
            deliverySales  = d.n("deliverySales"),
            deliveryOrders = d.l("deliveryOrders").toInt(),
            deliveryRecords = deliveryRecords,
            pedidosYaSales = d.n("pedidosYaSales"),
            pedidosYaOrders = d.l("pedidosYaOrders").toInt(),
            expenses = expenses,
        )
    }

    // Helpers that build order, table payment and expense models from stored maps, and the
    // readers that pull typed values out of a Firestore document snapshot.
    private fun orderFromMap(m: Map<*, *>): RestaurantOrder = RestaurantOrder(
        id = m["id"]?.toString() ?: "",
        tableId = m["tableId"]?.toString() ?: "",
        tableNumber = (m["tableNumber"] as? Number)?.toInt() ?: 0,
        waiterUid = m["waiterUid"]?.toString() ?: "",
        waiterName = m["waiterName"]?.toString() ?: "",
        items = (m["items"] as? List<*>)?.mapNotNull { row ->
            val d = row as? Map<*, *> ?: return@mapNotNull null
            OrderLine(
                productId = d["productId"]?.toString() ?: "",
                name = d["name"]?.toString() ?: "",
                qty = (d["qty"] as? Number)?.toInt() ?: 0,
                unitPrice = (d["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                changeLabel = d["changeLabel"]?.toString() ?: "",
                changedQty = (d["changedQty"] as? Number)?.toInt() ?: 0,
            )
        } ?: emptyList(),
        notes = m["notes"]?.toString() ?: "",
        total = (m["total"] as? Number)?.toDouble() ?: 0.0,
        status = runCatching { OrderStatus.valueOf(m["status"]?.toString() ?: "") }.getOrDefault(OrderStatus.OPEN),
        paymentMethod = runCatching { PaymentMethod.valueOf(m["paymentMethod"]?.toString() ?: "") }.getOrDefault(PaymentMethod.UNPAID),
        createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0L,
        paidAt = (m["paidAt"] as? Number)?.toLong() ?: 0L,
        customerId = m["customerId"]?.toString() ?: "",
        customerName = m["customerName"]?.toString().orEmpty().ifBlank { "Consumidor Final" },
        customerTaxId = m["customerTaxId"]?.toString() ?: "",
        customerAddress = m["customerAddress"]?.toString() ?: "",
        customerPhone = m["customerPhone"]?.toString() ?: "",
        customerEmail = m["customerEmail"]?.toString() ?: "",
        amountReceived = (m["amountReceived"] as? Number)?.toDouble() ?: 0.0,
        changeDue = (m["changeDue"] as? Number)?.toDouble() ?: 0.0,
        payments = (m["payments"] as? List<*>)?.mapNotNull { entry ->
            val row = entry as? Map<*, *> ?: return@mapNotNull null
            tablePaymentFromMap(row)
        } ?: emptyList(),
        salesChannel = runCatching { SalesChannel.valueOf(m["salesChannel"]?.toString() ?: "") }
            .getOrDefault(SalesChannel.TABLE),
        channelSequence = (m["channelSequence"] as? Number)?.toInt() ?: 0,
        dailySequence = (m["dailySequence"] as? Number)?.toInt() ?: 0,
        whatsappFulfillment = runCatching { WhatsAppFulfillmentType.valueOf(m["whatsappFulfillment"]?.toString() ?: "") }
            .getOrDefault(WhatsAppFulfillmentType.NONE),
        whatsappStatus = runCatching { WhatsAppOrderStatus.valueOf(m["whatsappStatus"]?.toString() ?: "") }
            .getOrDefault(WhatsAppOrderStatus.NONE),
        requestedPaymentMethod = runCatching { PaymentMethod.valueOf(m["requestedPaymentMethod"]?.toString() ?: "") }
            .getOrDefault(PaymentMethod.UNPAID),
        externalReference = m["externalReference"]?.toString() ?: "",
        deliveryAssignmentId = m["deliveryAssignmentId"]?.toString() ?: "",
        printStatus = m["printStatus"]?.toString() ?: "",
        printClaimExpiresAt = (m["printClaimExpiresAt"] as? Number)?.toLong() ?: 0L,
        printedAt = (m["printedAt"] as? Number)?.toLong() ?: 0L,
        readyAt = (m["readyAt"] as? Number)?.toLong() ?: 0L,
        completedAt = (m["completedAt"] as? Number)?.toLong() ?: 0L,
        updatedAt = (m["updatedAt"] as? Number)?.toLong() ?: 0L,
        updatedByUid = m["updatedByUid"]?.toString() ?: "",
        updatedByName = m["updatedByName"]?.toString() ?: "",
        lastAction = m["lastAction"]?.toString() ?: "",
        cancelledAt = (m["cancelledAt"] as? Number)?.toLong() ?: 0L,
        cancelledByUid = m["cancelledByUid"]?.toString() ?: "",
        cancelledByName = m["cancelledByName"]?.toString() ?: "",
        cancellationReason = m["cancellationReason"]?.toString() ?: "",
    )

    /**
     * Unknown method reads as CASH, and missing amounts and times read as 0.
     */
    private fun tablePaymentFromMap(m: Map<*, *>): TablePayment = TablePayment(
        id = m["id"]?.toString() ?: "",
        items = (m["items"] as? List<*>)?.mapNotNull { row ->
            val d = row as? Map<*, *> ?: return@mapNotNull null
            OrderLine(
                productId = d["productId"]?.toString() ?: "",
                name = d["name"]?.toString() ?: "",
                qty = (d["qty"] as? Number)?.toInt() ?: 0,
                unitPrice = (d["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                changeLabel = d["changeLabel"]?.toString() ?: "",
                changedQty = (d["changedQty"] as? Number)?.toInt() ?: 0,
            )
        }.orEmpty(),
        paymentMethod = runCatching { PaymentMethod.valueOf(m["paymentMethod"]?.toString() ?: "") }
            .getOrDefault(PaymentMethod.CASH),
        total = (m["total"] as? Number)?.toDouble() ?: 0.0,
        amountReceived = (m["amountReceived"] as? Number)?.toDouble() ?: 0.0,
        changeDue = (m["changeDue"] as? Number)?.toDouble() ?: 0.0,
        paidAt = (m["paidAt"] as? Number)?.toLong() ?: 0L,
    )

    /**
     * quantity is at least 1, even when it is missing.
     */
    private fun expenseFromMap(m: Map<*, *>): BusinessExpense = BusinessExpense(
        id = m["id"]?.toString() ?: "",
        expenseType = m["expenseType"]?.toString() ?: "",
        quantity = (m["quantity"] as? Number)?.toInt()?.coerceAtLeast(1) ?: 1,
        unitValue = (m["unitValue"] as? Number)?.toDouble() ?: 0.0,
        observation = m["observation"]?.toString() ?: "",
        createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0L,
        createdByUid = m["createdByUid"]?.toString() ?: "",
        createdByName = m["createdByName"]?.toString() ?: "",
        cashClosureId = m["cashClosureId"]?.toString() ?: "",
        accountedAt = (m["accountedAt"] as? Number)?.toLong() ?: 0L,
    )

    /**
     * Typed readers. A missing value, or one of another type in n, l and b, gives the default. n
     * and l accept any Number, so l truncates a stored 2.9 to 2.
     */
    private fun DocumentSnapshot.s(key: String): String = getString(key).orEmpty()
    private fun DocumentSnapshot.n(key: String): Double = (get(key) as? Number)?.toDouble() ?: 0.0
    private fun DocumentSnapshot.l(key: String): Long = (get(key) as? Number)?.toLong() ?: 0L
    private fun DocumentSnapshot.b(key: String, fallback: Boolean = false): Boolean =
        getBoolean(key) ?: fallback

    // Helpers that read a timestamp from a Firestore document as milliseconds and parse an enum
    // value safely.
    private fun DocumentSnapshot.timestampMillis(key: String): Long =
        getTimestamp(key)?.toDate()?.time
            ?: (get(key) as? Number)?.toLong()
            ?: 0L

    /**
     * An unknown name gives default instead of throwing.
     */
    private inline fun <reified E : Enum<E>> enumValue(value: String, default: E): E =
        runCatching { enumValueOf<E>(value) }.getOrDefault(default)
}

/**
 * Accepted country codes for saveRestaurantProfile, compared after trimming and uppercasing.
 */
private val SUPPORTED_COUNTRY_CODES = setOf(
    "EC", "AR", "BO", "BR", "CL", "CO", "CR", "CU", "DO", "SV", "GT", "HN",
    "MX", "NI", "PA", "PY", "PE", "PR", "UY", "VE", "US", "CA", "ES", "OTHER"
)

/**
 * Same keys the order and delivery mappers read back.
 */
private fun OrderLine.toMap(): Map<String, Any> = mapOf(
    "productId" to productId,
    "name" to name,
    "qty" to qty,
    "unitPrice" to unitPrice,
    "changeLabel" to changeLabel,
    "changedQty" to changedQty
)

/**
 * Stores every field mapped by orderFrom and orderFromMap, plus id, which closures need because
 * their nested orders have no document id.
 */
private fun RestaurantOrder.toMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "tableId" to tableId,
    "tableNumber" to tableNumber,
    "waiterUid" to waiterUid,
    "waiterName" to waiterName,
    "items" to items.map { it.toMap() },
    "notes" to notes,
    "total" to total,
    "status" to status.name,
    "paymentMethod" to paymentMethod.name,
    "createdAt" to createdAt,
    "paidAt" to paidAt,
    "customerId" to customerId,
    "customerName" to customerName,
    "customerTaxId" to customerTaxId,
    "customerAddress" to customerAddress,
    "customerPhone" to customerPhone,
    "customerEmail" to customerEmail,
    "amountReceived" to amountReceived,
    "changeDue" to changeDue,
    "payments" to payments.map { it.toMap() },
    "salesChannel" to salesChannel.name,
    "channelSequence" to channelSequence,
    "dailySequence" to dailySequence,
    "whatsappFulfillment" to whatsappFulfillment.name,
    "whatsappStatus" to whatsappStatus.name,
    "requestedPaymentMethod" to requestedPaymentMethod.name,
    "externalReference" to externalReference,
    "deliveryAssignmentId" to deliveryAssignmentId,
    "printStatus" to printStatus,
    "printClaimExpiresAt" to printClaimExpiresAt,
    "printedAt" to printedAt,
    "readyAt" to readyAt,
    "completedAt" to completedAt,
    "updatedAt" to updatedAt,
    "updatedByUid" to updatedByUid,
    "updatedByName" to updatedByName,
    "lastAction" to lastAction,
    "cancelledAt" to cancelledAt,
    "cancelledByUid" to cancelledByUid,
    "cancelledByName" to cancelledByName,
    "cancellationReason" to cancellationReason
)

/**
 * Read back by tablePaymentFromMap, including id, which applyPayment and the reports use to
 * deduplicate entries.
 */
private fun TablePayment.toMap(): Map<String, Any> = mapOf(
    "id" to id,
    "items" to items.map { it.toMap() },
    "paymentMethod" to paymentMethod.name,
    "total" to total,
    "amountReceived" to amountReceived,
    "changeDue" to changeDue,
    "paidAt" to paidAt
)

/**
 * No id key; the document id holds it.
 */
private fun RestaurantTable.toMap(): Map<String, Any?> = mapOf(
    "number" to number,
    "status" to status.name,
    "waiterUid" to waiterUid,
    "waiterName" to waiterName,
    "openOrderId" to openOrderId,
    "amount" to amount,
    "capacity" to capacity
)

/**
 * No id key; the document id holds it.
 */
private fun MenuProduct.toMap(): Map<String, Any> = mapOf(
    "category" to category,
    "name" to name,
    "description" to description,
    "price" to price,
    "stock" to stock,
    "active" to active,
    "imageUrl" to imageUrl
)

/**
 * No id key; the document id holds it.
 */
private fun AdminNote.toMap(): Map<String, Any> = mapOf(
    "type" to type,
    "subject" to subject,
    "status" to status,
    "quantity" to quantity,
    "comment" to comment,
    "sentByUid" to sentByUid,
    "sentByName" to sentByName,
    "senderRole" to senderRole,
    "createdAt" to createdAt,
    "reviewed" to reviewed,
    "reviewedAt" to reviewedAt
)

/**
 * Includes id because closures embed expenses as maps, and expenseFromMap reads it back.
 */
private fun BusinessExpense.toMap(): Map<String, Any> = mapOf(
    "id" to id,
    "expenseType" to expenseType,
    "quantity" to quantity,
    "unitValue" to unitValue,
    "observation" to observation,
    "createdAt" to createdAt,
    "createdByUid" to createdByUid,
    "createdByName" to createdByName,
    "cashClosureId" to cashClosureId,
    "accountedAt" to accountedAt
)

/**
 * Enum fields are stored by name, and printerDeviceFrom parses them with defaults.
 */
private fun PrinterDeviceConfig.toMap(): Map<String, Any> = mapOf(
    "enabled" to enabled,
    "protocol" to protocol.name,
    "name" to name,
    "address" to address,
    "port" to port,
    "usbVendorId" to usbVendorId,
    "usbProductId" to usbProductId,
    "paperWidth" to paperWidth.name,
    "target" to target.name
)

// Kitchen and cashier printers are always stored with their fixed target; at most three additional printers are kept.
private fun PrinterSettings.toMap(): Map<String, Any> = mapOf(
    "kitchen" to kitchen.copy(target = PrinterTarget.KITCHEN).toMap(),
    "cashier" to cashier.copy(target = PrinterTarget.CASHIER).toMap(),
    "additional" to additional.take(3).map { it.toMap() }
)

/**
 * No id key; the document id holds it.
 */
private fun DeliveryAssignment.toMap(): Map<String, Any?> = mapOf(
    "orderId" to orderId,
    "assignedUid" to assignedUid,
    "riderName" to riderName,
    "clientName" to clientName,
    "clientPhone" to clientPhone,
    "address" to address,
    "destinationLat" to destinationLat,
    "destinationLng" to destinationLng,
    "currentLat" to currentLat,
    "currentLng" to currentLng,
    "status" to status.name,
    "items" to items.map { it.toMap() },
    "total" to total,
    "paymentMethod" to paymentMethod.name,
    "assignedAt" to assignedAt,
    "startedAt" to startedAt,
    "deliveredAt" to deliveredAt,
    "distanceKm" to distanceKm,
    "routePoints" to routePoints.map { it.toMap() },
    "locationUpdatedAt" to locationUpdatedAt,
    "cashClosureId" to cashClosureId,
    "accountedAt" to accountedAt,
    "salesChannel" to salesChannel.name
)

/**
 * Nested inside a delivery's routePoints and read back by deliveryFrom.
 */
private fun DeliveryRoutePoint.toMap(): Map<String, Any?> = mapOf(
    "latitude" to latitude,
    "longitude" to longitude,
    "timestamp" to timestamp
)

/**
 * Includes id, since these records live only inside closures.
 */
private fun DeliverySaleRecord.toMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "riderName" to riderName,
    "clientName" to clientName,
    "paymentMethod" to paymentMethod.name,
    "total" to total,
    "deliveredAt" to deliveredAt
)

/**
 * Read back by cashFrom.
 */
private fun CashRegisterState.toMap(): Map<String, Any> = mapOf(
    "isOpen" to isOpen,
    "openingAmount" to openingAmount,
    "openedAt" to openedAt,
    "openedByUid" to openedByUid,
    "openedByName" to openedByName
)

/**
 * No id key; the document id holds it. Orders, delivery records and expenses are embedded as
 * nested maps for closureFrom.
 */
private fun DailyClosure.toMap(): Map<String, Any> = mapOf(
    "openedAt" to openedAt,
    "closedAt" to closedAt,
    "openingAmount" to openingAmount,
    "cashSales" to cashSales,
    "transferSales" to transferSales,
    "cardSales" to cardSales,
    "pendingAtClose" to pendingAtClose,
    "paidOrders" to paidOrders,
    "closedByUid" to closedByUid,
    "closedByName" to closedByName,
    "orders" to orders.map { it.toMap() },
    "deliverySales" to deliverySales,
    "deliveryOrders" to deliveryOrders,
    "deliveryRecords" to deliveryRecords.map { it.toMap() },
    "pedidosYaSales" to pedidosYaSales,
    "pedidosYaOrders" to pedidosYaOrders,
    "expenses" to expenses.map { it.toMap() }
)

/**
 * No id key; the document id holds it.
 */
private fun RestaurantCustomer.toMap(): Map<String, Any> = mapOf(
    "names" to names,
    "taxId" to taxId,
    "address" to address,
    "phone" to phone,
    "email" to email,
    "createdAt" to createdAt,
    "updatedAt" to updatedAt
)
