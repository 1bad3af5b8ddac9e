/*
 * Every call must come after startSetup: queryInventoryAsync, launchPurchaseFlow, and the matching
 * handleActivityResult. The bound service lives in a volatile field that the connection callbacks
 * set and clear, and each call reads it once into a local. A missing service is reported as a
 * BILLING_UNAVAILABLE result rather than an exception. Purchase state is one pending request code
 * plus one listener, so a second launch overwrites the first. dispose sets a flag that silences
 * answers still in flight.
 */
package com.cyvinix.starbound.guide.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API v3, one-time "inapp" products) through service
 * binding. Setup and purchase answers come on the main thread; inventory queries run on their own
 * thread and post their answer to the main thread. The public key is taken as given; no signature
 * is checked with it here.
 */
public class IabHelper {
    /**
     * These are the store response codes used here. 0 means success, and 3 is also produced
     * locally whenever no service is bound.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /** This helper's own failures: a remote call failed, or the store's answer was unusable. */
    static final int IABHELPER_ERROR = -1000;

    /**
     * Every store call passes version 3 and the "inapp" type, so subscriptions are never queried
     * or bought through this class.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The Bundle and Intent extra key under which the store reports its response code.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String UNAVAILABLE = "Billing service unavailable on device.";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    /**
     * Bound to the main looper whatever thread creates the helper, so inventory answers reach
     * listeners on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the inventory thread reads it while the main thread sets it on connect and
     * clears it on disconnect or dispose.
     */
    private volatile IInAppBillingService mService;
    /**
     * Read in the connection callback and again before inventory answers are delivered. Once set,
     * it never returns to false.
     */
    private volatile boolean mDisposed;
    private ServiceConnection mConnection;
    /**
     * The pending purchase: handleActivityResult matches answers against this code, and a non-null
     * listener means a purchase is waiting for its answer.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so binding and unbinding go through the same
        // context however short-lived the passed one is.
        mContext = context.getApplicationContext();
    }

    /** Binds the store's billing service; without it the listener gets a failure right away. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // then never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                // The listener is called only once the service connects, on the main thread where
                // connection callbacks arrive. The support check's code becomes the setup result.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then see a null service and report it as unavailable until the
                // system reconnects.
                mService = null;
            }
        };
        // Setting the package makes the bind intent name the store app explicitly instead of
        // relying on the action alone.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        boolean bound;
        try {
            // If binding returns false or throws a SecurityException, setup fails at once with the
            // unavailable result below.
            bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE));
        }
    }

    private IabResult checkBillingSupported() {
        // Read once into a local so a concurrent disconnect cannot null the field between the
        // check and the call.
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE);
        }
        try {
            int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            // The store's own code is kept as the result code, so any non-zero answer makes
            // isSuccess false.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Setup successful." : "In-app billing is not supported on this device.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_ERROR, "Remote exception during setup: " + e);
        }
    }

    /**
     * Queries the owned purchases and, if asked, the details of those and of moreSkus, on a
     * thread of its own. The listener gets the answer on the main thread (inventory null on failure).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The remote calls block, so each query runs on a new thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled in place. After a failure it may be partly filled, which is why it is
                // passed on only with a successful result.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inventory, querySkuDetails, moreSkus);
                } catch (RemoteException | JSONException | RuntimeException e) {
                    result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
                }
                // A final copy is needed because the anonymous Runnable below can only capture
                // effectively final locals.
                final IabResult answer = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread at delivery time, so a dispose that happens
                        // between the query and this post still suppresses the answer.
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(answer, answer.isSuccess() ? inventory : null);
                        }
                    }
                });
            }
        }, "IabHelper inventory query").start();
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
        }
        String packageName = mContext.getPackageName();
        Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> skus = new ArrayList<>();
        // One JSON string per owned purchase. A missing list means nothing is owned.
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (purchases != null) {
            for (String json : purchases) {
                // One unparsable entry throws JSONException and fails the whole query, not just
                // that purchase.
                Purchase purchase = new Purchase(json);
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }
        }
        // Owned SKUs come first and moreSkus are appended without repeats: owned [gold] plus
        // moreSkus [pixel, gold] asks for details of [gold, pixel].
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // The details call is skipped when there is nothing to look up, and also whenever
        // querySkuDetails is false, owned SKUs included.
        if (querySkuDetails && !skus.isEmpty()) {
            Bundle request = new Bundle();
            request.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, request);
            response = details.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying SKU details).");
            }
            // Only SKUs listed in DETAILS_LIST get details. Any other requested SKU stays without
            // them, and getSkuDetails then returns null for it.
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list != null) {
                for (String json : list) inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the store's purchase screen for sku with the buy intent the store gives. Its answer
     * must be handed to handleActivityResult from the activity's onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        IInAppBillingService service = mService;
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up."), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buy.getInt(RESPONSE_CODE);
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // An OK code without a BUY_INTENT is reported as IABHELPER_ERROR, so the listener
            // never gets a success result without a purchase screen.
            if (response != BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                        ? IABHELPER_ERROR : response, "Unable to buy item."), null);
                return;
            }
            // Stored before launching so handleActivityResult can recognise the answer; if the
            // launch throws, the listener is cleared again below.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty Intent and zero flags add nothing to the buy intent. The result comes back
            // to act's onActivityResult under requestCode.
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Cleared so that a stray result with the same request code is not taken as this
            // purchase's answer.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to start the purchase: " + e), null);
        }
    }

    /**
     * Takes the purchase screen's answer: true (and the purchase listener called) only for the
     * request code of the pending launchPurchaseFlow, false for anything else.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed. The listener test rejects answers when no purchase is pending,
        // and the code test rejects results meant for other requests.
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the same answer handled twice returns false the
        // second time, and the listener may start a new purchase.
        mPurchaseListener = null;
        // A missing response extra counts as OK, so success then depends on resultCode and the
        // purchase JSON. No data at all is an error.
        int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && json != null) {
            try {
                // The JSON must contain productId. "{}" throws here, and the purchase fails with
                // IABHELPER_ERROR.
                purchase = new Purchase(json);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e);
            }
        } else {
            String what = resultCode == Activity.RESULT_CANCELED ? "Purchase cancelled" : "Purchase failed";
            // An OK store code is replaced by IABHELPER_ERROR so a failure never looks like
            // success: RESULT_CANCELED with code 0 gives -1000, while RESULT_OK with code 6 keeps
            // 6.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response,
                    what + " (result code " + resultCode + ").");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Unbinds the service; no answer reaches a listener afterwards. */
    public void dispose() {
        // The flag is set first so that answers already posted, or still to arrive, see it and are
        // dropped.
        mDisposed = true;
        mPurchaseListener = null;
        mService = null;
        if (mConnection != null) {
            try {
                // An IllegalArgumentException is caught for a connection the system does not hold
                // as bound.
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // never bound
            }
            mConnection = null;
        }
    }
}
