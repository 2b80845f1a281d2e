package com.oblavan.app.data

import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryRoutePoint
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.TeamChatMessage
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.WhatsAppOrderStatus
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Builds model objects from Firestore snapshots. Enum fields and list entries that can't be read
 * fall back to defaults or are skipped, so a malformed value does not make the mapping fail.
 */
class RestaurantRepository {

    /**
     * A blank countryCode falls back to "EC". imported is always set to true for a profile built
     * from a document, whatever is stored.
     */
    private fun restaurantProfileFrom(d: DocumentSnapshot) = RestaurantProfile(
        name = d.stringField("name"),
        address = d.stringField("address"),
        phone = d.stringField("phone"),
        countryCode = d.stringField("countryCode").ifBlank { "EC" },
        logoUrl = d.stringField("logoUrl"),
        logoStoragePath = d.stringField("logoStoragePath"),
        profileCompleted = d.booleanField("profileCompleted"),
        imported = true,
        updatedAt = d.longField("updatedAt"),
        ownerName = d.stringField("ownerName"),
        ownerTaxId = d.stringField("ownerTaxId")
    )

    /**
     * Each enum field is parsed with valueOf inside runCatching, so an empty, misspelled or
     * renamed constant yields the default given there instead of throwing. Renaming an enum
     * constant therefore silently resets older documents to that default.
     */
    private fun orderFrom(d: DocumentSnapshot): RestaurantOrder {
        // Entries that are not maps are dropped instead of failing the whole order. The generic
        // cast checks only that an entry is a Map, not its key or value types. A missing or
        // non-numeric qty, unitPrice or changedQty becomes 0, and missing strings become empty.
        val items = (d.get("items") as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.map {
                OrderLine(
                    productId = it["productId"]?.toString().orEmpty(),
                    name = it["name"]?.toString().orEmpty(),
                    qty = (it["qty"] as? Number)?.toInt() ?: 0,
                    unitPrice = (it["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                    changeLabel = it["changeLabel"]?.toString().orEmpty(),
                    changedQty = (it["changedQty"] as? Number)?.toInt() ?: 0
                )
            } ?: emptyList()
        // The Long-to-Int conversions for tableNumber and the sequence fields keep only the low 32
        // bits, so 4294967301 reads as 5. A blank customerName is shown as "Consumidor Final"
        // rather than left empty.
        return RestaurantOrder(
            id = d.id,
            tableId = d.stringField("tableId"),
            tableNumber = d.longField("tableNumber").toInt(),
            waiterUid = d.stringField("waiterUid"),
            waiterName = d.stringField("waiterName"),
            items = items,
            notes = d.stringField("notes"),
            total = d.doubleField("total"),
            status = runCatching { OrderStatus.valueOf(d.stringField("status")) }.getOrDefault(OrderStatus.OPEN),
            paymentMethod = runCatching { PaymentMethod.valueOf(d.stringField("paymentMethod")) }.getOrDefault(PaymentMethod.UNPAID),
            createdAt = d.longField("createdAt"),
            paidAt = d.longField("paidAt"),
            customerId = d.stringField("customerId"),
            customerName = d.stringField("customerName").ifBlank { "Consumidor Final" },
            customerTaxId = d.stringField("customerTaxId"),
            customerAddress = d.stringField("customerAddress"),
            customerPhone = d.stringField("customerPhone"),
            customerEmail = d.stringField("customerEmail"),
            amountReceived = d.doubleField("amountReceived"),
            changeDue = d.doubleField("changeDue"),
            payments = (d.get("payments") as? List<*>)
                ?.mapNotNull { it as? Map<String, Any?> }
                ?.map { tablePaymentFromMap(it) }
                ?: emptyList(),
            salesChannel = runCatching { SalesChannel.valueOf(d.stringField("salesChannel")) }
                .getOrDefault(SalesChannel.TABLE),
            channelSequence = d.longField("channelSequence").toInt(),
            dailySequence = d.longField("dailySequence").toInt(),
            whatsappFulfillment = runCatching { WhatsAppFulfillmentType.valueOf(d.stringField("whatsappFulfillment")) }
                .getOrDefault(WhatsAppFulfillmentType.NONE),
            whatsappStatus = runCatching { WhatsAppOrderStatus.valueOf(d.stringField("whatsappStatus")) }
                .getOrDefault(WhatsAppOrderStatus.NONE),
            requestedPaymentMethod = runCatching { PaymentMethod.valueOf(d.stringField("requestedPaymentMethod")) }
                .getOrDefault(PaymentMethod.UNPAID),
            externalReference = d.stringField("externalReference"),
            deliveryAssignmentId = d.stringField("deliveryAssignmentId"),
            printStatus = d.stringField("printStatus"),
            printClaimExpiresAt = d.longField("printClaimExpiresAt"),
            printedAt = d.longField("printedAt"),
            readyAt = d.longField("readyAt"),
            completedAt = d.longField("completedAt"),
            updatedAt = d.longField("updatedAt"),
            updatedByUid = d.stringField("updatedByUid"),
            updatedByName = d.stringField("updatedByName"),
            lastAction = d.stringField("lastAction"),
            cancelledAt = d.longField("cancelledAt"),
            cancelledByUid = d.stringField("cancelledByUid"),
            cancelledByName = d.stringField("cancelledByName"),
            cancellationReason = d.stringField("cancellationReason")
        )
    }

    /**
     * type, status and senderRole stay raw strings with no enum check, unlike the role handling in
     * chatMessageFrom.
     */
    private fun noteFrom(d: DocumentSnapshot) = AdminNote(
        id = d.id,
        type = d.stringField("type"),
        subject = d.stringField("subject"),
        status = d.stringField("status"),
        quantity = d.longField("quantity").toInt(),
        comment = d.stringField("comment"),
        sentByUid = d.stringField("sentByUid"),
        sentByName = d.stringField("sentByName"),
        senderRole = d.stringField("senderRole"),
        createdAt = d.longField("createdAt"),
        reviewed = d.booleanField("reviewed"),
        reviewedAt = d.longField("reviewedAt")
    )

    /**
     * Quantity is clamped to at least 1, so a stored 0, a negative count or a missing field all
     * read as 1. unitValue is taken as stored.
     */
    private fun expenseFrom(d: DocumentSnapshot) = BusinessExpense(
        id = d.id,
        expenseType = d.stringField("expenseType"),
        quantity = d.longField("quantity").toInt().coerceAtLeast(1),
        unitValue = d.doubleField("unitValue"),
        observation = d.stringField("observation"),
        createdAt = d.longField("createdAt"),
        createdByUid = d.stringField("createdByUid"),
        createdByName = d.stringField("createdByName"),
        cashClosureId = d.stringField("cashClosureId"),
        accountedAt = d.longField("accountedAt")
    )

    /**
     * Unlike the other mappers, which use longField for their times, this reads createdAt and
     * expiresAt through timestampMillis. An unknown senderRole reads as STAFF.
     */
    private fun chatMessageFrom(d: DocumentSnapshot) = TeamChatMessage(
        id = d.id,
        text = d.stringField("text"),
        senderUid = d.stringField("senderUid"),
        senderName = d.stringField("senderName"),
        senderRole = runCatching { UserRole.valueOf(d.stringField("senderRole")) }.getOrDefault(UserRole.STAFF),
        createdAt = d.timestampMillis("createdAt"),
        expiresAt = d.timestampMillis("expiresAt")
    )

    /**
     * role, type, status and result stay raw strings, so no value is rejected or normalised here.
     */
    private fun requestFrom(d: DocumentSnapshot) = AccountRequest(
        id = d.id,
        userUid = d.stringField("userUid"),
        userName = d.stringField("userName"),
        role = d.stringField("role"),
        type = d.stringField("type"),
        requestedDisplay = d.stringField("requestedDisplay"),
        status = d.stringField("status"),
        createdAt = d.longField("createdAt"),
        reviewedAt = d.longField("reviewedAt"),
        result = d.stringField("result")
    )

    /**
     * The defaults here differ from orderFrom. An unreadable paymentMethod becomes CASH rather
     * than UNPAID, salesChannel becomes DELIVERY rather than TABLE, and status becomes ASSIGNED.
     */
    private fun deliveryFrom(d: DocumentSnapshot): DeliveryAssignment {
        // This repeats the line parsing in orderFrom, so keep both in step when OrderLine gains or
        // renames a field.
        val assignmentItems = (d.get("items") as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.map {
                OrderLine(
                    productId = it["productId"]?.toString().orEmpty(),
                    name = it["name"]?.toString().orEmpty(),
                    qty = (it["qty"] as? Number)?.toInt() ?: 0,
                    unitPrice = (it["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                    changeLabel = it["changeLabel"]?.toString().orEmpty(),
                    changedQty = (it["changedQty"] as? Number)?.toInt() ?: 0
                )
            } ?: emptyList()
        // A point without a numeric latitude or longitude is kept at 0.0 instead of being dropped,
        // so a route can contain points at 0,0. A point with no timestamp gets 0.
        val route = (d.get("routePoints") as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.map {
                DeliveryRoutePoint(
                    latitude = (it["latitude"] as? Number)?.toDouble() ?: 0.0,
                    longitude = (it["longitude"] as? Number)?.toDouble() ?: 0.0,
                    timestamp = (it["timestamp"] as? Number)?.toLong() ?: 0L
                )
            } ?: emptyList()
        return DeliveryAssignment(
            id = d.id,
            orderId = d.stringField("orderId"),
            assignedUid = d.stringField("assignedUid"),
            riderName = d.stringField("riderName"),
            clientName = d.stringField("clientName"),
            clientPhone = d.stringField("clientPhone"),
            address = d.stringField("address"),
            destinationLat = d.doubleField("destinationLat"),
            destinationLng = d.doubleField("destinationLng"),
            currentLat = d.doubleField("currentLat"),
            currentLng = d.doubleField("currentLng"),
            status = runCatching { DeliveryStatus.valueOf(d.stringField("status")) }.getOrDefault(DeliveryStatus.ASSIGNED),
            items = assignmentItems,
            total = d.doubleField("total"),
            paymentMethod = runCatching { PaymentMethod.valueOf(d.stringField("paymentMethod")) }.getOrDefault(PaymentMethod.CASH),
            assignedAt = d.longField("assignedAt"),
            startedAt = d.longField("startedAt"),
            deliveredAt = d.longField("deliveredAt"),
            distanceKm = d.doubleField("distanceKm"),
            routePoints = route,
            locationUpdatedAt = d.longField("locationUpdatedAt"),
            cashClosureId = d.stringField("cashClosureId"),
            accountedAt = d.longField("accountedAt"),
            salesChannel = runCatching { SalesChannel.valueOf(d.stringField("salesChannel")) }
                .getOrDefault(SalesChannel.DELIVERY)
        )
    }

    /**
     * The uid comes from the document id, not from a field. active is read with true as its
     * fallback, so a user without that field counts as active. An unknown role reads as STAFF.
     */
    private fun userFrom(d: DocumentSnapshot) = UserProfile(
        uid = d.id,
        username = d.stringField("username"),
        displayName = d.stringField("displayName"),
        role = runCatching { UserRole.valueOf(d.stringField("role")) }.getOrDefault(UserRole.STAFF),
        active = d.booleanField("active", true),
        photoUrl = d.stringField("photoUrl"),
        mustChangePassword = d.booleanField("mustChangePassword")
    )

    private fun customerFrom(d: DocumentSnapshot) = RestaurantCustomer(
        id = d.id,
        names = d.stringField("names"),
        taxId = d.stringField("taxId"),
        address = d.stringField("address"),
        phone = d.stringField("phone"),
        createdAt = d.longField("createdAt"),
        updatedAt = d.longField("updatedAt"),
        email = d.stringField("email")
    )

}
