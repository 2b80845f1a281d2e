package com.oblavan.app.data

import android.content.Context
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
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository(
    context: Context
) {

    private val tenantStore = TenantStore(context)

    private val _menu = MutableStateFlow<List<MenuProduct>>(emptyList())

    private val _tables = MutableStateFlow<List<RestaurantTable>>(emptyList())

    private val _orders = MutableStateFlow<List<RestaurantOrder>>(emptyList())

    private val _notes = MutableStateFlow<List<AdminNote>>(emptyList())

    private val _expenses = MutableStateFlow<List<BusinessExpense>>(emptyList())

    private val _requests = MutableStateFlow<List<AccountRequest>>(emptyList())

    private val _deliveries = MutableStateFlow<List<DeliveryAssignment>>(emptyList())

    private val _users = MutableStateFlow<List<UserProfile>>(emptyList())

    private val _customers = MutableStateFlow<List<RestaurantCustomer>>(emptyList())

    private val _restaurantProfile = MutableStateFlow(RestaurantProfile(name = "Mi Restaurante"))

    private val _printers = MutableStateFlow(PrinterSettings())

    private val _cashRegister = MutableStateFlow(CashRegisterState())

    private val _closures = MutableStateFlow<List<DailyClosure>>(emptyList())

    /**
     * Every registration made below is appended here, so all listeners of the session stay
     * reachable from one list.
     */
    private val listeners = mutableListOf<ListenerRegistration>()

    private var current: UserProfile? = null

    private var restaurantId: String? = null

    // Registers the Firestore listeners of the restaurant that the given role may read
    // and feeds their results into the state flows; the rest are set to empty.
    private fun attachFirebase(profile: UserProfile) {
        val db = FirebaseFirestore.getInstance()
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

        listeners += restaurantDoc.addSnapshotListener { snapshot, error ->
            if (snapshot != null && snapshot.exists()) {
                val profile = restaurantProfileFrom(snapshot)
                _restaurantProfile.value = profile
                val session = tenantStore.current()
                // The stored session is rewritten only when it belongs to this restaurant, the new
                // name is not blank and it differs from the saved one, so repeated snapshots with
                // the same name cause no writes.
                if (session != null && session.restaurantId == restaurantId && profile.name.isNotBlank() && session.restaurantName != profile.name) {
                    tenantStore.save(session.copy(restaurantName = profile.name))
                }
            } else if (error != null) {
                // On an error the last profile is kept and only flagged; a missing document with
                // no error leaves the flow unchanged.
                _restaurantProfile.value = _restaurantProfile.value.copy(operationalError = true)
            }
        }

        // A failed snapshot arrives as null and clears the list, because orEmpty turns it into an
        // empty list; the other collection listeners behave the same way.
        listeners += menuCollection().addSnapshotListener { snapshot, _ ->
            _menu.value = snapshot?.documents?.map(::menuFrom).orEmpty()
        }
        listeners += tablesCollection().addSnapshotListener { snapshot, _ ->
            _tables.value = snapshot?.documents?.map(::tableFrom)?.sortedBy { it.numberInt }.orEmpty()
        }
        // Only ADMIN and STAFF listen to orders; every other role gets an empty list.
        if (profile.role == UserRole.ADMIN || profile.role == UserRole.STAFF) {
            listeners += ordersCollection().addSnapshotListener { snapshot, _ ->
                _orders.value = snapshot?.documents?.map(::orderFrom).orEmpty()
            }
        } else {
            _orders.value = emptyList()
        }

        val notesQuery = if (profile.role == UserRole.ADMIN) {
            notesCollection()
        } else {
            // Non-admins only receive the notes they sent themselves.
            notesCollection().whereEqualTo("sentByUid", profile.uid)
        }
        listeners += notesQuery.addSnapshotListener { snapshot, _ ->
            _notes.value = snapshot?.documents?.map(::noteFrom).orEmpty()
        }

        if (profile.role == UserRole.ADMIN) {
            listeners += expensesCollection().addSnapshotListener { snapshot, _ ->
                _expenses.value = snapshot?.documents?.map(::expenseFrom).orEmpty()
                    .filter { it.cashClosureId.isBlank() && it.accountedAt <= 0 }
                    .sortedByDescending { it.createdAt }
            }
        } else {
            _expenses.value = emptyList()
        }

        val requestsQuery = if (profile.role == UserRole.ADMIN) {
            requestsCollection()
        } else {
            // Non-admins only receive their own account requests.
            requestsCollection().whereEqualTo("userUid", profile.uid)
        }
        listeners += requestsQuery.addSnapshotListener { snapshot, _ ->
            _requests.value = snapshot?.documents?.map(::requestFrom).orEmpty()
        }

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
                // A delivery user only receives the assignments whose assignedUid is their own.
                listeners += deliveryCollection().whereEqualTo("assignedUid", profile.uid)
                    .addSnapshotListener { snapshot, _ ->
                        _deliveries.value = snapshot?.documents?.map(::deliveryFrom).orEmpty()
                    }
            }
            // SUPER_ADMIN gets no delivery listener and an empty list.
            UserRole.SUPER_ADMIN -> _deliveries.value = emptyList()
        }

        if (profile.role == UserRole.ADMIN) {
            listeners += usersCollection().addSnapshotListener { snapshot, _ ->
                _users.value = snapshot?.documents?.map(::userFrom).orEmpty()
            }
            listeners += closuresCollection().addSnapshotListener { snapshot, _ ->
                _closures.value = snapshot?.documents?.map(::closureFrom)?.sortedByDescending { it.createdAt }.orEmpty()
            }
            listeners += customersCollection().addSnapshotListener { snapshot, _ ->
                _customers.value = snapshot?.documents?.map(::customerFrom)?.sortedBy { it.name }.orEmpty()
            }
        } else if (profile.role == UserRole.STAFF) {
            // Staff solo ve su propio perfil y los usuarios domiciliarios, sin duplicados por uid.
            listeners += usersCollection().whereEqualTo("role", UserRole.DELIVERY.name)
                .addSnapshotListener { snapshot, _ ->
                    _users.value = (listOf(profile) + snapshot?.documents?.map(::userFrom).orEmpty())
                        .distinctBy { it.uid }
                }
            listeners += customersCollection().addSnapshotListener { snapshot, _ ->
                _customers.value = snapshot?.documents?.map(::customerFrom)?.sortedBy { it.name }.orEmpty()
            }
            _closures.value = emptyList()
        } else {
            // Roles other than ADMIN and STAFF only see their own profile and get no closures or
            // customers.
            _users.value = listOf(profile)
            _closures.value = emptyList()
            _customers.value = emptyList()
        }

        listeners += restaurantDoc.collection("settings").document("printers")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null && snapshot.exists()) _printers.value = printersFrom(snapshot)
            }
        listeners += restaurantDoc.collection("settings").document("cashRegister")
            .addSnapshotListener { snapshot, _ ->
                _cashRegister.value = if (snapshot != null && snapshot.exists()) cashFrom(snapshot) else CashRegisterState()
            }
    }
}
