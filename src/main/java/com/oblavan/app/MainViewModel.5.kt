package com.oblavan.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.data.SriBillingRepository
import com.oblavan.app.model.SriEmailStatus
import com.oblavan.app.model.SriEnvironment
import com.oblavan.app.model.SriInvoiceRecord
import com.oblavan.app.model.SriInvoiceStatus
import com.oblavan.app.util.ReportGenerator
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every action checks SRI access before any repository call, and the last expression in each block
 * becomes the message shown to the user.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val reports = ReportGenerator(application)
    val sriBilling = SriBillingRepository(application)
    private val _lastPdf = MutableStateFlow<Uri?>(null)

    fun uploadSriCertificate(uri: Uri, password: String) = launchAction {
        requireSriAccess()
        sriBilling.uploadCertificate(uri, password)
        "Firma electrónica cifrada y guardada. Falta validarla en el ambiente de pruebas del SRI."
    }

    fun deleteSriCertificate() = launchAction {
        requireSriAccess()
        sriBilling.deleteCertificate()
        "Firma electrónica eliminada"
    }

    fun runSriConfigurationTest() = launchAction {
        requireSriAccess()
        val result = sriBilling.runConfigurationTest()
        // The history is refreshed after the test, so the new record and its SRI message appear no
        // matter which status comes back.
        sriBilling.refreshInvoices()
        // Every status has a branch here, so a new status needs its own message.
        when (result.status) {
            com.oblavan.app.model.SriInvoiceStatus.AUTHORIZED -> "Prueba autorizada por el SRI. Ya puedes activar Producción."
            com.oblavan.app.model.SriInvoiceStatus.RECEIVED,
            com.oblavan.app.model.SriInvoiceStatus.SIGNED -> "La prueba fue recibida y sigue pendiente de autorización. Pulsa Reintentar."
            com.oblavan.app.model.SriInvoiceStatus.NOT_AUTHORIZED -> "El SRI no autorizó la prueba: ${result.messages.firstOrNull().orEmpty()}"
            com.oblavan.app.model.SriInvoiceStatus.ERROR -> "No se pudo completar la prueba. Revisa el mensaje del historial y vuelve a intentar."
        }
    }

    fun activateSriProduction() = launchAction {
        requireSriAccess()
        sriBilling.activateProduction()
        "Facturación SRI activada en Producción. Las próximas ventas se enviarán al SRI."
    }

    fun deactivateSriProduction() = launchAction {
        requireSriAccess()
        sriBilling.deactivateProduction()
        "Facturación SRI pausada. Los cobros seguirán funcionando sin emitir nuevas facturas."
    }

    fun refreshSriInvoices() = launchAction {
        requireSriAccess()
        sriBilling.refreshInvoices()
        "Historial SRI actualizado"
    }

    fun retrySriInvoice(invoice: SriInvoiceRecord) = launchAction {
        requireSriAccess()
        // Test-environment invoices are retried by rerunning the configuration test
        val result = if (invoice.environment == SriEnvironment.TEST) {
            sriBilling.runConfigurationTest()
        } else {
            // A blank orderId stops the retry here, before anything is sent to the SRI.
            val orderId = invoice.orderId.ifBlank {
                throw IllegalArgumentException("La venta vinculada ya no está disponible")
            }
            sriBilling.issueInvoice(orderId)
        }
        // This runs whether or not the invoice was authorized, so the history shows the latest SRI
        // response. It is skipped if the retry throws.
        sriBilling.refreshInvoices()
        // Every status except AUTHORIZED, including ERROR, is reported as pending.
        if (result.status == SriInvoiceStatus.AUTHORIZED) {
            "Factura ${result.invoiceNumber} autorizada"
        } else {
            "La factura sigue pendiente. Revisa el mensaje del SRI en el historial."
        }
    }

    fun downloadSriDocument(invoice: SriInvoiceRecord, format: String) = launchAction {
        requireSriAccess()
        val document = sriBilling.download(invoice.id, format)
        val uri = reports.saveExternalDocument(
            fileName = document.fileName,
            mimeType = document.mimeType,
            bytes = document.bytes
        )
        // Only PDF downloads replace the last PDF. XML downloads leave the previous value in
        // place.
        if (document.mimeType == "application/pdf") {
            _lastPdf.value = uri
        }
        "${if (format.equals("RIDE", ignoreCase = true)) "RIDE" else "XML"} descargado en Descargas/MiRestaurante"
    }

    fun resendSriInvoiceEmail(invoice: SriInvoiceRecord) = launchAction {
        requireSriAccess()
        val result = sriBilling.resendEmail(invoice.id)
        // Any email status other than SENT is reported as pending.
        if (result.emailStatus == SriEmailStatus.SENT) {
            "Factura enviada a ${result.buyerEmail}"
        } else {
            "El correo sigue pendiente. Revisa la configuración del remitente en Supabase."
        }
    }
}
