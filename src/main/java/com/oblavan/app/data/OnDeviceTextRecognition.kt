/*
 * Reads text from images with ML Kit's on-device Latin recognizer and turns it into either a list
 * of priced MenuProduct rows from menu photos or a WhatsAppOrderDraft from one chat screenshot.
 * Both public entry points call recognize for one text string per image, then work only on
 * strings. Menu text is read line by line: uppercase headings set the category, and unpriced lines
 * are held as a candidate name and description until a price line appears. Order text is split
 * into labelled fields by one regex built from fieldLabels, and the order wording is matched
 * against active menu products by stemmed word sequences, with a quantity read near each match.
 * Unreadable input ends in IllegalArgumentException from require, with a Spanish message.
 */
package com.oblavan.app.data

import android.content.Context
import android.net.Uri

import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.WhatsAppOrderDraft
import com.oblavan.app.util.awaitResult
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.text.Normalizer
import java.util.Locale

object OnDeviceTextRecognition {
    /**
     * Group 1 takes an amount after "$" or "USD" (any case) with up to four digits and one or two
     * decimals; group 2 takes a bare amount only with exactly two decimals and no digit touching
     * either side, so "12.50" counts as a price while a bare "12" or "2024" does not.
     */
    private val pricePattern = Regex("""(?i)(?:\$\s*|USD\s*)(\d{1,4}(?:[.,]\d{1,2})?)|(?<!\d)(\d{1,4}[.,]\d{2})(?!\d)""")

    suspend fun scanMenu(context: Context, uris: List<Uri>): List<MenuProduct> {
        require(uris.isNotEmpty()) { "Selecciona al menos una foto del menú" }
        // Only the first five photos are read, and each photo's text is parsed on its own, so a
        // heading in one photo never sets the category in another.
        val rows = recognize(context, uris.take(5)).flatMap(::menuProductsFromText)
        val unique = LinkedHashSet<String>()
        // LinkedHashSet.add returns false on a repeat, so the first product for each accent- and
        // case-insensitive category and name pair is kept, in photo order.
        val result = rows.filter { product ->
            unique.add("${normalize(product.category)}|${normalize(product.name)}")
        }
        require(result.isNotEmpty()) {
            "No se encontraron nombres y precios legibles. Usa una foto enfocada y vuelve a intentarlo"
        }
        return result
    }

    suspend fun scanWhatsapp(context: Context, uri: Uri, menu: List<MenuProduct>): WhatsAppOrderDraft {
        // Only one image is passed, so the list holds at most one string; trimming first makes
        // whitespace-only text count as blank.
        val raw = recognize(context, listOf(uri)).firstOrNull().orEmpty().trim()
        require(raw.isNotBlank()) { "No se encontró texto legible. Recorta la captura para mostrar los últimos mensajes" }
        // The field value can span several lines, so only its first non-blank line becomes the
        // name.
        val customerName = field(raw, "CLIENTE", "NOMBRE")
            .lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty().take(120)
        val rawOrder = field(raw, "PEDIDO")
        val cleanedOrder = cleanOrder(rawOrder)
        val fulfillmentType = fulfillmentFrom(raw)
        val address = field(raw, "DIRECCION", "DIRECCIÓN", "DOMICILIO").replace(Regex("\\s+"), " ").trim().take(220)
        // Keeps only digits, "+" and spaces, so a value "099-123-456" becomes "099123456".
        val phone = field(raw, "CELULAR", "TELEFONO", "TELÉFONO").replace(Regex("[^+0-9 ]"), "").trim().take(30)
        val notes = field(raw, "OBSERVACION", "OBSERVACIÓN", "NOTA").replace(Regex("\\s+"), " ").trim().take(700)
        // With no PEDIDO field, or one left empty by cleanOrder, the whole screenshot text is
        // searched for products.
        val fallbackOrderText = cleanedOrder.ifBlank { raw }
        val lines = matchMenuProducts(fallbackOrderText, menu.filter { it.active })
        return WhatsAppOrderDraft(
            customerName = customerName,
            customerPhone = phone,
            customerAddress = address,
            fulfillment = fulfillmentType,
            items = lines,
            notes = notes,
            sourceSummary = buildString {
                append("CLIENTE: ")
                append(customerName.ifBlank { "No detectado" })
                append("\nPEDIDO LEÍDO: ")
                append(cleanedOrder.ifBlank { "Revisar texto y seleccionar productos" }.take(350))
                append("\nMODALIDAD: ")
                append(
                    when (fulfillmentType) {
                        WhatsAppFulfillmentType.DELIVERY -> "DELIVERY"
                        WhatsAppFulfillmentType.PICKUP -> "RETIRO LOCAL"
                        else -> "NO DETECTADA — seleccionar manualmente"
                    }
                )
            },
            loaded = true
        )
    }

    /**
     * One recognizer serves every image in the call and is closed in finally, so it is released
     * even when an image fails; images are processed one after another and the first failure ends
     * the whole call.
     */
    private suspend fun recognize(context: Context, uris: List<Uri>): List<String> {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            uris.map { uri ->
                val image = InputImage.fromFilePath(context, uri)
                recognizer.process(image).awaitResult().text
            }
        } finally {
            recognizer.close()
        }
    }

    private fun menuProductsFromText(raw: String): List<MenuProduct> {
        val result = mutableListOf<MenuProduct>()
        var category = "General"
        val pendingDescription = ArrayDeque<String>()
        // Category heading seen since the last priced line; last-resort product name
        var lastHeading = ""
        raw.lineSequence().map(::cleanLine).filter { it.isNotBlank() }.forEach { line ->
            val price = pricePattern.find(line)
            if (price == null) {
                if (likelyCategory(line)) {
                    // "PLATOS FUERTES" becomes "Platos fuertes".
                    category = line.lowercase(Locale.getDefault())
                        .replaceFirstChar { it.titlecase(Locale.getDefault()) }
                    pendingDescription.clear()
                    lastHeading = line
                } else {
                    pendingDescription.addLast(line)
                    // Only the three most recent unpriced lines are kept.
                    if (pendingDescription.size > 3) pendingDescription.removeFirst()
                }
                return@forEach
            }

            // A comma decimal becomes a dot, so "12,50" gives 12.5.
            val value = price.groupValues[1].ifBlank { price.groupValues[2] }
                .replace(',', '.')
                .toDoubleOrNull() ?: return@forEach
            val before = cleanProductName(line.substring(0, price.range.first))
            val after = cleanProductName(line.substring(price.range.last + 1))
            // Text before the price is preferred over text after it; a side counts only with a
            // letter and at least two characters, so "12.50 -" has no inline name.
            val inline = listOf(before, after)
                .firstOrNull { candidate -> candidate.any(Char::isLetter) && candidate.length >= 2 }
                .orEmpty()
            // For lines "CEVICHE MIXTO", "Pescado fresco con limón", "15.00": the first is no
            // heading (its last word lacks "s"), both wait in pendingDescription, and the price
            // line has no inline name, so the name is "CEVICHE MIXTO" and the description "Pescado
            // fresco con limón".
            val name = inline.ifBlank { pendingDescription.firstOrNull().orEmpty().ifBlank { lastHeading } }
            if (name.length >= 2) {
                val description = if (inline.isBlank() && pendingDescription.size >= 2) {
                    pendingDescription.drop(1).joinToString(" ")
                } else ""
                result.add(
                    MenuProduct(
                        category = category,
                        name = name.take(120),
                        description = description.take(300),
                        price = value,
                        active = true
                    )
                )
            }
            // Cleared after every priced line, even when no product was added, so leftover lines
            // never name a later item.
            pendingDescription.clear()
            lastHeading = ""
        }
        return result
    }

    private fun field(raw: String, vararg labels: String): String {
        // Labels are regex-escaped; the pattern ignores case and lets "." cross newlines, and a
        // label must sit at the start or after whitespace and be followed by ":" or "-".
        val labelPattern = labels.joinToString("|") { Regex.escape(it) }
        val stopPattern = fieldLabels.joinToString("|") { Regex.escape(it) }
        // Value runs until the next known label or the end of the text
        val pattern = Regex(
            """(?is)(?:^|\s)(?:$labelPattern)\s*[:\-]\s*(.*?)(?=\s+(?:$stopPattern)\s*[:\-]|\z)"""
        )
        // Only the first match is used: in "CLIENTE: Ana PEDIDO: 2 pizzas" the CLIENTE value is
        // "Ana", since the lazy capture stops before " PEDIDO:". An absent label gives an empty
        // string.
        return pattern.find(raw)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    private fun cleanOrder(value: String): String {
        return value.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { line ->
                val normalized = normalize(line)
                // Lines naming only the mode, or starting with one of these words and a space, are
                // dropped; the rest are joined into one line.
                normalized == "delivery" ||
                    normalized == "retiro" ||
                    normalized == "retiro local" ||
                    normalized.startsWith("modalidad ") ||
                    normalized.startsWith("entrega ") ||
                    normalized.startsWith("direccion ") ||
                    normalized.startsWith("observacion ")
            }
            .joinToString(" ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(700)
    }

    private fun fulfillmentFrom(raw: String): WhatsAppFulfillmentType {
        modeFromText(field(raw, "MODALIDAD", "ENTREGA", "TIPO"))?.let { return it }
        // Second source: a whole line equal to a mode word, scanned in reverse so the line nearest
        // the end of the text wins.
        raw.lineSequence().map(::normalize).toList().asReversed().forEach { line ->
            when (line) {
                "delivery", "domicilio" -> return WhatsAppFulfillmentType.DELIVERY
                "recoger en local", "retiro", "retiro local" -> return WhatsAppFulfillmentType.PICKUP
            }
        }
        // Last source: any mention anywhere in the text, used only when just one mode appears.
        modeFromText(raw)?.let { return it }
        return WhatsAppFulfillmentType.NONE
    }

    private fun modeFromText(value: String): WhatsAppFulfillmentType? {
        val normalized = normalize(value)
        val delivery = Regex("""\b(delivery|domicilio)\b""").containsMatchIn(normalized)
        val pickup = Regex("""\b(retiro|recoger)\b""").containsMatchIn(normalized)
        // Text naming both modes, or neither, gives null so the caller moves on to its next
        // source.
        return when {
            delivery && !pickup -> WhatsAppFulfillmentType.DELIVERY
            pickup && !delivery -> WhatsAppFulfillmentType.PICKUP
            else -> null
        }
    }

    private fun matchMenuProducts(text: String, menu: List<MenuProduct>): List<OrderLine> {
        val orderWords = normalizedWords(text)
        // Each product yields at most one line, from its first match; names made only of filler
        // words are skipped.
        return menu.mapNotNull { product ->
            val productWords = normalizedWords(product.name)
                .filterNot { it in ignoredProductWords }
                .map(::stem)
            if (productWords.isEmpty()) return@mapNotNull null
            val position = findProduct(orderWords.map(::stem), productWords) ?: return@mapNotNull null
            val quantity = quantityNear(orderWords, position.first, position.last).coerceIn(1, 99)
            OrderLine(
                productId = product.id,
                name = product.name,
                qty = quantity,
                unitPrice = product.price
            )
        }
    }

    // Each following product word must appear within the next three words
    private fun findProduct(words: List<String>, product: List<String>): IntRange? {
        // Order "pizza de jamon" against product words ["pizza", "jamon"]: the start is 0, "jamon"
        // is found at 2 inside the window 1..3, and the result is 0..2.
        for (start in words.indices) {
            if (words[start] != product.first()) continue
            var index = start + 1
            var end = start
            // index is where the next word's search begins and end is the last matched word; a
            // window past lastIndex is empty, so a name running off the end of the text fails.
            val found = product.drop(1).all { expected ->
                val limit = minOf(words.lastIndex, index + 2)
                (index..limit).any { candidate ->
                    if (words[candidate] == expected) {
                        index = candidate + 1
                        end = candidate
                        true
                    } else false
                }
            }
            if (found) return start..end
        }
        return null
    }

    private fun quantityNear(words: List<String>, start: Int, end: Int): Int {
        // Checks up to three words before the match, nearest first, then up to two after; in
        // "quiero 2 pizzas hawaianas" the "2" just before "pizzas" gives 2.
        for (index in start - 1 downTo maxOf(0, start - 3)) {
            parseQuantity(words[index])?.let { return it }
        }
        for (index in end + 1..minOf(words.lastIndex, end + 2)) {
            parseQuantity(words[index])?.let { return it }
        }
        return 1
    }

    private fun parseQuantity(value: String): Int? {
        // "x2" and "2x" both give 2; numbers outside 1..99 fall through to the word table, so
        // "150" gives null while "una" gives 1.
        return value.removePrefix("x").removeSuffix("x").toIntOrNull()?.takeIf { it in 1..99 }
            ?: numberWords[value]
    }

    private fun normalizedWords(value: String): List<String> {
        // Accents go before splitting, so "jamón" stays one word "jamon"; any other
        // non-alphanumeric character separates words.
        return normalize(value).split(Regex("[^a-z0-9]+")).filter(String::isNotBlank)
    }

    private fun stem(value: String): String = when {
        // Plural trimming for matching only: "pizzas" becomes "pizza" and "tacos" becomes "taco".
        // Words of five letters or fewer keep their "s". A singular ending in "e" loses it, as its
        // plural loses "es": "ceviche" and "ceviches" both become "cevich".
        value.length > 5 && value.endsWith("es") -> value.dropLast(2)
        // Reached only when the "es" test fails; if "s" were tested first, "ceviches" would stop
        // at "ceviche", because when takes one branch, and no longer match "cevich".
        value.length > 4 && value.endsWith("s") -> value.dropLast(1)
        value.length > 4 && value.endsWith("e") -> value.dropLast(1)
        else -> value
    }

    private fun normalize(value: String): String {
        // NFD splits accented letters into base and mark, and \p{M} drops the marks, so
        // "Dirección" becomes "direccion"; Locale.ROOT keeps lowercasing independent of the device
        // language.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun cleanLine(value: String): String {
        // Bullet characters become spaces before runs of whitespace collapse.
        return value.replace(Regex("[•·]+"), " ").replace(Regex("\\s+"), " ").trim()
    }

    private fun cleanProductName(value: String): String {
        // Strips dot leaders and separators, so "Lomo saltado ....." becomes "Lomo saltado".
        return cleanLine(value).trim('-', ':', '.', ' ')
    }

    private fun likelyCategory(value: String): Boolean {
        val letters = value.filter(Char::isLetter)
        val normalized = normalize(value)
        val known = setOf(
            "entradas", "platos", "platos fuertes", "bebidas", "postres",
            "desayunos", "almuerzos", "sopas", "carnes", "mariscos", "combos",
            "hamburguesas", "pizzas", "ensaladas"
        )
        // Every test must pass: all letters uppercase, no colon, at most 55 characters and six
        // words, and either a known heading or a last word ending in "s"; "BEBIDAS" passes, while
        // "Bebidas" and "CEVICHE MIXTO" fail.
        return letters.length >= 3 &&
            value.length <= 55 &&
            value.split(Regex("\\s+")).size <= 6 &&
            letters == letters.uppercase(Locale.getDefault()) &&
            ':' !in value &&
            (normalized in known || normalized.substringAfterLast(' ').endsWith('s'))
    }

    /**
     * Any of these labels ends a field value, whichever label is being read.
     */
    private val fieldLabels = listOf(
        "CLIENTE", "NOMBRE", "PEDIDO", "MODALIDAD", "ENTREGA", "TIPO",
        "DIRECCION", "DIRECCIÓN", "DOMICILIO", "CELULAR", "TELEFONO",
        "TELÉFONO", "OBSERVACION", "OBSERVACIÓN", "NOTA"
    )
    /**
     * Removed from product names only; order text keeps these words, which the three-word window
     * in findProduct allows for.
     */
    private val ignoredProductWords = setOf("de", "del", "la", "el", "los", "las", "con", "y", "en", "para", "un", "una")
    /**
     * Spelled quantities from one to twelve; "un" and "una" also mean one.
     */
    private val numberWords = mapOf(
        "un" to 1, "una" to 1, "uno" to 1, "dos" to 2, "tres" to 3,
        "cuatro" to 4, "cinco" to 5, "seis" to 6, "siete" to 7,
        "ocho" to 8, "nueve" to 9, "diez" to 10, "once" to 11, "doce" to 12
    )
}
