/*
 * Checks the PDF and Excel reports that ReportGenerator writes by reading back each returned
 * content Uri and searching its text for figures worked out from the inputs. PDFs are turned into
 * text with PDFBox. The Excel file is opened as a zip and its first sheet's XML is searched. The
 * order and closure fixtures are shared, and each test runs its suspend call inside runBlocking.
 */
package com.oblavan.app.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.oblavan.app.model.BestSellingProductsReport
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliverySaleRecord
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.ProductSalesRow
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.SalesSummary
import com.oblavan.app.model.TablePayment
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportGeneratorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val reports = ReportGenerator(context)
    /**
     * Items come to 2 × 5.0 + 1 × 1.5 = 11.5, paid as 6.5 in cash plus 5.0 by card. The cash part
     * received 10.0 and gave 3.5 back.
     */
    private val order = RestaurantOrder(
        id = "o1", tableNumber = 4, dailySequence = 7, status = OrderStatus.PAID, paidAt = 1_000L, createdAt = 500L, total = 11.5,
        items = listOf(OrderLine("p1", "Encebollado", 2, 5.0), OrderLine("p2", "Cola", 1, 1.5)),
        payments = listOf(TablePayment(paymentMethod = PaymentMethod.CASH, total = 6.5, amountReceived = 10.0, changeDue = 3.5),
            TablePayment(paymentMethod = PaymentMethod.CARD, total = 5.0))
    )

    private fun bytes(uri: Uri) = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    /**
     * sortByPosition makes the text follow the page layout, so the indexOf ordering checks compare
     * lines as read from top to bottom.
     */
    private fun pdfText(uri: Uri): String = PDDocument.load(bytes(uri)).use { PDFTextStripper().apply { sortByPosition = true }.getText(it) }

    @Test fun receiptHasOnePageWithIvaAndCashChange() = runBlocking {
        val uri = reports.receiptPdf(order, RestaurantProfile(name = "Cevichería"))
        assertEquals(1, PDDocument.load(bytes(uri)).use { it.numberOfPages })
        val text = pdfText(uri)
        // With 15% IVA included, 11.50 / 1.15 gives a 10.00 base and 1.50 of tax. Two payment
        // methods make the mode Mixto, and the change shown is the cash payment's changeDue.
        listOf("Subtotal sin IVA $10.00", "IVA 15% $1.50", "TOTAL $11.50", "Modo de pago: Mixto", "Efectivo recibido $10.00", "Suelto efectivo $3.50")
            .forEach { assertTrue(it, text.contains(it)) }
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiRestaurante")
        // The saved file name carries daily sequence 7 padded to three digits.
        assertTrue(folder.list()!!.any { it.startsWith("MiRestaurante_Ticket_007_") })
    }

    @Test fun salesPdfIsSavedWithItsFigures() = runBlocking {
        // Collected is 100 + 50 + 30 + 20 = 200. The general total adds the 40 of pending tables
        // for 240, and the net takes off the 15 of expenses for 185.
        val summary = SalesSummary(cash = 100.0, transfer = 50.0, card = 30.0, pedidosYaSales = 20.0, pendingTables = 40.0, expenses = 15.0, expenseCount = 1,
            expenseRecords = listOf(BusinessExpense(expenseType = "Gas", unitValue = 15.0, createdAt = 1L)))
        val uri = reports.salesPdf("Ventas del día", summary, BestSellingProductsReport(products = listOf(ProductSalesRow(productName = "Encebollado", quantity = 3, orderCount = 2, salesTotal = 15.0))))
        assertTrue(String(bytes(uri).copyOf(4)) == "%PDF")
        val text = pdfText(uri)
        listOf("Ventas del día", "TOTAL COBRADO $200.00", "TOTAL GENERAL $240.00", "NETO COBRADO $185.00", "Encebollado").forEach { assertTrue(it, text.contains(it)) }
    }

    /**
     * Sales are 60 cash + 11.5 card = 71.50, and expenses are 2 × 2.5 = 5.00. Cash expected is 20
     * opening + 60 cash − 5 expenses = 75.00.
     */
    private val closure = DailyClosure(openingAmount = 20.0, cashSales = 60.0, cardSales = 11.5, deliverySales = 9.0, deliveryOrders = 1, paidOrders = 2, closedByName = "Ana",
        orders = listOf(order.copy(createdAt = 900L, dailySequence = 8), order),
        deliveryRecords = listOf(DeliverySaleRecord(riderName = "Luis", clientName = "Rosa", total = 9.0, deliveredAt = 800L)),
        expenses = listOf(BusinessExpense(expenseType = "Hielo", quantity = 2, unitValue = 2.5, createdAt = 700L)))

    @Test fun closurePdfListsFiguresAndOrdersOldestFirst() = runBlocking {
        val text = pdfText(reports.closurePdf(closure))
        listOf("TOTAL VENTAS $71.50", "GASTOS $5.00", "Efectivo esperado $75.00", "Cerrado por Ana", "Luis", "Hielo").forEach { assertTrue(it, text.contains(it)) }
        assertTrue(text.indexOf("#007") < text.indexOf("#008"))
    }

    @Test fun closureExcelSheetHoldsTheFigures() = runBlocking {
        val uri = reports.closureExcel(closure)
        // An .xlsx file is a zip. Entries are walked up to the first sheet, and first throws if no
        // entry has that name.
        val sheet = ZipInputStream(bytes(uri).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name == "xl/worksheets/sheet1.xml" }
            // Once nextEntry has positioned the stream, readBytes reads only that entry's data.
            zip.readBytes().decodeToString()
        }
        // Each fragment joins a label's inline-string cell to the next cell's numeric value, so it
        // proves the value sits right beside its label.
        listOf("TOTAL VENTAS</t></is></c><c><v>71.50", "Efectivo esperado</t></is></c><c><v>75.00", "Hielo", "Rosa").forEach { assertTrue(it, sheet.contains(it)) }
    }

    @Test fun deliveryPdfTotalsOnlyDeliveredRowsNewestFirst() = runBlocking {
        // Only the two DELIVERED rows count, 9 + 4 = 13, and the en-route 7.0 is left out.
        val rows = listOf(
            DeliveryAssignment(clientName = "Rosa", status = DeliveryStatus.DELIVERED, total = 9.0, deliveredAt = 100L),
            DeliveryAssignment(clientName = "Pedro", status = DeliveryStatus.DELIVERED, total = 4.0, deliveredAt = 200L),
            DeliveryAssignment(clientName = "Juan", status = DeliveryStatus.EN_ROUTE, total = 7.0, assignedAt = 300L))
        val text = pdfText(reports.deliveryPdf("Luis", rows, false))
        listOf("Repartidor Luis", "Entregados 2", "TOTAL ENTREGADO $13.00").forEach { assertTrue(it, text.contains(it)) }
        // Newest first puts the row delivered at 200 above the one delivered at 100.
        assertTrue(text.indexOf("Pedro") < text.indexOf("Rosa"))
    }
}
