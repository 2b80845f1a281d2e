package com.oblavan.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.BackendApi
import com.oblavan.app.data.OnDeviceTextRecognition
import com.oblavan.app.model.WhatsAppAiConfiguration
import com.oblavan.app.model.WhatsAppOrderDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// WhatsApp AI state flows and the actions that refresh, save, connect,
// disconnect and analyze WhatsApp configuration and screenshots. The members
// below are declared elsewhere in this class and are used here:
// val menu: StateFlow<List<MenuProduct>>
// val whatsappAiEnabled: StateFlow<Boolean>
// private fun launchAction(block: suspend () -> String)
// private fun userFacingMessage(error: Throwable): String
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _message = MutableStateFlow<String?>(null)

    private val _whatsappAiConfiguration = MutableStateFlow(WhatsAppAiConfiguration())

    private val _whatsappOrderDraft = MutableStateFlow(WhatsAppOrderDraft())

    private val _whatsappScreenshotBusy = MutableStateFlow(false)

    private fun whatsappConfigurationFrom(data: Map<String, Any?>): WhatsAppAiConfiguration {
        // A missing or blank status becomes "NOT_CONNECTED". Missing or wrongly typed fields fall
        // back to defaults: pickup, delivery and auto-assign on, a limit of 1000, a count of 0.
        val status = data["connectionStatus"]?.toString().orEmpty().ifBlank { "NOT_CONNECTED" }
        return WhatsAppAiConfiguration(
            connectionStatus = status,
            displayPhoneNumber = data["displayPhoneNumber"]?.toString().orEmpty(),
            verifiedName = data["verifiedName"]?.toString().orEmpty(),
            aiEnabled = data["aiEnabled"] as? Boolean ?: false,
            businessInstructions = data["businessInstructions"]?.toString().orEmpty(),
            pickupEnabled = data["pickupEnabled"] as? Boolean ?: true,
            deliveryEnabled = data["deliveryEnabled"] as? Boolean ?: true,
            autoAssignDelivery = data["autoAssignDelivery"] as? Boolean ?: true,
            monthlyOrderLimit = (data["monthlyOrderLimit"] as? Number)?.toInt() ?: 1000,
            monthlyOrderCount = (data["monthlyOrderCount"] as? Number)?.toInt() ?: 0,
            usageMonth = data["usageMonth"]?.toString().orEmpty(),
            connectedAt = (data["connectedAt"] as? Number)?.toLong() ?: 0L,
            loaded = true,
        )
    }

    private suspend fun refreshWhatsappConfigurationNow() {
        _whatsappAiConfiguration.value = whatsappConfigurationFrom(BackendApi.call("getWhatsappConfiguration"))
    }

    fun refreshWhatsappConfiguration() {
        launchAction {
            require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
            refreshWhatsappConfigurationNow()
            "Estado de WhatsApp IA actualizado"
        }
    }

    fun saveWhatsappConfiguration(value: WhatsAppAiConfiguration) {
        launchAction {
            require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
            // Only the five editable fields are sent; status, phone number, usage counts and limit
            // come back from the server response.
            _whatsappAiConfiguration.value = whatsappConfigurationFrom(
                BackendApi.call("saveWhatsappConfiguration", mapOf(
                    "aiEnabled" to value.aiEnabled,
                    "businessInstructions" to value.businessInstructions,
                    "pickupEnabled" to value.pickupEnabled,
                    "deliveryEnabled" to value.deliveryEnabled,
                    "autoAssignDelivery" to value.autoAssignDelivery,
                ))
            )
            // The message follows the aiEnabled value returned by the server, not the one
            // requested.
            if (_whatsappAiConfiguration.value.aiEnabled) "WhatsApp IA activado" else "Configuración de WhatsApp IA guardada"
        }
    }

    fun connectWhatsappWithMeta() {
        launchAction {
            require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
            val result = BackendApi.call("createWhatsappOnboardingSession")
            // A non-map result throws here and fails the action.
            val url = (result as Map<*, *>)["onboardingUrl"]?.toString().orEmpty()
            // Only an https URL is opened; anything else, including an empty one, fails the action
            // with this message.
            require(url.startsWith("https://")) { "No se pudo abrir la conexión oficial con Meta" }
            // NEW_TASK is needed because this starts an activity from the application context
            // rather than from an activity.
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            "Completa la autorización en Meta y después pulsa Actualizar estado"
        }
    }

    fun disconnectWhatsapp() {
        launchAction {
            _whatsappAiConfiguration.value = whatsappConfigurationFrom(BackendApi.call("disconnectWhatsapp"))
            "WhatsApp IA desconectado"
        }
    }

    fun analyzeWhatsappScreenshot(context: Context, image: Uri) {
        if (_whatsappScreenshotBusy.value) return
        viewModelScope.launch {
            _whatsappScreenshotBusy.value = true
            try {
                require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
                _whatsappOrderDraft.value = OnDeviceTextRecognition.scanWhatsapp(context, image, menu.value)
            } catch (error: Throwable) {
                // Scan errors go to the message flow instead of propagating out of the coroutine.
                _message.value = userFacingMessage(error)
            } finally {
                // Reset in finally so a failed or cancelled scan never leaves the busy flag set,
                // which would make every later call return early.
                _whatsappScreenshotBusy.value = false
            }
        }
    }

    fun discardWhatsappOrderDraft() {
        _whatsappOrderDraft.value = WhatsAppOrderDraft()
    }

}
