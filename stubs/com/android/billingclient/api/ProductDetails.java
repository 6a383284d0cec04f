// Stand-in for Google Play Billing: a one-time product of the store, made from a server.Catalog item.
package com.android.billingclient.api;

import server.Catalog;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(Catalog.Item item) {
        productId = item.channelProductID;
        oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(item.priceMicros, item.currency);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Never null here, since every stub product is a one-time item; Play Billing returns null for
     * subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", priceAmountMicros=" + oneTimePurchaseOfferDetails.priceAmountMicros
                + ", priceCurrencyCode=" + oneTimePurchaseOfferDetails.priceCurrencyCode + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
