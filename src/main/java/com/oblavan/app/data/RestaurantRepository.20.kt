package com.oblavan.app.data

import com.google.firebase.firestore.DocumentSnapshot

// Helpers that read a timestamp from a Firestore document as milliseconds and parse an enum
// value safely.
class RestaurantRepository {

    /**
     * Accepts a Firestore Timestamp or a plain number; missing or other types yield 0.
     */
    private fun DocumentSnapshot.timestampMillis(key: String): Long =
        getTimestamp(key)?.toDate()?.time
            ?: (get(key) as? Number)?.toLong()
            ?: 0L

    /**
     * Unknown or wrongly cased names return default instead of throwing.
     */
    private inline fun <reified E : Enum<E>> enumValue(value: String, default: E): E =
        runCatching { enumValueOf<E>(value) }.getOrDefault(default)
}
