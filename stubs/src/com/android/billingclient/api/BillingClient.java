// Stand-in for the Play Billing client. It answers unpaid: setup succeeds, there is no product
// catalogue and no owned purchase, and a purchase flow ends USER_CANCELED, unless a test's own call
// sets a catalogue, owned purchases or the result of the next flow. Setup and flow results arrive on
// the main looper; queries, consume and acknowledge answer at once on the calling thread. Consume and
// acknowledge succeed for the purchases it holds (owned, or bought in a flow).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, although Play Billing's builder requires this call before build().
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without checking that a listener was set or that pending purchases were enabled,
         * unlike Play Billing, whose build() throws in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static int nextFlowCode = BillingResponseCode.USER_CANCELED;
    private static List<Purchase> nextFlowPurchases = null;
    /** The product ids of the purchase flows launched, in order. */
    public static final List<String> flows = new ArrayList<>();

    public static synchronized void setCatalogue(ProductDetails... details) {
        catalogue.clear();
        catalogue.addAll(Arrays.asList(details));
    }

    public static synchronized void setOwnedPurchases(String productType, Purchase... purchases) {
        owned.put(productType, new ArrayList<>(Arrays.asList(purchases)));
    }

    /** The next flow ends with this code, and with these purchases when the code is OK. */
    public static synchronized void setNextFlowResult(int responseCode, Purchase... purchases) {
        nextFlowCode = responseCode;
        nextFlowPurchases = Arrays.asList(purchases);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK for every feature, whether or not the client is connected, unlike Play Billing,
     * which reports unsupported features.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * This query and the product query answer without checking isReady, so they succeed before
     * setup or after endConnection, where Play Billing would report a disconnected service.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            List<Purchase> ofType = owned.get(params.productType);
            purchases = ofType == null ? new ArrayList<Purchase>() : new ArrayList<>(ofType);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                for (ProductDetails details : catalogue) {
                    if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * The activity is ignored, no screen is shown, and the connection is not checked.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final ProductDetails details = params.productDetailsParams.get(0).productDetails;
        final int code;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            flows.add(details == null ? null : details.getProductId());
            code = nextFlowCode;
            purchases = code == BillingResponseCode.OK ? nextFlowPurchases : null;
            nextFlowCode = BillingResponseCode.USER_CANCELED;
            nextFlowPurchases = null;
            if (purchases != null && details != null) {
                if (!owned.containsKey(details.getProductType())) {
                    owned.put(details.getProductType(), new ArrayList<Purchase>());
                }
                owned.get(details.getProductType()).addAll(purchases);
            }
        }
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(code), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = held(params.purchaseToken);
        synchronized (BillingClient.class) {
            for (List<Purchase> purchases : owned.values()) {
                purchases.remove(purchase);
            }
        }
        responseListener.onConsumeResponse(result(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(result(held(params.purchaseToken)));
    }

    private static synchronized Purchase held(String token) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(Purchase purchase) {
        return new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }
}
