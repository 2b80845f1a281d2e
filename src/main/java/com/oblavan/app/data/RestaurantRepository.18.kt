package com.oblavan.app.data

import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliverySaleRecord
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterPaperWidth
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.google.firebase.firestore.DocumentSnapshot

// Turns raw Firestore snapshot data into printer settings, cash register state and daily closure models.
class RestaurantRepository {

    /**
     * Every field falls back to a default when it is missing or has the wrong type, so a malformed
     * entry still gives a config instead of failing. The target argument is used only when the
     * stored target is absent or unknown.
     */
    private fun printersFromDevice(
        o: Any?,
        target: PrinterTarget = PrinterTarget.KITCHEN,
    ): PrinterDeviceConfig {
        // A null or non-map entry gives a config that carries only the given target.
        val m = o as? Map<*, *> ?: return PrinterDeviceConfig(target = target)
        return PrinterDeviceConfig(
            enabled      = m["enabled"] as? Boolean ?: false,
            protocol     = runCatching { PrinterProtocol.valueOf(m["protocol"]?.toString() ?: "") }
                               .getOrDefault(PrinterProtocol.WIFI),
            name         = m["name"]?.toString()    ?: "",
            address      = m["address"]?.toString() ?: "",
            port         = (m["port"]        as? Number)?.toInt() ?: 9100,
            usbVendorId  = (m["usbVendorId"] as? Number)?.toInt() ?: 0,
            usbProductId = (m["usbProductId"] as? Number)?.toInt() ?: 0,
            paperWidth   = runCatching { PrinterPaperWidth.valueOf(m["paperWidth"]?.toString() ?: "") }
                               .getOrDefault(PrinterPaperWidth.MM80),
            target       = runCatching { PrinterTarget.valueOf(m["target"]?.toString() ?: "") }
                               .getOrDefault(target),
        )
    }

    // At most three additional printers are read.
    private fun printersFrom(d: DocumentSnapshot) = PrinterSettings(
        kitchen = printersFromDevice(d.get("kitchen"), PrinterTarget.KITCHEN),
        cashier = printersFromDevice(d.get("cashier"), PrinterTarget.CASHIER),
        additional = (d.get("additional") as? List<*>)?.take(3)?.map { printersFromDevice(it) }.orEmpty(),
    )

    private fun cashFrom(d: DocumentSnapshot) = CashRegisterState(
        isOpen        = d.b("isOpen"),
        openingAmount = d.n("openingAmount"),
        openedAt      = d.l("openedAt"),
        openedByUid   = d.s("openedByUid"),
        openedByName  = d.s("openedByName"),
    )

    private fun closureFrom(d: DocumentSnapshot): DailyClosure {
        // A missing or non-list field gives an empty list. The same holds for the other list
        // fields.
        val rawOrders = d.get("orders") as? List<*> ?: emptyList<Any>()
        // Entries that are not maps are skipped instead of failing the whole closure.
        val orders = rawOrders.mapNotNull { o -> (o as? Map<*,*>)?.let { orderFromMap(it) } }
        val rawDelivery = d.get("deliveryRecords") as? List<*> ?: emptyList<Any>()
        // Records are read inline. Non-map entries are dropped, and each missing field gets a
        // default: total 0.0 and deliveredAt 0.
        val deliveryRecords = rawDelivery.mapNotNull { o ->
            val m = o as? Map<*,*> ?: return@mapNotNull null
            DeliverySaleRecord(
                id = m["id"]?.toString() ?: "",
                riderName = m["riderName"]?.toString() ?: "",
                clientName = m["clientName"]?.toString() ?: "",
                paymentMethod = runCatching {
                    // A missing paymentMethod becomes "", so valueOf throws and runCatching falls
                    // back to CASH, the same as for an unknown name.
                    PaymentMethod.valueOf(m["paymentMethod"]?.toString() ?: "")
                }.getOrDefault(PaymentMethod.CASH),
                total = (m["total"] as? Number)?.toDouble() ?: 0.0,
                deliveredAt = (m["deliveredAt"] as? Number)?.toLong() ?: 0L,
            )
        }
        val rawExpenses = d.get("expenses") as? List<*> ?: emptyList<Any>()
        val expenses = rawExpenses.mapNotNull { o -> (o as? Map<*,*>)?.let { expenseFromMap(it) } }
        // Order counts are read as Long and narrowed to Int.
        return DailyClosure(
            id             = d.id,
            openedAt       = d.l("openedAt"),
            closedAt       = d.l("closedAt"),
            openingAmount  = d.n("openingAmount"),
            cashSales      = d.n("cashSales"),
            transferSales  = d.n("transferSales"),
            cardSales      = d.n("cardSales"),
            pendingAtClose = d.n("pendingAtClose"),
            paidOrders     = d.l("paidOrders").toInt(),
            closedByUid    = d.s("closedByUid"),
            closedByName   = d.s("closedByName"),
            orders         = orders,
            deliverySales  = d.n("deliverySales"),
            deliveryOrders = d.l("deliveryOrders").toInt(),
            deliveryRecords = deliveryRecords,
            pedidosYaSales = d.n("pedidosYaSales"),
            pedidosYaOrders = d.l("pedidosYaOrders").toInt(),
            expenses = expenses,
        )
    }
}
