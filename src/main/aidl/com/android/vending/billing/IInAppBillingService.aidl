package com.android.vending.billing;

import android.os.Bundle;

// The binder contract of the Cafe Bazaar app's billing service. The ids are the service's transaction
// numbers; id 1 (getSkuDetails) is not called here.
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) = 0;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;
}
