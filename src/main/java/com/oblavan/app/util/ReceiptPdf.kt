/*
 * Draws a one-page receipt PDF for an order and hands the bytes to saveBytes, which supplies the
 * returned Uri. Drawing runs top to bottom on a running y coordinate: an optional logo, the
 * restaurant name, the customer and payment header, an optional per-method breakdown, the item
 * lines, the tax split, the totals, cash details and a footer. The page height has to be fixed
 * before drawing starts, so it is estimated first from the item count and the notes. The finally
 * block closes the PdfDocument even if drawing or saving throws.
 */
package com.oblavan.app.util

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.paymentEntries

import java.io.ByteArrayOutputStream

internal suspend fun ReportGenerator.buildReceiptPdf(order: RestaurantOrder, restaurant: RestaurantProfile): Uri {
    val document = PdfDocument()
    try {
        val paymentEntries = order.paymentEntries()
        val paymentMethods = paymentEntries.map { it.paymentMethod }
        // The per-method breakdown further down is drawn only when more than one distinct payment
        // method appears among the entries.
        val hasMultipleMethods = paymentMethods.distinct().size > 1
        // Worked example: 3 items and blank notes give 600 + 126 = 726. The 60 for the breakdown
        // is added only when the notes are not blank.
        val estimatedHeight = 600 + order.items.size * 42 + (if (order.notes.isNotBlank()) 50 + (if (hasMultipleMethods) 60 else 0) else 0)
        // The page is 384 wide, and its height is at least 720. For example, 2 items without notes
        // estimate 684, which becomes 720.
        val pageInfo = PdfDocument.PageInfo.Builder(384, estimatedHeight.coerceAtLeast(720), 1).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        val text = Paint().apply { textSize = 12f; isAntiAlias = true }
        val bold = Paint(text).apply { isFakeBoldText = true }
        val title = Paint(bold).apply { textSize = 19f; textAlign = Paint.Align.CENTER }
        val center = Paint(text).apply { textAlign = Paint.Align.CENTER }
        val right = Paint(bold).apply { textAlign = Paint.Align.RIGHT }
        var y = 24f

        loadReceiptLogo(restaurant.logoSource)?.let { logo ->
            val maxWidth = 150f
            val maxHeight = 72f
            // The scale fits the logo inside 150×72 and keeps its aspect ratio. It can also
            // enlarge a small logo. A 300×100 logo gives min(0.5, 0.72) = 0.5, so it is drawn at
            // 150×50. coerceAtLeast(1) prevents division by zero.
            val scale = minOf(maxWidth / logo.width.coerceAtLeast(1), maxHeight / logo.height.coerceAtLeast(1))
            val width = logo.width * scale
            val height = logo.height * scale
            // Centres the logo horizontally. A 150-wide logo starts at (384 − 150) / 2 = 117.
            canvas.drawBitmap(logo, null, RectF((384f - width) / 2f, y, (384f + width) / 2f, y + height), null)
            y += height + 12f
        }
        canvas.drawText(restaurant.name.ifBlank { "app-pedidos.example" }, 192f, y + 18f, title)
        y += 42f
        canvas.drawText("RECIBO DE COBRO", 192f, y, center)
        y += 22f
        // A paidAt of zero or less falls back to the current time.
        val paidAt = order.paidAt.takeIf { it > 0L } ?: System.currentTimeMillis()
        canvas.drawText("Fecha: ${date(paidAt)}", 20f, y, text)
        y += 19f
        if (order.tableNumber > 0) { canvas.drawText("Mesa: ${order.tableNumber}", 20f, y, text); y += 19f }
        canvas.drawText("Atendido por: ${order.waiterName.ifBlank { "Administrador" }}", 20f, y, text); y += 19f
        canvas.drawText("Cliente: ${order.customerName.ifBlank { "Consumidor Final" }}", 20f, y, text); y += 19f
        canvas.drawText("Identificación: ${order.customerTaxId.ifBlank { "9999999999999" }}", 20f, y, text); y += 19f
        canvas.drawText("Dirección: ${order.customerAddress.ifBlank { "000000" }}", 20f, y, text); y += 19f
        canvas.drawText("Celular: ${order.customerPhone.ifBlank { "000000" }}", 20f, y, text); y += 19f
        canvas.drawText("Modo de pago: ${order.paymentName()}", 20f, y, text); y += 19f

        if (hasMultipleMethods) {
            // Only these three methods are listed, and a method whose summed total is not positive
            // is skipped.
            listOf(PaymentMethod.CASH, PaymentMethod.TRANSFER, PaymentMethod.CARD).forEach { method ->
                val total = paymentEntries.filter { it.paymentMethod == method }.sumOf { it.total }
                if (total > 0) { canvas.drawText("  ${method.paymentName()}: $${total.f()}", 20f, y, text); y += 18f }
            }
        }

        y += 5f
        canvas.drawLine(20f, y, 364f, y, text)
        y += 21f
        // Each item takes 21 + 19 = 40 units of height, which stays within the 42 per item allowed
        // in the estimate.
        order.items.forEach { item ->
            canvas.drawText("${item.qty} x ${item.name.take(34)}", 20f, y, text)
            canvas.drawText("$${item.subtotal.f()}", 364f, y, right)
            y += 21f
            canvas.drawText("$${item.unitPrice.f()} c/u", 38f, y, Paint(text).apply { textSize = 10f })
            y += 19f
        }
        canvas.drawLine(20f, y, 364f, y, text)
        y += 22f
        // The order total already includes 15% IVA
        val subtotal = order.total / 1.15
        // The tax is taken as the remainder, so subtotal plus tax equals the total before
        // formatting. For example, 11.50 splits into 10.00 and 1.50.
        val iva = order.total - subtotal
        canvas.drawText("Subtotal sin IVA", 20f, y, text)
        canvas.drawText("$${subtotal.f()}", 364f, y, right)
        y += 20f
        canvas.drawText("IVA 15%", 20f, y, text)
        canvas.drawText("$${iva.f()}", 364f, y, right)
        y += 23f
        canvas.drawText("TOTAL", 20f, y, bold)
        canvas.drawText("$${order.total.f()}", 364f, y, right)

        y += 21f
        // Amount received and change are summed over every cash entry. The section is skipped when
        // there is no cash entry.
        val cashEntries = paymentEntries.filter { it.paymentMethod == PaymentMethod.CASH }
        if (cashEntries.isNotEmpty()) {
            canvas.drawText("Efectivo recibido", 20f, y, text)
            canvas.drawText("$${cashEntries.sumOf { it.amountReceived }.f()}", 364f, y, right)
            y += 19f
            canvas.drawText("Suelto efectivo", 20f, y, text)
            canvas.drawText("$${cashEntries.sumOf { it.changeDue }.f()}", 364f, y, right)
            y += 19f
        }
        // The notes are cut to 46 characters so they fit on one line.
        if (order.notes.isNotBlank()) { y += 8f; canvas.drawText("Observaciones: ${order.notes.take(46)}", 20f, y, text); y += 20f }
        y += 18f
        canvas.drawText("Comprobante interno; no sustituye factura electrónica SRI", 192f, y, Paint(center).apply { textSize = 9f })
        canvas.drawText("Gestionado con app-pedidos.example", 192f, y + 18f, Paint(center).apply { textSize = 10f; isFakeBoldText = true })

        document.finishPage(page)
        // finishPage must come before writeTo. The whole PDF is kept in memory as bytes before it
        // is saved.
        val bytes = ByteArrayOutputStream().use { output -> document.writeTo(output); output.toByteArray() }
        // The daily sequence is padded to three digits, so 7 becomes "007".
        val filename = "MiRestaurante_Ticket_${order.dailySequence.toString().padStart(3, '0')}_${stamp()}.pdf"
        return saveBytes(filename, "application/pdf", bytes)
    } finally {
        // Runs on success and on failure alike, which releases the document's resources.
        document.close()
    }
}
