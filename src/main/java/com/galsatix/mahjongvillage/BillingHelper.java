/*
 * Wraps in-app billing for the game behind static entry points. A single instance, kept in
 * Instance, owns the IabHelper and starts its setup. On success it queries inventory for the fixed
 * product list, which fills the price caches and replays owned purchases. A purchase flows from
 * doBuy through launchPurchaseFlow to the purchase listener. processPurchase then checks the
 * signature twice, consumes consumable items and reports the result to the native side through
 * MyActivity.cppBuyResult before analytics tracking. The two maps are read and written under
 * lockObject, and setup completion is signalled on myMonitorObject to a waiting doBuy.
 */
package com.galsatix.mahjongvillage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.galsatix.mahjongvillage.utils.Base64;
import com.galsatix.mahjongvillage.utils.IabHelper;
import com.galsatix.mahjongvillage.utils.IabResult;
import com.galsatix.mahjongvillage.utils.Inventory;
import com.galsatix.mahjongvillage.utils.Purchase;
import com.galsatix.mahjongvillage.utils.Security;
import com.galsatix.mahjongvillage.utils.SkuDetails;

import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureSpi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
    /**
     * Request code passed to launchPurchaseFlow; activity results carrying it must be forwarded to
     * handleActivityResult so IabHelper can finish the flow.
     */
    static final int RC_REQUEST = 10001;
    private static final String TAG = "MV_Billing";
    private static final boolean TEST = false;

    // SKUs for our products
    private static final String SKU_1 = "com.galsatix.mahjongvillage.google.purchase0";
    private static final String SKU_2 = "com.galsatix.mahjongvillage.google.purchase1";
    private static final String SKU_3 = "com.galsatix.mahjongvillage.google.purchase2";
    private static final String SKU_4 = "com.galsatix.mahjongvillage.google.purchase3";
    private static final String SKU_5 = "com.galsatix.mahjongvillage.google.purchase4";
    private static final String SKU_6 = "com.galsatix.mahjongvillage.google.purchase5";
    private static final String SKU_7 = "com.galsatix.mahjongvillage.google.purchase6";
    private static final String SKU_SO = "com.galsatix.mahjongvillage.google.purchasespecial";
    private static final String SKU_SP = "com.galsatix.mahjongvillage.google.purchasestarter";
    private static final String SKU_PACK_SMALL = "com.galsatix.mahjongvillage.google.purchasesmallpack";
    private static final String SKU_PACK_MEDIUM = "com.galsatix.mahjongvillage.google.purchasemediumpack";
    private static final String SKU_PACK_LARGE = "com.galsatix.mahjongvillage.google.purchaselargepack";
    private static final String SKU_SO_BONUSES = "com.galsatix.mahjongvillage.google.purchasespecialbonuses1";
    private static final String SKU_SO_TICKETS1 = "com.galsatix.mahjongvillage.google.purchasespecialtickets1";
    private static final String SKU_SO_TICKETS2 = "com.galsatix.mahjongvillage.google.purchasespecialtickets2";
    private static final String SKU_SO_BONUSES2 = "com.galsatix.mahjongvillage.google.purchasespecialbonuses2";
    private static final String SKU_BUILDER1_PACK = "com.galsatix.mahjongvillage.google.purchasebuilder1";
    private static final String SKU_BUILDER2_PACK = "com.galsatix.mahjongvillage.google.purchasebuilder2";


    /**
     * Set by init and cleared by dispose; most static entry points check it for null and do
     * nothing until init has run.
     */
    private static BillingHelper Instance = null;
    private IabHelper mHelper;

    /**
     * Becomes true only in a successful setup callback; restore and doBuyInternal do nothing until
     * it is set.
     */
    private boolean billingSetuped;
    /**
     * Last order id and SKU seen in a purchase or consume callback; logEvent attaches them to
     * every event it sends.
     */
    public static String LastOrderId;
    public static String LastSku;


    /**
     * Given to IabHelper and rebuilt into a PublicKey by processPurchase to check purchase
     * signatures.
     */
    private static final String base64EncodedPublicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq3rtZZx2/W3GMWELdl2Jlf9KYVj/VoV5gDVfyDgzaZrVS3bvCjHRKYIy8kgT8ygmpmpKiQN6/Yg6F80tGl5pYFTqIjxG8t6IWI1LUKaNxHyOl8rQvZKUgg7mXRL9kyGPKwC1854dLbPcnWR99NmQ7xF9eCJfeNRmxLQ+HYPCD73HrbHh8KiGaQSjMnC/qCvJv5hK8SpyOISpQ7bfrgzO49jQFBaXlodcETM7lb9JmynVRcXvuevFCtZe2aXRK0ygaK1q0CJ0ySonP92tZ8+JvBu3zov699JVTfS1vqAQUgNrBufea7C5odJa97D5O93bbCBOXLsIz5Z19zXBcXdQUQIDAQAB";


    /**
     * The product list is rebuilt here, and its order defines the indices used by getPrices,
     * getSku and doBuy: index 0 is SKU_1 and index 7 is SKU_SO, so reordering these lines changes
     * which product a given index buys.
     */
    public void init(Activity activity) {
        Log.i(TAG, "GoogleBillingHelper init");
        Instance = this;
        this.activity = activity;

        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        //---------------------------add products from google play------------------------------
        skuList.clear();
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

        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous; whatever the outcome, the listener notifies myMonitorObject, so a
        // doBuy waiting for setup resumes instead of waiting the full ten seconds.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished: " + result);

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                } else {
                    billingSetuped = true;
                    getInfo();
                }

                synchronized (myMonitorObject) {
                    myMonitorObject.notify();
                }
            }
        });
    }

    /**
     * Drops the helper and the instance so the next doBuy creates and sets up a fresh one; if the
     * helper throws, the exception is logged and Instance stays set.
     */
    public static void dispose() {
        if (Instance != null) {
            try {
                Instance.mHelper.dispose();
                Instance.mHelper = null;
                Instance = null;
            } catch (Exception e) {
                Log.e(TAG, "failed dispose", e);
            }
        }
    }

    /**
     * Clears IabHelper's in-progress flag; otherwise a purchase flow left open while paused would
     * make later getInfo and doBuyInternal calls return early.
     */
    public static void onResume() {
        if (Instance != null && Instance.mHelper != null) {
            Instance.mHelper.flagEndAsync();
        }
    }

    /**
     * Re-queries inventory on the UI thread, which replays owned purchases through
     * processPurchase; does nothing before setup has succeeded.
     */
    public static void restore() {
        if (Instance != null && Instance.billingSetuped) {
            MyActivity.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Instance.getInfo();
                        }
                    });
        }
    }

    /**
     * Queries owned purchases and details for every SKU in skuList. While another async call runs,
     * the query is dropped rather than queued.
     */
    private void getInfo() {
        Log.i(TAG, "start getInfo()");
        if (mHelper.isAsyncInProgress()) {
            Log.e(TAG, "AsyncInProgress");
            return;
        }
        List<String> moreSkus = new ArrayList<String>();
        for (BuyInfo i : skuList) {
            moreSkus.add(i.sku);
        }
        mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                Log.i(TAG, "end getInfo()");

                if (inv == null) {
                    Log.e("TAG", "inv == null");
                } else {
                    // Owned purchases go through the same verify-and-consume path as new ones.
                    for (Purchase p : inv.getAllPurchases()) {
                        Log.i(TAG, "Purchase: " + p);
                        processPurchase(p);
                    }
                    // Entries are only added or overwritten, never cleared; a SKU the store did
                    // not return keeps no entry, so getPrices gives an empty string for it.
                    synchronized (lockObject) {
                        for (BuyInfo i : skuList) {
                            SkuDetails details = inv.getSkuDetails(i.sku);
                            if (details != null) {
                                skuDetails.put(i.sku, details);
                                Log.i(TAG, "Info: " + i.sku + " = " + details.getPrice());
                                skuPrices.put(i.sku, details.getPrice());
                            }
                        }
                    }
                    // The native side is told prices are ready only when an inventory came back.
                    MyActivity.cppPricesLoaded();
                }
            }
        });
    }


    /**
     * Catalogue entry. consume decides whether processPurchase consumes the item before granting
     * it. defaultPrice is what TrackPurchase reports when store details are absent.
     */
    static class BuyInfo {
        public String sku;
        public boolean consume;
        public double defaultPrice;

        BuyInfo(String sku, boolean consume, double defaultPrice) {
            this.sku = sku;
            this.consume = consume;
            this.defaultPrice = defaultPrice;
        }
    }

    private static List<BuyInfo> skuList = new ArrayList<>();
    private static Map<String, String> skuPrices = new HashMap<>();
    private static Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Notified by the setup callback and waited on by doBuy.
     */
    private static final Object myMonitorObject = new Object();
    /**
     * Guards skuPrices and skuDetails between the billing callback thread and native callers.
     */
    private static Object lockObject = new Object();

    /**
     * priceId indexes skuList; the result is an empty string until details for that SKU are
     * loaded.
     */
    public static String getCurrency(int priceId) {
        synchronized (lockObject) {
            SkuDetails details = skuDetails.get(skuList.get(priceId).sku);
            if (details != null) {
                return details.getCurrency();
            }
            return "";
        }
    }

    /**
     * An index past the end of skuList gives an empty string, as does a SKU whose price has not
     * been loaded; the latter is also logged.
     */
    public static String getPrices(int priceId) {
        synchronized (lockObject) {
            if (priceId >= skuList.size()) {
                return "";
            }
            String price = skuPrices.get(skuList.get(priceId).sku);
            if (price == null) {
                Log.e(TAG, "failed find price");
                return "";
            }
            return price;
        }
    }

    /**
     * Divides the store's micros by 10000, so the result is in hundredths of the currency unit: a
     * price of 0.99 is 990000 micros and returns 99. -1 means details are not loaded.
     */
    public static long getPriceMicros(int priceId) {
        synchronized (lockObject) {
            SkuDetails details = skuDetails.get(skuList.get(priceId).sku);
            if (details != null) {
                return details.getMicros() / 10000;
            }
            return -1;
        }
    }

    public static BuyInfo getSku(int index) {
        if (index < 0 || index >= skuList.size()) {
            return null;
        }
        return skuList.get(index);
    }

    public static String getSkuString(int index) {
        if (index < 0 || index >= skuList.size()) {
            return null;
        }
        return skuList.get(index).sku;
    }

    /**
     * Linear search over skuList. It returns -1 for an unknown SKU, which processPurchase does not
     * grant.
     */
    public static int getIndex(String sku) {
        for (int i = 0; i < skuList.size(); ++i) {
            BuyInfo info = skuList.get(i);
            if (info.sku.equals(sku)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Native-side entry point, callable from any thread. With no instance it creates one and
     * blocks up to ten seconds on myMonitorObject for setup. If setup has not finished by then,
     * doBuyInternal only logs that billing is not set up. The purchase starts on the UI thread,
     * where exceptions are logged.
     */
    public static void doBuy(final int index, final int number) {
        Log.i(TAG, "GoogleBillingHelper doBuy: " + index);
        if (Instance == null) {
            Instance = new BillingHelper();
            Instance.init(MyActivity.getActivity());
            synchronized (myMonitorObject) {
                try {
                    myMonitorObject.wait(10*1000);
                } catch (InterruptedException ex) {
                    Log.e(TAG, "wait billing setup failed", ex);
                }
            }
        }

        MyActivity.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Instance.doBuyInternal(index, number);
                        } catch (Exception ex) {
                            Log.e("TTF", "Failed doBuyInternal", ex);
                        }
                    }
                });
    }
    /**
     * Quantity from the latest doBuyInternal, passed back to cppBuyResult. It is a single field,
     * so it holds the last value set, or 0 if none, also for purchases replayed by getInfo.
     */
    private int number;

    /**
     * Logs and returns on an out-of-range index, incomplete setup or a running async operation;
     * only then does it launch the purchase flow with the fixed developer payload.
     */
    public void doBuyInternal(int index, int number) {
        Log.i(TAG, "GoogleBillingHelper doBuyInternal: " + index);
        this.number = number;
        BuyInfo sku = getSku(index);
        if (sku == null) {
            Log.e(TAG, "failed find sku for index: " + index);
            return;
        }

        if (!billingSetuped) {
            Log.e(TAG, "!billingSetuped");
            return;
        }
        if (mHelper.isAsyncInProgress()) {
            Log.e(TAG, "AsyncInProgress");
            return;
        }
        mHelper.launchPurchaseFlow(MyActivity.getActivity(), sku.sku, RC_REQUEST,
                mPurchaseFinishedListener, developerPayload);
    }

    /**
     * Consumes a purchase given from outside; the result arrives in mConsumeFinishedListener,
     * which reports it to the native side like a normal buy.
     */
    public static void handlePurchase(Purchase p){
        Instance.mHelper.consumeAsync(p, Instance.mConsumeFinishedListener);
    }



    private String developerPayload = "kdlf'sfswgdsdg12`eadawd";
    private Activity activity;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Success records the order id and SKU for logEvent before any verification. On failure it
        // clears the async flag and stops; response -1005 is logged as a CancelBuy event.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

            Log.i(TAG, "Purchase finished: " + result);

            if (purchase == null) {
                Log.e(TAG, "purchase == null");
            } else {
                Log.d(TAG, "purchase: " + purchase);

                if (!result.isFailure()) {
                    LastOrderId = purchase.getOrderId();
                    LastSku = purchase.getSku();
                    logEvent("PurchaseProcess");
                }

                if (result.isFailure()) {
                    Log.e(TAG, "Error purchasing: " + result);
                    if (result.getResponse() == -1005) {
                        MyActivity.logEventParam("CancelBuy", "0", "0");
                    } else if (result.getResponse() == 7) {

                    }
                    mHelper.flagEndAsync();
                    return;                    
                }

                processPurchase(purchase);
            }
        }
    };

    /**
     * Grants only when both signature checks pass and the SKU is in skuList. Non-consumable items
     * are reported to the native side straight away on the UI thread. Consumable items are
     * consumed first and reported from mConsumeFinishedListener. A failed check is logged as
     * FAKE_BUY.
     */
    private void processPurchase(Purchase purchase) {
        Log.d(TAG, "Purchase successful.");
        PublicKey k = Security.generatePublicKey(base64EncodedPublicKey);
        boolean verified1 = verify1(k, purchase.getOriginalJson(), purchase.getSignature());
        Log.i(TAG, "verify1=" + verified1);
        boolean verified2 = verify2(k, purchase.getOriginalJson(), purchase.getSignature());
        Log.i(TAG, "verify2=" + verified2);
        if (verified1 && verified2) {
            int index = getIndex(purchase.getSku());
            if (index >= 0) {
                boolean consume = skuList.get(index).consume;
                Log.i(TAG, "index=" + index);
                if (!consume) {
                    MyActivity.getActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // cppBuyResult returning false is logged as FAKE_BUY_C; true
                                    // leads to analytics tracking.
                                    if (!MyActivity.cppBuyResult(getIndex(purchase.getSku()), number, purchase.getOriginalJson(), purchase.getSignature())) {
                                        logFakeBuy(true, purchase);
                                    } else {
                                        TrackPurchase(purchase);
                                    }
                                }
                            });
                    return;
                } else {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            } else {
                // Purchase with an unknown SKU: report it and don't give the item away.
                Log.e(TAG, "Unknown sku: " + purchase.getSku());
            }
            mHelper.flagEndAsync();
        } else {
            logFakeBuy(false, purchase);
            mHelper.flagEndAsync();
        }
    }

    /**
     * The event name tells whether the rejection came from the native side (FAKE_BUY_C) or from
     * the signature checks here (FAKE_BUY).
     */
    private void logFakeBuy(boolean consuming, Purchase purchase) {
        MyActivity.logEventParam(consuming ? "FAKE_BUY_C" : "FAKE_BUY", purchase.getSku(), purchase.toString());
    }


    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Records the purchase for logEvent even on failure. Only a successful consume is reported
        // to the native side on the UI thread; a failure is just logged.
        public void onConsumeFinished(final Purchase purchase, IabResult result) {

            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (purchase != null) {
                LastOrderId = purchase.getOrderId();
                LastSku = purchase.getSku();
            }
            if (result.isSuccess()) {
                MyActivity.getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "onConsumeFinished");
                                if (!MyActivity.cppBuyResult(getIndex(purchase.getSku()), number, purchase.getOriginalJson(), purchase.getSignature())) {
                                    logFakeBuy(true, purchase);
                                } else {
                                    TrackPurchase(purchase);
                                }
                            }
                        });
            } else {
                Log.e(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");

            logEvent(result.isSuccess() ? "PurchaseConsumeFinish" : "PurchaseConsumeError");
        }
    };

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    /**
     * A null map is replaced with a new one. OrderId and Sku are put into it, but only the event
     * name, LastSku and LastOrderId reach MyActivity.logEventParam; map entries are only written
     * to the log. Exceptions are logged and swallowed.
     */
    public static void logEvent(String event, Map<String, String> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("OrderId", LastOrderId);
            params.put("Sku", LastSku);
            MyActivity.logEventParam(event, LastSku, LastOrderId);
            Log.i(TAG, "FlurryAgent.logEvent: " + event);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                Log.i(TAG, "param " + entry.getKey() + "=" + entry.getValue());
            }
        } catch (Exception ex) {
            Log.e(TAG, "logEvent failed", ex);
        }
    }

    /**
     * Returns false when no helper exists or its handler throws.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (Instance != null && Instance.mHelper != null) {
            try {
                return Instance.mHelper.handleActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
                Log.e(TAG, "handleActivityResult failed", ex);
            }
        }
        return false;
    }

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Checks the same SHA1withRSA signature as verify2, but calls the provider's engineVerify
     * through reflection instead of Signature.verify. The signed data is encoded with the platform
     * default charset. Any exception, such as a missing method or bad Base64, gives false.
     */
    public static boolean verify1(PublicKey publicKey, String signedData, String signature) {
        boolean result = false;
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());

            // Call engineVerify directly through reflection
            Method m = SignatureSpi.class.getDeclaredMethod("engineVerify", new Class[]{byte[].class});
            m.setAccessible(true);

            byte[] signatureBytes = Base64.decode(signature);
            Object[] ol = new Object[1];
            ol[0] = signatureBytes;
            Object o = m.invoke(sig, ol);
            boolean check = (Boolean) o;
            if (!check) {
                Log.e(TAG, "Signature verification failed.");
                return result;
            }
            result = true;
        } catch (Exception ex) {
            Log.e(TAG, "verify1 exception", ex);
        }
        return result;
    }

    /**
     * Plain Signature.verify check; returns false on mismatch or any exception.
     */
    public static boolean verify2(PublicKey publicKey, String signedData, String signature) {
        boolean result = false;
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());

            byte[] signatureBytes = Base64.decode(signature);
            if (!sig.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed.");
                return result;
            }
            result = true;
        } catch (Exception ex) {
            Log.e(TAG, "verify2 exception", ex);
        }
        return result;
    }

    /**
     * Returns 0 for a SKU not in skuList.
     */
    public static double getDefaultPrice(String sku) {
        for (BuyInfo i : skuList) {
            if (i.sku.equals(sku)) {
                return i.defaultPrice;
            }
        }
        return 0;
    }

    /**
     * Sends the purchase to two analytics sinks: an event through MyActivity.logger and a Google
     * Analytics ecommerce hit. The price comes from store micros, so 4990000 micros gives 4.99.
     * Without details it falls back to defaultPrice, and the currency is then null.
     */
    public static void TrackPurchase(Purchase purchase) {
        Log.i(TAG, "TrackPurchase");
        String sku = purchase.getSku();
        final SkuDetails details;
        synchronized (lockObject) {
            details = skuDetails.get(sku);
        }
        // Details are missing when prices were not loaded yet
        double price = details != null ? details.getMicros().longValue() / 1000000.0 : getDefaultPrice(sku);
        String currency = details != null ? details.getCurrency() : null;

        Bundle params = new Bundle();
        params.putInt("fb_num_items", 1);
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", "product");
        params.putString("fb_content_id", sku);
        MyActivity.logger.logEvent("fb_mobile_purchase", price, params);

        // Build a product
        Product product = new Product()
                .setId(sku)
                .setPrice(price)
                .setQuantity(1)
                ;
        if (details != null) {
            product = product.setName(details.getTitle());
        }

        // Build a product action
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(purchase.getOrderId());

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("Purchase")
                .setAction("Consume")
                .addProduct(product)
                .setProductAction(productAction);
        Tracker t = MyActivity.getTracker();
        Map<String, String> map = builder.build();
        // Setting currency on the tracker keeps it for later hits sent through the same tracker as
        // well.
        t.set("&cu", currency);
        Log.i(TAG, "TrackPurchase: " + map.toString());
        t.send(map);
    }
}
