// Stands in for the SRI's (Servicio de Rentas Internas, Ecuador) electronic-invoice web services,
// which cannot be reached here: reception (validarComprobante) and authorization
// (autorizacionComprobante). A plain stand-in, kept in memory: it receives a well-formed invoice
// (the XML parses; its 49-digit access key has a holding modulo-11 check digit and agrees with the
// invoice's date, RUC, environment, series and sequence) and authorizes every received access key,
// the key being the authorization number, as the SRI gives it. No signature or register is checked.
package backend

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

object SriAuthority {
    /** Received access keys and their authorization dates. */
    private val authorized = HashMap<String, Long>()

    /** validarComprobante: why the invoice comes back (DEVUELTA); nothing when it is received (RECIBIDA). */
    fun receive(xml: String): List<String> {
        val invoice = runCatching {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        }.getOrElse { return listOf("El comprobante no es un XML válido") }
        fun tag(name: String) = invoice.getElementsByTagName(name).item(0)?.textContent.orEmpty()
        val key = tag("claveAcceso")
        val data = tag("fechaEmision").replace("/", "") + tag("codDoc") + tag("ruc") + tag("ambiente") + tag("estab") + tag("ptoEmi") + tag("secuencial")
        return when {
            !key.matches(Regex("\\d{49}")) || checkDigit(key.dropLast(1)) != key.last() - '0' -> listOf("Clave de acceso no válida")
            !key.startsWith(data) -> listOf("La clave de acceso no coincide con los datos del comprobante")
            else -> emptyList<String>().also { authorized.putIfAbsent(key, now()) }
        }
    }

    /** autorizacionComprobante: the authorization date of a received access key (AUTORIZADO), null when it was never received. */
    fun authorize(accessKey: String): Long? = authorized[accessKey]

    /** Modulo 11 with weights 2 to 7 from the right; 11 gives 0 and 10 gives 1. */
    fun checkDigit(digits: String): Int {
        val sum = digits.reversed().withIndex().sumOf { (i, c) -> (c - '0') * (2 + i % 6) }
        return when (val digit = 11 - sum % 11) { 11 -> 0; 10 -> 1; else -> digit }
    }
}
