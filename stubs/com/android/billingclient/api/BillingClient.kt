// Stands in for the Google Play Billing Library 8.1 (com.android.billingclient.api; 8.1 is not
// served, and there is no Play Store here): a plain stand-in of the members
// GooglePlayBillingManager calls, answering unpaid. Setup reports BILLING_UNAVAILABLE, there are
// no product details and no purchases, and a purchase flow cannot start.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/**
 * Imitates a Play Billing client that is never available: setup and both queries answer
 * BILLING_UNAVAILABLE at once with empty lists, and no purchase flow or purchase update ever
 * reaches the app.
 */
class BillingClient private constructor() {
    /**
     * Always false, while the library's client turns true once its Google Play connection is set
     * up.
     */
    val isReady: Boolean get() = false

    /**
     * Calls the listener at once, on the caller's thread, with BILLING_UNAVAILABLE; the library
     * connects asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(UNAVAILABLE)

    fun endConnection() {}

    /**
     * Opens no purchase screen, unlike the library, which shows Google Play's purchase sheet.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = UNAVAILABLE

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(UNAVAILABLE, QueryProductDetailsResult(emptyList()))

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(UNAVAILABLE, emptyList())

    class Builder internal constructor() {
        // The listener is dropped, so onPurchasesUpdated never comes; the library's build() keeps
        // it and throws when none was set.
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient()
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val SUBS = "subs"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

private val UNAVAILABLE = BillingResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)

class BillingResult internal constructor(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, queryResult: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

class ProductDetails private constructor(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails private constructor(val basePlanId: String, val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases private constructor(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase private constructor(val formattedPrice: String)
}

class Purchase private constructor(val purchaseState: Int, val products: List<String>, val purchaseToken: String, val orderId: String?) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor() {
    class Builder internal constructor() {
        fun setProductList(productList: List<Product>) = this
        fun build() = QueryProductDetailsParams()
    }

    class Product private constructor() {
        class Builder internal constructor() {
            fun setProductId(productId: String) = this
            fun setProductType(productType: String) = this
            fun build() = Product()
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class Builder internal constructor() {
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this
        fun setObfuscatedAccountId(obfuscatedAccountId: String) = this
        fun setSubscriptionUpdateParams(subscriptionUpdateParams: SubscriptionUpdateParams) = this
        fun build() = BillingFlowParams()
    }

    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun setOfferToken(offerToken: String) = this
            fun setSubscriptionProductReplacementParams(params: SubscriptionProductReplacementParams) = this
            fun build() = ProductDetailsParams()
        }

        class SubscriptionProductReplacementParams private constructor() {
            class Builder internal constructor() {
                fun setOldProductId(oldProductId: String) = this
                fun setReplacementMode(replacementMode: Int) = this
                fun build() = SubscriptionProductReplacementParams()
            }

            object ReplacementMode {
                const val CHARGE_PRORATED_PRICE = 2
                const val CHARGE_FULL_PRICE = 4
            }

            companion object {
                @JvmStatic
                fun newBuilder() = Builder()
            }
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor() {
        class Builder internal constructor() {
            fun setOldPurchaseToken(purchaseToken: String) = this
            fun build() = SubscriptionUpdateParams()
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
