/*
 * Builds Firestore references under restaurants/{restaurantId}, so each tenant's data sits below
 * its restaurant document, and maps stored user fields into a UserProfile.
 */
package com.oblavan.app.data

import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

object TenantPaths {
    fun restaurant(db: FirebaseFirestore, restaurantId: String): DocumentReference {
        // A blank id throws IllegalArgumentException, and collection goes through this check too.
        require(restaurantId.isNotBlank()) { "restaurantId vacío" }
        return db.collection("restaurants").document(restaurantId)
    }

    /**
     * Gives restaurants/{restaurantId}/{name}; for example, restaurant r1 and name orders yields
     * restaurants/r1/orders.
     */
    fun collection(db: FirebaseFirestore, restaurantId: String, name: String): CollectionReference =
        restaurant(db, restaurantId).collection(name)

    /**
     * A role string that matches no UserRole entry name, compared case-sensitively, falls back to
     * STAFF instead of throwing.
     */
    fun profileFromGlobal(
        uid: String,
        username: String,
        displayName: String,
        role: String,
        active: Boolean,
        photoUrl: String,
    ): UserProfile =
        UserProfile(
            uid = uid,
            username = username,
            displayName = displayName,
            role = runCatching { UserRole.valueOf(role) }.getOrDefault(UserRole.STAFF),
            active = active,
            photoUrl = photoUrl,
        )
}
