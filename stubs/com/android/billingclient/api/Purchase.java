// Stand-in for Google Play Billing: one purchase kept by the store until it is consumed.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    /**
     * Play Billing also defines UNSPECIFIED_STATE as 0, absent here.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String orderId;
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;

    Purchase(String orderId, String productId, int purchaseState, String purchaseToken) {
        this.orderId = orderId;
        this.products = Collections.singletonList(productId);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", products=" + products + ", purchaseState=" + purchaseState
                + ", purchaseToken=" + purchaseToken + "}";
    }
}
