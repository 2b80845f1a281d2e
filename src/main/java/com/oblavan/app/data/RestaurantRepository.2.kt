package com.oblavan.app.data

import com.oblavan.app.model.TeamChatMessage
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RestaurantRepository(private val local: LocalStore) {

    private val _chatMessages = MutableStateFlow<List<TeamChatMessage>>(emptyList())
    private var current: UserProfile? = null
    private var chatRequested = false
    private var chatActive = false
    private var chatPollingJob: Job? = null
    private val chatScope = CoroutineScope(Job() + Dispatchers.IO)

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

    private fun activateChatIfRequested() {
        // Without a profile nothing starts, but chatRequested stays set so a later call can still
        // activate.
        val profile = current ?: return
        // The chatActive check keeps repeated enable calls from starting a second polling loop.
        if (!chatRequested || chatActive || profile.role !in setOf(UserRole.ADMIN, UserRole.STAFF, UserRole.DELIVERY)) return
        chatActive = true
        if (AppConfig.demoMode) {
            // Demo mode loads once and never polls.
            _chatMessages.value = local.loadChatMessages()
            return
        }

        chatPollingJob?.cancel()
        // Polls the backend every 3 seconds while the chat stays active.
        chatPollingJob = chatScope.launch {
            while (isActive && chatActive) {
                // A failed request must not end the loop; it is retried on the next 3-second tick.
                runCatching { refreshTeamChatMessages() }
                delay(3_000)
            }
        }
    }

    private suspend fun refreshTeamChatMessages() {
        if (AppConfig.demoMode || !chatActive) return
        val response = BackendApi.callOperational("listTeamChatMessages") as Map<String, Any?>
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

    suspend fun sendTeamChatMessage(text: String) {
        val profile = requireNotNull(current) { "Debes iniciar sesión nuevamente" }
        require(chatRequested) { "El chat del equipo está disponible únicamente en Premium" }
        val cleanText = text.trim()
            .replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]"), "")
        require(cleanText.isNotBlank()) { "Escribe un mensaje" }
        // The length is checked after cleaning, so stripped characters do not count.
        require(cleanText.length <= 500) { "El mensaje puede tener máximo 500 caracteres" }

        if (AppConfig.demoMode) {
            val now = System.currentTimeMillis()
            val message = TeamChatMessage(
                id = "chat-${UUID.randomUUID()}",
                text = cleanText,
                senderUid = profile.uid,
                senderName = profile.displayName,
                senderRole = profile.role,
                createdAt = now,
                expiresAt = now + 24 * 60 * 60 * 1000
            )
            // Demo mode keeps at most the newest 100 unexpired messages.
            val messages = (local.loadChatMessages() + message)
                .filter { it.isActive(now) }
                .takeLast(100)
            local.saveChatMessages(messages)
            _chatMessages.value = messages
            return
        }

        val response = BackendApi.callOperational(
            "sendTeamChatMessage",
            mapOf("text" to cleanText)
        ) as Map<String, Any?>
        val now = System.currentTimeMillis()
        // A blank id from the backend gets a local one so the message stays distinct.
        val id = response["id"]?.toString().orEmpty().ifBlank { "chat-${UUID.randomUUID()}" }
        val createdAt = (response["createdAt"] as? Number)?.toLong() ?: now
        // Default lifetime is 24 h, i.e. 86,400,000 ms.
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
        // Drops any entry with the same id before appending, so a message already delivered by a
        // poll is not shown twice.
        _chatMessages.value = (_chatMessages.value.filterNot { it.id == message.id } + message)
            .filter { it.isActive(now) }
            .sortedBy { it.createdAt }
        // A failed refresh is ignored because the send already succeeded and the message is
        // already in the list.
        runCatching { refreshTeamChatMessages() }
    }

}
