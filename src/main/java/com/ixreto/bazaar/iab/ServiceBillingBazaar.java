/*
 * Bridges a Unity game to in-app billing through IabHelper: Unity calls the public methods, and
 * each outcome goes back as a JSON string through UnityPlayer.UnitySendMessage. Callers set the
 * context and public key, then call startIabServiceInBg to build and set up the helper, before any
 * purchase or ownership check. Each request packs an operation code and product id into an Intent
 * for a short-lived IabActivity. That activity drives the helper through the shared singleton and
 * finishes once a result is sent. Purchase and consume outcomes go to getPurchaseResult, ownership
 * checks to getInventoryResult, and every log line to DebugLog.
 */
package com.ixreto.bazaar.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixreto.bazaar.iab.util.IabHelper;
import com.ixreto.bazaar.iab.util.IabResult;
import com.ixreto.bazaar.iab.util.Inventory;
import com.ixreto.bazaar.iab.util.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared billing state: the last constructed instance, its helper, and the static
 * context and key that the activity reaches only through instance().
 */
public class ServiceBillingBazaar {

    /**
     * Unity object that receives every UnitySendMessage call in this class, so it must match the
     * object's name in the scene.
     */
    private static final String GameObjectName = "com.ixreto IAB";

    /**
     * Intent extra keys shared by the three launch methods and IabActivity.onCreate; both sides
     * must use the same strings.
     */
    private static final String SKU = "ID#sku";
    private static final String OPERATION_TYPE = "ID#operationType";
    private static final String EXTRA_DATA = "ID#extraData";

    /**
     * Operation codes for the OPERATION_TYPE extra; an absent extra reads as 0, which matches none
     * of them.
     */
    private static final int PURCHASE = 1;
    private static final int HAS_PURCHASE = 2;
    private static final int PURCHASE_CONSUME = 3;
    /**
     * Request code passed to launchPurchaseFlow, which handleActivityResult uses to match the
     * returning result.
     */
    private static final int RC_REQUEST = 10001;

    private static final String TAG = "BazaarIabService";

    /**
     * Reassigned by every constructor call, so the most recently built object is the one the
     * activity uses.
     */
    private static ServiceBillingBazaar instance;
    /**
     * Null until startIabHelper runs and again after stopIabHelper; IabActivity reads it through
     * instance() without a null check before use.
     */
    IabHelper mHelper;

    public ServiceBillingBazaar() {
        instance = this;
    }

    /**
     * Lazily creates the singleton; an object made here has no helper until startIabServiceInBg is
     * called on it.
     */
    public static ServiceBillingBazaar instance() {
        if (instance == null)
            instance = new ServiceBillingBazaar();
        return instance;
    }

    /**
     * Headless activity that exists only to own one billing request, because the purchase flow
     * needs an Activity to launch from and to receive onActivityResult.
     */
    public static class IabActivity extends Activity {
        String productId;
        /**
         * Set only for PURCHASE_CONSUME; the purchase listener reads it to choose between
         * consuming and reporting at once.
         */
        boolean consume = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            productId = intent.getStringExtra(SKU);

            // Dispatches on the operation code; an unknown code finishes the activity without
            // sending anything to Unity.
            switch (intent.getIntExtra(OPERATION_TYPE, 0)) {
                case PURCHASE:
                    payload = intent.getStringExtra(EXTRA_DATA);
                    purchaseProduct();
                    break;

                case PURCHASE_CONSUME:
                    payload = intent.getStringExtra(EXTRA_DATA);
                    purchaseProduct();
                    consume = true;
                    break;

                case HAS_PURCHASE:
                    hasPurchase();
                    break;

                default:
                    finish();
                    break;

            }


        }

        /**
         * Developer payload from EXTRA_DATA, passed to the purchase flow; it stays null for
         * HAS_PURCHASE.
         */
        private String payload;

        /**
         * Starts the purchase UI. A synchronous failure is reported as code 4 for
         * IllegalStateException or code 5 otherwise, and the activity then finishes because no
         * callback will come.
         */
        private void purchaseProduct() {
            try {
                // If the helper was never created, this throws a NullPointerException, which the
                // generic catch reports as code 5.
                instance().mHelper.launchPurchaseFlow(this, productId, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);

            } catch (IllegalStateException e) {
                String message = "Error purchasing item. " + e.getMessage();
                log(message);
                UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(4, message));
                finish();
            } catch (Exception e) {
                String message = "Error purchasing item. " + e.getMessage();
                log(message);
                UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(5, message));
                finish();
            }
        }

        /**
         * Asks the helper for the owned inventory; the answer arrives in mGotInventoryListener,
         * and setup failures use the same codes 4 and 5 as purchaseProduct.
         */
        private void hasPurchase() {
            try {
                // Errors in this path are sent to getPurchaseResult, unlike the listener's
                // results, which go to getInventoryResult.
                instance().mHelper.queryInventoryAsync(
                        mGotInventoryListener);
            } catch (IllegalStateException e) {
                String message = "Error purchasing item. " + e.getMessage();
                log(message);
                UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(4, message));
                finish();
            } catch (Exception e) {
                String message = "Error purchasing item. " + e.getMessage();
                log(message);
                UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(5, message));
                finish();
            }
        }

        /**
         * Maps the purchase response to a Unity code: 0 for success or a product already owned, 6
         * for a wrong product or a cancel, and 7 for any other failure.
         */
        private IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                log(
                        "IabPurchase finished: " + result + ", purchase: "
                                + purchase);
                // Response 0 is the branch the code treats as a completed purchase; it still
                // checks that the returned SKU matches the requested one.
                if (result.getResponse() == 0) {
                    log(
                            "purchase ok");
                    if (purchase.getSku().equals(productId)) {
                        if (consume) {
                            instance().mHelper.consumeAsync(purchase,
                                    mConsumeFinishedListener);
                        } else {
                            // Strips the "PurchaseInfo(type:inapp):" prefix from
                            // Purchase.toString; for example "PurchaseInfo(type:inapp):abc" is
                            // sent as "abc".
                            UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(0, purchase.toString().replace("PurchaseInfo(type:inapp):", "")));
                        }
                    } else {
                        String message = "purchase wrong product!!! purchased product: " + purchase.getSku();
                        log(
                                message);
                        UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(6, message));
                    }


                } else if (result.getResponse() == 1) {
                    // Response 1 is handled as a user cancel and reported with code 6.
                    log(
                            "user canceled the purchase");
                    UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(6, "user canceled the purchase"));
                } else if (result.getResponse() == 7) {
                    // Response 7 is handled as an already owned product, so consume mode consumes
                    // it and otherwise reports it as success.
                    log(
                            "user already has this product");
                    if (consume) {
                        instance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } else {
                        String message = purchase.toString().replace("PurchaseInfo(type:inapp):", "");
                        log(
                                message);
                        UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(0, message));
                    }

                } else {
                    // Every other response becomes code 7 with a fixed message, so the helper's
                    // own message is not passed to Unity.
                    log(
                            "failed to purchase");
                    UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(7, "failed to purchase"));
                }
            }
        };

        /**
         * Sends the stripped purchase string with code 0 when consumption succeeds, or code 8 when
         * it fails, then closes the activity.
         */
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                log(
                        "Consumption 2 finished. Purchase: " + purchase
                                + ", result: " + result);
                if (result.isSuccess()) {
                    log(
                            "onConsumeFinished - consumed");
                    UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(0, purchase.toString().replace("PurchaseInfo(type:inapp):", "")));

                } else {
                    log(
                            "onConsumeFinished - failed consuming");
                    UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(8, "onConsumeFinished - failed consuming"));
                }
                // Ends the consume path here, since onActivityResult may already have run before
                // this async callback.
                finish();
            }
        };

        /**
         * Reports ownership of productId to getInventoryResult: code 9 or 10 when the query fails,
         * 0 with the purchase string when owned, and 11 when not owned.
         */
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                // Response 6 is checked before isFailure so that this case gets a Toast and its
                // own code, 9, instead of the generic 10.
                if (result.getResponse() == 6) {
                    log(
                            "user should login to cafebazaar.");
                    Toast.makeText(IabActivity.this,
                            "ابتدا باید وارد حساب کافه بازار شوید", Toast.LENGTH_SHORT)
                            .show();
                    UnityPlayer.UnitySendMessage(GameObjectName, "getInventoryResult", returnResult(9, "user should login to cafebazaar."));
                    finish();
                    return;
                } else if (result.isFailure()) {
                    log(
                            "error connecting cafebazaar.");
                    UnityPlayer.UnitySendMessage(GameObjectName, "getInventoryResult", returnResult(10, "error connecting cafebazaar."));
                    finish();
                    return;
                }
                // Only the requested SKU is looked up; any other owned products in the inventory
                // are ignored.
                if (inventory.hasPurchase(productId)) {
                    log(
                            "success, user has product: " + productId);
                    log(
                            "IabPurchase finished: " + result + ", purchase: "
                                    + inventory.getPurchase(productId));
                    // Uses the same prefix stripping as the purchase path, so Unity gets a single
                    // format from both callbacks.
                    String message = inventory.getPurchase(productId).toString().replace("PurchaseInfo(type:inapp):", "");
                    log(
                            message);
                    UnityPlayer.UnitySendMessage(GameObjectName, "getInventoryResult", returnResult(0, message));
                } else {
                    String message = "user has no product: " + productId;
                    log(
                            message);
                    UnityPlayer.UnitySendMessage(GameObjectName, "getInventoryResult", returnResult(11, message));
                }

                finish();
            }

        };

        /**
         * Gives the returning purchase result to the helper, which calls
         * iabPurchaseFinishedListener when it recognises RC_REQUEST; unmatched results go to the
         * superclass.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {

            if (instance().mHelper != null
                    && !instance().mHelper.handleActivityResult(requestCode,
                    resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            // Finishes whether or not the helper handled the result; in consume mode the consume
            // callback calls finish again later.
            finish();
        }

    }

    /**
     * Set by setContext; every launch method uses it both to build the Intent and to start the
     * activity.
     */
    private static Context context;
    /**
     * Must be set through setPublicKey before startIabServiceInBg, which refuses to start while it
     * is null.
     */
    private static String PUBLIC_KEY = null;

    /**
     * Mirrors each message to Unity's DebugLog handler and to logcat under TAG.
     */
    static void log(String text) {
        UnityPlayer.UnitySendMessage(GameObjectName, "DebugLog", text);
        Log.d(TAG, text);
    }

    /**
     * Builds the JSON sent to Unity; for example returnResult(0, "x") gives
     * {"errorCode":0,"data":"x"}, and a JSONException yields an empty string.
     */
    static String returnResult(int errorCode, String data) {
        String result = "";
        try {
            JSONObject json=new JSONObject();
            json.put("errorCode", errorCode);
            json.put("data", data);
            result=json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Synchronized on the instance, so concurrent calls build helpers one at a time; each call
     * replaces mHelper with a new helper.
     */
    synchronized private void startIabHelper() {

        String base64EncodedPublicKey = PUBLIC_KEY;

        try {
            mHelper = new IabHelper(context, base64EncodedPublicKey);
            // Setup finishes asynchronously; success sends nothing to Unity, and only failures are
            // reported, with code 12 from the result or code 13 if stopIabHelper cleared the
            // helper first.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        String message = "(startIabHelper) error setup bazaar billing. "
                                + result.getMessage();
                        log(message);
                        UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(12, message));
                        return;
                    }
                    if (mHelper == null) {
                        log(
                                "(startIabHelper) error setup bazaar billing. iabHelper is null.");
                        UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(13, "(startIabHelper) error setup bazaar billing. iabHelper is null."));
                        return;
                    }


                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building or starting the helper are reported as code 14.
            String message = "(startIabHelper) error setup bazaar billing. "
                    + e.getMessage();
            log(message);
            UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(14, message));
        }
    }

    /**
     * Starts IabActivity in PURCHASE_CONSUME mode, so a successful or already owned purchase is
     * consumed before Unity hears of it; a failure to start is code 2.
     */
    public void PurchaseAndConsume(String productID, String payload) {
        try {


            // An Intent started from a non-Activity context may need FLAG_ACTIVITY_NEW_TASK; any
            // exception from startActivity lands in the catch below.
            Intent intent = new Intent(context, IabActivity.class);
            intent.putExtra(OPERATION_TYPE, PURCHASE_CONSUME);
            intent.putExtra(SKU, productID);
            intent.putExtra(EXTRA_DATA, payload);

            context.startActivity(intent);
        } catch (Exception e) {
            String message = "(PurchaseAndConsume) Error purchasing item. "
                    + e.getMessage();
            log(message);
            UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(2, message));
        }
    }

    /**
     * Starts IabActivity in HAS_PURCHASE mode with no payload; a failure to start is code 3.
     */
    public void checkHasPurchase(String productID) {
        try {


            Intent intent = new Intent(context, IabActivity.class);
            intent.putExtra(OPERATION_TYPE, HAS_PURCHASE);
            intent.putExtra(SKU, productID);

            context.startActivity(intent);
        } catch (Exception e) {
            String message = "(checkHasPurchase) Error checking item. "
                    + e.getMessage();
            log(message);
            // Reported to getInventoryResult, the same handler that receives the ownership answer.
            UnityPlayer.UnitySendMessage(GameObjectName, "getInventoryResult", returnResult(3, message));
        }
    }

    /**
     * Starts a plain purchase with no consume step; a failure to start is code 1.
     */
    public void launchPurchaseFlow(String id, String payload) {
        try {

            Intent intent = new Intent(context, IabActivity.class);
            intent.putExtra(OPERATION_TYPE, PURCHASE);
            intent.putExtra(SKU, id);
            intent.putExtra(EXTRA_DATA, payload);

            context.startActivity(intent);
        } catch (Exception e) {
            String message = "(launchPurchaseFlow) Error purchasing item. "
                    + e.getMessage();
            log(message);
            UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(1, message));
        }

    }

    /**
     * Instance method that writes a static field, so the key is shared by all instances.
     */
    public void setPublicKey(String key) {
        PUBLIC_KEY = key;
    }

    /**
     * Reports code 15 and creates no helper when the key is missing; otherwise builds the helper
     * and runs its setup.
     */
    public void startIabServiceInBg() {
        if (PUBLIC_KEY == null) {
            log("error!!! PublicKey base64Encoded is NULL");
            UnityPlayer.UnitySendMessage(GameObjectName, "getPurchaseResult", returnResult(15, "error!!! PublicKey base64Encoded is NULL"));
        } else
            startIabHelper();
    }

    /**
     * Releases the helper's service connection; later requests on this instance fail until
     * startIabServiceInBg runs again.
     */
    public void stopIabHelper() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
                // Not reached when dispose throws, so the old helper stays referenced in that
                // case.
                mHelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
