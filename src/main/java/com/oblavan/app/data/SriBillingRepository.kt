/*
 * Keeps the app's copy of the SRI electronic-billing configuration and its issued invoices in two
 * read-only state flows. Each suspend method calls one named BackendApi action and converts the
 * loosely typed map it returns with parse or parseInvoice. It then writes the result into the
 * matching flow and returns it. Configuration calls replace the whole configuration,
 * single-invoice calls merge one record through upsertInvoice, and refreshInvoices replaces the
 * whole list. If a backend call throws, the exception propagates before any flow is written, so
 * the flows keep their previous values.
 */
package com.oblavan.app.data

import android.content.Context
import android.net.Uri
import android.util.Base64

import com.oblavan.app.model.SriBillingConfiguration
import com.oblavan.app.model.SriConfigurationStatus
import com.oblavan.app.model.SriEmailStatus
import com.oblavan.app.model.SriEnvironment
import com.oblavan.app.model.SriInvoiceRecord
import com.oblavan.app.model.SriInvoiceStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SriBillingRepository(context: Context) {
    /**
     * Only the application context is kept, so no Activity is retained; it is used only to let
     * BackendApi read the certificate Uri.
     */
    private val appContext = context.applicationContext

    /**
     * Holds a default-constructed configuration until the first backend response arrives, so
     * observers see that placeholder first.
     */
    private val _configuration = MutableStateFlow(SriBillingConfiguration())
    val configuration: StateFlow<SriBillingConfiguration> = _configuration.asStateFlow()

    /**
     * Entries merged through upsertInvoice are kept newest first by createdAt, while
     * refreshInvoices stores the list in the order the backend sent it.
     */
    private val _invoices = MutableStateFlow<List<SriInvoiceRecord>>(emptyList())
    val invoices: StateFlow<List<SriInvoiceRecord>> = _invoices.asStateFlow()

    suspend fun refresh(): SriBillingConfiguration {
        val map = BackendApi.call("getSriConfiguration")
        val value = parse(map)
        _configuration.value = value
        return value
    }

    /**
     * Only the editable fields are sent; environment, status, certificate data and timestamps come
     * back in the response, which replaces the whole local configuration.
     */
    suspend fun save(value: SriBillingConfiguration): SriBillingConfiguration {
        val map = BackendApi.call(
            "saveSriConfiguration",
            mapOf(
                "ruc" to value.ruc,
                "legalName" to value.legalName,
                "tradeName" to value.tradeName,
                "headOfficeAddress" to value.headOfficeAddress,
                "establishmentAddress" to value.establishmentAddress,
                "billingEmail" to value.billingEmail,
                "establishmentCode" to value.establishmentCode,
                "emissionPoint" to value.emissionPoint,
                "nextSequence" to value.nextSequence,
                "accountingRequired" to value.accountingRequired,
                "rimpeTaxpayer" to value.rimpeTaxpayer,
                "specialTaxpayerResolution" to value.specialTaxpayerResolution,
                "withholdingAgentResolution" to value.withholdingAgentResolution
            )
        )
        val updated = parse(map)
        _configuration.value = updated
        return updated
    }

    suspend fun uploadCertificate(uri: Uri, password: String): SriBillingConfiguration {
        val map = BackendApi.uploadSriCertificate(appContext, uri, password)
        val updated = parse(map)
        _configuration.value = updated
        return updated
    }

    suspend fun deleteCertificate(): SriBillingConfiguration {
        val map = BackendApi.call("deleteSriCertificate")
        val updated = parse(map)
        _configuration.value = updated
        return updated
    }

    /**
     * The test call returns an invoice rather than a configuration, so refresh is needed for the
     * configuration flow to show any server-side change. If refresh throws, the test invoice is
     * already in the list but the record is not returned.
     */
    suspend fun runConfigurationTest(): SriInvoiceRecord {
        val map = BackendApi.call("runSriConfigurationTest")
        val record = parseInvoice(map)
        upsertInvoice(record)
        refresh()
        return record
    }

    suspend fun activateProduction(): SriBillingConfiguration {
        val map = BackendApi.call("activateSriProduction")
        val value = parse(map)
        _configuration.value = value
        return value
    }

    suspend fun deactivateProduction(): SriBillingConfiguration {
        val map = BackendApi.call("deactivateSriProduction")
        val value = parse(map)
        _configuration.value = value
        return value
    }

    /**
     * The new record is merged with upsertInvoice, so it appears in the list without reloading
     * every invoice.
     */
    suspend fun issueInvoice(orderId: String): SriInvoiceRecord {
        val map = BackendApi.call(
            "issueSriInvoice",
            mapOf("orderId" to orderId)
        )
        val record = parseInvoice(map)
        upsertInvoice(record)
        return record
    }

    suspend fun refreshInvoices(): List<SriInvoiceRecord> {
        // A missing or non-list "invoices" value yields an empty list and clears the local list.
        // Entries that are not maps are dropped.
        val list = (BackendApi.call("listSriInvoices")["invoices"] as? List<*>)
            ?.mapNotNull { item ->
                // Normalize keys to strings so the entry can be parsed as an invoice map
                (item as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
            }
            ?.map { parseInvoice(it) }
            ?: emptyList()
        _invoices.value = list
        return list
    }

    /**
     * The format is uppercased for the backend and compared case-insensitively below. For example,
     * "ride" falls back to Factura_SRI.pdf with application/pdf, and any other format falls back
     * to a .xml name with application/xml.
     */
    suspend fun download(invoiceId: String, format: String): SriDownloadedDocument {
        val map = BackendApi.call(
            "downloadSriInvoice",
            mapOf("invoiceId" to invoiceId, "format" to format.uppercase())
        )
        val base64 = map.text("contentBase64")
        // Blank content fails here with IllegalArgumentException, before any decoding is
        // attempted.
        require(base64.isNotBlank()) { "El documento SRI todavía no está disponible" }
        val fileName = map.text("fileName").ifBlank {
            "Factura_SRI.${if (format.equals("RIDE", true)) "pdf" else "xml"}"
        }
        val mimeType = map.text("mimeType").ifBlank {
            if (format.equals("RIDE", true)) "application/pdf" else "application/xml"
        }
        return SriDownloadedDocument(
            fileName = fileName,
            mimeType = mimeType,
            bytes = Base64.decode(base64, Base64.DEFAULT)
        )
    }

    suspend fun resendEmail(invoiceId: String): SriInvoiceRecord {
        val map = BackendApi.call(
            "resendSriInvoiceEmail",
            mapOf("invoiceId" to invoiceId)
        )
        val record = parseInvoice(map)
        upsertInvoice(record)
        return record
    }

    /**
     * Resets both flows to their construction defaults without calling the backend.
     */
    fun clear() {
        _configuration.value = SriBillingConfiguration()
        _invoices.value = emptyList()
    }

    /**
     * Missing or mistyped fields fall back to defaults instead of failing. Text becomes "", and a
     * flag is true only when the value is exactly Boolean true, so the string "true" gives false.
     * Numbers must arrive as Number. For nextSequence, 0 becomes 1, 1234 stays 1234, and a missing
     * value gives 1.
     */
    private fun parse(value: Map<String, Any?>): SriBillingConfiguration =
        SriBillingConfiguration(
            ruc = value.text("ruc"),
            legalName = value.text("legalName"),
            tradeName = value.text("tradeName"),
            headOfficeAddress = value.text("headOfficeAddress"),
            establishmentAddress = value.text("establishmentAddress"),
            billingEmail = value.text("billingEmail"),
            establishmentCode = value.text("establishmentCode").ifBlank { "001" },
            emissionPoint = value.text("emissionPoint").ifBlank { "001" },
            nextSequence = (value["nextSequence"] as? Number)?.toInt()?.coerceIn(1, 999_999_999) ?: 1,
            accountingRequired = value["accountingRequired"] == true,
            rimpeTaxpayer = value["rimpeTaxpayer"] == true,
            specialTaxpayerResolution = value.text("specialTaxpayerResolution"),
            withholdingAgentResolution = value.text("withholdingAgentResolution"),
            environment = enumOr(value.text("environment"), SriEnvironment.TEST),
            status = enumOr(value.text("status"), SriConfigurationStatus.NOT_CONFIGURED),
            certificateConfigured = value["certificateConfigured"] == true,
            certificateFileName = value.text("certificateFileName"),
            certificateFingerprint = value.text("certificateFingerprint"),
            certificateSubject = value.text("certificateSubject"),
            certificateExpiresAt = (value["certificateExpiresAt"] as? Number)?.toLong() ?: 0L,
            testApprovedAt = (value["testApprovedAt"] as? Number)?.toLong() ?: 0L,
            productionEnabled = value["productionEnabled"] == true,
            updatedAt = (value["updatedAt"] as? Number)?.toLong() ?: 0L
        )

    /**
     * A missing or null value gives "", and anything else is turned into text with toString, so a
     * numeric 1.0 becomes "1.0".
     */
    private fun Map<String, Any?>.text(key: String): String =
        this[key]?.toString().orEmpty()

    /**
     * An unrecognised status becomes ERROR and an unrecognised email status becomes PENDING. Each
     * message element is turned into text with toString, so a null element becomes "null".
     */
    private fun parseInvoice(value: Map<String, Any?>): SriInvoiceRecord =
        SriInvoiceRecord(
            id = value.text("id"),
            orderId = value.text("orderId"),
            environment = enumOr(value.text("environment"), SriEnvironment.TEST),
            accessKey = value.text("accessKey"),
            invoiceNumber = value.text("invoiceNumber"),
            sequence = (value["sequence"] as? Number)?.toInt() ?: 0,
            status = enumOr(value.text("status"), SriInvoiceStatus.ERROR),
            buyerName = value.text("buyerName"),
            buyerIdentification = value.text("buyerIdentification"),
            buyerEmail = value.text("buyerEmail"),
            subtotal = (value["subtotal"] as? Number)?.toDouble() ?: 0.0,
            iva = (value["iva"] as? Number)?.toDouble() ?: 0.0,
            total = (value["total"] as? Number)?.toDouble() ?: 0.0,
            authorizationNumber = value.text("authorizationNumber"),
            authorizationDate = (value["authorizationDate"] as? Number)?.toLong() ?: 0L,
            messages = (value["messages"] as? List<*>)?.map { it.toString() } ?: emptyList(),
            attempts = (value["attempts"] as? Number)?.toInt() ?: 0,
            emailStatus = enumOr(value.text("emailStatus"), SriEmailStatus.PENDING),
            rideAvailable = value["rideAvailable"] == true,
            xmlAvailable = value["xmlAvailable"] == true,
            createdAt = (value["createdAt"] as? Number)?.toLong() ?: 0L,
            updatedAt = (value["updatedAt"] as? Number)?.toLong() ?: 0L
        )

    /**
     * Any record with the same id is removed before the new one is appended, so updating a record
     * replaces it instead of duplicating it. For example, with records created at 100 and 300, a
     * new record created at 200 ends up in the middle. The sort is stable, so records with equal
     * createdAt keep their relative order.
     */
    private fun upsertInvoice(value: SriInvoiceRecord) {
        _invoices.value = (_invoices.value.filterNot { it.id == value.id } + value)
            .sortedByDescending { it.createdAt }
    }

    /**
     * Matching is against the exact constant name and is case-sensitive, so "test" does not match
     * TEST and the fallback is returned.
     */
    private inline fun <reified T : Enum<T>> enumOr(raw: String, fallback: T): T =
        enumValues<T>().firstOrNull { it.name == raw } ?: fallback
}
