/*
 * Lists four user roles; UserProfile defaults to STAFF.
 */
package com.oblavan.app.model

enum class UserRole {
    SUPER_ADMIN, ADMIN, STAFF, DELIVERY
}
