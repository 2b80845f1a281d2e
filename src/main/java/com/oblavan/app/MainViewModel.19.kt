package com.oblavan.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.GooglePlayBillingManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _message = MutableStateFlow("")
    private val _busy = MutableStateFlow(false)
    private val playBilling = GooglePlayBillingManager(application)

    private fun launchAction(block: suspend () -> String) {
        viewModelScope.launch {
            // Busy stays true for the whole block, and the finally resets it whether the block
            // returns or throws.
            _busy.value = true
            try {
                _message.value = block()
            } catch (error: Throwable) {
                _message.value = userFacingMessage(error)
            } finally {
                _busy.value = false
            }
        }
    }

    private fun userFacingMessage(error: Throwable): String {
        // Whitespace runs, newlines included, collapse to single spaces, so "a\n  b" becomes "a b"
        // before the length and pattern checks.
        val raw = (error.message.orEmpty()).trim().replace(Regex("\\s+"), " ")
        if (raw.isBlank()) return "No se pudo completar la acción. Revisa los datos e inténtalo nuevamente."

        // Messages that look technical are replaced by a generic one.
        val technicalPattern = Regex(
            "(?i)" +
                "exception|stack|firebase|firestore|supabase|grpc|socket|timeout|unable|internal|" +
                "function exited|please check logs|check logs|worker|runtime|\\berror\\b|" +
                "failed|failure|unavailable|unauthorized|forbidden|deadline|network|tls|ssl|dns|reauth|" +
                "http\\s*\\d{3}|status\\s*[:=]?\\s*\\d{3}|^[a-z_]+/[a-z0-9_-]+$|" +
                "\\b(code|error)\\s*[:=]\\s*[a-z0-9_-]+"
        )

        // Messages matching any technical term, or longer than 180 characters after collapsing,
        // get the generic text; only short plain wording reaches the user unchanged.
        return if (technicalPattern.containsMatchIn(raw) || raw.length > 180) {
            "El servicio no pudo completar esta acción. Intenta nuevamente en unos segundos."
        } else {
            raw
        }
    }
    override fun onCleared() {
        // The billing manager lives as long as this view model, so it is closed here.
        playBilling.close()
        super.onCleared()
    }

    private enum class DriveWork {
        DATA_BACKUP,
        REPORT_UPLOAD
    }
}
