// Stand-in for Google Play Billing: a client of a store that sells server.Catalog and answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import server.Catalog;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener and checks nothing; Play Billing's build throws
         * IllegalArgumentException when no purchases-updated listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // Store state for the whole process: unconsumed purchases by token, and the test-set answer of the next flow.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Integer nextState;
    private static final Random random = new Random();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Makes the next launchBillingFlow end with one purchase in this state (Purchase.PurchaseState.PURCHASED or PENDING). */
    public static synchronized void nextPurchaseAnswer(int purchaseState) {
        nextState = purchaseState;
    }

    /** Forgets all kept purchases and the next answer: the store answers unpaid again. */
    public static synchronized void reset() {
        owned.clear();
        nextState = null;
    }

    /**
     * Answers OK at once on the calling thread with no service connection and never calls
     * onBillingServiceDisconnected, while Play Billing answers asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * Calls back synchronously on the calling thread, unlike Play Billing's asynchronous query.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            Catalog.Item item = Catalog.byChannelProductID(product.productId);
            if (item != null && ProductType.INAPP.equals(product.productType)) details.add(new ProductDetails(item));
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * Calls back synchronously on the calling thread, unlike Play Billing.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = ProductType.INAPP.equals(params.productType)
                    ? new ArrayList<>(owned.values()) : new ArrayList<>();
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    /**
     * Ignores the activity and shows no purchase screen: the outcome comes only from
     * nextPurchaseAnswer, otherwise USER_CANCELED, and only the first product is bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final BillingResult result;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (nextState == null) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
                purchases = null;
            } else {
                String orderId = String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                        random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
                Purchase purchase = new Purchase(orderId, productId, nextState, UUID.randomUUID().toString());
                owned.put(purchase.getPurchaseToken(), purchase);
                nextState = null;
                result = new BillingResult(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(purchase);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    // Only a paid purchase can be consumed; a pending one stays kept and unpaid.
    static synchronized BillingResult consume(String purchaseToken) {
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null)
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Purchase is not paid");
        owned.remove(purchaseToken);
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
