/*
 * Stand-in for the Play Billing Library (com.android.billingclient:billing), which no package
 * registry here serves. It is not a billing service: it connects at once, reports only the
 * purchases in BillingClient.ownedPurchases (empty: only test code adds to it), answers a details
 * query with the items asked for, and its purchase flow never completes, so the app stays unpaid.
 * Only the members that AboutActivity calls are here.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    companion object {
        val ownedPurchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build() = BillingClient(listener)
    }

    annotation class BillingResponse {
        companion object {
            const val OK = 0
        }
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ownedPurchases.toList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(BillingResponse.OK, params.skusList.map { SkuDetails(it, "") })
    }

    /** The flow is accepted but never completes: the listener is never told of a purchase. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = BillingResponse.OK
}

class Purchase(val sku: String) {
    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val price: String)

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    companion object {
        fun newBuilder() = Builder()
    }

    class Builder {
        private var skusList = listOf<String>()
        private var skuType = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = skusList
            return this
        }

        fun setType(skuType: String): Builder {
            this.skuType = skuType
            return this
        }

        fun build() = SkuDetailsParams(skusList, skuType)
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    companion object {
        fun newBuilder() = Builder()
    }

    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build() = BillingFlowParams(skuDetails)
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResponse: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}
