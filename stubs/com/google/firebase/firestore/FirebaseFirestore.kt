// Stands in for Cloud Firestore (com.google.firebase.firestore, not served; its database server
// cannot be had here): a small working in-memory replacement, one store per process, of the
// members the app calls. Writes apply at once; snapshot listeners are called on the main thread,
// once when added and again after every write that touches their document or collection.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    fun batch() = WriteBatch()

    fun runBatch(function: WriteBatch.Function): Task<Void> = batch().also { function.apply(it) }.commit()

    /** Runs the function under the store's lock, so no other write comes between its reads and writes. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> = synchronized(Store) {
        try {
            val transaction = Transaction()
            // The function runs once here; real Firestore may run it several times when documents
            // it read change before the commit, which the store's lock rules out in this stub.
            val result = function.apply(transaction)
            Store.apply(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orderField: String? = null,
    private val last: Int? = null,
) {
    fun whereEqualTo(field: String, value: Any?) = Query(path, filters + (field to normalize(value)), orderField, last)

    fun orderBy(field: String) = Query(path, filters, field, last)

    /**
     * This works without orderBy and takes the last documents in id order; real Firestore rejects
     * a limitToLast query that has no orderBy clause.
     */
    fun limitToLast(limit: Long) = Query(path, filters, orderField, limit.toInt())

    /**
     * This fires after any write to a document directly in this collection, even one outside the
     * filters or one that leaves the result unchanged; real Firestore raises an event only when
     * the query's results change.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        listen({ it.substringBeforeLast('/') == path }, { QuerySnapshot(documents()) }, listener)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(documents()))

    // Without orderBy, documents come in id order, as Firestore gives them.
    private fun documents(): List<DocumentSnapshot> {
        val all = synchronized(Store) {
            Store.docs.filterKeys { it.substringBeforeLast('/') == path }.map { (p, data) -> DocumentSnapshot(p.substringAfterLast('/'), data) }
        }.filter { doc -> filters.all { (field, value) -> doc.get(field) == value } }.sortedBy { it.id }
        val ordered = orderField?.let { field ->
            all.filter { it.get(field) != null }.sortedWith(compareBy({ sortKey(it.get(field)) }))
        } ?: all
        return last?.let(ordered::takeLast) ?: ordered
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
}

class DocumentReference internal constructor(internal val path: String) {
    fun collection(collectionPath: String) = CollectionReference("$path/$collectionPath")

    fun set(data: Map<String, Any?>): Task<Void> = Store.commit(listOf(Write(path, data)))

    /** Fails, as Firestore does, when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = Store.commit(listOf(Write(path, data, update = true)))

    fun delete(): Task<Void> = Store.commit(listOf(Write(path, null)))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(Store.read(path))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        listen({ it == path }, { Store.read(path) }, listener)
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists() = data != null

    /**
     * A dotted field name is looked up here as one literal key, and update's keys are stored the
     * same way; real Firestore reads a dotted name as a path into nested maps.
     */
    fun get(field: String): Any? = data?.get(field)

    /**
     * Here, and in getLong and getBoolean, a field of another type gives null; real Firestore's
     * typed getters throw a RuntimeException on a type mismatch.
     */
    fun getString(field: String) = get(field) as? String

    fun getLong(field: String) = (get(field) as? Number)?.toLong()

    fun getBoolean(field: String) = get(field) as? Boolean

    /** Null when the field holds no Timestamp (the app also stores times as numbers). */
    fun getTimestamp(field: String) = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: Exception?)
}

fun interface ListenerRegistration {
    fun remove()
}

class WriteBatch internal constructor() {
    private val writes = mutableListOf<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(documentRef.path, data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(documentRef.path, data, update = true) }

    fun delete(documentRef: DocumentReference) = apply { writes += Write(documentRef.path, null) }

    /** All writes apply together, or none when one fails. */
    fun commit(): Task<Void> = Store.commit(writes.toList())

    fun interface Function {
        fun apply(batch: WriteBatch)
    }
}

class Transaction internal constructor() {
    internal val writes = mutableListOf<Write>()

    fun get(documentRef: DocumentReference) = Store.read(documentRef.path)

    operator fun set(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(documentRef.path, data) }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions) =
        apply { writes += Write(documentRef.path, data, merge = options.isMerge) }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}

class SetOptions private constructor(internal val isMerge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        /** Top-level fields are merged into the stored document. */
        @JvmStatic
        fun merge() = MERGE
    }
}

class FieldValue private constructor(internal val transform: (Any?) -> Any?) {
    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = FieldValue { old ->
            elements.map(::normalize).fold((old as? List<*>).orEmpty()) { list, e -> if (e in list) list else list + e }
        }

        @JvmStatic
        fun increment(l: Double): FieldValue = FieldValue { old -> ((old as? Number)?.toDouble() ?: 0.0) + l }
    }
}

/** One write: data null deletes; merge and update keep the stored fields the data does not name. */
internal class Write(val path: String, val data: Map<String, Any?>?, val merge: Boolean = false, val update: Boolean = false)

private class Registration(val touches: (String) -> Boolean, val fire: () -> Unit) : ListenerRegistration {
    @Volatile var active = true

    override fun remove() {
        active = false
        synchronized(Store) { Store.registrations.remove(this) }
    }
}

private object Store {
    val docs = HashMap<String, Map<String, Any?>>()
    val registrations = mutableListOf<Registration>()
    private val main = Handler(Looper.getMainLooper())

    @Synchronized
    fun read(path: String) = DocumentSnapshot(path.substringAfterLast('/'), docs[path])

    fun commit(writes: List<Write>): Task<Void> = try {
        apply(writes)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    @Synchronized
    fun apply(writes: List<Write>) {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (write in writes) {
            val old = if (write.path in staged) staged[write.path] else docs[write.path]
            if (write.update && old == null) throw IllegalStateException("NOT_FOUND: No document to update: ${write.path}")
            staged[write.path] = write.data?.let { data ->
                (if (write.merge || write.update) old.orEmpty() else emptyMap()) +
                    data.mapValues { (field, value) -> if (value is FieldValue) value.transform(old?.get(field)) else normalize(value) }
            }
        }
        staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
        registrations.filter { r -> staged.keys.any(r.touches) }.forEach(::post)
    }

    fun post(registration: Registration) {
        main.post { if (registration.active) registration.fire() }
    }
}

private fun <T> listen(touches: (String) -> Boolean, snapshot: () -> T, listener: EventListener<T>): ListenerRegistration {
    val registration = Registration(touches) { listener.onEvent(snapshot(), null) }
    synchronized(Store) { Store.registrations += registration }
    Store.post(registration)
    return registration
}

// Stored values are copies in Firestore's own types: whole numbers as Long, decimals as Double.
private fun normalize(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalize(v) }
    is List<*> -> value.map(::normalize)
    else -> value
}

private fun sortKey(value: Any?): Comparable<*>? = if (value is Number) value.toDouble() else value as? Comparable<*>
