// Plain stand-in for the Cafe Bazaar app's billing service, for the tests and the example: a store
// whose user pays for nothing. Only test code sets paid or adds to owned.
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BazaarApp extends IInAppBillingService.Stub {

    /** {purchase JSON, signature} of each owned purchase. */
    public final List<String[]> owned = new CopyOnWriteArrayList<>();
    /** What the purchase screen sells, or null: the user cancels. */
    public String[] paid;
    public boolean loggedIn = true;

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", find("productId", sku) != null ? 7 : 0);
        Intent screen = new Intent("standin.PURCHASE_SCREEN").putExtra("sku", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** What the purchase screen hands back. */
    public Intent screenAnswer() {
        // paid is never cleared, so every later screen sells the same purchase and adds it to
        // owned again.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", paid == null ? 1 : 0);
        if (paid != null) {
            owned.add(paid);
            answer.putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1]);
        }
        return answer;
    }

    /**
     * continuationToken is ignored and none is returned, so all owned purchases come in one page,
     * whereas the billing API can hand back a token for further pages.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        answer.putInt("RESPONSE_CODE", loggedIn ? 0 : 6);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = find("purchaseToken", purchaseToken);
        return purchase != null && owned.remove(purchase) ? 0 : 8;
    }

    private String[] find(String field, String value) {
        for (String[] purchase : owned) {
            try {
                if (value.equals(new JSONObject(purchase[0]).optString(field, null))) {
                    return purchase;
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }
}
