package com.galsatix.mahjongvillage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galsatix.mahjongvillage.MyActivity;
import com.google.android.gms.analytics.HitBuilders;

import org.cocos2dx.lib.ShadowMyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private static final String SKU = "com.galsatix.mahjongvillage.google.purchase";
    private static final String GOLD = "com.galsatix.mahjongvillage.google.subscription2";
    private static final String CANCEL = "[{category=CancelBuy, action=0, label=0}]";

    private ActivityController<MyActivity> controller;

    @Before
    public void start() {
        ShadowMyActivity.calls.clear();
        HitBuilders.events.clear();
        BillingClient.flows.clear();
        BillingClient.setCatalogue(
                new ProductDetails(SKU + 0, ProductType.INAPP, "Coins", "$0.99", 990000, "USD"),
                new ProductDetails(SKU + 2, ProductType.INAPP, "Coins", "$4.99", 4990000, "USD"),
                new ProductDetails(GOLD, ProductType.SUBS, "Gold", "1 490,00 \u20bd", 1490000000L, "RUB"));
        BillingClient.setOwnedPurchases(ProductType.INAPP);
        BillingClient.setOwnedPurchases(ProductType.SUBS);
        settle(() -> controller = Robolectric.buildActivity(MyActivity.class).setup());
    }

    @Test
    public void pricesComeFromTheStoreElseTheDefaults() {
        assertEquals("$0.99", BillingHelper.getPrices(0));
        assertEquals("USD", BillingHelper.getCurrency(0));
        assertEquals(99, BillingHelper.getPriceMicros(0));
        // a subscription is priced by its plan; the rouble sign is shown as a letter
        assertEquals("1 490,00 \u0420", BillingHelper.getPrices(19));
        assertEquals("RUB", BillingHelper.getCurrency(19));
        assertEquals(149000, BillingHelper.getPriceMicros(19));

        assertEquals("", BillingHelper.getPrices(5));
        assertEquals(-1, BillingHelper.getPriceMicros(5));
        assertEquals(49.99, BillingHelper.getDefaultPrice(SKU + 5), 0);
    }

    @Test
    public void buyIsCancelledUnpaidAndRefusedWithABadSignature() {
        settle(() -> BillingHelper.doBuy(2, 5));
        assertEquals(List.of(SKU + 2), BillingClient.flows);
        assertEquals(CANCEL, HitBuilders.events.toString());

        BillingClient.setNextFlowResult(BillingResponseCode.OK, purchase(SKU + 2, Purchase.PurchaseState.PURCHASED));
        settle(() -> BillingHelper.doBuy(2, 5));
        assertEquals(2, BillingClient.flows.size());
        assertEquals(CANCEL, HitBuilders.events.toString());
        assertNoGrant();
    }

    @Test
    public void ownedPurchasesOnResumeAndRestoreMeetTheSignatureCheck() {
        BillingClient.setOwnedPurchases(ProductType.SUBS, purchase(GOLD, Purchase.PurchaseState.PURCHASED));
        settle(() -> controller.pause().resume());
        BillingClient.setOwnedPurchases(ProductType.SUBS);
        BillingClient.setOwnedPurchases(ProductType.INAPP, purchase(SKU + 0, Purchase.PurchaseState.PENDING));
        settle(BillingHelper::restore);

        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MV_Billing_2")) {
            refused += item.msg.contains("verification **FAILED**") ? 1 : 0;
        }
        assertEquals(2, refused);
        assertEquals(0, HitBuilders.events.size());
        assertNoGrant();
    }

    @Test
    public void storeErrorEndsTheBuyWithoutGrant() {
        BillingClient.setNextFlowResult(BillingResponseCode.ERROR);
        settle(() -> BillingHelper.doBuy(19, 1));
        assertEquals(0, HitBuilders.events.size());

        // the error released the helper: the next buy runs
        settle(() -> BillingHelper.doBuy(19, 1));
        assertEquals(List.of(GOLD, GOLD), BillingClient.flows);
        assertEquals(CANCEL, HitBuilders.events.toString());
        assertNoGrant();
    }

    /** A purchase whose signature is of the right size but was made by no one. */
    private static Purchase purchase(String sku, int state) {
        try {
            return new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t-" + sku
                    + "\",\"purchaseState\":" + state + "}", "A".repeat(342) + "==");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void assertNoGrant() {
        for (String call : ShadowMyActivity.calls) {
            assertFalse(call, call.startsWith("cppBuyResult") || call.startsWith("cppSubscriptionStatus"));
        }
        assertEquals(0, MyActivity.getSubscriptionStatus());
    }

    /** Runs the action, then the main looper and the billing helper's worker threads until all are done. */
    private static void settle(Runnable action) {
        Set<Thread> known = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (known.add(thread) && thread.getName().startsWith("Thread-")) {
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    busy = true;
                }
            }
        }
    }
}
