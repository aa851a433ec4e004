package com.ixreto.bazaar.iab;

import static com.ixreto.bazaar.iab.ServiceBillingBazaar.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import standin.AndroidHost;
import standin.BazaarApp;

@RunWith(RobolectricTestRunner.class)
public class ServiceBillingBazaarTest {

    private static KeyPair keys;
    private ServiceBillingBazaar billing;
    private BazaarApp bazaar;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        UnityPlayer.messages.clear();
        billing = new ServiceBillingBazaar();
        billing.setPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    private void start(boolean bazaarInstalled) {
        ServiceBillingBazaar.setContext(AndroidHost.start(bazaarInstalled));
        bazaar = AndroidHost.bazaar;
        billing.startIabServiceInBg();
        AndroidHost.idle();
    }

    /** {json, its signature by the test's key}: a purchase that only the test makes. */
    private static String[] signed(String json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return new String[]{json, Base64.getEncoder().encodeToString(signature.sign())};
    }

    private static String[] purchase(String sku) throws Exception {
        return signed("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
    }

    private static int code(String message) throws Exception {
        return new JSONObject(message).getInt("errorCode");
    }

    private static int lastCode() throws Exception {
        return code(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]);
    }

    private String buy(String sku) throws Exception {
        return AndroidHost.call(() -> billing.launchPurchaseFlow(sku, "p"));
    }

    private String buyAndConsume(String sku) throws Exception {
        return AndroidHost.call(() -> billing.PurchaseAndConsume(sku, "p"));
    }

    private String check(String sku) throws Exception {
        return AndroidHost.call(() -> billing.checkHasPurchase(sku));
    }

    @Test
    public void startBindsBazaarAndReportsNothing() {
        start(true);
        assertTrue(UnityPlayer.messages.isEmpty());
        // Success at setup sends no message; exactly one connection is bound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void startReportsNoKeyNoBazaarAndAThrow() throws Exception {
        start(false);
        // Bazaar absent gives 12, a null context 14, and a null key with the context still null
        // 15, so the key is checked before the context.
        assertEquals(12, lastCode());
        ServiceBillingBazaar.setContext(null);
        billing.startIabServiceInBg();
        assertEquals(14, lastCode());
        billing.setPublicKey(null);
        billing.startIabServiceInBg();
        assertEquals(15, lastCode());
    }

    @Test
    public void buyReportsThePaidPurchase() throws Exception {
        start(true);
        bazaar.paid = purchase("gem");
        // returnResult builds the expected message, so the whole string must match, not only the
        // code.
        assertEquals(returnResult(0, bazaar.paid[0]), buy("gem"));
    }

    @Test
    public void buyReportsCancelWrongProductRejectedSignatureAndOwned() throws Exception {
        start(true);
        assertEquals(6, code(buy("gem")));
        bazaar.paid = purchase("coin");
        // Paying for another product is reported as 6 too, with the bought product id in the
        // message.
        assertEquals(returnResult(6, "purchase wrong product!!! purchased product: coin"), buy("gem"));
        bazaar.paid = new String[]{purchase("gold")[0], purchase("gem")[1]};
        // gold's JSON with gem's signature fails verification, reported as 7.
        assertEquals(7, code(buy("gold")));
        bazaar.paid = null;
        String[] owned = purchase("gem");
        bazaar.owned.add(owned);
        // getBuyIntent answers 7, and the query finds gem while skipping the forged gold left in
        // owned, so the wrapper reports the owned purchase with code 0.
        assertEquals(returnResult(0, owned[0]), buy("gem"));
    }

    @Test
    public void buyAndConsumeConsumesThePaidPurchase() throws Exception {
        start(true);
        bazaar.paid = purchase("gem");
        assertEquals(returnResult(0, bazaar.paid[0]), buyAndConsume("gem"));
        assertTrue(bazaar.owned.isEmpty());
    }

    @Test
    public void buyAndConsumeConsumesAnOwnedProductAndReportsARefusal() throws Exception {
        start(true);
        String[] owned = purchase("gem");
        bazaar.owned.add(owned);
        assertEquals(returnResult(0, owned[0]), buyAndConsume("gem"));
        assertTrue(bazaar.owned.isEmpty());
        bazaar.paid = signed("{\"productId\":\"gem\"}");
        assertEquals(8, code(buyAndConsume("gem")));
    }

    @Test
    public void checkReportsTheOwnedPurchase() throws Exception {
        start(true);
        bazaar.owned.add(purchase("gem"));
        assertEquals(returnResult(0, bazaar.owned.get(0)[0]), check("gem"));
    }

    @Test
    public void checkReportsForgedLoggedOutAndBadData() throws Exception {
        start(true);
        bazaar.owned.add(new String[]{purchase("gem")[0], purchase("coin")[1]});
        // The forged gem is skipped, so check reports 11; a logged-out answer gives 9, and a
        // verified entry whose JSON will not parse gives 10.
        assertEquals(11, code(check("gem")));
        bazaar.loggedIn = false;
        assertEquals(9, code(check("gem")));
        bazaar.loggedIn = true;
        bazaar.owned.add(signed("not json"));
        assertEquals(10, code(check("gem")));
    }

    @Test
    public void stopUnbindsAndLaterOperationsReportTheirCode() throws Exception {
        start(true);
        billing.stopIabHelper();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // After stopIabHelper unbinds the connection, a later call is reported as 5.
        assertEquals(5, code(check("gem")));
    }

    @Test
    public void operationBeforeSetupReportsItsCode() throws Exception {
        ServiceBillingBazaar.setContext(AndroidHost.start(true));
        // No idle here, so the setup callback has not run and the purchase reports 4.
        billing.startIabServiceInBg();
        assertEquals(4, code(buy("gem")));
    }

    @Test
    public void unknownOperationFinishesAndSendsNothing() {
        // An IabActivity started with an intent naming no operation finishes at once without a
        // message.
        Activity activity = Robolectric.buildActivity(ServiceBillingBazaar.IabActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
