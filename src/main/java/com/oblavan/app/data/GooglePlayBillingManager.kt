/*
 * Wraps the Google Play Billing client for the app's subscription plans. start() connects once,
 * and on success loads product details and prices and then syncs owned subscriptions.
 * launchPurchase() either starts a new subscription or replaces the currently owned one. Results
 * from the purchase listener and from purchase queries all pass through processPurchases, which
 * sends purchased, plan-mapped products to onPurchase and pending ones to onMessage. The ready and
 * prices flows expose the connection state and the formatted prices to observers.
 */
package com.oblavan.app.data

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.ReplacementMode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.oblavan.app.model.SubscriptionPlan
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GooglePlayBillingManager(
    context: Context,
    private val onPurchase: (GooglePlayPurchase) -> Unit,
    private val onMessage: (String) -> Unit,
) : PurchasesUpdatedListener {
    /**
     * Registers this class as the purchase listener, so every purchase-flow result arrives in
     * onPurchasesUpdated. The client allows pending purchases for one-time products and reconnects
     * to the service on its own.
     */
    private val client = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Inverts the plan-to-product map so that product ids from Play can be turned back into plans.
     * If two plans share a product id, associate keeps the later entry.
     */
    private val productToPlan = AppConfig.playProductIds.entries.associate { it.value to it.key }
    private val _prices = MutableStateFlow<Map<SubscriptionPlan, String>>(emptyMap())
    val prices: StateFlow<Map<SubscriptionPlan, String>> = _prices.asStateFlow()
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    /**
     * Stays empty until queryProducts succeeds, and until then launchPurchase returns the "not
     * available" message.
     */
    private var productDetails: Map<String, ProductDetails> = emptyMap()
    /**
     * Replaced only by a successful syncOwnedPurchases. launchPurchase reads it to find the
     * subscription being replaced.
     */
    private var ownedPurchases: List<Purchase> = emptyList()
    private var started = false

    fun start() {
        // Keeps repeated calls from opening a second connection.
        if (started) return
        started = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Products and purchases are queried only when setup returns OK. Any other code
                // leaves ready false.
                _ready.value = result.responseCode == BillingClient.BillingResponseCode.OK
                if (_ready.value) {
                    queryProducts()
                    syncOwnedPurchases(false)
                }
            }

            override fun onBillingServiceDisconnected() {
                // While ready is false, launchPurchase returns the "still connecting" message and
                // syncOwnedPurchases does nothing.
                _ready.value = false
            }
        })
    }

    fun close() {
        if (client.isReady) client.endConnection()
    }

    /**
     * Returns null once the flow has launched, or else a message to show the user. The purchase
     * result itself arrives later in onPurchasesUpdated.
     */
    fun launchPurchase(
        activity: Activity,
        plan: SubscriptionPlan,
        restaurantId: String,
    ): String? {
        if (AppConfig.demoMode) return "Instala la aplicación desde una pista de prueba de Google Play para probar el pago"
        if (!_ready.value) return "Google Play todavía está conectando. Inténtalo nuevamente"
        val productId = AppConfig.playProductIds[plan] ?: return "El plan seleccionado no requiere pago"
        val details = productDetails[productId] ?: return "El producto todavía no está disponible en Google Play Console"
        // Prefers the configured monthly base plan and falls back to the product's first offer.
        // The same rule is used for prices in queryProducts.
        val offer = details.subscriptionOfferDetails
            ?.firstOrNull { it.basePlanId == AppConfig.playMonthlyBasePlanId }
            ?: details.subscriptionOfferDetails?.firstOrNull()
            ?: return "El plan mensual no está activo en Google Play Console"
        // The first purchased subscription that contains any configured product counts as the
        // current one, even if the account owns several.
        val currentPurchase = ownedPurchases.firstOrNull { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.products.any { it in productToPlan }
        }
        if (currentPurchase?.products?.contains(productId) == true) {
            // Instead of launching a flow for a product the account already owns, this re-delivers
            // that purchase to onPurchase.
            processPurchases(listOf(currentPurchase), true)
            return "Este plan ya está activo en tu cuenta de Google Play"
        }
        val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offer.offerToken)
        if (currentPurchase != null) {
            val currentPlan = currentPurchase.products.firstNotNullOfOrNull(productToPlan::get)
            // Because currentPurchase was selected for containing a mapped product, this lookup
            // finds one whenever currentPurchase comes from ownedPurchases.
            val oldProduct = currentPurchase.products.firstOrNull { it in productToPlan }
                ?: return "No se pudo identificar la suscripción que deseas cambiar"
            // An ordinal lower than the current plan's charges the full price and any other change
            // the prorated price. If the owned product maps to no plan, currentPlan is null and
            // the prorated price applies.
            paramsBuilder.setSubscriptionProductReplacementParams(
                BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams
                    .newBuilder()
                    .setOldProductId(oldProduct)
                    .setReplacementMode(
                        if (currentPlan != null && plan.ordinal < currentPlan.ordinal) {
                            ReplacementMode.CHARGE_FULL_PRICE
                        } else {
                            ReplacementMode.CHARGE_PRORATED_PRICE
                        },
                    )
                    .build(),
            )
        }
        val flowBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(paramsBuilder.build()))
            .setObfuscatedAccountId(sha256(restaurantId))
        if (currentPurchase != null) {
            // A replacement needs the old purchase token in addition to the old product id set
            // above.
            flowBuilder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(currentPurchase.purchaseToken)
                    .build(),
            )
        }
        val result = client.launchBillingFlow(activity, flowBuilder.build())
        return if (result.responseCode == BillingClient.BillingResponseCode.OK) null else billingMessage(result.responseCode)
    }

    /**
     * notify only controls the pending-payment message, because purchased items are forwarded
     * either way. start() passes false so the startup sync stays silent. A failed query leaves
     * ownedPurchases unchanged.
     */
    fun syncOwnedPurchases(notify: Boolean = false) {
        if (!_ready.value) return
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                ownedPurchases = purchases
                processPurchases(purchases, notify)
            }
        }
    }

    private fun queryProducts() {
        // Requests every configured product id as a subscription in one query.
        val products = AppConfig.playProductIds.values.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { result, queryResult ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            // Replaces the map as a whole, so a product missing from this result drops out.
            productDetails = queryResult.productDetailsList.associateBy { it.productId }
            // Each plan's price is the formatted price of the last pricing phase of its chosen
            // offer, which comes after any introductory phases. Plans with no mapped product, no
            // offer or no phases are left out of the map.
            _prices.value = productDetails.values.mapNotNull { details ->
                val plan = productToPlan[details.productId] ?: return@mapNotNull null
                val offer = details.subscriptionOfferDetails
                    ?.firstOrNull { it.basePlanId == AppConfig.playMonthlyBasePlanId }
                    ?: details.subscriptionOfferDetails?.firstOrNull()
                val price = offer?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
                    ?: return@mapNotNull null
                plan to price
            }.toMap()
        }
    }

    /**
     * Receives results from launchBillingFlow. ITEM_ALREADY_OWNED triggers a re-query, so the
     * owned purchase still reaches onPurchase through processPurchases.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> processPurchases(purchases.orEmpty(), true)
            BillingClient.BillingResponseCode.USER_CANCELED -> onMessage("Compra cancelada")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> syncOwnedPurchases(true)
            else -> onMessage(billingMessage(result.responseCode))
        }
    }

    /**
     * Only PURCHASED entries with a configured product reach onPurchase. A missing orderId becomes
     * an empty string. Any other purchase state is ignored.
     */
    private fun processPurchases(purchases: List<Purchase>, notify: Boolean) {
        purchases.forEach { purchase ->
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    val productId = purchase.products.firstOrNull { it in productToPlan } ?: return@forEach
                    onPurchase(
                        GooglePlayPurchase(
                            productId = productId,
                            purchaseToken = purchase.purchaseToken,
                            orderId = purchase.orderId.orEmpty(),
                        ),
                    )
                }

                Purchase.PurchaseState.PENDING -> if (notify) onMessage("El pago está pendiente de confirmación en Google Play")
            }
        }
    }

    /**
     * Turns a billing response code into a Spanish user message. Any code not listed gets the
     * generic "could not start the purchase" text.
     */
    private fun billingMessage(code: Int): String = when (code) {
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Este plan todavía no está disponible en Google Play"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Google Play Billing no está disponible en este dispositivo"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "No se pudo conectar con Google Play. Revisa Internet e inténtalo nuevamente"

        else -> "No se pudo iniciar la compra en Google Play"
    }

    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
