// Stand-in for Google Play Billing: a purchase that the stand-in store made, with what the app
// reads of it. The store hands out completed purchases only.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken;

    Purchase(String orderId, String productId, long purchaseTime, String purchaseToken) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() { return orderId; }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    /** 1 is PURCHASED. */
    public int getPurchaseState() { return 1; }

    public long getPurchaseTime() { return purchaseTime; }

    public String getPurchaseToken() { return purchaseToken; }
}
