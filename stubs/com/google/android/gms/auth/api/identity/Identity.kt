// Stands in for Google Identity authorization (com.google.android.gms.auth.api.identity; the
// served play-services-auth lacks ClearTokenRequest, and the sign-in service cannot be had here):
// a plain stand-in that grants every requested scope at once with a fresh access token and never
// needs a consent screen.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object Identity {
    @Volatile
    internal var lastGranted: List<String> = emptyList()

    @JvmStatic
    fun getAuthorizationClient(context: Context) = AuthorizationClient()
}

class AuthorizationClient internal constructor() {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        Identity.lastGranted = request.scopes.map { it.scopeUri }
        return Tasks.forResult(AuthorizationResult(Identity.lastGranted))
    }

    /** No consent screen is ever shown, so this grants again what the last request asked for. */
    fun getAuthorizationResultFromIntent(intent: Intent) = AuthorizationResult(Identity.lastGranted)

    fun clearToken(request: ClearTokenRequest): Task<Void> = Tasks.forResult(null)
}

class AuthorizationRequest private constructor(internal val scopes: List<Scope>) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()

        fun setRequestedScopes(requestedScopes: List<Scope>) = apply { scopes = requestedScopes }

        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class ClearTokenRequest private constructor() {
    class Builder internal constructor() {
        fun setToken(token: String) = this

        fun build() = ClearTokenRequest()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AuthorizationResult internal constructor(val grantedScopes: List<String>) {
    val accessToken: String? = "access-token-${UUID.randomUUID()}"
    val pendingIntent: PendingIntent? = null

    fun hasResolution() = pendingIntent != null
}
