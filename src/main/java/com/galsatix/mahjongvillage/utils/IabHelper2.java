/*
 * Wraps the Google Play BillingClient for the game. It connects and reconnects the client,
 * launches purchase flows, checks purchase signatures, builds an Inventory of owned items and
 * product details, and consumes or acknowledges purchases. Public async methods first pass
 * checkSetupDone and the single async flag guarded by lockObject. They then run the work on a new
 * thread and post listener calls back through a Handler on the calling thread. On that thread each
 * BillingClient callback becomes a blocking call with its own ReentrantLock, Condition and result
 * fields.
 */
package com.galsatix.mahjongvillage.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galsatix.mahjongvillage.MyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class around the Google Play BillingClient.
 * <p>
 * The asynchronous BillingClient calls are wrapped into blocking calls
 * (lock + condition) that are executed on worker threads.
 */
public class IabHelper2 implements PurchasesUpdatedListener {

    // Is debug logging enabled?
    private boolean mDebugLog = false;
    /**
     * Log tag shared by logDebug, logError and logWarn, so every message from this helper can be
     * filtered under one name.
     */
    private String mDebugTag = "MV_Billing_2";

    // Is setup done?
    private boolean mSetupDone = false;

    // Is subscriptions supported?
    private boolean mSubscriptionsSupported = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    private boolean mAsyncInProgress = false;

    // (for logging/debugging)
    // if mAsyncInProgress == true, what asynchronous operation is in progress?
    private String mAsyncOperation = "";

    // Other things
    private Context mContext;
    // The item type of the current purchase flow
    private String mPurchasingItemType;
    // The listener registered on launchPurchaseFlow, which we have to call back when
    // the purchase finishes
    OnIabPurchaseFinishedListener mPurchaseListener;
    private int mRequestCode;

    // The helper object
    private BillingClient mBillingClient;
    /**
     * Cached copy of mBillingClient.isReady(). checkSetupDone refreshes it before each check, and
     * the setup callbacks and dispose also write it, so between those points it can differ from
     * the client's real state.
     */
    private boolean mBillingClientConnected = false;
    // Base64-encoded public key used to verify purchase signatures
    private String mSignatureBase64 = null;

    // The ONE&ONLY object lock
    private static final Object lockObject = new Object();

    /**
     * Callback for setup process.
     */
    public interface OnIabInitializeFinishedListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of initialize()
         */
        void onIabInitializeFinished(IabResult result);
    }

    /**
     * Callback that notifies when a purchase is finished.
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished.
         *
         * @param result    The result of the purchase.
         * @param purchases The purchase information (null if purchase failed)
         */
        void onIabPurchaseFinished(IabResult result, List<Purchase> purchases);
    }

    /**
     * Listener that notifies when an inventory query operation completes.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result    The result of the operation.
         * @param inventory The inventory.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Listener that notifies when a consume operation completes.
     *
     * @param purchase The purchase that was consumed
     * @param result   The result of the consume operation.
     */
    public interface OnConsumeFinishedListener {
        /**
         * Posted to the thread that called consumeAsync, after consumeAsyncInternal has already
         * cleared the async flag.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Listener that notifies when a multi-item consume operation completes.
     */
    public interface OnConsumeMultiFinishedListener {
        /**
         * Called to notify that a consume operation completed.
         *
         * @param purchases The purchases that were consumed (parallel list to the results).
         * @param results   The results of each consume operation, corresponding to each
         *                  sku.
         */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results,
                                    List<Purchase> purchasesSub, List<IabResult> resultsSub);
    }

    // Error codes
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * Both codes lie outside the cases getResponseDesc names, so it reports them through its
     * default branch, e.g. -1003 gives "Code -1003 : unknown".
     */
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Creates an IAB BillingClient helper.
     * @param ctx Your application or Activity context.
     * @param base64PublicKey  Your application's public key, encoded in base64.
     * This is used for verification of purchase signatures.
     */
    public IabHelper2(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than the one passed in, so a helper built from an
        // Activity does not hold that Activity; the BillingClient builders in initialize and
        // reconnect use this context.
        mContext = ctx.getApplicationContext();
        // Passed as the key to Security.verifyPurchase by onPurchasesUpdated and
        // queryPurchasesAsync, together with each purchase's original JSON and signature.
        mSignatureBase64 = base64PublicKey;
        logDebug("IabHelper2 created.");
    }

    /**
     * Sets debug logging on or off.
     * @param enable set to true for debug logging to be displayed.
     */
    public void setDebugLogging(boolean enable) {
        // Only logDebug reads this; logError and logWarn write to the log whatever its value.
        mDebugLog = enable;
    }

    /**
     * Adds logging
     * @param msg Logging text for debug
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    /**
     * Adds logging
     * @param msg Logging text for errors
     */
    private void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }

    /**
     * Adds logging
     * @param msg Logging text for warnings
     */
    private void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }

    /**
     * Starts an async operation
     * @param operation
     */
    private void flagStartAsync(String operation) {
        // The decision is made inside the monitor but the exception is thrown after leaving it,
        // and text keeps the running operation's name for the message. Example: with
        // queryInventoryAsync() running, a call for launchPurchaseFlow() throws an
        // IllegalStateException naming both and leaves the first operation's flag as it was.
        boolean error = false;
        String text = "";
        synchronized (lockObject) {
            if (mAsyncInProgress) {
                error = true;
                text = mAsyncOperation;
            }
            else {
                mAsyncOperation = operation;
                mAsyncInProgress = true;
                logDebug("IabHelper2 : flagStartAsync() start operation: " + operation);
            }
        }
        if (error == true) {
            throw new IllegalStateException("Can't start async operation (" +
                    operation + ") because another async operation(" + text + ") is in progress.");
        }
    }

    /**
     * Ends an async operation
     */
    private void flagEndAsync() {
        // Clears the flag even when none was set and only logs an error for that case, so an extra
        // call does no harm to the state but shows up in the log.
        synchronized (lockObject) {
            if (!mAsyncInProgress) {
                logError("IabHelper2 : flagEndAsync() error: no op in progress!");
            }
            logDebug("IabHelper2 : flagEndAsync() end operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    /**
     * Lets callers end the operation that queryInventoryAsync and launchPurchaseFlow leave open;
     * the caller string appears only in the debug log.
     */
    public void flagEndAsyncPublic(String caller) {
        logDebug("IabHelper2 : flagEndAsyncPublic() public call from caller: " + caller);
        flagEndAsync();
    }

    private void checkSetupDone(String operation) throws IllegalStateException {
        // Refreshes the cached connection state from the client. Before initialize or after
        // dispose mBillingClient is null, so this line throws NullPointerException; every shown
        // caller catches Exception, so that ends the same way as the IllegalStateException below.
        mBillingClientConnected = mBillingClient.isReady();
        logDebug("checkSetupDone() : mSetupDone = " + mSetupDone
                + ", mBillingClientConnected = " + mBillingClientConnected + ".");
        // mSetupDone is set only by a setup callback that reported OK and is cleared by dispose,
        // which reconnect also calls.
        if (!mSetupDone) {
            logError("checkSetupDone() : Illegal state for operation (" + operation +
                    "): IabHelper2 is not initialized.");
            throw new IllegalStateException("IabHelper2 is not initialized. " +
                    "Can't perform operation: " + operation);
        }
        // A client that was set up but has since lost its service connection is rejected here;
        // reconnect is the shown way to build a new one.
        if (!mBillingClientConnected) {
            if (use_arena2019_log1) {
                use_arena2019_log1 = false;
            }
            throw new IllegalStateException("IabHelper2 is not connected. " +
                    "Can't perform operation: " + operation);
        }
    }

    /**
     * Initializes the billing client and receive purchase information.
     * listener is notified when setup is complete.
     * @param listener   The listener to notify when the setup process is complete.
     */
    public void initialize(final OnIabInitializeFinishedListener listener) {
        // A second call throws. To start over, dispose first, which clears mSetupDone, or use
        // reconnect, which builds a new client itself.
        if (mSetupDone) {
            throw new IllegalStateException("IabHelper2 initialize() failed : already initialized.");
        }
        logDebug("initialize() : start");
        // This object is registered as the PurchasesUpdatedListener, so every purchase flow result
        // arrives in onPurchasesUpdated; reconnect builds the client the same way.
        mBillingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Returns at once. The outcome comes later through this listener, so mSetupDone is still
        // false when initialize returns and callers must wait for the listener.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Both callbacks move to the UI thread through the current MyActivity. With no
                // activity the event is dropped, and for setup that means the listener is never
                // called and mSetupDone stays false.
                MyActivity activity = MyActivity.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("initialize() : Billing service disconnected.");
                        // Only the cached flag is updated; nothing here starts a reconnect, so the
                        // next checkSetupDone rejects work until reconnect is called.
                        mBillingClientConnected = mBillingClient.isReady();
                    }
                });
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                MyActivity activity = MyActivity.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("initialize() : Billing service connected.");
                        IabResult iRes;
                        int code;

                        try {
                            // The code is read before any branching, so the listener below gets
                            // this setup code whether it is OK or not.
                            code = billingResult.getResponseCode();
                            logDebug("initialize() code = " + code
                                    + ", msg = " + billingResult.getDebugMessage());

                            if (code == BillingClient.BillingResponseCode.OK) {
                                // Check for subscriptions supported
                                BillingResult subscr = mBillingClient
                                        .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                                // Subscription support is checked only after a successful
                                // connection; its result decides whether queryInventory also
                                // queries SUBS and whether launchPurchaseFlow accepts subscription
                                // flows.
                                int subCode = subscr.getResponseCode();

                                logDebug("initialize() subscr code = " + subCode
                                        + ", msg = " + subscr.getDebugMessage());

                                if (subCode == BillingClient.BillingResponseCode.OK) {
                                    mSubscriptionsSupported = true;
                                } else {
                                    logDebug("initialize() subscriptions NOT AVAILABLE : " +
                                            IabHelper2.getResponseDesc(subCode));
                                    mSubscriptionsSupported = false;
                                }
                                // Both flags are set only on OK; for any other code setup stays
                                // undone and later operations fail in checkSetupDone.
                                mSetupDone = true;
                                mBillingClientConnected = true;
                            } else {
                                logDebug("initialize() code not OK : " + IabHelper2.getResponseDesc(code));
                            }
                        }
                        catch (Exception e) {
                            // On an exception the listener gets ERROR with a fixed message, and
                            // the return skips the normal report below so the listener is called
                            // once.
                            if (listener != null) {
                                iRes = new IabResult(BillingClient.BillingResponseCode.ERROR,
                                        "Exception while IabHelper2 initialize()");
                                listener.onIabInitializeFinished(iRes);
                            }
                            e.printStackTrace();
                            return;
                        }

                        if (listener != null) {
                            // Passes the raw setup code, so the listener must check it; e.g. code
                            // 3 (BILLING_UNAVAILABLE) arrives here with mSetupDone still false.
                            iRes = new IabResult(code, "Initialize finished.");
                            listener.onIabInitializeFinished(iRes);
                        }
                    }
                });
            }

        });
    }

    /**
     * Disconnects from the billing client.
     */
    public void dispose() {
        // Clears setup first so checkSetupDone rejects new work. Afterwards mBillingClient is
        // null, so no client method can be used until initialize or reconnect builds a new one.
        logDebug("dispose()");
        mSetupDone = false;
        if (mBillingClient != null) {
            logDebug("dispose() : Unbinding from service.");
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mBillingClientConnected = false;
    }

    /**
     * Counts reconnect attempts since the last success; a successful reconnect resets it, and so
     * does isBillingClientConnected when the client reports ready.
     */
    private int reconnectTry = 0;
    /**
     * Reaching this limit only writes a log entry once; reconnect keeps trying past it.
     */
    private final int reconnectTryMax = 10;

    public void reconnect() {
        try {
            // Takes the shared async flag so a reconnect cannot replace the client while a query,
            // consume or purchase flow holds it; if the flag is taken the call logs and returns
            // without changing anything.
            flagStartAsync("reconnect()");
        }
        catch (Exception e) {
            logError("reconnect() : can't do, async in progress, exit...");
            return;
        }

        // Example: after ten attempts without success the eleventh call makes reconnectTry 11,
        // which is above reconnectTryMax and logs the limit, but the rebuild below still runs.
        reconnectTry++;
        if (reconnectTry > reconnectTryMax) {
            if (use_arena2019_log5) {
                logError("reconnect() : reach max try = " + reconnectTryMax);
                use_arena2019_log5 = false;
            }
        }
        logDebug("reconnect() : try " + reconnectTry);
        // Ends the old connection and sets mSetupDone false, so until the new setup reports OK,
        // checkSetupDone rejects every other operation.
        dispose();
        mBillingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The async flag taken above stays set until one of these callbacks runs its posted
        // runnable and calls flagEndAsync; both runnables depend on MyActivity being available.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                MyActivity activity = MyActivity.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("reconnect() : Billing service disconnected.");
                        // A disconnect before setup finishes also releases the flag, so a later
                        // reconnect can start.
                        flagEndAsync();
                    }
                });
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                MyActivity activity = MyActivity.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        logDebug("reconnect() : Billing service connected.");

                        try {
                            int code = billingResult.getResponseCode();
                            logDebug("reconnect() code = " + code
                                    + ", msg = " + billingResult.getDebugMessage());

                            if (code == BillingClient.BillingResponseCode.OK) {
                                // Check for subscriptions supported
                                if (!mSubscriptionsSupported) {
                                    // Subscription support is rechecked only when it was not
                                    // already known; a true value from an earlier setup is kept
                                    // without asking again.
                                    BillingResult subscr = mBillingClient
                                            .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                                    int subCode = subscr.getResponseCode();

                                    logDebug("reconnect() subscr code = " + subCode
                                            + ", msg = " + subscr.getDebugMessage());

                                    if (subCode == BillingClient.BillingResponseCode.OK) {
                                        mSubscriptionsSupported = true;
                                    } else {
                                        logDebug("reconnect() subscriptions NOT AVAILABLE : " +
                                                IabHelper2.getResponseDesc(subCode));
                                        mSubscriptionsSupported = false;
                                    }
                                }
                                // Success restores both flags and resets the retry counter; a
                                // non-OK code leaves mSetupDone false from the dispose above.
                                mSetupDone = true;
                                mBillingClientConnected = true;
                                reconnectTry = 0;
                                if (use_arena2019_log6) {
                                    use_arena2019_log6 = false;
                                }
                            } else {
                                logDebug("reconnect() code not OK : " + IabHelper2.getResponseDesc(code));
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        finally {
                            // Runs after the OK path, the non-OK path and the return in the catch,
                            // so the flag is released whatever happened inside.
                            flagEndAsync();
                        }
                    }
                });
            }
        });
    }

    /**
     * PurchasesUpdatedListener implementation.
     * Called by Google Play to notify the purchase update.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // Called by the BillingClient for the flow started in launchPurchaseFlow. The result goes
        // to mPurchaseListener, the listener saved by the most recent flow, and nothing is
        // reported if none was saved.
        IabResult iRes;
        List<Purchase> iPurchases = null;
        int code;

        try {
            // If the client is not set up or not ready this throws, and the catch reports ERROR
            // with null purchases instead of what the BillingClient delivered.
            checkSetupDone("onPurchasesUpdated()");

            code = billingResult.getResponseCode();
            logDebug("onPurchasesUpdated() code = " + code
                    + ", msg = " + billingResult.getDebugMessage());

            if (code == BillingClient.BillingResponseCode.OK) {
                logDebug("onPurchasesUpdated() : code OK");
                // An OK code with a null list is reported as ERROR with no purchases.
                if (purchases != null) {
                    List<Purchase> verifiedPurchases = new ArrayList<>();
                    boolean verificationFailed = false;
                    for (Purchase purchase : purchases) {
                        // Null entries are skipped and do not count as a verification failure.
                        if (purchase == null) {
                            continue;
                        }
                        String signature = purchase.getSignature();
                        String originalJson = purchase.getOriginalJson();
                        // Only purchases whose JSON and signature pass verification against
                        // mSignatureBase64 reach the listener.
                        if (Security.verifyPurchase(mSignatureBase64, originalJson, signature)) {
                            verifiedPurchases.add(purchase);
                        } else {
                            logWarn("Purchase signature verification **FAILED**. Not adding item.");
                            logDebug("   Purchase data: " + originalJson);
                            logDebug("   Signature: " + signature);
                            verificationFailed = true;
                        }
                    }
                    // One failed signature turns the whole result into
                    // IABHELPER_VERIFICATION_FAILED, but the purchases that did verify are still
                    // passed on; e.g. three purchases with one bad signature give -1003 and a list
                    // of two.
                    if (verificationFailed) {
                        iRes = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                "Purchase signature verification failed.");
                    } else {
                        iRes = new IabResult(code, "Purchases Updated.");
                    }
                    iPurchases = verifiedPurchases;
                } else {
                    logError("onPurchasesUpdated() code OK , purchases == null");
                    iRes = new IabResult(BillingClient.BillingResponseCode.ERROR, "Null purchases.");
                }
            } else {
                // USER_CANCELED and every other non-OK code leave iPurchases null, so the listener
                // gets the code with no list.
                if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                    logDebug("onPurchasesUpdated() : code USER_CANCELED");
                    iRes = new IabResult(code, "User canceled.");
                }
                else {
                    logDebug("onPurchasesUpdated() code not OK : " + getResponseDesc(code));
                    iRes = new IabResult(code, "Result code error " + getResponseDesc(code));
                }
            }
        }
        catch (Exception e) {
            if (mPurchaseListener != null) {
                iRes = new IabResult(BillingClient.BillingResponseCode.ERROR,
                        "Exception while IabHelper2 onPurchasesUpdated()");
                mPurchaseListener.onIabPurchaseFinished(iRes, null);
            }
            e.printStackTrace();
            return;
        }

        // The async flag set by launchPurchaseFlow is not cleared here; it stays set until
        // flagEndAsyncPublic is called.
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(iRes, iPurchases);
        }
    }

    /**
     * Gets information about the current purchased items.
     *
     * @param inv Inventory
     * @param itemType Item type product
     */
    @SuppressWarnings("deprecation")
    private int queryPurchasesAsync(final Inventory inv, String itemType) {
        // Like consume, this blocks the calling worker thread until the BillingClient answers. It
        // adds the verified purchases of itemType to inv and returns a response code for
        // queryInventory to check.
        logDebug("queryPurchasesAsync() start, item type: " + itemType);
        List<Purchase> purchaseHistory = null;
        BillingResult billingResult = null;

        try {
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> start (lock...)");
            // The lock is held from before the request until await gives it up, so the callback,
            // which takes the same lock, cannot store its result before this thread is waiting for
            // it.
            mutex_queryPurchases.lock();
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> start (locked)");

            // Busy flag: set before the request and cleared by the callback; the loop below waits
            // only while it is true, which also covers spurious wakeups.
            b_queryPurchases = true;
            QueryPurchasesParams params = QueryPurchasesParams
                    .newBuilder()
                    .setProductType(itemType)
                    .build();
            mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                     List<Purchase> purchaseHistory) {
                    try {
                        logDebug("@@@ -> onQueryPurchasesResponse() -> start (lock...)");
                        // Waits for the lock, which the requesting thread gives up inside await;
                        // if the callback runs on that same thread, the reentrant lock lets it
                        // straight through.
                        mutex_queryPurchases.lock();
                        logDebug("@@@ -> onQueryPurchasesResponse() -> start (locked)");

                        res_queryPurchases = billingResult;
                        prc_queryPurchases = purchaseHistory;
                    }
                    catch (Exception e) {
                        logError("Exception while IabHelper2 queryPurchasesAsync() @@@ -> onQueryPurchasesResponse()");
                        e.printStackTrace();
                    }
                    finally {
                        // In finally, so the waiting thread is woken even if storing the result
                        // threw; it then sees null fields and returns ERROR.
                        b_queryPurchases = false;
                        logDebug("@@@ -> onQueryPurchasesResponse() -> finish (signal)");
                        cv_queryPurchases.signal();
                        logDebug("@@@ -> onQueryPurchasesResponse() -> finish (unlock)");
                        mutex_queryPurchases.unlock();
                    }
                }
            });

            long entering_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            // If the callback already ran, the flag is false and the loop is skipped. await has no
            // timeout, so without a callback the thread waits indefinitely.
            while (b_queryPurchases) {
                logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> wait in (unlock)");
                cv_queryPurchases.await();
                long exit_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                long waiting_duration = exit_time - entering_time;
                logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> wait out (lock) duration ms = " + waiting_duration);
            }
            billingResult = res_queryPurchases;
            purchaseHistory = prc_queryPurchases;
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 queryPurchasesAsync()");
            e.printStackTrace();
        }
        finally {
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchasesAsync() -> finish (unlock)");
            // The shared fields are cleared while the lock is still held, so the next query starts
            // from null and cannot read this call's result.
            res_queryPurchases = null;
            prc_queryPurchases = null;
            mutex_queryPurchases.unlock();
        }

        // A null result means the wait ended without a stored answer, for example after an
        // exception, and is reported as ERROR.
        if (billingResult == null) {
            logError("queryPurchasesAsync() : @NonNull billingResult empty, exit...");
            return BillingClient.BillingResponseCode.ERROR;
        }

        // A null list counts as success with nothing owned, so inv is left unchanged.
        if (purchaseHistory == null) {
            logDebug("queryPurchasesAsync() : @Nullable purchaseHistory empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }

        int code = billingResult.getResponseCode();
        logDebug("queryPurchasesAsync() code = " + code
                + ", msg = " + billingResult.getDebugMessage());

        boolean verificationFailed = false;
        if (code == BillingClient.BillingResponseCode.OK && purchaseHistory != null) {
            for (Purchase purchase : purchaseHistory) {
                if (purchase != null) {
                    String signature = purchase.getSignature();
                    String originalJson = purchase.getOriginalJson();
                    if (Security.verifyPurchase(mSignatureBase64, originalJson, signature)) {
                        inv.addPurchaseProduct(purchase);
                    } else {
                        logWarn("Purchase signature verification **FAILED**. Not adding item.");
                        logDebug("   Purchase data: " + originalJson);
                        logDebug("   Signature: " + signature);
                        verificationFailed = true;
                    }
                }
            }
        }
        else {
            logDebug("queryPurchasesAsync() code not OK : " + getResponseDesc(code));
        }

        // A failed signature overrides the code with ERROR while the verified purchases stay in
        // inv; e.g. OK with one bad signature returns 6, and queryInventory then throws.
        int resultCode = verificationFailed ? BillingClient.BillingResponseCode.ERROR : code;
        logDebug("queryPurchasesAsync() end");
        return resultCode;
    }

    /**
     * Requests detailed information about skus, based on purchase information
     *
     * @param itemType Item type product
     * @param inv Purchase information
     * @param moreSkus Other skus
     */
    private int queryProductDetails(String itemType, final Inventory inv, List<String> moreSkus) {
        // Asks for details of every owned product of itemType plus moreSkus, with the same
        // blocking pattern as queryPurchasesAsync, and adds each returned ProductDetails to inv;
        // it must therefore run after the purchase query for that type.
        logDebug("queryProductDetails() start, item type: " + itemType);
        List<String> ownedSkus = inv.getAllOwnedProducts(itemType);
        List<String> mSkuList = new ArrayList<>();
        // Owned ids come first, then moreSkus, and duplicates are kept. Example: owned [a] and
        // moreSkus [a, b] build three Product entries a, a, b.
        mSkuList.addAll(ownedSkus);
        if (moreSkus != null) {
            mSkuList.addAll(moreSkus);
        }
        // With no ids at all the method returns OK without calling the BillingClient.
        if (mSkuList.size() == 0) {
            logDebug("queryProductDetails() : productList empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String prodId : mSkuList) {
            QueryProductDetailsParams.Product prod = QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(prodId)
                    .setProductType(itemType)
                    .build();
            productList.add(prod);
        }
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(productList);
        List<ProductDetails> skuDetails = null;
        BillingResult billingResult = null;

        try {
            logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> start (lock...)");
            // Same lock, flag and await handshake as queryPurchasesAsync, with its own mutex and
            // fields so the two queries share no state.
            mutex_queryProductDetails.lock();
            logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> start (locked)");

            b_queryProductDetails = true;
            mBillingClient.queryProductDetailsAsync(params.build(),
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> skuDetails) {
                            try {
                                logDebug("@@@ -> onProductDetailsResponse() -> start (lock...)");
                                mutex_queryProductDetails.lock();
                                logDebug("@@@ -> onProductDetailsResponse() -> start (locked)");

                                res_queryProductDetails = billingResult;
                                sku_queryProductDetails = skuDetails;
                            }
                            catch (Exception e) {
                                logError("Exception while IabHelper2 queryProductDetails() @@@ -> onProductDetailsResponse()");
                                e.printStackTrace();
                            }
                            finally {
                                b_queryProductDetails = false;
                                logDebug("@@@ -> onProductDetailsResponse() -> finish (signal)");
                                cv_queryProductDetails.signal();
                                logDebug("@@@ -> onProductDetailsResponse() -> finish (unlock)");
                                mutex_queryProductDetails.unlock();
                            }
                        }
                    });

            long entering_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            while (b_queryProductDetails) {
                logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> wait in (unlock)");
                cv_queryProductDetails.await();
                long exit_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                long waiting_duration = exit_time - entering_time;
                logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> wait out (lock) duration ms = " + waiting_duration);
            }
            billingResult = res_queryProductDetails;
            skuDetails = sku_queryProductDetails;
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 queryProductDetails()");
            e.printStackTrace();
        }
        finally {
            logDebug("queryProductDetails() -> mBillingClient.queryProductDetailsAsync() -> finish (unlock)");
            res_queryProductDetails = null;
            sku_queryProductDetails = null;
            mutex_queryProductDetails.unlock();
        }

        if (billingResult == null) {
            logError("queryProductDetails() : @NonNull billingResult empty, exit...");
            return BillingClient.BillingResponseCode.ERROR;
        }

        // A details list of null with a result present counts as success and leaves inv without
        // details.
        if (skuDetails == null) {
            logDebug("queryProductDetails() : @NonNull skuDetails empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }

        int code = billingResult.getResponseCode();
        logDebug("queryProductDetails() code = " + code
                + ", msg = " + billingResult.getDebugMessage());

        // On a non-OK code nothing is added and the code is returned, which queryInventory turns
        // into an IabException.
        if (code == BillingClient.BillingResponseCode.OK) {
            for (ProductDetails product : skuDetails) {
                inv.addProductDetails(product);
            }
        }
        else {
            logDebug("queryProductDetails() code not OK : " + getResponseDesc(code));
        }

        logDebug("queryProductDetails() end");
        return code;
    }

    /**
     * Queries the inventory for current purchase list and detailed information of sku
     *
     * @param queryItemDetails  Query detailed item information (product)
     * @param moreItemSkus  Query prices for specific product Id
     */
    private Inventory queryInventory(boolean queryItemDetails, List<String> moreItemSkus)
            throws IabException {
        // Delegates with null for moreSubsSkus.
        return queryInventory(queryItemDetails, moreItemSkus, null);
    }

    /**
     * Queries the inventory for current purchase list and detailed information of sku
     *
     * @param queryItemDetails  Query detailed item information (product)
     * @param moreItemSkus  Query prices for specific product Id (used for both item types)
     * @param moreSubsSkus  Unused
     */
    private Inventory queryInventory(boolean queryItemDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus) throws IabException {
        // Runs on the worker thread of queryInventoryAsync and blocks through each step in turn:
        // INAPP purchases, INAPP details, then SUBS purchases and details only when subscriptions
        // are supported. The first non-OK step stops the rest.
        try {
            int errorCode;
            // Checked again here because the client may disconnect between queryInventoryAsync's
            // own check and this worker thread starting.
            checkSetupDone("queryInventory()");

            logDebug("queryInventory() : queryPurchases() [ProductType.INAPP]");
            Inventory inv = new Inventory();
            errorCode = queryPurchasesAsync(inv, ProductType.INAPP);
            if (errorCode != BillingClient.BillingResponseCode.OK) {
                throw new IabException(errorCode, "Error refreshing inventory [ProductType.INAPP] (querying owned items).");
            }

            if (queryItemDetails) {
                logDebug("queryInventory() : queryProductDetails() [ProductType.INAPP]");
                errorCode = queryProductDetails(ProductType.INAPP, inv, moreItemSkus);
                if (errorCode != BillingClient.BillingResponseCode.OK) {
                    throw new IabException(errorCode, "Error refreshing inventory [ProductType.INAPP] (querying prices of items).");
                }
            }

            if (mSubscriptionsSupported) {
                logDebug("queryInventory() : queryPurchases() [ProductType.SUBS]");
                errorCode = queryPurchasesAsync(inv, ProductType.SUBS);
                if (errorCode != BillingClient.BillingResponseCode.OK) {
                    throw new IabException(errorCode, "Error refreshing inventory [ProductType.SUBS] (querying owned subscriptions).");
                }

                if (queryItemDetails) {
                    logDebug("queryInventory() : queryProductDetails() [ProductType.SUBS]");
                    // moreItemSkus is also used for subscription details, so each extra id is
                    // requested once as INAPP and once as SUBS.
                    errorCode = queryProductDetails(ProductType.SUBS, inv, moreItemSkus);
                    if (errorCode != BillingClient.BillingResponseCode.OK) {
                        throw new IabException(errorCode, "Error refreshing inventory [ProductType.SUBS] (querying prices of subscriptions).");
                    }
                }
            }

            return inv;
        }
        catch (Exception e) {
            // Any exception ends as an IabException with ERROR that carries the cause.
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                    "Exception while IabHelper2 queryInventory()", e);
        }
    }

    /**
     * Queries the inventory on a worker thread and reports the result to the listener
     * on the calling thread. The async flag stays set until flagEndAsyncPublic() is called,
     * except when the query fails with an unexpected exception.
     *
     * @param moreSkus    Additional SKUs whose details are requested.
     */
    public void queryInventoryAsync(final boolean b_queryProductDetails,
                                    final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Both failures only log and return: the listener is not called, and if flagStartAsync
        // threw, the other operation keeps its flag.
        try {
            checkSetupDone("queryInventoryAsync()");
            flagStartAsync("queryInventoryAsync()");
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 queryInventoryAsync() -> checkSetupDone()");
            return;
        }

        // Created on the calling thread, so the listener runs on that thread's Looper; the caller
        // must be on a thread with a Looper, such as the UI thread.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Starts as success; an IabException replaces it with its own result and leaves
                // inv null.
                IabResult result = new IabResult(BillingClient.BillingResponseCode.OK,
                        "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(b_queryProductDetails, moreSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                } catch (Exception e) {
                    // Only this unexpected path clears the async flag here and skips the listener;
                    // on the normal and IabException paths the flag stays set for the caller to
                    // clear.
                    flagEndAsync();
                    return;
                }

                logDebug("queryInventoryAsync() " + getResponseDesc(result.getResponse())
                        + ", inv = " + inv);

                final IabResult result_f = result;
                final Inventory inv_f = inv;
                // The listener gets a null inv whenever the result is not OK.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        });
        thread.start();
    }

    public void launchPurchaseFlow(Activity act, ProductDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        // Convenience overloads: the short forms pass an empty extraData, and the two public
        // families differ only in the item type, INAPP or SUBS.
        launchPurchaseFlow(act, skuDetails, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity act, ProductDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, skuDetails, ProductType.INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, ProductDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener){
        launchSubscriptionPurchaseFlow(act, skuDetails, requestCode, listener, "");
    }

    public void launchSubscriptionPurchaseFlow(Activity act, ProductDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData){
        launchPurchaseFlow(act, skuDetails, ProductType.SUBS, requestCode, listener, extraData);
    }

    /**
     * Launch the purchase flow.
     * @param act  Activity from which to start purchase.
     * @param skuDetails Product details of the item to purchase.
     * @param itemType ProductType.INAPP or ProductType.SUBS (subscription)
     * @param requestCode Request code, stored for the current purchase
     * @param listener Listener to be notified when the purchase completes
     * @param extraData Not used
     */
    private void launchPurchaseFlow(Activity act, ProductDetails skuDetails,
                                    String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {

        try {
            logDebug("launchPurchaseFlow(...)");
            // Setup and flag failures throw into the catch below, which reports ERROR to this
            // listener directly rather than through mPurchaseListener.
            checkSetupDone("launchPurchaseFlow()");
            flagStartAsync("launchPurchaseFlow()");

            IabResult iRes;
            // An unsupported subscription is refused with ITEM_UNAVAILABLE straight to the
            // listener; the async flag taken above stays set on this return.
            if (itemType.equals(ProductType.SUBS) && !mSubscriptionsSupported) {
                iRes = new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                        "Subscriptions are not available.");
                if (listener != null) listener.onIabPurchaseFinished(iRes, null);
                return;
            }

            // Saved for onPurchasesUpdated, which reports the flow's outcome to mPurchaseListener;
            // the next flow replaces these values.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;

            // Empty means no offer token is set on the flow parameters; only SUBS fills it.
            String token = "";
            if (itemType.equals(ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> subscrOffers =
                        skuDetails.getSubscriptionOfferDetails();
                if (subscrOffers != null && !subscrOffers.isEmpty()) {
                    // Walks the offers and stops at the first one whose offer id is non-null and
                    // differs from its base plan id, taking its token; if none qualifies, token
                    // ends as the last offer's token. Example: [base plan p1 with no offer id,
                    // token A], [offer o1 on p1, token B] picks B; with only the first entry it
                    // picks A.
                    for (int i = 0; i < subscrOffers.size(); i++) {
                        ProductDetails.SubscriptionOfferDetails offer = subscrOffers.get(i);
                        if (offer != null) {
                            String bpId = offer.getBasePlanId();
                            String oId = offer.getOfferId();
                            token = offer.getOfferToken();
                            // Prefer a real offer over the base plan
                            if (oId != null && (bpId == null || !oId.equals(bpId))) {
                                if ((token = offer.getOfferToken()) != null) {
                                    break;
                                }
                                else {
                                    token = "";
                                }
                            }
                        }
                    }
                }
            }

            ProductDetailsParams.Builder productDetailsParamsList =
                    ProductDetailsParams.newBuilder();
            productDetailsParamsList.setProductDetails(skuDetails);
            // INAPP products and subscriptions without a chosen token go to the flow without
            // setOfferToken.
            if (!token.isEmpty()) {
                productDetailsParamsList.setOfferToken(token);
            }
            List<ProductDetailsParams> productDetailsParamsLst = new ArrayList<>();
            productDetailsParamsLst.add(productDetailsParamsList.build());
            BillingFlowParams flowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsLst)
                    .build();
            // Opens the purchase screen; the outcome of the flow arrives later in
            // onPurchasesUpdated.
            mBillingClient.launchBillingFlow(act, flowParams);
        }
        catch (Exception e) {
            logError("Exception while launchPurchaseFlow() for sku = " + skuDetails);
            logError("Exception while launchPurchaseFlow() e = " + e.getMessage());
            e.printStackTrace();
            IabResult iRes = new IabResult(BillingClient.BillingResponseCode.ERROR,
                    "Failed to launchPurchaseFlow() -> mBillingClient.launchBillingFlow()");
            if (listener != null) {
                listener.onIabPurchaseFinished(iRes, null);
            }
        }
    }

    /**
     * Consumes a single purchase on a worker thread, then calls the listener
     * on the calling thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {

        // A failed setup check only logs; the listener is not called.
        try {
            checkSetupDone("consumeAsync()");
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        // Wraps the purchase in a one-element list so consumeAsyncInternal can report it through
        // results.get(0).
        consumeAsyncInternal(purchases, new ArrayList<Purchase>(), listener, null);
    }

    /**
     * Same as {@link #consumeAsync(Purchase, OnConsumeFinishedListener)}, but for multiple items at once.
     *
     * @param purchases (non-subscription product) The list of Purchase objects representing the purchases to consume.
     * @param listener (non-subscription product) The listener to notify when the consumption operation finishes.
     */
    public void consumeAsync(List<Purchase> purchases,
                             final OnConsumeMultiFinishedListener listener) {
        try {
            checkSetupDone("consumeAsync()");
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        // No subscriptions are passed, so resultsSub reaches the listener empty.
        consumeAsyncInternal(purchases, new ArrayList<Purchase>(), null, listener);
    }

    /**
     * Same as consumeAsync(List<Purchase> purchases, ...) but for both consume and acknowledge
     *
     * @param purchases     (non-subscription product) The list of Purchase objects representing the purchases to consume.
     * @param purchasesSubs (subscription product) The list of Purchase objects representing the subscr assets to acknowledge.
     * @param listener      The listener to notify when the operation finishes.
     */
    public void consumeAsync(List<Purchase> purchases, List<Purchase> purchasesSubs,
                             final OnConsumeMultiFinishedListener listener) {
        try {
            checkSetupDone("consumeAsync()");
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        // Consumes purchases and acknowledges purchasesSubs on one worker thread, then reports
        // both result lists to listener.
        consumeAsyncInternal(purchases, purchasesSubs, null, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases,
                                      final List<Purchase> purchasesSubs,
                                      final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener) {
        // The public callers do not catch this call, so if another async operation holds the flag,
        // the IllegalStateException reaches the caller of consumeAsync.
        flagStartAsync("consumeAsyncInternal()");
        // Handler on the calling thread; both listeners are posted to it.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                final List<IabResult> resultsSub = new ArrayList<IabResult>();
                // Each purchase is handled on its own: a failure adds an error result and the loop
                // moves on, so results stays parallel to purchases, e.g. three purchases with the
                // second failing give [OK, error, OK].
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(
                                BillingClient.BillingResponseCode.OK, "Successful consume of sku: "
                                + purchase.getProducts().get(0)));
                        logDebug("consumeAsyncInternal() consumed sku: " + purchase.getProducts().get(0));
                    } catch (IabException ex) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        ex.printStackTrace();
                        results.add(ex.getResult());
                    }
                    catch (Exception e) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        e.printStackTrace();
                        results.add(new IabResult(BillingClient.BillingResponseCode.ERROR,
                                "Exception error: " + e.getMessage()));
                    }
                }
                // Subscriptions are acknowledged, not consumed, after all consumes finish;
                // resultsSub stays parallel to purchasesSubs in the same way.
                for (Purchase purchase : purchasesSubs) {
                    try {
                        acknowledge(purchase);
                        resultsSub.add(new IabResult(
                                BillingClient.BillingResponseCode.OK, "Successful acknowledge of sku: "
                                + purchase.getProducts().get(0)));
                        logDebug("consumeAsyncInternal() acknowledge sku: " + purchase.getProducts().get(0));
                    } catch (IabException ex) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        ex.printStackTrace();
                        resultsSub.add(ex.getResult());
                    }
                    catch (Exception e) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        e.printStackTrace();
                        resultsSub.add(new IabResult(BillingClient.BillingResponseCode.ERROR,
                                "Exception error: " + e.getMessage()));
                    }
                }
                // Cleared before the listeners are posted, so a listener can start another async
                // operation straight away.
                flagEndAsync();
                if (singleListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // Reads only the first entry; the single-purchase consumeAsync passes
                            // a list of exactly one purchase.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                    });
                }
                if (multiListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            multiListener.onConsumeMultiFinished(purchases, results, purchasesSubs, resultsSub);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private boolean use_arena2019_log1 = true;
    private boolean use_arena2019_log2 = true;
    private boolean use_arena2019_log3 = true;
    private boolean use_arena2019_log4 = true;
    private boolean use_arena2019_log5 = true;
    private boolean use_arena2019_log6 = true;
    private boolean use_arena2019_log7 = true;
    private boolean use_arena2019_log8 = true;
    private boolean use_arena2019_log9 = true;

    /**
     * One lock, condition, result slot and busy flag for each blocking BillingClient call; each
     * set belongs to one method, and its result slots are reset to null at the end of each call.
     */
    private ReentrantLock mutex_queryProductDetails = new ReentrantLock();
    private Condition cv_queryProductDetails = mutex_queryProductDetails.newCondition();
    private BillingResult res_queryProductDetails = null;
    private List<ProductDetails> sku_queryProductDetails = null;
    private boolean b_queryProductDetails = false;

    private ReentrantLock mutex_queryPurchases = new ReentrantLock();
    private Condition cv_queryPurchases = mutex_queryPurchases.newCondition();
    private BillingResult res_queryPurchases = null;
    private List<Purchase> prc_queryPurchases = null;
    private boolean b_queryPurchases = false;

    private ReentrantLock mutex_consumePurchase = new ReentrantLock();
    private Condition cv_consumePurchase = mutex_consumePurchase.newCondition();
    private BillingResult res_consumePurchase = null;
    /**
     * Token sent back by the consume callback, compared in consume with the token that was
     * requested.
     */
    private String tkn_consumePurchase = null;
    private boolean b_consumePurchase = false;

    private ReentrantLock mutex_acknowledgeSub = new ReentrantLock();
    private Condition cv_acknowledgeSub = mutex_acknowledgeSub.newCondition();
    private BillingResult res_acknowledgeSub = null;
    /**
     * The acknowledge callback carries no token, so only the result and the busy flag are kept.
     */
    private boolean b_acknowledgeSub = false;

    /**
     * Consumes an in-app purchase. Blocks until the billing client answers,
     * so it must be called on a worker thread.
     *
     * @param purchase target asset (INAPP)
     * @throws IabException if there is a problem.
     */
    private void consume(Purchase purchase) throws IabException {
        // The first product id of the purchase is used only in messages.
        String sku = purchase.getProducts().get(0);
        logDebug("consume() sku = " + sku);
        checkSetupDone("consume()");
        // Only INAPP purchases are consumed here; subscriptions go through acknowledge instead.
        String itemType = Inventory.getPurchaseTypeProduct(purchase);
        if (!itemType.equals(ProductType.INAPP)) {
            logError("consume() : Items of type '" + itemType + "' can't be consumed.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                    "Items of type '" + itemType + "' can't be consumed.");
        }

        String token = purchase.getPurchaseToken();
        // A null or empty token is rejected before any BillingClient call.
        if (token == null || token.equals("")) {
            logError("consume() : can't consume " + sku + ". No token.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                    "PurchaseInfo is missing token for sku: " + sku + " " + purchase);
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();

        BillingResult billingResult = null;
        String tokenResult = null;
        int waitingDuration = 0;
        try {
            logDebug("consume() -> mBillingClient.consumeAsync() -> start (lock...)");
            // Same handshake as queryPurchasesAsync: the lock is held until await, so the
            // callback's result cannot be stored before this thread waits for it.
            mutex_consumePurchase.lock();
            logDebug("consume() -> mBillingClient.consumeAsync() -> start (locked)");

            b_consumePurchase = true;
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult,
                                              String tokenResult) {
                    try {
                        logDebug("@@@ -> onConsumeResponse() -> start (lock...)");
                        mutex_consumePurchase.lock();
                        logDebug("@@@ -> onConsumeResponse() -> start (locked)");

                        res_consumePurchase = billingResult;
                        tkn_consumePurchase = tokenResult;
                    }
                    catch (Exception e) {
                        logError("Exception while IabHelper2 consume() @@@ -> onConsumeResponse()");
                        e.printStackTrace();
                        use_arena2019_log2_msg = e.getMessage();
                    }
                    finally {
                        b_consumePurchase = false;
                        logDebug("@@@ -> onConsumeResponse() -> finish (signal)");
                        cv_consumePurchase.signal();
                        logDebug("@@@ -> onConsumeResponse() -> finish (unlock)");
                        mutex_consumePurchase.unlock();
                    }
                }
            });

            long entering_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            while (b_consumePurchase) {
                logDebug("consume() -> mBillingClient.consumeAsync() -> wait in (unlock)");
                cv_consumePurchase.await();
                long exit_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                long waiting_duration = exit_time - entering_time;
                // Each pass adds the time since entering_time, not since the last wakeup, and the
                // compound assignment narrows the long into the int. Example: wakeups at 4000 ms
                // and then 7000 ms give 11000.
                waitingDuration += waiting_duration;
                logDebug("consume() -> mBillingClient.consumeAsync() -> wait out (lock) duration ms = "
                        + waiting_duration + " / " + waitingDuration);
            }
            billingResult = res_consumePurchase;
            tokenResult = tkn_consumePurchase;
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 consume()");
            e.printStackTrace();
            use_arena2019_log2_msg = e.getMessage();
        }
        finally {
            logDebug("consume() -> mBillingClient.consumeAsync() -> finish (unlock)");
            res_consumePurchase = null;
            tkn_consumePurchase = null;
            mutex_consumePurchase.unlock();
        }

        // Both the result and the returned token must be present; a missing one is thrown as
        // ERROR.
        if (billingResult == null || tokenResult == null) {
            if (billingResult == null) {
                logError("consume() : @NonNull billingResult empty, exit...");
                throw new IabException(BillingClient.BillingResponseCode.ERROR,
                        "consume @NonNull billingResult empty.");
            }
            if (tokenResult == null) {
                logError("consume() : @NonNull tokenResult empty, exit...");
                throw new IabException(BillingClient.BillingResponseCode.ERROR,
                        "consume @NonNull tokenResult empty.");
            }
        }

        int code = billingResult.getResponseCode();
        logDebug("consume() code = " + code
                + ", msg = " + billingResult.getDebugMessage());

        if (code == BillingClient.BillingResponseCode.OK) {
            // A mismatched token on OK is only logged; the consume still counts as successful.
            if (!tokenResult.equals(token)) {
                logError("consume() tokenResult (1) != (2) purchaseToken "
                         + " : (1)=" + tokenResult + ", (2)=" + token);
            }
            else {
                logDebug("consume() successfully consumed sku: " + sku);
            }
        }
        else {
            logDebug("consume() Error consuming consuming sku " + sku
                    + ". " + getResponseDesc(code));
            // After more than ten seconds of accumulated waiting, an error with the matching token
            // returns normally, so consumeAsyncInternal records success. Example: ERROR after
            // 12000 ms returns; the same error after 3000 ms throws IabException with that code.
            if (waitingDuration > 10*1000 && tokenResult.equals(token)) {
                logError("consume() troubleshooting sku: " + sku);
                if (use_arena2019_log4) {
                    use_arena2019_log4 = false;
                }
            }
            else {
                if (use_arena2019_log3) {
                    use_arena2019_log3 = false;
                }
                throw new IabException(code, "consume() Error consuming sku " + sku);
            }
        }

        logDebug("consume() end");
    }

    private String use_arena2019_log2_msg = "";
    private String use_arena2019_log7_msg = "";

    /**
     * Acknowledges a subscription purchase. Blocks until the billing client answers,
     * so it must be called on a worker thread.
     *
     * @param purchase target asset (SUBS)
     * @throws IabException if there is a problem.
     */
    private void acknowledge(Purchase purchase) throws IabException {
        // Unlike consume, there is no item type check; any purchase with a token is acknowledged.
        String sku = purchase.getProducts().get(0);
        logDebug("acknowledge() sku = " + sku);
        checkSetupDone("acknowledge()");

        String token = purchase.getPurchaseToken();
        if (token == null || token.equals("")) {
            logError("acknowledge() : can't acknowledge " + sku + ". No token.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                    "PurchaseInfo is missing token for sku: " + sku + " " + purchase);
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        BillingResult billingResult = null;
        int waitingDuration = 0;
        try {
            logDebug("acknowledge() -> mBillingClient.consumeAsync() -> start (lock...)");
            mutex_acknowledgeSub.lock();
            logDebug("acknowledge() -> mBillingClient.consumeAsync() -> start (locked)");

            b_acknowledgeSub = true;
            // Same blocking handshake as consume, using the acknowledge lock and fields.
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    try {
                        logDebug("@@@ -> onAcknowledgePurchaseResponse() -> start (lock...)");
                        mutex_acknowledgeSub.lock();
                        logDebug("@@@ -> onAcknowledgePurchaseResponse() -> start (locked)");

                        res_acknowledgeSub = billingResult;
                    }
                    catch (Exception e) {
                        logError("Exception while IabHelper2 consume() @@@ -> onAcknowledgePurchaseResponse()");
                        e.printStackTrace();
                        use_arena2019_log7_msg = e.getMessage();
                    }
                    finally {
                        b_acknowledgeSub = false;
                        logDebug("@@@ -> onAcknowledgePurchaseResponse() -> finish (signal)");
                        cv_acknowledgeSub.signal();
                        logDebug("@@@ -> onAcknowledgePurchaseResponse() -> finish (unlock)");
                        mutex_acknowledgeSub.unlock();
                    }
                }
            });

            long entering_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            while (b_acknowledgeSub) {
                logDebug("acknowledge() -> mBillingClient.consumeAsync() -> wait in (unlock)");
                cv_acknowledgeSub.await();
                long exit_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                long waiting_duration = exit_time - entering_time;
                waitingDuration += waiting_duration;
                logDebug("acknowledge() -> mBillingClient.consumeAsync() -> wait out (lock) duration ms = "
                        + waiting_duration + " / " + waitingDuration);
            }
            billingResult = res_acknowledgeSub;
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 consume()");
            e.printStackTrace();
            use_arena2019_log7_msg = e.getMessage();
        }
        finally {
            logDebug("acknowledge() -> mBillingClient.consumeAsync() -> finish (unlock)");
            res_acknowledgeSub = null;
            mutex_acknowledgeSub.unlock();
        }

        // Only the result is checked, since the acknowledge callback carries no token.
        if (billingResult == null) {
            logError("acknowledge() : @NonNull billingResult empty, exit...");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                    "acknowledge @NonNull billingResult empty.");
        }

        int code = billingResult.getResponseCode();
        logDebug("acknowledge() code = " + code
                + ", msg = " + billingResult.getDebugMessage());

        if (code == BillingClient.BillingResponseCode.OK) {
            logDebug("acknowledge() successfully acknowledged sku: " + sku);
        }
        else {
            logDebug("acknowledge() Error acknowledge sku " + sku
                    + ". " + getResponseDesc(code));
            // The same ten-second rule as consume, without the token condition: a non-OK code
            // after more than 10000 ms of accumulated waiting returns normally, and otherwise it
            // throws.
            if (waitingDuration > 10*1000) {
                logError("acknowledge() troubleshooting sku: " + sku);
                if (use_arena2019_log8) {
                    use_arena2019_log8 = false;
                }
            }
            else {
                if (use_arena2019_log9) {
                    use_arena2019_log9 = false;
                }
                throw new IabException(code, "acknowledge() Error acknowledge sku " + sku);
            }
        }

        logDebug("acknowledge() end");
    }

    /**
     * Labels only the listed codes; anything else, including IABHELPER_UNKNOWN_ERROR, falls to the
     * default, e.g. 9 gives "Code 9 : unknown".
     */
    public static String getResponseDesc(int code) 
    {
        switch (code) {
            case -3: return "Code -3 : SERVICE_TIMEOUT";
            case -2: return "Code -2 : FEATURE_NOT_SUPPORTED";
            case -1: return "Code -1 : SERVICE_DISCONNECTED";
            case 0: return "Code 0 : OK";
            case 1: return "Code 1 : USER_CANCELED";
            case 2: return "Code 2 : SERVICE_UNAVAILABLE";
            case 3: return "Code 3 : BILLING_UNAVAILABLE";
            case 4: return "Code 4 : ITEM_UNAVAILABLE";
            case 5: return "Code 5 : DEVELOPER_ERROR";
            case 6: return "Code 6 : ERROR (undefined)";
            case 7: return "Code 7 : ITEM_ALREADY_OWNED";
            case 8: return "Code 8 : ITEM_NOT_OWNED";
            default: return "Code " + code +  " : unknown";
        }
    }

    private int test_int = 0; 
    public void inAppOffer() {
    }

    /**
     * Reads fields that flagStartAsync and flagEndAsync write under lockObject; this getter does
     * not take the lock.
     */
    public String getAsyncOperation() {
        return mAsyncOperation;
    }
    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }
    /**
     * False until a setup callback reports support; queryInventory and launchPurchaseFlow both
     * read it.
     */
    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Unlike checkSetupDone this never throws: a null client or unfinished setup gives false.
     */
    public boolean isBillingClientConnected() {
        if (mBillingClient == null || !mSetupDone) {
            return false;
        }
        boolean ready = mBillingClient.isReady();
        // A ready client resets reconnectTry, so the next reconnect counts from one again.
        if (ready) {
            reconnectTry = 0;
        }
        return ready;
    }

}
