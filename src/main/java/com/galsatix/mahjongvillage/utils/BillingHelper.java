/*
 * Manages Google Play in-app purchases and subscriptions for the game through an IabHelper2
 * wrapper reached via one static Instance. init registers a fixed product catalog, whose list
 * order gives the integer indices shared with native code, and starts async setup. On success,
 * getInfo queries inventory and onQueryInventoryFinished2 caches product details and formatted
 * prices for the static getters. doBuy launches a purchase flow, and both finished purchases and
 * re-queried inventory go through processAllPurchases. That method checks signatures, grants
 * subscriptions and other non-consumables at once, and passes consumables to consumeAsync, which
 * grants them in onConsumeMultiFinished2. Helper callbacks are moved to the UI thread, and the
 * inventory and purchase handlers end the helper's async operation before returning, because
 * getInfo and doBuyInternal refuse to start while one is in progress.
 */
package com.galsatix.mahjongvillage.utils;

import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.galsatix.mahjongvillage.MyActivity;

import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureSpi;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingHelper {
    private static final String TAG = "MV_Billing";
    private static final boolean TEST = false;
    /**
     * With TRACE false, every log guarded by it is skipped; unguarded Log calls, as in getPrices,
     * TrackPurchase and the subscription getters, still run.
     */
    private static final boolean TRACE = false;

    private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq3rtZZx2/W3GMWELdl2Jlf9KYVj/"
            + "VoV5gDVfyDgzaZrVS3bvCjHRKYIy8kgT8ygmpmpKiQN6/Yg6F80tGl5pYFTqIjxG8t6IW"
            + "I1LUKaNxHyOl8rQvZKUgg7mXRL9kyGPKwC1854dLbPcnWR99NmQ7xF9eCJfeNRmxLQ+HY"
            + "PCD73HrbHh8KiGaQSjMnC/qCvJv5hK8SpyOISpQ7bfrgzO49jQFBaXlodcETM7lb9JmynV"
            + "RcXvuevFCtZe2aXRK0ygaK1q0CJ0ySonP92tZ8+JvBu3zov699JVTfS1vqAQUgNrBufea7"
            + "C5odJa97D5O93bbCBOXLsIz5Z19zXBcXdQUQIDAQAB";

    private static final String SKU_1 = "com.galsatix.mahjongvillage.google.purchase0";
    private static final String SKU_2 = "com.galsatix.mahjongvillage.google.purchase1";
    private static final String SKU_3 = "com.galsatix.mahjongvillage.google.purchase2";
    private static final String SKU_4 = "com.galsatix.mahjongvillage.google.purchase3";
    private static final String SKU_5 = "com.galsatix.mahjongvillage.google.purchase4";
    private static final String SKU_6 = "com.galsatix.mahjongvillage.google.purchase5";
    private static final String SKU_7 = "com.galsatix.mahjongvillage.google.purchase6";
    private static final String SKU_SP = "com.galsatix.mahjongvillage.google.purchasestarter";
    private static final String SKU_PACK_SMALL = "com.galsatix.mahjongvillage.google.purchasesmallpack";
    private static final String SKU_PACK_MEDIUM = "com.galsatix.mahjongvillage.google.purchasemediumpack";
    private static final String SKU_PACK_LARGE = "com.galsatix.mahjongvillage.google.purchaselargepack";
    private static final String SKU_SO = "com.galsatix.mahjongvillage.google.purchasespecial";
    private static final String SKU_SO_BONUSES = "com.galsatix.mahjongvillage.google.purchasespecialbonuses1";
    private static final String SKU_SO_TICKETS1 = "com.galsatix.mahjongvillage.google.purchasespecialtickets1";
    private static final String SKU_SO_TICKETS2 = "com.galsatix.mahjongvillage.google.purchasespecialtickets2";
    private static final String SKU_SO_BONUSES2 = "com.galsatix.mahjongvillage.google.purchasespecialbonuses2";
    private static final String SKU_BUILDER1_PACK = "com.galsatix.mahjongvillage.google.purchasebuilder1";
    private static final String SKU_BUILDER2_PACK = "com.galsatix.mahjongvillage.google.purchasebuilder2";
    private static final String SKU_SUBSCRIPTION_SILVER = "com.galsatix.mahjongvillage.google.subscription1";
    private static final String SKU_SUBSCRIPTION_GOLD = "com.galsatix.mahjongvillage.google.subscription2";
    private static final String SKU_SUBSCRIPTION_ARENA = "com.galsatix.mahjongvillage.google.subscription3";
    /**
     * Subscription ids in silver, gold, arena order; the catalog indices used for subscription bit
     * flags come from skuList order, not from this array.
     */
    public static final String[] SKU_SUBS = new String[]{ SKU_SUBSCRIPTION_SILVER, SKU_SUBSCRIPTION_GOLD, SKU_SUBSCRIPTION_ARENA};

    private static final String SKU_OFFER_ROLL3_2 = "com.galsatix.mahjongvillage.google.purchaseofferroll3_2";
    private static final String SKU_OFFER_ROLL3_4 = "com.galsatix.mahjongvillage.google.purchaseofferroll3_4";
    private static final String SKU_OFFER_ROLL6_1 = "com.galsatix.mahjongvillage.google.purchaseofferroll6_1";
    private static final String SKU_OFFER_ROLL6_3 = "com.galsatix.mahjongvillage.google.purchaseofferroll6_3";
    private static final String SKU_OFFER_ROLL6_6 = "com.galsatix.mahjongvillage.google.purchaseofferroll6_6";
    private static final String SKU_OFFER_ROLL6_12 = "com.galsatix.mahjongvillage.google.purchaseofferroll6_12";
    private static final String SKU_OFFER_PICK13_4 = "com.galsatix.mahjongvillage.google.purchaseofferpick13_4";
    private static final String SKU_OFFER_PICK13_7 = "com.galsatix.mahjongvillage.google.purchaseofferpick13_7";
    private static final String SKU_OFFER_PICK13_10 = "com.galsatix.mahjongvillage.google.purchaseofferpick13_10";
    private static final String SKU_OFFER_PICK13_14 = "com.galsatix.mahjongvillage.google.purchaseofferpick13_14";
    private static final String SKU_OFFER_AFTER_FAIL = "com.galsatix.mahjongvillage.google.purchaseofferafterfail";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * One catalog entry: the product id, whether the purchase is consumed before granting, the
     * fallback price that TrackPurchase reports in USD when the store price can't be parsed, and
     * whether it is a subscription.
     */
    static class BuyInfo
    {
        /**
         * One-time products; subscription is always false through this constructor.
         */
        BuyInfo(String sku, boolean consume, double defaultPrice)
        {
            this.sku = sku;
            this.consume = consume;
            this.defaultPrice = defaultPrice;
            this.subscription = false;
        }

        /**
         * Used for the three subscriptions, which init passes with consume false.
         */
        BuyInfo(String sku, boolean consume, double defaultPrice, boolean subscription)
        {
            this.sku = sku;
            this.consume = consume;
            this.defaultPrice = defaultPrice;
            this.subscription = subscription;
        }

        public String sku;
        public boolean consume;
        public double defaultPrice;

        public boolean subscription;
    }

    /**
     * Singleton set by init and cleared by dispose; every static entry point goes through it and
     * checks it for null first, except handlePurchase.
     */
    private static BillingHelper Instance = null;
    private IabHelper2 mHelper;
    private MyActivity activity;
    /**
     * Set true only by a successful setup and never reset in this class; restore and doBuyInternal
     * do nothing while it is false.
     */
    private boolean billingSetuped;

    /**
     * Value from the most recent doBuyInternal call, 0 before any; passed to cppBuyResult whenever
     * a purchase is granted, including purchases found by an inventory query.
     */
    private int number = 0;

    /**
     * Static so the index getters work without an instance; the order of entries added in init
     * defines the indices exchanged with native code.
     */
    private static List<BuyInfo> skuList = new ArrayList<BuyInfo>();
    /**
     * Formatted store price text by product id; only non-empty strings are stored.
     */
    private static Map<String,String> skuPrices = new HashMap<String,String>();

    private static Map<String,ProductDetails> productDetails = new HashMap<String,ProductDetails>();

    /**
     * Handshake object: the setup callback notifies it and doBuy waits on it when it has to create
     * the helper itself.
     */
    private static final Object myMonitorObject = new Object();

    /**
     * Guards productDetails and skuPrices, which are written by the inventory handler and read by
     * the price, currency and tracking methods.
     */
    private static Object lockObject = new Object();

    /**
     * Order id and product id of the purchase handled most recently; logEvent reads them, so they
     * are set before each logging call.
     */
    public static String LastOrderId;
    public static String LastSku;

    /**
     * Sets Instance, creates the helper, rebuilds the catalog and starts setup; the setup result
     * arrives later in the listener, not before this returns.
     */
    public void init(MyActivity activity)
    {
        Instance = this;
        this.activity = activity;

        // Create the helper, passing it our context and the public key to verify signatures with
        if (TRACE) Log.d(TAG, "Creating IAB helper.");
        // The same public key string is used again by processAllPurchases to build a PublicKey for
        // its own signature checks.
        mHelper = new IabHelper2(activity, base64EncodedPublicKey);

        // some debug logs
        mHelper.setDebugLogging(true);

        // For IabHelper2
        skuList.clear();
        // List order fixes each index: SKU_1 to SKU_7 are 0 to 6, SKU_SO is 7 and SKU_SP is 8.
        // Reordering or inserting entries shifts every index used by getPrices, doBuy,
        // cppBuyResult and the subscription bit flags.
        skuList.add(new BuyInfo(SKU_1, true, 0.99));
        skuList.add(new BuyInfo(SKU_2, true, 1.99));
        skuList.add(new BuyInfo(SKU_3, true, 4.99));
        skuList.add(new BuyInfo(SKU_4, true, 9.99));
        skuList.add(new BuyInfo(SKU_5, true, 19.99));
        skuList.add(new BuyInfo(SKU_6, true, 49.99));
        skuList.add(new BuyInfo(SKU_7, true, 99.99));
        skuList.add(new BuyInfo(SKU_SO, true, 0.99));
        skuList.add(new BuyInfo(SKU_SP, true, 4.99));
        skuList.add(new BuyInfo(SKU_PACK_SMALL, true, 9.99));
        skuList.add(new BuyInfo(SKU_PACK_MEDIUM, true, 19.99));
        skuList.add(new BuyInfo(SKU_PACK_LARGE, true, 29.99));
        skuList.add(new BuyInfo(SKU_SO_BONUSES, true, 0.99));
        skuList.add(new BuyInfo(SKU_SO_TICKETS1, true, 1.99));
        skuList.add(new BuyInfo(SKU_SO_TICKETS2, true, 4.99));
        skuList.add(new BuyInfo(SKU_SO_BONUSES2, true, 4.99));
        skuList.add(new BuyInfo(SKU_BUILDER1_PACK, true, 4.99));
        skuList.add(new BuyInfo(SKU_BUILDER2_PACK, true, 14.99));
        // Subscriptions sit at indices 18, 19 and 20 with consume false. processAllPurchases tests
        // consume before subscription, so one marked consumable would be consumed like a one-time
        // item. The index is also the bit set in subscriptionStatusFlag, e.g. silver sets 1 << 18
        // = 262144.
        skuList.add(new BuyInfo(SKU_SUBSCRIPTION_SILVER, false, 24.99, true));
        skuList.add(new BuyInfo(SKU_SUBSCRIPTION_GOLD, false, 49.99, true));
        skuList.add(new BuyInfo(SKU_SUBSCRIPTION_ARENA, false, 9.99, true));

        // Offer products take indices 21 to 31, giving 32 catalog entries in all.
        skuList.add(new BuyInfo(SKU_OFFER_ROLL3_2, true, 1.99));
        skuList.add(new BuyInfo(SKU_OFFER_ROLL3_4, true, 3.99));
        skuList.add(new BuyInfo(SKU_OFFER_ROLL6_1, true, 0.99));
        skuList.add(new BuyInfo(SKU_OFFER_ROLL6_3, true, 2.99));
        skuList.add(new BuyInfo(SKU_OFFER_ROLL6_6, true, 5.99));
        skuList.add(new BuyInfo(SKU_OFFER_ROLL6_12, true, 11.99));
        skuList.add(new BuyInfo(SKU_OFFER_PICK13_4, true, 3.99));
        skuList.add(new BuyInfo(SKU_OFFER_PICK13_7, true, 6.99));
        skuList.add(new BuyInfo(SKU_OFFER_PICK13_10, true, 9.99));
        skuList.add(new BuyInfo(SKU_OFFER_PICK13_14, true, 13.99));
        skuList.add(new BuyInfo(SKU_OFFER_AFTER_FAIL, true, 1.99));

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.initialize(new IabHelper2.OnIabInitializeFinishedListener() {
            // Runs once setup ends, successful or not; only success sets billingSetuped and
            // triggers the first inventory query.
            public void onIabInitializeFinished(IabResult result) {
                if (TRACE) Log.d(TAG, "Setup finished.");

                if (result.isSuccess()) {
                    billingSetuped = true;
                    if (TRACE) Log.d(TAG, "Setup successful. Querying inventory.");
                    getInfo();
                } else {
                    if (TRACE) Log.d(TAG, "Setup failed. " + result.getMessage());
                }

                // Notifies on both outcomes, so a doBuy call waiting on myMonitorObject resumes
                // whether setup succeeded or failed.
                synchronized(myMonitorObject)
                {
                    myMonitorObject.notify();
                }
            }
        });
    }

    /**
     * Releases the helper and clears Instance, so onResume, restore and inAppOffer become no-ops
     * and the next doBuy builds a new helper; the static catalog and caches stay. If the helper's
     * dispose throws, the exception is swallowed and Instance stays set.
     */
    public static void dispose()
    {
        if(Instance != null)
        {
            try {
                Instance.mHelper.dispose();
                Instance.mHelper = null;
                Instance = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Re-queries inventory on the caller's thread, so any owned purchase goes through
     * processAllPurchases again; unlike restore, it does not check billingSetuped.
     */
    public static void onResume()
    {
        if(Instance == null)
            return;
        if(Instance.mHelper == null)
            return;
        if (TRACE) Log.i(TAG, "GoogleBillingHelper resume");
        Instance.getInfo();
    }

    /**
     * Same re-query as onResume, but only after a successful setup and posted to the UI thread
     * through the current activity.
     */
    public static void restore()
    {
        if (Instance == null)
            return;
        if (!Instance.billingSetuped)
            return;
        if (TRACE) Log.i(TAG, "GoogleBillingHelper restore");
        MyActivity ma = MyActivity.getActivity();
        if (ma == null)
            return;
        ma.runOnUiThread(new Runnable() {
            public void run() {
                Instance.getInfo();
            }
        });
    }

    /**
     * Asks the store for owned purchases and for details of every catalog product. While another
     * helper operation is in progress the call returns at once, so a refresh requested during a
     * purchase or consume is dropped, not queued.
     */
    private void getInfo()
    {
        if(mHelper.isAsyncInProgress())
            return;
        List <String> additionalSkuList = new ArrayList<String>();
        for(BuyInfo buyInfo:skuList)
            additionalSkuList.add(buyInfo.sku);

        // For IabHelper2
        mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper2.QueryInventoryFinishedListener() {
            // The result is handled on the UI thread through the current activity; with no
            // activity available, the result is dropped.
            public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                final MyActivity ma = MyActivity.getActivity();
                if (ma == null) {
                    return;
                }
                ma.runOnUiThread(new Runnable() {
                    public void run() {
                        onQueryInventoryFinished2(result, inv);

                        // A dropped billing connection is reopened after handling, so the next
                        // query or purchase has a live client.
                        if (mHelper != null && !mHelper.isBillingClientConnected()) {
                            mHelper.reconnect();
                        }
                    }
                });
            }
        });
    }

    /**
     * A missing inventory, a missing result or any non-OK response ends the async operation and
     * returns. On OK, owned purchases are processed first, then details and prices are cached for
     * the getters.
     */
    void onQueryInventoryFinished2(IabResult result, final Inventory inv)
    {
        if (mHelper == null)
            return;

        if (inv == null) {
            if (TRACE) Log.i(TAG, "WARNING: onQueryInventoryFinished2() [inv == null]");
            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [inv == null]");
            return;
        }

        if (result == null) {
            if (TRACE) Log.i(TAG, "WARNING: onQueryInventoryFinished2() [result == null]");
            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result == null]");
            return;
        }

        if (result.getResponse() != BillingClient.BillingResponseCode.OK) {
            if (TRACE) Log.i(TAG, "WARNING: onQueryInventoryFinished2() [result != OK]");
            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result != OK]");
            return;
        }

        if (TRACE) Log.i(TAG, "onQueryInventoryFinished2()");

        for (Purchase p:inv.getAllPurchases())
            if (TRACE) Log.d(TAG, "Inv Purchase: " + p.getProducts().get(0) + " consumed=" + p.getPurchaseState());

        if (inv.getAllPurchases().isEmpty())
            if (TRACE) Log.i(TAG, "onQueryInventoryFinished2: No owned purchases available for consumption");

        // For IabHelper2
        processAllPurchases(inv.getAllPurchases());

        // For IabHelper2
        synchronized (lockObject)
        {
            try
            {
                // Entries are only added or overwritten, never removed, so a product absent from a
                // later query keeps its earlier cached details and price.
                int count = skuList.size();
                for (int i = 0; i < count; i++)
                {
                    BuyInfo buyInfo = skuList.get(i);
                    ProductDetails details = inv.getProductDetails(buyInfo.sku);
                    if (details != null)
                    {
                        productDetails.put(buyInfo.sku, details);
                        String price = getProductPrice(details);
                        // Empty price strings are not stored, so getPrices finds null for such a
                        // product and returns an empty string.
                        if (!price.isEmpty())
                            skuPrices.put(buyInfo.sku, price);
                    }
                }
            }
            catch (Exception e)
            {
                // An exception stops the caching loop, so products after the failing one are not
                // refreshed in this round.
                if (TRACE) Log.i(TAG, "onQueryInventoryFinished2: Exception - " + e.getMessage());
            }
        }
        if (TRACE) Log.i(TAG, "QUERY INVENTORY END");
    }

    // For IabHelper2
    public static String getProductPrice(ProductDetails details)
    {
        // Returns the store's localized price text, or an empty string when details or any needed
        // part is missing. One-time products use their single offer. For subscriptions, base plans
        // (null offer id) keep overwriting the result, while the first offer with an id and a
        // pricing phase wins and stops the loop: [base 4.99, offer 0.99] yields 0.99, and [base A,
        // base B] yields B's price.
        if (null == details)
            return "";
        String price = null;
        boolean isSubscription = details.getProductType().equals(BillingClient.ProductType.SUBS);
        String sku = details.getProductId();
        if (TRACE) Log.i(TAG, "detail " + sku);
        if (!isSubscription)
        {
            if (TRACE) Log.i(TAG, "detail " + sku + " not subscription");
            ProductDetails.OneTimePurchaseOfferDetails onePrice = details.getOneTimePurchaseOfferDetails();
            if (null != onePrice)
                price = onePrice.getFormattedPrice();
        }
        else
        {
            if (TRACE) Log.i(TAG, "detail " + sku + " subscription");
            List<ProductDetails.SubscriptionOfferDetails> prices = details.getSubscriptionOfferDetails();
            if (null != prices && !prices.isEmpty())
            {
                int priceCount = prices.size();
                if (TRACE) Log.i(TAG, "detail " + sku + " priceCount " + priceCount);
                for (int i = 0; i < priceCount; i++)
                {
                    ProductDetails.SubscriptionOfferDetails pricePlan = prices.get(i);
                    if (null != pricePlan)
                    {
                        if (TRACE) Log.i(TAG, "detail " + sku + " plan " + pricePlan.getBasePlanId());
                        if (null == pricePlan.getOfferId())
                        {
                            if (TRACE) Log.i(TAG, "detail " + sku + " offer null");
                            ProductDetails.PricingPhases phases = pricePlan.getPricingPhases();
                            if (null != phases)
                            {
                                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                                if (null != phaseList && !phaseList.isEmpty())
                                {
                                    price = phaseList.get(0).getFormattedPrice();
                                    if (TRACE) Log.i(TAG, "detail " + sku + " offer null price = " + price);
                                }
                            }
                        }
                        else
                        {
                            if (TRACE) Log.i(TAG, "detail " + sku + " offer not null: " + pricePlan.getOfferId());
                            ProductDetails.PricingPhases phases = pricePlan.getPricingPhases();
                            if (null != phases)
                            {
                                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                                if (null != phaseList && !phaseList.isEmpty())
                                {
                                    price = phaseList.get(0).getFormattedPrice();
                                    if (TRACE) Log.i(TAG, "detail " + sku + " offer price = " + price);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (null != price)
            return price;
        else
            return "";
    }

    /**
     * Same offer selection as getProductPrice, returning the first phase's amount in micros, where
     * 1,000,000 micros make one currency unit, so 4.99 is 4990000; returns 0 when nothing is
     * found.
     */
    public static long getProductPriceMicros(ProductDetails details)
    {
        if (null == details)
            return 0;
        long price = 0;
        boolean isSubscription = details.getProductType().equals(BillingClient.ProductType.SUBS);
        String sku = details.getProductId();
        if (TRACE) Log.i(TAG, "detail " + sku);
        if (!isSubscription)
        {
            if (TRACE) Log.i(TAG, "detail " + sku + " not subscription");
            ProductDetails.OneTimePurchaseOfferDetails onePrice = details.getOneTimePurchaseOfferDetails();
            if (null != onePrice)
                price = onePrice.getPriceAmountMicros();
        }
        else
        {
            if (TRACE) Log.i(TAG, "detail " + sku + " subscription");
            List<ProductDetails.SubscriptionOfferDetails> prices = details.getSubscriptionOfferDetails();
            if (null != prices && !prices.isEmpty())
            {
                int priceCount = prices.size();
                if (TRACE) Log.i(TAG, "detail " + sku + " priceCount " + priceCount);
                for (int i = 0; i < priceCount; i++)
                {
                    ProductDetails.SubscriptionOfferDetails pricePlan = prices.get(i);
                    if (null != pricePlan)
                    {
                        if (TRACE) Log.i(TAG, "detail " + sku + " plan " + pricePlan.getBasePlanId());
                        if (null == pricePlan.getOfferId())
                        {
                            if (TRACE) Log.i(TAG, "detail " + sku + " offer null");
                            ProductDetails.PricingPhases phases = pricePlan.getPricingPhases();
                            if (null != phases)
                            {
                                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                                if (null != phaseList && !phaseList.isEmpty())
                                {
                                    long p = phaseList.get(0).getPriceAmountMicros();
                                    price = p;
                                    if (TRACE) Log.i(TAG, "detail " + sku + " offer null price = " + price);
                                }
                            }
                        }
                        else
                        {
                            if (TRACE) Log.i(TAG, "detail " + sku + " offer not null: " + pricePlan.getOfferId());
                            ProductDetails.PricingPhases phases = pricePlan.getPricingPhases();
                            if (null != phases)
                            {
                                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                                if (null != phaseList && !phaseList.isEmpty())
                                {
                                    long p = phaseList.get(0).getPriceAmountMicros();
                                    price = p;
                                    if (TRACE) Log.i(TAG, "detail " + sku + " offer price = " + p);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return price;
    }

    /**
     * Same offer selection again, returning the ISO 4217 currency code of the chosen phase, or an
     * empty string when none is found.
     */
    public static String getProductCurrency(ProductDetails details)
    {
        if (null == details)
            return "";
        String currency = null;
        boolean isSubscription = details.getProductType().equals(BillingClient.ProductType.SUBS);
        String sku = details.getProductId();
        if (TRACE) Log.i(TAG, "detail " + sku);
        if (!isSubscription)
        {
            if (TRACE) Log.i(TAG, "detail " + sku + " not subscription");
            ProductDetails.OneTimePurchaseOfferDetails onePrice = details.getOneTimePurchaseOfferDetails();
            if (null != onePrice)
                currency = onePrice.getPriceCurrencyCode();
        }
        else
        {
            if (TRACE) Log.i(TAG, "detail " + sku + " subscription");
            List<ProductDetails.SubscriptionOfferDetails> prices = details.getSubscriptionOfferDetails();
            if (null != prices && !prices.isEmpty())
            {
                int priceCount = prices.size();
                if (TRACE) Log.i(TAG, "detail " + sku + " priceCount " + priceCount);
                for (int i = 0; i < priceCount; i++)
                {
                    ProductDetails.SubscriptionOfferDetails pricePlan = prices.get(i);
                    if (null != pricePlan)
                    {
                        if (TRACE) Log.i(TAG, "detail " + sku + " plan " + pricePlan.getBasePlanId());
                        if (null == pricePlan.getOfferId())
                        {
                            if (TRACE) Log.i(TAG, "detail " + sku + " offer null");
                            ProductDetails.PricingPhases phases = pricePlan.getPricingPhases();
                            if (null != phases)
                            {
                                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                                if (null != phaseList && !phaseList.isEmpty())
                                {
                                    currency = phaseList.get(0).getPriceCurrencyCode();
                                    if (TRACE) Log.i(TAG, "detail " + sku + " offer null currency = " + currency);
                                }
                            }
                        }
                        else
                        {
                            if (TRACE) Log.i(TAG, "detail " + sku + " offer not null: " + pricePlan.getOfferId());
                            ProductDetails.PricingPhases phases = pricePlan.getPricingPhases();
                            if (null != phases)
                            {
                                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                                if (null != phaseList && !phaseList.isEmpty())
                                {
                                    currency = phaseList.get(0).getPriceCurrencyCode();
                                    if (TRACE) Log.i(TAG, "detail " + sku + " offer currency = " + currency);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (null != currency)
            return currency;
        else
            return "";
    }

    /**
     * offer is a skuList index and must be in range, since there is no bounds check here and an
     * out-of-range value throws. Returns an empty string until details for that product have been
     * cached.
     */
    public static String getCurrency(int offer)
    {
        synchronized (lockObject)
        {
            BuyInfo buyInfo = skuList.get(offer);
            ProductDetails details = productDetails.get(buyInfo.sku);
            if (details != null)
            {
                String currency = getProductCurrency(details);
                return currency;
            }
        }
        return "";
    }

    /**
     * Returns the cached formatted price for a catalog index. It returns an empty string when the
     * index is past the end or no price is cached yet; a negative index is not checked and throws.
     */
    public static String getPrices(int offer)
    {
        synchronized (lockObject)
        {
            Log.i(TAG, "getPrices:" + offer);

            if (offer >= skuList.size())
                return "";

            Log.i(TAG, "getPrices:" + skuList.get(offer).sku);
            String price = skuPrices.get(skuList.get(offer).sku);

            if (price == null)
                return "";

            // Three currency symbol code points are replaced with letter forms before returning,
            // the last two both with "Rs".
            price = price.replace((char)8381, '\u0420');
            price = price.replace("\u20a8", "Rs");
            price = price.replace("\u20b9", "Rs");

            Log.i(TAG, "getPrices::" + price);
            return price;
        }
    }

    /**
     * Returns the price in hundredths of the currency unit, or -1 when details aren't cached yet;
     * offer must be in range, as in getCurrency.
     */
    public static long getPriceMicros(int offer)
    {
        synchronized (lockObject)
        {
            ProductDetails details = productDetails.get(skuList.get(offer).sku);
            if (details != null)
            {
                long price = getProductPriceMicros(details);
                // Integer division of micros by 10000 truncates: 4990000 gives 499 and 4995000
                // also gives 499.
                return (price / 10000);
            }
        }
        return -1;
    }

    /**
     * Bounds-checked lookup that returns null for any index outside the catalog; doBuyInternal
     * uses it to ignore bad indices.
     */
    public static BuyInfo getSku(int i)
    {
        if (i < 0 || i >= skuList.size())
            return null;
        return skuList.get(i);
    }

    public static String getSkuString(int i)
    {
        if (i < 0 || i >= skuList.size())
            return null;
        return skuList.get(i).sku;
    }

    /**
     * Linear search by product id; returns -1 when absent, including before init has filled the
     * list.
     */
    public static int getIndex(String sku)
    {
        for (int i = 0; i < skuList.size(); i++)
            if (skuList.get(i).sku.equals(sku))
                return i;
        return -1;
    }

    /**
     * Starts a purchase for a catalog index. With no helper yet, it creates and initializes one,
     * blocks the calling thread up to 10 seconds for setup's notify, then posts doBuyInternal to
     * the UI thread; exceptions there are swallowed.
     */
    public static void doBuy(final int i, int number) {
        if (TRACE) Log.d(TAG, "doBuy:" + i);
        final MyActivity ma = MyActivity.getActivity();
        if (ma == null) {
            if (TRACE) Log.d(TAG, "No activity");
            return;
        }
        if (Instance == null) {
            if (TRACE) Log.d(TAG, "No billing helper");
            Instance = new BillingHelper();

            Instance.init(ma);
            synchronized (myMonitorObject) {
                try {
                    myMonitorObject.wait(10000);
                } catch (InterruptedException e) {
                }
            }
        }
        ma.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Instance.doBuyInternal(i, number);
                } catch (Exception e) {

                }
            }
        });
    }

    // On buy
    public void doBuyInternal(int i, int number)
    {
        // number is stored before the checks below, so it changes even when no purchase is
        // launched; later grants pass the stored value to cppBuyResult.
        if (TRACE) Log.d(TAG, "Launching purchase flow for " + number);

        MyActivity ma = MyActivity.getActivity();
        if (ma == null)
            return;

        this.number = number;

        if(getSku(i) == null)
            return;

        if(!billingSetuped) {
            if (TRACE) Log.d(TAG, "doBuyInternal: No billing helper setup");
            return;
        }

        // A purchase request arriving while a query or consume is running is dropped, not queued.
        if (mHelper.isAsyncInProgress())
            return;

        // details is null if the inventory query hasn't returned this product yet; it is passed to
        // the helper as it is.
        ProductDetails details = productDetails.get(skuList.get(i).sku);

        ma = MyActivity.getActivity();
        if(ma == null)
            return;

        // The BuyInfo subscription flag picks the launch method; both share
        // mPurchaseFinishedListener, so results from either flow go through
        // onIabPurchaseFinished2.
        if (skuList.get(i).subscription) {
            mHelper.launchSubscriptionPurchaseFlow(ma, details, RC_REQUEST,
                    mPurchaseFinishedListener, developerPayload);
        } else {
            mHelper.launchPurchaseFlow(ma, details, RC_REQUEST,
                    mPurchaseFinishedListener, developerPayload);
        }
    }

    // Starts consumption of a single purchase
    public static void handlePurchase(Purchase p) {
        // Consumes one purchase through the static Instance, which must already exist; the grant
        // then happens in onConsumeMultiFinished2, as for any consumable.
        if (TRACE) Log.d(TAG, "GoogleBillingHelper backgroundHandlePurchase");
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(p);
        Instance.mHelper.consumeAsync(purchases, Instance.mConsumeMultiFinishedListener);

    }

    /**
     * Decides for each purchase whether to consume, acknowledge or reject it. A purchase is
     * skipped if it fails either signature check, has a product id not in the catalog, or is not
     * in the PURCHASED state. Consumables are only queued here and granted after consumption;
     * subscriptions and other non-consumables are granted at once through cppBuyResult.
     */
    private void processAllPurchases(final List<Purchase> purchases) {
        List<Purchase> purchasesAck = new ArrayList<>();
        List<Purchase> purchasesCon = new ArrayList<>();
        // Per-purchase codes: OK, ERROR for null entries, -1003 for failed verification or grant,
        // -1008 for an unknown product, ITEM_NOT_OWNED for unfinished purchases.
        List <Integer> results = new ArrayList<Integer>();
        if (purchases == null) {
            results.add(BillingClient.BillingResponseCode.ERROR);
        } else {
            for (final Purchase p:purchases) {
                if (p == null)
                {
                    results.add(BillingClient.BillingResponseCode.ERROR);
                    continue;
                }
                // Only the first product id of a purchase is used throughout; both static fields
                // are set before logEvent, which reads them.
                LastOrderId = p.getOrderId();
                LastSku = p.getProducts().get(0);

                logEvent("PurchaseProcess");

                if (TRACE)
                {
                    Log.d(TAG, "processAllPurchases:");
                    Log.d(TAG, "   orderid:" + LastOrderId);
                    Log.d(TAG, "   sku:" + LastSku);
                    Log.d(TAG, "   state:" + p.getPurchaseState());
                    Log.d(TAG, "   acknowledged:" + p.isAcknowledged());
                    Log.d(TAG, "   package:" + p.getPackageName());
                }

                // Both verifiers must accept the purchase JSON against its signature; if either
                // fails, FAKE_BUY is logged and nothing is granted or queued.
                PublicKey pkey = Security.generatePublicKey(base64EncodedPublicKey);
                boolean verifyResult1 = verify1(pkey, p.getOriginalJson(), p.getSignature());
                boolean verifyResult2 = verify2(pkey, p.getOriginalJson(), p.getSignature());
                if (!verifyResult1 || !verifyResult2)
                {
                    logFakeBuy(false, p);
                    if (TRACE) Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                    results.add(-1003);
                    continue;
                }

                // The catalog entry for the product picks the branch below, so a product id
                // missing from skuList is rejected here.
                int skuIndex = getIndex(p.getProducts().get(0));
                if (skuIndex < 0)
                {
                    if (TRACE) Log.e(TAG, "Error purchasing. Packet not found.");
                    results.add(-1008);
                    continue;
                }

                boolean needConsume = skuList.get(skuIndex).consume;
                boolean isSubscription = skuList.get(skuIndex).subscription;

                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    // A consumable is not granted yet; the grant waits for a successful consume
                    // result in onConsumeMultiFinished2.
                    if (needConsume) {
                        purchasesCon.add(p);
                        if (TRACE) Log.d(TAG, "Purchase is consumable. Starting consumption.");
                        results.add(BillingClient.BillingResponseCode.OK);
                    } else if (isSubscription) {
                        if (!MyActivity.cppBuyResult(getIndex(p.getProducts().get(0)), number, p.getOriginalJson(), p.getSignature(), p.getOrderId()))
                        {
                            if (TRACE) Log.e(TAG, "Error purchasing. Could not provide in app.");
                            results.add(-1003);
                            continue;
                        }
                        if (p.getProducts().get(0).equals(SKU_SUBSCRIPTION_SILVER))
                        {
                            Log.i(TAG, "GoogleBillingHelper subscription silver");
                            subscriptionStatusFlag |= 1 << getIndex(p.getProducts().get(0));
                            MyActivity.javaSendSubscription();
                        }
                        else if (p.getProducts().get(0).equals(SKU_SUBSCRIPTION_GOLD))
                        {
                            Log.i(TAG, "GoogleBillingHelper subscription gold");
                            subscriptionStatusFlag |= 1 << getIndex(p.getProducts().get(0));
                            MyActivity.javaSendSubscription();
                        }
                        else if (p.getProducts().get(0).equals(SKU_SUBSCRIPTION_ARENA))
                        {
                            Log.i(TAG, "GoogleBillingHelper subscription arena");
                            subscriptionStatusFlag |= 1 << getIndex(p.getProducts().get(0));
                            MyActivity.javaSendSubscription();
                        }

                        // Only unacknowledged purchases are queued, so a re-queried purchase that
                        // was already acknowledged is not acknowledged again.
                        if (!p.isAcknowledged())
                        {
                            purchasesAck.add(p);
                            if (TRACE) Log.d(TAG, "Starting acknowledging purchase.");
                        }
                        results.add(BillingClient.BillingResponseCode.OK);
                    } else {
                        // A non-consumable one-time product: a refused grant logs FAKE_BUY_C and
                        // rejects it; otherwise it is acknowledged if needed and its revenue
                        // tracked.
                        if (!MyActivity.cppBuyResult(getIndex(p.getProducts().get(0)), number, p.getOriginalJson(), p.getSignature(), p.getOrderId()))
                        {
                            logFakeBuy(true, p);
                            if (TRACE) Log.e(TAG, "Error purchasing. Could not provide in app.");
                            results.add(-1003);
                            continue;
                        }
                        if (!p.isAcknowledged())
                        {
                            purchasesAck.add(p);
                            if (TRACE) Log.d(TAG, "Starting acknowledging purchase.");
                        }
                        TrackPurchase(p);
                        if (TRACE) Log.d(TAG, "Purchase successful.");
                        results.add(BillingClient.BillingResponseCode.OK);
                    }
                }
                else
                {
                    if (TRACE) Log.d(TAG, "Purchase however is NOT FINISHED:" + p.getPurchaseState());
                    results.add(BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                }
            }
        }

        // Ends the async operation, then starts one consumeAsync call for both queued lists, whose
        // results reach mConsumeMultiFinishedListener. When both lists are empty, no call is made.
        if(mHelper != null) {
            mHelper.flagEndAsyncPublic("processAllPurchases()");
            if(!purchasesCon.isEmpty() || !purchasesAck.isEmpty())
                mHelper.consumeAsync(purchasesCon, purchasesAck, mConsumeMultiFinishedListener);
        }
    }

    /**
     * Logs FAKE_BUY when signature verification failed, or FAKE_BUY_C when it passed but native
     * code refused the grant, with the product id and the purchase's string form.
     */
    private void logFakeBuy(boolean cpp_processed, Purchase p)
    {
        String event = "FAKE_BUY";
        if (cpp_processed)
            event += "_C";
        MyActivity.logEventParam(event,  p.getProducts().get(0), p.toString());
    }

    // Callback for when a purchase is finished
    IabHelper2.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper2.OnIabPurchaseFinishedListener() {
        // Purchase results are handled on the UI thread, after which the billing client is
        // reconnected if its connection dropped.
        public void onIabPurchaseFinished(final IabResult result, final List<Purchase> purchases)
        {
            final MyActivity ma = MyActivity.getActivity();
            if (ma == null)
                return;
            ma.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    onIabPurchaseFinished2(result, purchases);

                    if (!mHelper.isBillingClientConnected())
                    {
                        mHelper.reconnect();
                    }
                }
            });
        }
    };

    public static void logEvent(String event)
    {
        logEvent(event, null);
    }

    /**
     * Reports the event with the static LastSku and LastOrderId, so callers set those fields
     * first, as processAllPurchases and onConsumeMultiFinished2 do. Any exception is caught and
     * only traced.
     */
    public static void logEvent(String event, Map<String, String> data)
    {
        try
        {
            if (null == data)
                data = new HashMap<String, String>();
            data.put("OrderId", LastOrderId);
            data.put("Sku", LastSku);

            MyActivity.logEventParam(event, LastSku, LastOrderId);
        }
        catch (Exception e)
        {
            if (TRACE) Log.e(TAG, "logEvent() exception: " + e.getMessage());
        }
    }

    // For IabHelper2
    void onIabPurchaseFinished2(IabResult result, final List<Purchase> purchases)
    {
        // A failed result ends the async operation, and a user cancellation also logs CancelBuy. A
        // null list, or one holding only nulls, ends it too; other lists go to
        // processAllPurchases, which handles null entries one by one.
        if (result.isFailure()) {
            if (result.getResponse() == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (TRACE) Log.d(TAG, "Purchase canceled by user.");
                MyActivity.logEventParam("CancelBuy", "0", "0");
            }
            else
            {
                if (TRACE) Log.d(TAG, "Error purchasing: " + result.getResponse());
            }
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [result isFailure]");
            return;
        }

        if (purchases == null) {
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [list == null]");
            return;
        }

        // empty stays true only when no element is non-null, e.g. for [null, null] or an empty
        // list.
        boolean empty = true;
        for (Purchase purchase : purchases) {
            if (null == purchase) {
                continue;
            }
            empty = false;
        }
        if (empty) {
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [purchases emptyError]");
            return;
        }

        processAllPurchases(purchases);
    }

    // Called when consumption is complete
    IabHelper2.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper2.OnConsumeMultiFinishedListener() {
        // Consume and acknowledge results are handled on the UI thread, then the connection is
        // checked, as in the purchase listener.
        public void onConsumeMultiFinished(final List<Purchase> purchasesCon, final List<IabResult> resultsCon,
                                           final List<Purchase> purchasesAck, final List<IabResult> resultsAck) {
            final MyActivity ma = MyActivity.getActivity();
            if (ma == null)
                return;
            ma.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    onConsumeMultiFinished2(purchasesCon, resultsCon, purchasesAck, resultsAck);

                    if (!mHelper.isBillingClientConnected())
                    {
                        mHelper.reconnect();
                    }
                }
            });
        }
    };

    /**
     * Pairs each consumed purchase with the result at the same index, and a purchase with no
     * matching result counts as ERROR. Only a successful consume grants the item through
     * cppBuyResult with the stored number and tracks revenue; a refused grant logs FAKE_BUY_C.
     * Acknowledgement results are paired the same way but only turned into codes.
     */
    void onConsumeMultiFinished2(final List<Purchase> purchasesCon, final List<IabResult> resultsCon,
                                 final List<Purchase> purchasesAck, final List<IabResult> resultsAck)
    {
        int countCon = purchasesCon.size();
        int countResultsCon = resultsCon.size();
        int countAck = purchasesAck.size();
        int countResultsAck = resultsAck.size();

        List<Integer> results = new ArrayList<>();

        for (int i = 0; i < countCon; i++) {
            if (i >= countResultsCon) {
                results.add(BillingClient.BillingResponseCode.ERROR);
                continue;
            }
            Purchase purchase = purchasesCon.get(i);
            IabResult result = resultsCon.get(i);
            if (purchase == null)
            {
                results.add(-1008);
                continue;
            }
            // Set per purchase, so the logEvent call at the end of this iteration carries this
            // purchase's ids.
            LastOrderId = purchase.getOrderId();
            LastSku = purchase.getProducts().get(0);

            if (result.isSuccess())
            {
                if (!MyActivity.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature(), purchase.getOrderId()))
                {
                    logFakeBuy(true, purchase);
                    results.add(-1003);
                }
                else
                {
                    TrackPurchase(purchase);
                    results.add(BillingClient.BillingResponseCode.OK);
                }
            }
            else
            {
                results.add(result.getResponse());
            }
            // Logs after every paired purchase, choosing the event name by consume success only,
            // not by whether the grant was accepted.
            logEvent(result.isSuccess() ? "PurchaseConsumeFinish" : "PurchaseConsumeError");
        }

        List<Integer> resultsEach = new ArrayList<>();

        for (int i = 0; i < countAck; i++) {
            if (i >= countResultsAck) {
                resultsEach.add(BillingClient.BillingResponseCode.ERROR);
                continue;
            }
            Purchase purchase = purchasesAck.get(i);
            IabResult result = resultsAck.get(i);
            if (purchase == null) {
                resultsEach.add(-1008);
                continue;
            }
            if (result.isSuccess()) {
                resultsEach.add(BillingClient.BillingResponseCode.OK);
            } else {
                resultsEach.add(result.getResponse());
            }
        }


    }

    // For IabHelper2
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true whenever a helper exists, without looking at the request code, result code
        // or intent; false before init or after dispose.
        if (Instance != null && Instance.mHelper != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Shared by both verifiers, so they hash and check the same way.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Hashes the signed data with SHA1withRSA and checks the Base64 signature through
     * engineVerify, called by reflection on the Signature object. Any exception, such as malformed
     * Base64, a reflection error or a null argument, returns false.
     */
    public static boolean verify1(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature signature2 = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature2.initVerify(publicKey);
            // getBytes uses the platform default charset, UTF-8 on Android, and both verifiers
            // encode the data the same way.
            signature2.update(signedData.getBytes());
            // calls the provider's verification directly, bypassing Signature.verify
            Method m = SignatureSpi.class.getDeclaredMethod("engineVerify", byte[].class);
            m.setAccessible(true);
            byte[] data = Base64.decode(signature);
            Boolean retobj = (Boolean) m.invoke(signature2, data);
            boolean res = retobj.booleanValue();
            boolean result = res ? true : false;
            return result;
        } catch (Exception e) {
            if (TRACE) Log.d(TAG, "GoogleBillingHelper billing sign verify failed: " + e);
        }
        return false;
    }

    /**
     * Same check through the public Signature.verify; processAllPurchases accepts a purchase only
     * when this and verify1 both return true.
     */
    public static boolean verify2(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature signature2 = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature2.initVerify(publicKey);
            signature2.update(signedData.getBytes());
            byte[] data = Base64.decode(signature);
            boolean result = signature2.verify(data) ? true : false;
            return result;
        } catch (Exception e) {
            if (TRACE) Log.d(TAG, "GoogleBillingHelper billing sign verify failed: " + e);
        }
        return false;
    }

    /**
     * Looks up the catalog's fallback price by product id and returns 0 for an unknown one;
     * TrackPurchase reports it in USD when the store price can't be parsed.
     */
    public static double getDefaultPrice(String sku)
    {
        for(BuyInfo info:skuList)
            if(info.sku.equals(sku)) {
                return info.defaultPrice;
            }
        return 0;
    }

    /**
     * Reports a purchase's revenue to the analytics SDKs. The price comes from parsing the
     * localized price text; if that fails, the currency falls back to USD and the price to the
     * catalog default. Missing details and subscriptions both reach that fallback, since neither
     * has one-time offer details to read.
     */
    public static void TrackPurchase(Purchase purchase)
    {
        Log.i(TAG, "TrackPurchase");

        String purchaseId = purchase.getProducts().get(0);
        String purchaseCurrency = "USD";
        double purchasePrice = 0.0;
        ProductDetails details = null;
        synchronized (lockObject) {
            details = productDetails.get(purchaseId);
        }

        {
            try {
                // Converts micros to units, e.g. 4990000 / 1E6 = 4.99; any exception, such as from
                // missing details, is logged and tracking continues.
                purchasePrice = (double)details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / (double)1E6;
                String detailsCurrency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                if (TRACE) Log.i(TAG, "TrackPurchase details: " + purchaseId + " price=" + purchasePrice + ", currency=" + detailsCurrency);
            } catch (Exception e) {
                Log.e(TAG, "TrackPurchase() exception: price = " + purchasePrice + ", currency = " + purchaseCurrency + ".", e);
            }
        }

        try {
            String price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
            String localCurrencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
            // Strips the device locale's currency symbol, then parses the rest as a number in that
            // locale: with a US locale "$4.99" becomes "4.99" and parses to 4.99. Text starting
            // with some other symbol makes parse throw, which leads to the fallback.
            price = price.replace(localCurrencySymbol, "");
            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
            Number number = format.parse(price);
            purchasePrice = number.floatValue();
            purchaseCurrency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

            if (TRACE) Log.i(TAG, "TrackPurchase CalcPrice = " + price + ", sku = " + purchaseId + ", price = " + purchasePrice + ", currency = " + purchaseCurrency);
        } catch (Exception e) {
            if (TRACE) Log.e(TAG, "TrackPurchase() exception: price = " + purchasePrice + ", currency = " + purchaseCurrency + ".", e);
            // Fallback pair: USD with the catalog's defaultPrice, e.g. 4.99 for SKU_3.
            purchaseCurrency = "USD";
            purchasePrice = getDefaultPrice(purchaseId);
        }

        // The analytics hit built from these objects is only turned into a string for the log
        // below.
        Product product = new Product()
                .setId(purchaseId)
                .setPrice(purchasePrice)
                .setQuantity(1);

        if (details != null)
            product = product.setName(details.getTitle());

        ProductAction action = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(purchase.getOrderId());


        HitBuilders.EventBuilder builder =
            new HitBuilders.EventBuilder()
                .setCategory("Purchase")
                .setAction("Consume")
                .addProduct(product)
                .setProductAction(action);

        String msg = builder.build().toString();

        Log.i(TAG, "TrackPurchase: " + msg);

        String purchaseName = details != null ? details.getTitle() : null;
        final String logToken =	purchase.getOrderId();
        // The same product id, currency and price go to each analytics call; the Adjust event,
        // with its fixed token and the order id, is skipped when MyActivity.nativeIsDebug()
        // returns true.
        MyActivity.sendAppsFlyerRevenue(purchaseId, "product", purchaseCurrency, purchasePrice);
        if (!MyActivity.nativeIsDebug())
        {
            AdjustEvent adjustEvent = new AdjustEvent("5ok7mo");
            adjustEvent.setRevenue(purchasePrice, purchaseCurrency);
            adjustEvent.setOrderId(purchase.getOrderId());

            Adjust.trackEvent(adjustEvent);
        }
        DTDAnalytics.INSTANCE.realCurrencyPayment(purchase.getOrderId(), purchasePrice, purchaseId, purchaseCurrency);
    }

    /**
     * Returns 2 for gold, 1 for silver and 0 otherwise. Silver is tested last, so with both bits
     * set the result is 1; the arena subscription does not affect it.
     */
    public static int getSubscriptionStatus() {
        int ret = 0;
        if (isSubscriptionActive(getIndex(SKU_SUBSCRIPTION_GOLD)))
            ret = 2;
        if (isSubscriptionActive(getIndex(SKU_SUBSCRIPTION_SILVER)))
            ret = 1;
        Log.i(TAG, "getSubscriptionStatus: " + ret);
        return ret;
    }

    /**
     * True only while both Instance and its helper exist, i.e. after init and before dispose.
     */
    public static boolean isInit() {
        if (Instance == null || Instance.mHelper == null)
            return false;
        return true;
    }

    public static boolean isSubscriptionActive(int n) {
        // n is a catalog index, e.g. 19 for gold. Java masks int shift counts to five bits, so n =
        // -1 tests bit 31, which processAllPurchases never sets because it rejects negative
        // indices first.
        boolean ret = (subscriptionStatusFlag & (1 << n)) != 0;
        Log.i(TAG, "isSubscriptionActive(" + n + ") = " + ret);
        return ret;
    }

    // For IabHelper2
    public static void inAppOffer()
    {
        // Forwards to the helper only while one exists; otherwise nothing happens.
        if (null != Instance && null != Instance.mHelper)
        {
            Instance.mHelper.inAppOffer();
        }
    }

    /**
     * Bit set of granted subscriptions keyed by catalog index; bits are only ORed in by
     * processAllPurchases, none is cleared in this class, and it starts at 0.
     */
    static int subscriptionStatusFlag = 0;

    /**
     * Passed unchanged to both purchase-flow launches in doBuyInternal.
     */
    private String developerPayload = "kdlf'sfswgdsdg12`eadawd";
}
