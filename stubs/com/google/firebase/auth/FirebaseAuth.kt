// Stands in for Firebase Authentication (com.google.firebase.auth; the sign-in service cannot be
// had here): a plain in-memory stand-in. Accounts are added through addAccount by what stands in
// for the commercial backend; signing in checks email and password against them.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    private val accounts = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = synchronized(accounts) { accounts[email]?.takeIf { it.password == password } }
            ?: return Tasks.forException(FirebaseException("The supplied auth credential is incorrect, malformed or has expired."))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    /** Adds or replaces an account; the claims come back in its ID token result. */
    fun addAccount(uid: String, email: String, password: String, claims: Map<String, Any> = emptyMap()) {
        synchronized(accounts) { accounts[email] = FirebaseUser(uid, password, claims) }
    }

    /** Deletes the account with this uid, as the backend does when a user is deleted. */
    fun removeAccount(uid: String) {
        synchronized(accounts) { accounts.values.removeAll { it.uid == uid } }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String, @Volatile internal var password: String, private val claims: Map<String, Any>) {
    /** The token is "id-token-" followed by the uid. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("id-token-$uid", claims))

    fun updatePassword(password: String): Task<Void> {
        this.password = password
        return Tasks.forResult(null)
    }
}

class GetTokenResult internal constructor(val token: String?, val claims: Map<String, Any>)

class AuthResult internal constructor(val user: FirebaseUser?)
