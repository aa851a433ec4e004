/*
 * Binds to the Cafe Bazaar app's billing service and wraps its in-app calls for setup, purchase,
 * inventory query and consume. Every operation but setup throws IllegalStateException until
 * startSetup's connection reports isBillingSupported code 0. A purchase starts in
 * launchPurchaseFlow, which stores the request code, product and listener. It continues when the
 * activity passes the screen's answer to handleActivityResult, and ends in finishPurchase. A
 * purchase JSON, bought or listed, is accepted only when verify checks its signature against the
 * constructor's public key.
 */
package com.ixreto.bazaar.iab.util;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the Cafe Bazaar app. Purchase, query and consume results reach their
 * listeners on the main thread, after the call that started them has returned.
 */
public class IabHelper {

    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    /**
     * getBuyIntent or the purchase screen gives this when the product is already owned;
     * finishPurchase then looks the purchase up rather than reporting a bare failure.
     */
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    // The helper's own failures, outside Bazaar's codes 0 to 8.
    private static final int ERROR_REMOTE = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_SERVICE_UNAVAILABLE = -1004;

    private final Context context;
    private final String base64PublicKey;
    /**
     * Purchase, query and consume listeners are all called through this handler, so worker threads
     * never call a listener themselves.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * True only after isBillingSupported answered 0; checkSetupDone gates every other operation on
     * it, and dispose or a disconnect clears it.
     */
    private boolean setupDone;
    /**
     * State of the one purchase in flight: a new launchPurchaseFlow overwrites all three, so
     * results are matched and reported only for the latest.
     */
    private int requestCode;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * The listener hears from onServiceConnected on every connection, with isBillingSupported's
     * code, or at once inside this call when bindService returns false.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        String unavailable = "Bazaar's billing service is unavailable on this device.";
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable, so a null interface from asInterface is reported as
                // ERROR_SERVICE_UNAVAILABLE instead of being called.
                int response = ERROR_SERVICE_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = ERROR_REMOTE;
                }
                // E.g. an answer of 3 leaves setupDone false and passes 3 to the listener; a
                // RemoteException passes -1001.
                setupDone = response == RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, service == null ? unavailable
                        : "In-app billing v" + API_VERSION + " checked."));
            }

            public void onServiceDisconnected(ComponentName name) {
                // Blocks further operations until a new connection reports code 0 again.
                setupDone = false;
            }
        };
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        intent.setPackage("com.farsitel.bazaar");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(ERROR_SERVICE_UNAVAILABLE, unavailable));
        }
    }

    public void dispose() {
        setupDone = false;
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Stored before the service call, since finishPurchase needs the product and listener even
        // when getBuyIntent fails at once.
        this.requestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // Bundle.getInt gives 0 when RESPONSE_CODE is missing, so a missing code with no
            // PendingIntent still ends as ERROR_BAD_RESPONSE below.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (response == RESULT_OK && buyIntent != null) {
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } else {
                // A code 7 goes on to finishPurchase unchanged, where it becomes the owned
                // purchase; any other refusal reaches the listener as it came.
                finishPurchase(response == RESULT_OK ? ERROR_BAD_RESPONSE : response, null);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            finishPurchase(ERROR_REMOTE, null);
        }
    }

    /**
     * Hands the purchase screen's answer to the purchase listener; false when the result is not for it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // Trace: RESULT_OK with no data becomes ERROR_BAD_RESPONSE, and a cancel with no data
        // stays 1. When data is present, Bazaar's RESPONSE_CODE replaces either, and the
        // activity's code counts only when that extra is missing.
        int response = resultCode == Activity.RESULT_OK ? RESULT_OK : RESULT_USER_CANCELED;
        if (data != null) {
            response = data.getIntExtra("RESPONSE_CODE", response);
        } else if (response == RESULT_OK) {
            response = ERROR_BAD_RESPONSE;
        }
        Purchase purchase = null;
        if (response == RESULT_OK) {
            // data is not null here: a missing intent with RESULT_OK was turned into
            // ERROR_BAD_RESPONSE above.
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Only a verified signature and then parseable JSON bring the code back to RESULT_OK.
            response = ERROR_VERIFICATION_FAILED;
            if (verify(json, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                try {
                    purchase = new Purchase(json);
                    response = RESULT_OK;
                } catch (JSONException e) {
                    response = ERROR_BAD_RESPONSE;
                }
            }
        }
        finishPurchase(response, purchase);
        return true;
    }

    /**
     * Posts the result to the purchase listener; an owned item comes with its purchase from Bazaar.
     */
    private void finishPurchase(int response, Purchase purchase) {
        String message = "Purchase of " + purchaseSku + " ended.";
        // Owned item: queryPurchases runs its service calls on this thread, and a purchase found
        // keeps code 7. When the product is missing, the code becomes ERROR_BAD_RESPONSE and the
        // query's result is added to the message.
        if (response == RESULT_ITEM_ALREADY_OWNED) {
            Inventory inventory = new Inventory();
            IabResult query = queryPurchases(inventory);
            purchase = inventory.getPurchase(purchaseSku);
            if (purchase == null) {
                response = ERROR_BAD_RESPONSE;
                message = "Owned item " + purchaseSku + " not found. " + query;
            }
        }
        IabResult result = new IabResult(response, message);
        // Locals for the lambda: purchase is reassigned above, and the listener is fixed now so a
        // later launchPurchaseFlow cannot redirect this result.
        Purchase owned = purchase;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        mainHandler.post(() -> listener.onIabPurchaseFinished(result, owned));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // inventory is filled on this worker thread and read by the listener only after the post
        // hands it to the main thread.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = queryPurchases(inventory);
            mainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    /**
     * Adds each owned purchase whose signature the key accepts to inventory, and answers Bazaar's code.
     */
    private IabResult queryPurchases(Inventory inventory) {
        String continuationToken = null;
        try {
            // A null token asks for the first page; each later page uses the token of the one
            // before, until the token is null or empty.
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
                        continuationToken);
                int response = owned.getInt("RESPONSE_CODE");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Code 0 without both lists counts as ERROR_BAD_RESPONSE, so the loop below never
                // reads a null list.
                if (response == RESULT_OK && (data == null || signatures == null)) {
                    response = ERROR_BAD_RESPONSE;
                }
                if (response != RESULT_OK) {
                    // Purchases added from earlier pages stay in inventory after a later page
                    // fails.
                    return new IabResult(response, "Error refreshing inventory.");
                }
                for (int i = 0; i < data.size(); i++) {
                    // A rejected signature skips only that entry and leaves the result OK. A
                    // verified entry whose JSON fails to parse ends the whole query with
                    // ERROR_BAD_RESPONSE.
                    if (verify(data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(data.get(i)));
                    } else {
                        Log.w(TAG, "Purchase skipped: " + data.get(i));
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            return new IabResult(ERROR_REMOTE, "RemoteException refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data.");
        }
        return new IabResult(RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Throws IllegalStateException before setup; otherwise the service's code for the token
     * reaches the listener unchanged, or ERROR_REMOTE when the call throws.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(() -> {
            int response;
            try {
                response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            } catch (RemoteException e) {
                response = ERROR_REMOTE;
            }
            IabResult result = new IabResult(response, "Consume of " + purchase.getSku() + " ended.");
            mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /**
     * Checks Bazaar's SHA1withRSA signature of the purchase JSON with the base64 X.509 public key.
     */
    private boolean verify(String json, String signature) {
        // Any exception, from a null json or signature, bad base64 or a key that will not parse,
        // is caught below and counts as not verified.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            sig.update(json.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature not verified: " + e);
            return false;
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up: " + operation);
        }
    }
}
