package com.oblavan.app.data

import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryRoutePoint
import com.oblavan.app.model.DeliverySaleRecord
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.TablePayment

/**
 * Codes are uppercase, and the set lookup is case-sensitive, so a lowercase code would not match.
 */
private val SUPPORTED_COUNTRY_CODES = setOf(
    "EC", "AR", "BO", "BR", "CL", "CO", "CR", "CU", "DO", "SV", "GT", "HN",
    "MX", "NI", "PA", "PY", "PE", "PR", "UY", "VE", "US", "CA", "ES", "OTHER"
)

/**
 * The declared type is Map<String, Any>, so every field here must be non-null. This same map shape
 * is nested inside orders, split payments and delivery assignments.
 */
private fun OrderLine.toMap(): Map<String, Any> = mapOf(
    "productId" to productId,
    "name" to name,
    "qty" to qty,
    "unitPrice" to unitPrice,
    "changeLabel" to changeLabel,
    "changedQty" to changedQty
)

/**
 * Enum fields are stored by name, so renaming an enum constant changes the stored text and older
 * records will stop matching it. Nullable fields are written as explicit null entries, not left
 * out.
 */
private fun RestaurantOrder.toMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "tableId" to tableId,
    "tableNumber" to tableNumber,
    "waiterUid" to waiterUid,
    "waiterName" to waiterName,
    "items" to items.map { it.toMap() },
    "notes" to notes,
    "total" to total,
    "status" to status.name,
    "paymentMethod" to paymentMethod.name,
    "createdAt" to createdAt,
    "paidAt" to paidAt,
    "customerId" to customerId,
    "customerName" to customerName,
    "customerTaxId" to customerTaxId,
    "customerAddress" to customerAddress,
    "customerPhone" to customerPhone,
    "customerEmail" to customerEmail,
    "amountReceived" to amountReceived,
    "changeDue" to changeDue,
    "payments" to payments.map { it.toMap() },
    "salesChannel" to salesChannel.name,
    "channelSequence" to channelSequence,
    "dailySequence" to dailySequence,
    "whatsappFulfillment" to whatsappFulfillment.name,
    "whatsappStatus" to whatsappStatus.name,
    "requestedPaymentMethod" to requestedPaymentMethod.name,
    "externalReference" to externalReference,
    "deliveryAssignmentId" to deliveryAssignmentId,
    "printStatus" to printStatus,
    "printClaimExpiresAt" to printClaimExpiresAt,
    "printedAt" to printedAt,
    "readyAt" to readyAt,
    "completedAt" to completedAt,
    "updatedAt" to updatedAt,
    "updatedByUid" to updatedByUid,
    "updatedByName" to updatedByName,
    "lastAction" to lastAction,
    "cancelledAt" to cancelledAt,
    "cancelledByUid" to cancelledByUid,
    "cancelledByName" to cancelledByName,
    "cancellationReason" to cancellationReason
)

/**
 * Each split payment keeps its own copy of the lines it paid for. Payment items are stored apart
 * from the order's items.
 */
private fun TablePayment.toMap(): Map<String, Any> = mapOf(
    "id" to id,
    "items" to items.map { it.toMap() },
    "paymentMethod" to paymentMethod.name,
    "total" to total,
    "amountReceived" to amountReceived,
    "changeDue" to changeDue,
    "paidAt" to paidAt
)

/**
 * No id key is written here, and neither the product, note, register, closure nor customer maps
 * include one.
 */
private fun RestaurantTable.toMap(): Map<String, Any?> = mapOf(
    "number" to number,
    "status" to status.name,
    "waiterUid" to waiterUid,
    "waiterName" to waiterName,
    "openOrderId" to openOrderId,
    "amount" to amount,
    "capacity" to capacity
)

private fun MenuProduct.toMap(): Map<String, Any> = mapOf(
    "category" to category,
    "name" to name,
    "description" to description,
    "price" to price,
    "stock" to stock,
    "active" to active,
    "imageUrl" to imageUrl
)

private fun AdminNote.toMap(): Map<String, Any> = mapOf(
    "type" to type,
    "subject" to subject,
    "status" to status,
    "quantity" to quantity,
    "comment" to comment,
    "sentByUid" to sentByUid,
    "sentByName" to sentByName,
    "senderRole" to senderRole,
    "createdAt" to createdAt,
    "reviewed" to reviewed,
    "reviewedAt" to reviewedAt
)

private fun BusinessExpense.toMap(): Map<String, Any> = mapOf(
    "id" to id,
    "expenseType" to expenseType,
    "quantity" to quantity,
    "unitValue" to unitValue,
    "observation" to observation,
    "createdAt" to createdAt,
    "createdByUid" to createdByUid,
    "createdByName" to createdByName,
    "cashClosureId" to cashClosureId,
    "accountedAt" to accountedAt
)

/**
 * The port and USB ids are written for every protocol, including ones that do not use them, so
 * those fields must stay non-null.
 */
private fun PrinterDeviceConfig.toMap(): Map<String, Any> = mapOf(
    "enabled" to enabled,
    "protocol" to protocol.name,
    "name" to name,
    "address" to address,
    "port" to port,
    "usbVendorId" to usbVendorId,
    "usbProductId" to usbProductId,
    "paperWidth" to paperWidth.name,
    "target" to target.name
)

// Kitchen and cashier printers are always stored with their fixed target; at most three additional printers are kept.
private fun PrinterSettings.toMap(): Map<String, Any> = mapOf(
    "kitchen" to kitchen.copy(target = PrinterTarget.KITCHEN).toMap(),
    "cashier" to cashier.copy(target = PrinterTarget.CASHIER).toMap(),
    "additional" to additional.take(3).map { it.toMap() }
)

/**
 * The whole route point list is written each time, so the stored array grows with every recorded
 * point.
 */
private fun DeliveryAssignment.toMap(): Map<String, Any?> = mapOf(
    "orderId" to orderId,
    "assignedUid" to assignedUid,
    "riderName" to riderName,
    "clientName" to clientName,
    "clientPhone" to clientPhone,
    "address" to address,
    "destinationLat" to destinationLat,
    "destinationLng" to destinationLng,
    "currentLat" to currentLat,
    "currentLng" to currentLng,
    "status" to status.name,
    "items" to items.map { it.toMap() },
    "total" to total,
    "paymentMethod" to paymentMethod.name,
    "assignedAt" to assignedAt,
    "startedAt" to startedAt,
    "deliveredAt" to deliveredAt,
    "distanceKm" to distanceKm,
    "routePoints" to routePoints.map { it.toMap() },
    "locationUpdatedAt" to locationUpdatedAt,
    "cashClosureId" to cashClosureId,
    "accountedAt" to accountedAt,
    "salesChannel" to salesChannel.name
)

private fun DeliveryRoutePoint.toMap(): Map<String, Any?> = mapOf(
    "latitude" to latitude,
    "longitude" to longitude,
    "timestamp" to timestamp
)

private fun DeliverySaleRecord.toMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "riderName" to riderName,
    "clientName" to clientName,
    "paymentMethod" to paymentMethod.name,
    "total" to total,
    "deliveredAt" to deliveredAt
)

/**
 * The declared type is Map<String, Any>, so openedAt and the opener fields need non-null values
 * even while the register is closed.
 */
private fun CashRegisterState.toMap(): Map<String, Any> = mapOf(
    "isOpen" to isOpen,
    "openingAmount" to openingAmount,
    "openedAt" to openedAt,
    "openedByUid" to openedByUid,
    "openedByName" to openedByName
)

/**
 * Full order, delivery and expense lists are embedded, so a closure grows with the shift's sales.
 * The totals and counts beside them are written as given and are not recomputed from those lists
 * here.
 */
private fun DailyClosure.toMap(): Map<String, Any> = mapOf(
    "openedAt" to openedAt,
    "closedAt" to closedAt,
    "openingAmount" to openingAmount,
    "cashSales" to cashSales,
    "transferSales" to transferSales,
    "cardSales" to cardSales,
    "pendingAtClose" to pendingAtClose,
    "paidOrders" to paidOrders,
    "closedByUid" to closedByUid,
    "closedByName" to closedByName,
    "orders" to orders.map { it.toMap() },
    "deliverySales" to deliverySales,
    "deliveryOrders" to deliveryOrders,
    "deliveryRecords" to deliveryRecords.map { it.toMap() },
    "pedidosYaSales" to pedidosYaSales,
    "pedidosYaOrders" to pedidosYaOrders,
    "expenses" to expenses.map { it.toMap() }
)

private fun RestaurantCustomer.toMap(): Map<String, Any> = mapOf(
    "names" to names,
    "taxId" to taxId,
    "address" to address,
    "phone" to phone,
    "email" to email,
    "createdAt" to createdAt,
    "updatedAt" to updatedAt
)
