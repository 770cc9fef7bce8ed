// Stand-in for Play Billing product details, as a test's catalogue sets them: an in-app product has
// a one-time offer, a subscription one base plan with one pricing phase, both at the given price.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final PricingPhase price;

    public ProductDetails(String productId, String productType, String title,
                          String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.price = new PricingPhase(formattedPrice, priceAmountMicros, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return productType.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails(price) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return productType.equals(BillingClient.ProductType.SUBS)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId, price)) : null;
    }

    public static class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static class OneTimePurchaseOfferDetails extends PricingPhase {
        OneTimePurchaseOfferDetails(PricingPhase price) {
            super(price.formattedPrice, price.priceAmountMicros, price.priceCurrencyCode);
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String productId;
        private final PricingPhase price;

        SubscriptionOfferDetails(String productId, PricingPhase price) {
            this.productId = productId;
            this.price = price;
        }

        /**
         * A fixed id, unlike Play, which returns the base plan id configured for the product.
         */
        public String getBasePlanId() {
            return "base";
        }

        public String getOfferId() {
            return null;
        }

        /**
         * A token built from the product id, unlike the opaque offer tokens that Play issues.
         */
        public String getOfferToken() {
            return productId + ".base";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(Collections.singletonList(price));
        }
    }
}
