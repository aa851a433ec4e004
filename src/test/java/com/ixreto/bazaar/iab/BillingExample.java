package com.ixreto.bazaar.iab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

/**
 * Plays the game's part, as Unity's C# calls the plugin:
 * mvn -q test -Dtest=BillingExample -Dkey=<base64 public key> -Dskus=gem,coin
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() throws Exception {
        ServiceBillingBazaar billing = ServiceBillingBazaar.instance();
        ServiceBillingBazaar.setContext(AndroidHost.start(true));
        if (System.getProperty("key") != null) {
            billing.setPublicKey(System.getProperty("key"));
        }
        billing.startIabServiceInBg();
        // Lets the bind and the setup callback run on the main looper before the first purchase.
        AndroidHost.idle();
        String[] skus = System.getProperty("skus", "gem").split(",");
        for (String sku : skus) {
            AndroidHost.call(() -> billing.launchPurchaseFlow(sku, "example"));
            AndroidHost.call(() -> billing.PurchaseAndConsume(sku, "example"));
            AndroidHost.call(() -> billing.checkHasPurchase(sku));
        }
        billing.stopIabHelper();
        AndroidHost.call(() -> billing.checkHasPurchase(skus[0]));
    }
}
