package com.oblavan.app.data

import android.content.Context
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

class RestaurantRepository(context: Context) {
    private val local = LocalStore(context.applicationContext)

    private val _notes = MutableStateFlow(local.loadNotes())
    /**
     * Outside demo mode, expenses start empty.
     */
    private val _expenses = MutableStateFlow(if (AppConfig.demoMode) local.loadExpenses() else emptyList())
    private val _cashRegister = MutableStateFlow(local.loadCashRegister())

    private var restaurantId: String? = null
    private var current: UserProfile? = null

    suspend fun addNote(note: AdminNote): AdminNote {
        // A blank id gets a generated one, and a createdAt of 0 counts as unset. Review state is
        // always reset, so a caller cannot submit a note already marked reviewed.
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
            // Runs only after the write has been awaited, so it is sent only for notes that were
            // stored.
            notifyInBackground("notifyNoteCreated", mapOf("noteId" to finalNote.id))
            // Removing any entry with the same id before appending means a re-sent note replaces
            // the old one instead of duplicating it.
            _notes.value = (_notes.value.filterNot { it.id == finalNote.id } + finalNote).sortedByDescending { it.createdAt }
        }
        return finalNote
    }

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

    suspend fun addExpense(
        type: String,
        quantity: Int,
        unitValue: Double,
        observation: String
    ): BusinessExpense {
        // Checks run in this order: a session, the admin role, an open cash register, and then the
        // input values.
        val actor = current ?: throw IllegalArgumentException("Debes iniciar sesión nuevamente")
        require(actor.role == UserRole.ADMIN) { "Solo el Administrador puede registrar gastos" }
        require(_cashRegister.value.isOpen) { "Abre la Caja antes de registrar un gasto" }
        // Whitespace runs collapse to one space before the length checks, so "  gas   refill "
        // counts as "gas refill", which is 10 characters.
        val cleanType = type.trim().replace(Regex("\\s+"), " ")
        val cleanObservation = observation.trim().replace(Regex("\\s+"), " ")
        require(cleanType.length in 2..80) { "Ingresa un tipo de gasto válido" }
        require(quantity in 1..10_000) { "La cantidad debe estar entre 1 y 10.000" }
        require(unitValue.isFinite() && unitValue > 0.0 && unitValue <= 1_000_000.0) { "Ingresa un valor válido" }
        require(cleanObservation.length <= 300) { "La observación puede tener máximo 300 caracteres" }
        val expenseNow = System.currentTimeMillis()
        val expense = BusinessExpense(
            id = "g-$expenseNow-${UUID.randomUUID().toString().take(6)}",
            type = cleanType,
            quantity = quantity,
            unitValue = unitValue,
            observation = cleanObservation,
            createdAt = expenseNow,
            createdBy = actor.uid,
            createdByName = actor.displayName
        )
        if (AppConfig.demoMode) {
            // Demo mode rebuilds the list from the local store rather than from the in-memory
            // flow, then keeps it newest first.
            _expenses.value = (local.loadExpenses() + expense).sortedByDescending { it.createdAt }
            local.saveExpenses(_expenses.value)
        } else {
            tenantCollection("expenses").document(expense.id).set(expense.toMap()).awaitResult()
            _expenses.value = (_expenses.value.filterNot { it.id == expense.id } + expense).sortedByDescending { it.createdAt }
        }
        return expense
    }

    suspend fun deleteExpenses(ids: Set<String>) {
        val actor = current ?: throw IllegalArgumentException("Debes iniciar sesión nuevamente")
        require(actor.role == UserRole.ADMIN) { "Solo el Administrador puede eliminar gastos" }
        // Blank ids are dropped before the empty check, so a set holding only blanks is rejected.
        val cleanIds = ids.filter { it.isNotBlank() }.toSet()
        require(cleanIds.isNotEmpty()) { "Selecciona al menos un gasto" }
        if (AppConfig.demoMode) {
            _expenses.value = local.loadExpenses().filterNot { it.id in cleanIds }.sortedByDescending { it.createdAt }
            local.saveExpenses(_expenses.value)
        } else {
            val firestore = FirebaseFirestore.getInstance()
            val root = TenantPaths.restaurant(firestore, restaurantId)
            // Firestore batches are limited in size, so deletions are split into chunks
            cleanIds.chunked(450).forEach { chunk ->
                firestore.runBatch { batch ->
                    chunk.forEach { id -> batch.delete(root.collection("expenses").document(id)) }
                }.awaitResult()
            }
            // Local state changes only after every chunk succeeds. For 1000 ids there are three
            // batches of 450, 450 and 100. If a later batch fails, the earlier batches are already
            // deleted remotely while the list stays unchanged.
            _expenses.value = _expenses.value.filterNot { it.id in cleanIds }
        }
    }

}
