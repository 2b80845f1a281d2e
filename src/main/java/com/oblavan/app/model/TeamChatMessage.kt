/*
 * Holds one team chat message, its sender details and an expiry time.
 */
package com.oblavan.app.model

data class TeamChatMessage(
    val id: String = "",
    val text: String = "",
    val senderUid: String = "",
    val senderName: String = "",
    val senderRole: UserRole = UserRole.STAFF,
    val createdAt: Long = 0L,
    val expiresAt: Long = 0L
) {
    /**
     * Active only while now is earlier than expiresAt; equal times count as expired.
     */
    fun isActive(now: Long = System.currentTimeMillis()): Boolean = expiresAt > now
}
