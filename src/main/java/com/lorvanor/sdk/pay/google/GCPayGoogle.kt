/*
 * Sells one-time in-app products through Google Play Billing and confirms each purchase with a
 * server-side verification call. init stores the role and listener, builds the billing client and,
 * once it connects, replays any unfinished order. start either resumes a stored order or runs
 * startGwallet, which loads the product from the backend, matches it to Play product details,
 * checks the spending limit, saves the order JSON under "gc_pay_google_order" and opens the Play
 * purchase screen. Results arrive in purchasesUpdatedListener, which consumes each purchased item,
 * merges it into the stored order and sends it for verification. That preference key is the shared
 * state marking an order in progress, and init must run before any other call because
 * billingClient and role are lateinit.
 */
package com.lorvanor.sdk.pay.google

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.pay.GCOrder
import com.lorvanor.sdk.pay.GCPayListener
import com.lorvanor.sdk.pay.GCProduct
import com.lorvanor.sdk.pay.GCProductListener
import com.lorvanor.sdk.pay.GCRole
import com.lorvanor.sdk.pay.PayRequest
import com.lorvanor.sdk.utils.PreferenceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GCPayGoogle {
    // region billing client
    private lateinit var billingClient: BillingClient
    // endregion
    // region declaration
    private lateinit var role: GCRole
    /**
     * Gets every outcome: recovery started by init and purchases started by start. When it is
     * null, results are only logged.
     */
    private var listener: GCPayListener? = null
    // endregion

    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.d("GCPayGoogle", "onPurchasesUpdated - purchases : $purchases")
        // The billing client calls this after a flow started by launchBilling ends, and the
        // response code decides which branch runs.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Even with OK, purchases can be null, and then nothing is reported. Each purchase
                // is handled on its own, so the listener can get several callbacks for one update.
                purchases?.forEach { purchase ->
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // handlePurchase suspends on consumePurchase, so it runs in a new IO
                            // coroutine. The scope is not kept, so these jobs are never cancelled
                            // from here.
                            CoroutineScope(Dispatchers.IO).launch {
                                handlePurchase(purchase, listener)
                            }
                        }

                        // The stored order is kept here. Until it is resolved, start reports
                        // OrderIsPending and queryPurchases tries again.
                        Purchase.PurchaseState.PENDING -> {
                            Log.e("GCPayGoogle", "onPurchasesUpdated: PENDING")
                            listener?.failed(
                                Errors(
                                    GCError.OrderIsPending,
                                    "$purchase"
                                )
                            )
                        }

                        else -> {
                            Log.e("GCPayGoogle", "onPurchasesUpdated: $purchase")
                            listener?.failed(
                                Errors(
                                    GCError.GooglePayFailed,
                                    "$purchase"
                                )
                            )
                        }
                    }
                }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.e("GCPayGoogle", "onPurchasesUpdated: USER_CANCELED")
                // Removing the stored order after a user cancel means the next start is not
                // blocked by it.
                PreferenceUtils.remove("gc_pay_google_order")
                listener?.cancel()
            }

            else -> {
                // For any other response code the stored order is kept, so a later queryPurchases
                // can still recover it.
                Log.e("GCPayGoogle", "onPurchasesUpdated: $billingResult")
                listener?.failed(
                    Errors(
                        GCError.GooglePayFailed,
                        "$billingResult"
                    )
                )
            }
        }
    }

    /**
     * Call this before start, queryProducts or queryChannelProducts. Calling it again replaces the
     * client, role and listener.
     */
    fun init(context: Context, role: GCRole, listener: GCPayListener?) {
        this.role = role
        this.listener = listener

        // Create and configure the billing client
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // The connection is asynchronous, so recovery through queryPurchases runs only after setup
        // reports OK.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A non-OK setup result is not logged and is not reported to the listener.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The connection was successful
                    Log.i("GCPayGoogle", "onBillingSetupFinished: ${billingResult.responseCode}")

                    // Log GCSDK Event Pay Init Success
                    val payInitParams = hashMapOf(
                        "gc_pay_init_type" to "google"
                    )
                    GCCore.event?.addLog(payInitParams, "gcsdk_pay_init_success")

                    // Finishes orders that an earlier session left unverified or unconsumed.
                    queryPurchases(listener)
                }
            }

            // Reconnects straight from inside the callback and logs a failed-init event each time
            // the service disconnects.
            override fun onBillingServiceDisconnected() {
                // The connection was lost
                // retry the connection here
                billingClient.startConnection(this)
                Log.e("GCPayGoogle", "onBillingServiceDisconnected: Pay Connection Failed")

                // Log GCSDK Event Pay Init Failed
                val payInitFailedParams = hashMapOf(
                    "gc_pay_init_type" to "google",
                    "gc_pay_init_err" to "Pay Connection Failed"
                )
                GCCore.event?.addLog(payInitFailedParams, "gcsdk_pay_init_failed")
            }
        })
    }

    /**
     * Consumes first and verifies second, so if consumption fails the stored order stays as it was
     * and nothing is sent to the server.
     */
    private suspend fun handlePurchase(purchase: Purchase, listener: GCPayListener?) {
        Log.d("GCPayGoogle", "handlePurchase - purchase: $purchase")

        // Consume the purchase
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
        // consumePurchase is the billing-ktx suspend extension. Its ConsumeResult holds the
        // BillingResult that is checked below.
        val consumeResult = billingClient.consumePurchase(consumeParams.build())

        if (consumeResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            listener?.failed(
                Errors(
                    GCError.GooglePayFailed,
                    "$consumeResult"
                )
            )
            return
        }

        // A fallback order for a purchase that has no stored order, for example one found by
        // queryPurchases. It uses products[0] for both product ID fields, amount 0.0 and an empty
        // currency, and the same constant 2 as startGwallet.
        var vOrder = VerifyOrder(
            purchase.orderId ?: "",
            purchase.products[0],
            purchase.products[0],
            2,
            0.0,
            "",
            "",
            role.roleID,
            role.roleName,
            role.serverID,
            role.serverName,
            "new order"
        )

        // A stored order from startGwallet takes precedence over the default one
        val orderJson = PreferenceUtils.getString("gc_pay_google_order") ?: ""
        // A stored order wins so that its amount, currency, role and extra data reach the server.
        // If parsing returns null, the fallback order is kept.
        if (orderJson.isNotEmpty()) {
            val order: VerifyOrder? = Klaxon().parse<VerifyOrder>(orderJson)
            if (order != null) {
                vOrder = order
            }
        }

        // Whichever order is used gets the Play order ID and token. A non-empty channelOrderID is
        // what lets queryPurchases skip the Play query and verify directly.
        vOrder.channelOrderID = purchase.orderId ?: ""
        vOrder.purchaseData = purchase.purchaseToken

        val vOrderJson = Klaxon().toJsonString(vOrder)
        // The order is saved before the network call, so an interrupted verification can be
        // replayed later by queryPurchases.
        PreferenceUtils.setString("gc_pay_google_order", vOrderJson)

        verifyGwallet(vOrderJson, listener)
    }

    /**
     * Has two recovery paths. A stored order that already has a channelOrderID is sent to the
     * server again. Otherwise Play is asked for owned INAPP purchases, and since purchases are
     * consumed before verification, anything still owned was never processed.
     */
    fun queryPurchases(listener: GCPayListener?) {
        val orderJson = PreferenceUtils.getString("gc_pay_google_order") ?: ""
        Log.d("GCPayGoogle", "queryPurchases - orderJson: $orderJson")
        if (orderJson.isNotEmpty()) {
            val order: VerifyOrder? = Klaxon().parse<VerifyOrder>(orderJson)

            // An order saved by startGwallet has channelOrderID "", so it goes on to the Play
            // query. After handlePurchase sets the Play order ID, it goes straight to
            // verification.
            if (order != null && order.channelOrderID.isNotEmpty()) {
                verifyGwallet(orderJson, listener)
                return
            }
        }

        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
            Log.d("GCPayGoogle", "queryPurchases: $purchases")
            Log.d("GCPayGoogle", "onPurchasesUpdated: $billingResult")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // With no owned purchases, any stored order belongs to a flow that never
                // completed, so it is discarded.
                if (purchases.isEmpty()) {
                    PreferenceUtils.remove("gc_pay_google_order")
                } else {
                    purchases.forEach { purchase ->
                        CoroutineScope(Dispatchers.IO).launch {
                            handlePurchase(purchase, listener)
                        }
                    }
                }
            } else {
                Log.e("GCPayGoogle", "onPurchasesUpdated: $billingResult")
                listener?.failed(
                    Errors(
                        GCError.GooglePayFailed,
                        "$billingResult"
                    )
                )
            }
        }
    }

    /**
     * Gets a fresh token, posts the order JSON and, when the server accepts it, clears the stored
     * order and passes receiptData to the listener.
     */
    private fun verifyGwallet(orderJson: String, listener: GCPayListener?) {
        GCAuth.refreshToken({ newToken ->
            val header = mapOf("Authorization" to "${newToken.tokenType} ${newToken.accessToken}")

            Http.postAPIAsync(
                URL.VERIFY_GWALLET,
                orderJson,
                header,
                { response ->
                    try {
                        val pay: PayRequest? = Klaxon().parse<PayRequest>(response)
                        // A null parse result becomes a NullPointerException here, which is
                        // reported as GCError.Unknown.
                        pay!!
                        PreferenceUtils.remove("gc_pay_google_order")
                        listener?.success(pay.receiptData)
                    } catch (e: Errors) {
                        listener?.failed(e)
                    } catch (e: Exception) {
                        listener?.failed(Errors(GCError.Unknown, "$e"))
                    }
                },
                { error ->
                    if (error.error != GCError.ServerNoResponse) {
                        // The stored order is kept only when the server gave no response, so a
                        // later start or init retries it. Any other error is treated as final and
                        // the order is dropped.
                        PreferenceUtils.remove("gc_pay_google_order")
                    }
                    listener?.failed(error)
                }
            )
        }, { error ->
            if (error.error != GCError.ServerNoResponse) {
                // The same keep-or-drop rule applies when the token refresh itself fails.
                PreferenceUtils.remove("gc_pay_google_order")
            }
            listener?.failed(error)
        })
    }

    /**
     * Works in two stages: it loads backend products by ID, then Play details for their channel
     * IDs, and joins the two on channelProductID.
     */
    fun queryProducts(productIds: List<String>, listener: GCProductListener) {
        // For example, ["a","b"] becomes the query "?ids=a,b".
        val ids = productIds.joinToString(",")
        Http.getAPIAsync(
            "${URL.PRODUCT_PLAY_STORE}?ids=${ids}",
            success = { response ->
                try {
                    val products: List<GCProduct> =
                        Klaxon().parseArray<GCProduct>(response)!!
                    val channelProductIDs = products.map { it.channelProductID }
                    queryChannelProducts(channelProductIDs, object : GCChannelProductListener {
                        override fun success(productDetails: List<ProductDetails>) {
                            val productList = mutableListOf<GCProduct>()
                            // Backend products with no Play match are left out. The result keeps
                            // the backend order.
                            products.forEach { product ->
                                productDetails.forEach { productDetail ->
                                    if (product.channelProductID == productDetail.productId) {
                                        // Play prices come in micros, so 1990000 becomes 1.99. A
                                        // product without one-time offer details gets 0.0 and an
                                        // empty currency.
                                        productList.add(
                                            GCProduct(
                                                product.productID,
                                                product.channelProductID,
                                                product.productType,
                                                product.storeType,
                                                product.productName,
                                                product.productDescription,
                                                productDetail.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(
                                                    1000000.0
                                                ) ?: 0.0,
                                                productDetail.oneTimePurchaseOfferDetails?.priceCurrencyCode
                                                    ?: "",
                                                productDetail
                                            )
                                        )
                                    }
                                }
                            }
                            listener.success(productList)
                        }

                        override fun failed(err: Errors) {
                            listener.failed(err)
                        }
                    })
                } catch (e: Errors) {
                    listener.failed(e)
                } catch (e: Exception) {
                    listener.failed(Errors(GCError.Unknown, "$e"))
                }
            },
            failure = { error ->
                listener.failed(error)
            }
        )
    }

    /**
     * Queries every ID as INAPP. An OK result with an empty list is still reported as
     * GoogleQueryFailed.
     */
    fun queryChannelProducts(
        productIds: List<String>,
        listener: GCChannelProductListener
    ) {
        val products = mutableListOf<QueryProductDetailsParams.Product>()
        productIds.forEach { productID ->
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }

        val queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder()
            .setProductList(products)

        billingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build()) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                Log.i("GCPayGoogle", "queryChannelProducts: $productDetailsList")
                listener.success(productDetailsList)
            } else {
                Log.e("GCPayGoogle", "queryChannelProducts: $billingResult")
                listener.failed(Errors(GCError.GoogleQueryFailed, "$billingResult"))
            }
        }
    }

    /**
     * A stored order means an earlier purchase is unfinished. This starts recovery and refuses the
     * new purchase, so the listener can get both the recovery outcome and this OrderIsPending
     * failure.
     */
    fun start(activity: Activity, order: GCOrder) {
        val orderJson = PreferenceUtils.getString("gc_pay_google_order") ?: ""
        if (orderJson.isNotEmpty()) {
            queryPurchases(listener)
            listener?.failed(Errors(GCError.OrderIsPending, "Google Pay is processing"))
            return
        }

        startGwallet(activity, order)
    }

    /**
     * Runs in order: product lookup, spending check, saving the order, then launching the Play
     * flow. Each failure goes to the shared listener.
     */
    private fun startGwallet(activity: Activity, order: GCOrder) {
        queryProducts(
            listOf(order.productID),
            object : GCProductListener {
                override fun success(products: MutableList<GCProduct>) {
                    // Product query succeeded
                    val product = products[0]

                    // The empty first field is channelOrderID. It marks the order as not yet
                    // bought, and queryPurchases relies on that.
                    val vOrder = VerifyOrder(
                        "",
                        product.productID,
                        product.channelProductID,
                        2,
                        product.amount,
                        product.currency,
                        "",
                        role.roleID,
                        role.roleName,
                        role.serverID,
                        role.serverName,
                        order.extraData
                    )

                    // The order's role fields replace the role from init only when order.roleID is
                    // non-empty.
                    if (order.roleID != "") {
                        vOrder.roleID = order.roleID
                        vOrder.roleName = order.roleName
                        vOrder.serverID = order.serverID
                        vOrder.serverName = order.serverName
                    }

                    // The spending check uses the amount taken from Play's price, not a value from
                    // the caller.
                    canBuy(vOrder.payAmount, object : GCCanBuyListener {
                        override fun success() {
                            // Can Buy Product
                            val vOrderJson = Klaxon().toJsonString(vOrder)
                            Log.d("GCPayGoogle", "startGwallet - vOrder: $vOrder")
                            // Saved before the flow launches, so start blocks a second purchase
                            // until this one is verified, cancelled or found missing.
                            PreferenceUtils.setString("gc_pay_google_order", vOrderJson)

                            if (product.option == null) {
                                listener?.failed(
                                    Errors(
                                        GCError.GoogleQueryFailed,
                                        "Google query product failed"
                                    )
                                )
                                return
                            }

                            val option = product.option as ProductDetails
                            // The launch result is only logged. The purchase outcome arrives later
                            // through purchasesUpdatedListener.
                            val billingResult = launchBilling(activity, option)
                            Log.d("GCPayGoogle", "startGwallet - billingResult: $billingResult")
                        }

                        override fun failed(err: Errors) {
                            // Can't Buy Product
                            listener?.failed(err)
                        }
                    })
                }

                override fun failed(error: Errors) {
                    // Product query failed
                    listener?.failed(error)
                }
            }
        )
    }

    /**
     * Builds a billing flow for a single product and returns the client's immediate launch result.
     */
    private fun launchBilling(
        activity: Activity,
        productDetails: ProductDetails
    ): BillingResult {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        return billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * When no ageTypeURL is configured, there is no spending check. Otherwise any successful
     * response from USER_CAN_BUY counts as permission, and its body is ignored.
     */
    private fun canBuy(amount: Double, listener: GCCanBuyListener) {
        val ageTypeURL = GCAuth.remoteConfig?.ageTypeURL ?: ""
        if (ageTypeURL.isEmpty()) {
            listener.success()
            return
        }

        GCAuth.refreshToken({ newToken ->
            val header = mapOf("Authorization" to "${newToken.tokenType} ${newToken.accessToken}")
            // An amount of 1.99 gives the body {"cost":1.99}.
            val body = "{\"cost\":$amount}"

            Http.postAPIAsync(
                URL.USER_CAN_BUY,
                body,
                header,
                {
                    listener.success()
                },
                { error ->
                    listener.failed(error)
                }
            )
        }, { error ->
            listener.failed(error)
        })
    }
}
