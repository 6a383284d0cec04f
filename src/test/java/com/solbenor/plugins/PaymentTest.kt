/*
 * Drives Google Play purchases through the plugin against the fake BillingClient and game server.
 * Setup resets the billing client, inits the SDK, logs in as a guest and clears that account's
 * verified orders. GC_InitPayment sets the role, GC_PayByGoogle buys with whatever answer
 * nextPurchaseAnswer queued, and results arrive through the Pay callbacks. The order kept under
 * the gc_pay_google_order preference links the steps: a stored order is resumed at GC_InitPayment
 * and blocks a new purchase. It is dropped once verified or refused, and kept only when the server
 * gave no answer.
 */
package com.solbenor.plugins

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.beust.klaxon.Klaxon
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.pay.google.VerifyOrder
import com.lorvanor.sdk.utils.PreferenceUtils
import com.solbenor.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Preference key holding the unfinished order; the tests expect it to be null whenever an
     * order has been settled.
     */
    private val stored = "gc_pay_google_order"
    /**
     * Role given to GC_InitPayment; its four fields appear on verified orders unless an order
     * carries its own roleID.
     */
    private val role = "{\"roleID\":\"r1\",\"roleName\":\"Hero\",\"serverID\":\"s1\",\"serverName\":\"Asia\"}"
    // Left by an earlier session: consumed at Google, the server's answer never came.
    private val left = Klaxon().toJsonString(VerifyOrder("GPA.1", "gem_60", "com.solbenor.gem60", 2, 0.99, "USD", "tok-1", "r0"))

    @Before
    fun start() {
        AndroidHost.start(null)
        BillingClient.reset()
        AndroidHost.call("GC_InitSDK \$SERVER")
        AndroidHost.await("GoCross_InitCallback")
        AndroidHost.call("GC_GuestLogin")
        AndroidHost.await("GoCross_LoginSuccessCallBack")
        // Cleared so that verified() and the order counts reflect only this test's purchases.
        account().verifiedOrders.clear()
    }

    /**
     * The server account of the logged-in guest; !! fails if the server has none.
     */
    private fun account() = AndroidHost.server.accounts[GCAuth.uuid]!!

    private fun initPayment() {
        AndroidHost.call("GC_InitPayment $role")
        // Success is status "1", then '|', then an empty remainder.
        assertEquals("1|", AndroidHost.await("GoCross_InitPaymentCallBack"))
    }

    /**
     * With a null state no answer is queued, and the tests then expect the purchase to end unpaid.
     */
    private fun pay(order: String, state: Int? = Purchase.PurchaseState.PURCHASED) {
        state?.let { BillingClient.nextPurchaseAnswer(it) }
        AndroidHost.call("GC_PayByGoogle $order")
    }

    /**
     * The most recent verified order across all accounts.
     */
    private fun verified(): JsonObject = AndroidHost.server.accounts.values.flatMap { it.verifiedOrders }.last()

    /**
     * Reads each named field as a string; a missing field makes asString throw.
     */
    private fun fields(order: JsonObject, vararg names: String) = names.map { order[it].asString }

    // The game is told the server's receipt, then '|' and an empty extraData.
    private fun receipt(message: String) = String(Base64.getDecoder().decode(message.removeSuffix("|")))

    @Test
    fun initPaymentTakesARoleAndRefusesBadJson() {
        initPayment()
        AndroidHost.call("GC_InitPayment notjson")
        // Bad role JSON fails with status 0 and the error text after '|'.
        assertEquals("0|[GCError = JsonDecodeError , msg = JsonDecodeError]", AndroidHost.await("GoCross_InitPaymentCallBack"))
    }

    @Test
    fun productListCarriesTheStorePrices() {
        initPayment()
        // Ids are joined by '|', and the answer is '|'-joined product JSON in request order.
        AndroidHost.call("GC_RequestGoogleProductList gem_300|month_pass")
        val products = AndroidHost.await("GoCross_RequestProductListSuccessCallBack").split("|").map { JsonParser.parseString(it).asJsonObject }
        assertEquals(listOf("gem_300", "month_pass"), products.map { it["productID"].asString })
        assertEquals(listOf("4.99 USD", "2.99 USD"), products.map { it["amount"].asString + " " + it["currency"].asString })
        // option carries the store's product id, which differs from the game's productID.
        assertEquals("com.solbenor.monthpass", products[1]["option"].asJsonObject["productId"].asString)
        // "||" holds only empty ids, which ends in the failure callback.
        AndroidHost.call("GC_RequestGoogleProductList ||")
        AndroidHost.await("GoCross_RequestProductListFailedCallBack")
    }

    @Test
    fun payByGoogleUnpaidIsCancelledAndTheOrderCleared() {
        initPayment()
        pay("{\"productID\":\"gem_60\"}", null)
        // An unpaid purchase is reported as a cancel with an empty message, and the stored order
        // is removed.
        assertEquals("", AndroidHost.await("GoCross_PayCancelCallBack"))
        assertNull(PreferenceUtils.getString(stored))
    }

    @Test
    fun aPaidPurchaseIsConsumedVerifiedAndItsReceiptGiven() {
        initPayment()
        pay("{\"productID\":\"gem_300\",\"extraData\":\"lv9\"}")
        val receipt = receipt(AndroidHost.await("GoCross_PaySuccessCallBack"))
        val order = verified()
        // The verified order combines the store price, the role from GC_InitPayment and the
        // order's extraData.
        assertEquals(listOf("4.99", "USD", "r1", "Hero", "s1", "Asia", "lv9"),
            fields(order, "payAmount", "payCurrency", "roleID", "roleName", "serverID", "serverName", "extraData"))
        // The receipt ends with the channel order id, product id and role id, for example
        // "|<id>|gem_300|r1".
        assertTrue(receipt, receipt.endsWith("|${order["channelOrderID"].asString}|gem_300|r1"))
        var owned: List<Purchase>? = null
        // A fresh client's INAPP query returning no purchases shows that the purchase was
        // consumed.
        BillingClient.newBuilder(AndroidHost.controller.get()).setListener { _, _ -> }.enablePendingPurchases().build()
            .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, p -> owned = p }
        assertEquals(emptyList<Purchase>(), owned)
        assertNull(PreferenceUtils.getString(stored))
    }

    @Test
    fun aPendingPurchaseFailsAndIsNeverGranted() {
        initPayment()
        pay("{\"productID\":\"gem_60\"}", Purchase.PurchaseState.PENDING)
        assertTrue(AndroidHost.await("GoCross_PayFailedCallBack").startsWith("[GCError = OrderIsPending"))
        // Only requests sent after this mark are checked below.
        val mark = AndroidHost.server.received.size
        pay("{\"productID\":\"gem_300\"}", null)
        // Both failures arrive in an unfixed order, so the text is cut before " , msg" and sorted.
        assertEquals(listOf("GoCross_PayFailedCallBack [GCError = GooglePayFailed", "GoCross_PayFailedCallBack [GCError = OrderIsPending"),
            AndroidHost.settle().map { it[1] + " " + it[2].substringBefore(" , msg") }.sorted())
        // No verify request was sent, so the pending purchase was never granted.
        assertTrue(AndroidHost.server.received.drop(mark).none { it.path.endsWith("/verify/gwallet") })
    }

    @Test
    fun canBuyRefusesWhatPassesTheMonthlyLimitOfTheAgeType() {
        // A non-empty age URL turns on the age limits; finally resets it so later tests see it
        // empty.
        AndroidHost.server.ageTypeURL = "https://example.com/age"
        try {
            AndroidHost.call("GC_InitSDK \$SERVER")
            AndroidHost.await("GoCross_InitCallback")
            AndroidHost.settle()
            account().ageType = 1
            initPayment()
            // Worked limit: gem_60 costs 0.99, and month_pass at 2.99 would bring the month to
            // 3.98, past age type 1's 3.00.
            pay("{\"productID\":\"gem_60\"}")
            AndroidHost.await("GoCross_PaySuccessCallBack")
            pay("{\"productID\":\"month_pass\"}")
            assertEquals("[GCError = HttpFailure , msg = monthly purchase limit 3.00 of age type 1 reached]",
                AndroidHost.await("GoCross_PayFailedCallBack"))
            // The refusal leaves no extra answers and no stored order, and only the first purchase
            // is verified.
            assertEquals(emptyList<Array<String>>(), AndroidHost.settle())
            assertNull(PreferenceUtils.getString(stored))
            assertEquals(1, account().verifiedOrders.size)
        } finally {
            AndroidHost.server.ageTypeURL = ""
        }
    }

    @Test
    fun anOrderLeftFromBeforeIsResumedAtInitPaymentAndGrantedOnce() {
        // An order stored before GC_InitPayment is verified there without any new purchase.
        PreferenceUtils.setString(stored, left)
        initPayment()
        val message = AndroidHost.await("GoCross_PaySuccessCallBack")
        val receipt = receipt(message)
        // The receipt uses the stored order's own role r0, not the role r1 from init.
        assertTrue(receipt, receipt.endsWith("|GPA.1|gem_60|r0"))
        assertEquals(listOf("GPA.1", "tok-1"), fields(verified(), "channelOrderID", "purchaseData"))
        assertNull(PreferenceUtils.getString(stored))
        // The server's answer is lost and the same order is sent again.
        PreferenceUtils.setString(stored, left)
        AndroidHost.call("GC_InitPayment $role")
        // Sending the same order again gives the same message, and the account still has one
        // verified order.
        assertEquals(message, AndroidHost.await("GoCross_PaySuccessCallBack"))
        assertEquals(1, account().verifiedOrders.size)
    }

    @Test
    fun onlyAnOrderWithARoleIdReplacesInitsRole() {
        initPayment()
        // Without a roleID, the order's roleName and serverName are ignored and init's role stays.
        pay("{\"productID\":\"gem_60\",\"roleName\":\"Mage\",\"serverName\":\"EU\"}")
        AndroidHost.await("GoCross_PaySuccessCallBack")
        assertEquals(listOf("r1", "Hero", "s1", "Asia"), fields(verified(), "roleID", "roleName", "serverID", "serverName"))
        // With a roleID, all four role fields are taken from the order.
        pay("{\"productID\":\"gem_60\",\"roleID\":\"r2\",\"roleName\":\"Mage\",\"serverID\":\"s2\",\"serverName\":\"EU\"}")
        AndroidHost.await("GoCross_PaySuccessCallBack")
        assertEquals(listOf("r2", "Mage", "s2", "EU"), fields(verified(), "roleID", "roleName", "serverID", "serverName"))
    }

    @Test
    fun aStoredOrderBlocksANewPurchaseAndIsResumedInstead() {
        initPayment()
        // Stored after GC_InitPayment, so it is met at purchase time instead of at init.
        PreferenceUtils.setString(stored, left)
        val mark = AndroidHost.server.received.size
        pay("{\"productID\":\"gem_300\"}")
        assertEquals(listOf("GoCross_PayFailedCallBack [GCError = OrderIsPending , msg = Google Pay is processing]"),
            AndroidHost.answers().map { it[1] + " " + it[2] })
        val receipt = receipt(AndroidHost.await("GoCross_PaySuccessCallBack"))
        assertTrue(receipt, receipt.endsWith("|GPA.1|gem_60|r0"))
        // No product request after the mark means the new purchase never began.
        assertTrue(AndroidHost.server.received.drop(mark).none { it.path.startsWith("/v1/payment/product") })
    }

    @Test
    fun verifyErrorsKeepTheOrderOnlyWhenTheServerGaveNoAnswer() {
        initPayment()
        try {
            PreferenceUtils.setString(stored, left)
            // The test expects no answer at this address, which yields ServerNoResponse and keeps
            // the order for a later retry.
            GCCore.apiBaseURL = "http://127.0.0.1:1"
            AndroidHost.call("GC_InitPayment $role")
            assertEquals("[GCError = ServerNoResponse , msg = Request Failed]", AndroidHost.await("GoCross_PayFailedCallBack"))
            assertEquals(left, PreferenceUtils.getString(stored))
            // This path does answer, but with an error, which yields HttpFailure and drops the
            // stored order.
            GCCore.apiBaseURL = AndroidHost.serverURL + "/gone"
            AndroidHost.call("GC_InitPayment $role")
            assertTrue(AndroidHost.await("GoCross_PayFailedCallBack").startsWith("[GCError = HttpFailure"))
            assertNull(PreferenceUtils.getString(stored))
        } finally {
            // Restored so later tests reach the fake server again.
            GCCore.apiBaseURL = AndroidHost.serverURL
        }
    }
}
