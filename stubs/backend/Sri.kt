// Part of the commercial backend's replacement (see BackendServer.kt): SRI e-invoicing. The tax data
// (restaurants/{id}/sri/configuration), the electronic signature checked as a PKCS12 key store, and
// invoices made from the charged order (restaurants/{id}/sriInvoices): access key, XML and RIDE PDF.
// The SRI's reception and authorization services are SriAuthority's stand-in; the invoice mails go
// to the in-memory outbox below. Prices include Ecuador's 15% IVA, as the app's receipts read them.
package backend

import com.oblavan.app.model.UserRole
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyStore
import java.security.MessageDigest
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font

/**
 * Handles the SRI actions of a backend call and returns null for any other action. Before each
 * action, allowed checks the caller's role, the Ecuador country code and the plan's
 * sriInvoicingEnabled flag. The one configuration document is read with defaults and merged on
 * each save. Saving tax data or a certificate clears any test approval and production, so the
 * order is data, certificate, runSriConfigurationTest, activateSriProduction, then
 * issueSriInvoice. issue builds the access key and XML and passes them through SriAuthority. It
 * then stores the invoice, adding the RIDE and a mail only once authorized; an order invoiced
 * before keeps its id, number and key.
 */
object Sri {
    /** An invoice mail to its buyer, with the RIDE and the XML attached. */
    class Mail(val to: String, val subject: String, val attachments: Map<String, ByteArray>)

    /** The mails sent, kept here: no mail server can be had. */
    val outbox = mutableListOf<Mail>()

    private val texts = listOf(
        "ruc", "legalName", "tradeName", "headOfficeAddress", "establishmentAddress", "billingEmail", "establishmentCode",
        "emissionPoint", "specialTaxpayerResolution", "withholdingAgentResolution"
    )
    private val unsigned = mapOf(
        "certificateConfigured" to false, "certificateFileName" to "", "certificateFingerprint" to "", "certificateSubject" to "",
        "certificateExpiresAt" to 0L, "testApprovedAt" to 0L, "productionEnabled" to false, "environment" to "TEST"
    )
    private val ecuador = TimeZone.getTimeZone("America/Guayaquil")

    fun answer(call: Call): Map<String, Any?>? = when (call.action) {
        "getSriConfiguration" -> {
            allowed(call, UserRole.ADMIN, UserRole.STAFF)
            configuration(call)
        }
        "saveSriConfiguration" -> {
            allowed(call)
            val data = texts.associateWith { call.text(it) }
            require(data.getValue("ruc").matches(Regex("\\d{13}"))) { "El RUC debe tener 13 dígitos" }
            require(data.getValue("legalName").isNotBlank() && data.getValue("headOfficeAddress").isNotBlank()) { "Ingresa la razón social y la dirección matriz" }
            require(data.getValue("establishmentCode").matches(Regex("\\d{3}")) && data.getValue("emissionPoint").matches(Regex("\\d{3}"))) {
                "El establecimiento y el punto de emisión tienen 3 dígitos"
            }
            save(call, data + mapOf(
                "nextSequence" to call.number("nextSequence").toLong().coerceIn(1, 999_999_999), "accountingRequired" to call.flag("accountingRequired"),
                "rimpeTaxpayer" to call.flag("rimpeTaxpayer"), "status" to "DATA_SAVED", "environment" to "TEST", "testApprovedAt" to 0L, "productionEnabled" to false
            ))
        }
        "uploadSriCertificate" -> {
            allowed(call)
            val store = KeyStore.getInstance("PKCS12")
            try {
                store.load(Base64.getDecoder().decode(call.text("contentBase64")).inputStream(), (call.data["password"] as? String).orEmpty().toCharArray())
            } catch (e: IOException) {
                throw IllegalArgumentException(if (e.cause is UnrecoverableKeyException) "La contraseña de la firma electrónica no es correcta" else "El archivo no es una firma electrónica válida")
            }
            val certificate = requireNotNull(store.aliases().toList().filter(store::isKeyEntry).firstNotNullOfOrNull { store.getCertificate(it) as? X509Certificate }) {
                "La firma electrónica no tiene un certificado con su clave"
            }
            save(call, unsigned + mapOf(
                "certificateConfigured" to true, "certificateFileName" to call.text("fileName"),
                "certificateFingerprint" to MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString(":") { "%02X".format(it) },
                "certificateSubject" to certificate.subjectX500Principal.name, "certificateExpiresAt" to certificate.notAfter.time, "status" to "CERTIFICATE_UPLOADED"
            ))
        }
        "deleteSriCertificate" -> {
            allowed(call)
            save(call, unsigned + ("status" to if (configuration(call)["ruc"] == null) "NOT_CONFIGURED" else "DATA_SAVED"))
        }
        "runSriConfigurationTest" -> {
            allowed(call)
            val configuration = configuration(call)
            require(configuration["ruc"] != null) { "Guarda primero los datos tributarios" }
            require(configuration["certificateConfigured"] == true) { "Carga la firma electrónica antes de la prueba" }
            val sale = mapOf("items" to listOf(mapOf("name" to "Prueba de configuración", "qty" to 1, "unitPrice" to 1.15)), "total" to 1.15, "paymentMethod" to "CASH")
            issue(call, "", sale, "TEST").also {
                if (it["status"] == "AUTHORIZED") {
                    save(call, mapOf("testApprovedAt" to now(), "status" to if (configuration["productionEnabled"] == true) "ACTIVE" else "TEST_APPROVED"))
                }
            }
        }
        "activateSriProduction" -> {
            allowed(call)
            require(((configuration(call)["testApprovedAt"] as? Number)?.toLong() ?: 0L) > 0L) { "Primero aprueba la prueba en el ambiente de pruebas del SRI" }
            save(call, mapOf("environment" to "PRODUCTION", "productionEnabled" to true, "status" to "ACTIVE"))
        }
        "deactivateSriProduction" -> {
            allowed(call)
            save(call, mapOf("environment" to "TEST", "productionEnabled" to false, "status" to "TEST_APPROVED"))
        }
        "issueSriInvoice" -> {
            allowed(call, UserRole.ADMIN, UserRole.STAFF)
            check(configuration(call)["productionEnabled"] == true) { "La facturación SRI en Producción no está activa" }
            val orderId = call.text("orderId")
            val order = requireNotNull(call.restaurant.collection("orders").document(orderId).get().result.data) { "La venta vinculada ya no está disponible" }
            require(order["status"] == "PAID") { "La venta todavía no está cobrada" }
            issue(call, orderId, order, "PRODUCTION")
        }
        "listSriInvoices" -> {
            allowed(call)
            mapOf("invoices" to invoices(call).get().result.documents.map { shown(it.data!!) }.sortedByDescending { it["createdAt"] as Long })
        }
        "downloadSriInvoice" -> {
            allowed(call)
            val invoice = invoice(call)
            val ride = call.text("format") == "RIDE"
            mapOf(
                "contentBase64" to if (ride) invoice["ride"] else base64(invoice["xml"].toString().toByteArray()),
                "fileName" to if (ride) "RIDE_${invoice["invoiceNumber"]}.pdf" else "Factura_${invoice["invoiceNumber"]}.xml",
                "mimeType" to if (ride) "application/pdf" else "application/xml"
            )
        }
        "resendSriInvoiceEmail" -> {
            allowed(call)
            val invoice = invoice(call)
            require(invoice["status"] == "AUTHORIZED") { "La factura todavía no está autorizada por el SRI" }
            require(invoice["buyerEmail"].toString().isNotBlank()) { "La factura no tiene correo del comprador" }
            mail(configuration(call), invoice)
            val sent = invoice + mapOf("emailStatus" to "SENT", "updatedAt" to now())
            invoices(call).document(invoice["id"].toString()).set(sent)
            shown(sent)
        }
        else -> null
    }

    private fun allowed(call: Call, vararg roles: UserRole) {
        call.requireRole(*roles.ifEmpty { arrayOf(UserRole.ADMIN) })
        require(call.restaurant.get().result.getString("countryCode").equals("EC", ignoreCase = true)) {
            "La facturación SRI está disponible únicamente para restaurantes de Ecuador"
        }
        require(call.plan()["sriInvoicingEnabled"] == true) { "La facturación SRI está disponible en los planes Medio y Premium" }
    }

    private fun settings(call: Call) = call.restaurant.collection("sri").document("configuration")

    private fun configuration(call: Call): Map<String, Any?> =
        mapOf("status" to "NOT_CONFIGURED", "nextSequence" to 1L) + unsigned + (settings(call).get().result.data ?: emptyMap())

    private fun save(call: Call, changes: Map<String, Any?>): Map<String, Any?> =
        (configuration(call) + changes + ("updatedAt" to now())).also { settings(call).set(it) }

    private fun invoices(call: Call) = call.restaurant.collection("sriInvoices")

    private fun invoice(call: Call) = requireNotNull(invoices(call).document(call.text("invoiceId")).get().result.data) { "Factura no encontrada" }

    /** An invoice as the app reads it, without its documents. */
    private fun shown(invoice: Map<String, Any?>) = invoice - "xml" - "ride"

    /**
     * The invoice of a sale (an order, or the configuration test's sale when orderId is blank), or the order's earlier
     * invoice again with its number and access key, sent to the SRI. A new Production invoice takes the next sequence.
     */
    private fun issue(call: Call, orderId: String, sale: Map<String, Any?>, environment: String): Map<String, Any?> {
        val configuration = configuration(call)
        val earlier = if (orderId.isBlank()) null else invoices(call).whereEqualTo("orderId", orderId).get().result.documents.firstOrNull()?.data
        val createdAt = earlier?.get("createdAt") as? Long ?: now()
        val sequence = earlier?.get("sequence") as? Long ?: (configuration["nextSequence"] as Number).toLong().also {
            if (environment == "PRODUCTION") save(call, mapOf("nextSequence" to it + 1))
        }
        val series = "${configuration["establishmentCode"]}${configuration["emissionPoint"]}"
        val accessKey = earlier?.get("accessKey")?.toString() ?: (date("ddMMyyyy", createdAt) + "01" + configuration["ruc"] +
            (if (environment == "PRODUCTION") "2" else "1") + series + "%09d".format(sequence) + "%08d".format(Random.nextInt(100_000_000)) + "1")
            .let { it + SriAuthority.checkDigit(it) }
        val taxId = sale["customerTaxId"]?.toString().orEmpty().trim()
        val total = (sale["total"] as Number).toDouble()
        val subtotal = cents(total / 1.15)
        val invoice = mutableMapOf<String, Any?>(
            "id" to (earlier?.get("id") ?: newId()), "orderId" to orderId, "environment" to environment, "accessKey" to accessKey,
            "invoiceNumber" to "${configuration["establishmentCode"]}-${configuration["emissionPoint"]}-${"%09d".format(sequence)}",
            "sequence" to sequence, "buyerName" to if (taxId.isBlank()) "CONSUMIDOR FINAL" else sale["customerName"].toString(),
            "buyerIdentification" to taxId.ifBlank { "9999999999999" }, "buyerEmail" to sale["customerEmail"]?.toString().orEmpty(),
            "subtotal" to subtotal, "iva" to cents(total - subtotal), "total" to total, "attempts" to ((earlier?.get("attempts") as? Long) ?: 0L) + 1,
            "createdAt" to createdAt, "updatedAt" to now()
        )
        // The key store loaded in uploadSriCertificate is never used here: the XML reaches
        // SriAuthority unsigned, whereas the SRI's reception service returns a comprobante that
        // lacks its XAdES-BES electronic signature.
        val xml = xml(configuration, invoice, sale)
        val returned = SriAuthority.receive(xml)
        val authorizedAt = SriAuthority.authorize(accessKey)
        invoice += mapOf(
            "status" to when { authorizedAt != null -> "AUTHORIZED"; returned.isNotEmpty() -> "NOT_AUTHORIZED"; else -> "RECEIVED" },
            "authorizationNumber" to if (authorizedAt != null) accessKey else "", "authorizationDate" to (authorizedAt ?: 0L),
            "messages" to returned, "xml" to xml, "xmlAvailable" to true, "rideAvailable" to (authorizedAt != null)
        )
        if (authorizedAt != null) invoice["ride"] = base64(ride(configuration, invoice, sale))
        invoice["emailStatus"] = when {
            authorizedAt == null -> "PENDING"
            invoice["buyerEmail"].toString().isBlank() -> "NOT_REQUIRED"
            earlier?.get("emailStatus") == "SENT" -> "SENT"
            else -> "SENT".also { mail(configuration, invoice) }
        }
        invoices(call).document(invoice["id"].toString()).set(invoice)
        return shown(invoice)
    }

    private fun items(sale: Map<String, Any?>) = (sale["items"] as List<*>).map { it as Map<*, *> }

    /** The invoice in the SRI's XML form (factura 1.1.0), unsigned. */
    private fun xml(configuration: Map<String, Any?>, invoice: Map<String, Any?>, sale: Map<String, Any?>): String {
        fun text(value: Any?) = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        fun tag(name: String, value: Any?) = "<$name>${text(value)}</$name>"
        fun optional(name: String, value: Any?) = if (value.toString().isBlank()) "" else tag(name, value)
        val id = invoice["buyerIdentification"].toString()
        val details = items(sale).joinToString("") { line ->
            val qty = (line["qty"] as Number).toDouble()
            val base = cents(qty * (line["unitPrice"] as Number).toDouble() / 1.15)
            "<detalle>" + tag("descripcion", line["name"]) + tag("cantidad", money(qty)) + tag("precioUnitario", money(base / qty)) +
                tag("descuento", "0.00") + tag("precioTotalSinImpuesto", money(base)) + "<impuestos><impuesto>" + tag("codigo", 2) +
                tag("codigoPorcentaje", 4) + tag("tarifa", 15) + tag("baseImponible", money(base)) + tag("valor", money(BigDecimal.valueOf(base).multiply(BigDecimal("0.15")).setScale(2, RoundingMode.HALF_UP))) +
                "</impuesto></impuestos></detalle>"
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura id=\"comprobante\" version=\"1.1.0\"><infoTributaria>" +
            tag("ambiente", if (invoice["environment"] == "PRODUCTION") 2 else 1) + tag("tipoEmision", 1) + tag("razonSocial", configuration["legalName"]) +
            optional("nombreComercial", configuration["tradeName"]) + tag("ruc", configuration["ruc"]) + tag("claveAcceso", invoice["accessKey"]) +
            tag("codDoc", "01") + tag("estab", configuration["establishmentCode"]) + tag("ptoEmi", configuration["emissionPoint"]) +
            tag("secuencial", "%09d".format(invoice["sequence"])) + tag("dirMatriz", configuration["headOfficeAddress"]) +
            optional("agenteRetencion", configuration["withholdingAgentResolution"]) +
            (if (configuration["rimpeTaxpayer"] == true) tag("contribuyenteRimpe", "CONTRIBUYENTE RÉGIMEN RIMPE") else "") +
            "</infoTributaria><infoFactura>" + tag("fechaEmision", date("dd/MM/yyyy", invoice["createdAt"] as Long)) +
            optional("dirEstablecimiento", configuration["establishmentAddress"]) + optional("contribuyenteEspecial", configuration["specialTaxpayerResolution"]) +
            tag("obligadoContabilidad", if (configuration["accountingRequired"] == true) "SI" else "NO") +
            tag("tipoIdentificacionComprador", when { id == "9999999999999" -> "07"; id.length == 13 -> "04"; id.length == 10 -> "05"; else -> "06" }) +
            tag("razonSocialComprador", invoice["buyerName"]) + tag("identificacionComprador", id) + tag("totalSinImpuestos", money(invoice["subtotal"])) +
            tag("totalDescuento", "0.00") + "<totalConImpuestos><totalImpuesto>" + tag("codigo", 2) + tag("codigoPorcentaje", 4) +
            tag("baseImponible", money(invoice["subtotal"])) + tag("valor", money(invoice["iva"])) + "</totalImpuesto></totalConImpuestos>" +
            tag("propina", "0.00") + tag("importeTotal", money(invoice["total"])) + tag("moneda", "DOLAR") + "<pagos><pago>" +
            tag("formaPago", when (sale["paymentMethod"]) { "CASH" -> "01"; "CARD" -> "19"; else -> "20" }) + tag("total", money(invoice["total"])) +
            "</pago></pagos></infoFactura><detalles>$details</detalles>" +
            (if (invoice["buyerEmail"].toString().isBlank()) "" else "<infoAdicional><campoAdicional nombre=\"Email\">${text(invoice["buyerEmail"])}</campoAdicional></infoAdicional>") +
            "</factura>"
    }

    /** The RIDE: the authorized invoice on one A4 page. */
    private fun ride(configuration: Map<String, Any?>, invoice: Map<String, Any?>, sale: Map<String, Any?>): ByteArray = PDDocument().use { document ->
        val page = PDPage(PDRectangle.A4)
        document.addPage(page)
        val lines = listOf(
            configuration["legalName"], configuration["tradeName"], "RUC: ${configuration["ruc"]}", "Dirección matriz: ${configuration["headOfficeAddress"]}",
            "", "FACTURA No. ${invoice["invoiceNumber"]}", "Número de autorización:", invoice["authorizationNumber"],
            "Fecha de autorización: ${date("dd/MM/yyyy HH:mm:ss", invoice["authorizationDate"] as Long)}",
            "Ambiente: ${if (invoice["environment"] == "PRODUCTION") "PRODUCCIÓN" else "PRUEBAS"} · Emisión: NORMAL", "Clave de acceso:", invoice["accessKey"],
            "", "Cliente: ${invoice["buyerName"]}", "Identificación: ${invoice["buyerIdentification"]}",
            "Fecha de emisión: ${date("dd/MM/yyyy", invoice["createdAt"] as Long)}", ""
        ) + items(sale).map { "${it["qty"]} x ${it["name"]}   ${money((it["qty"] as Number).toDouble() * (it["unitPrice"] as Number).toDouble())}" } + listOf(
            "", "Subtotal 15%: ${money(invoice["subtotal"])}", "IVA 15%: ${money(invoice["iva"])}", "VALOR TOTAL: ${money(invoice["total"])}"
        )
        PDPageContentStream(document, page).use { out ->
            out.beginText()
            out.setFont(PDType1Font.HELVETICA, 10f)
            out.setLeading(14f)
            out.newLineAtOffset(40f, 800f)
            lines.forEach { out.showText(it?.toString().orEmpty()); out.newLine() }
            out.endText()
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    private fun mail(configuration: Map<String, Any?>, invoice: Map<String, Any?>) {
        val number = invoice["invoiceNumber"]
        outbox += Mail(
            invoice["buyerEmail"].toString(), "Factura electrónica $number de ${configuration["tradeName"].toString().ifBlank { configuration["legalName"].toString() }}",
            mapOf("RIDE_$number.pdf" to Base64.getDecoder().decode(invoice["ride"].toString()), "Factura_$number.xml" to invoice["xml"].toString().toByteArray())
        )
    }

    private fun date(pattern: String, millis: Long) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = ecuador }.format(Date(millis))

    private fun cents(value: Double) = Math.round(value * 100.0) / 100.0

    private fun money(value: Any?) = String.format(Locale.US, "%.2f", (value as Number).toDouble())

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
}
