// Stand-in for Google Play Billing: a store that answers product details with prices, owns
// nothing until a test completes a purchase, and whose purchase flow ends with the user cancelling.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    // The store, shared by all clients (it is the user's Play account).
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<String, String> productTypes = new HashMap<>();
    private static final List<String> acknowledged = new ArrayList<>();
    private static final List<String> consumed = new ArrayList<>();
    private static BillingClient lastBuilt;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build() checks nothing, whereas Play Billing's build() throws
         * unless pending purchases are enabled and a listener is set.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            lastBuilt = new BillingClient(listener);
            return lastBuilt;
        }
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK on the main looper and never calls onBillingServiceDisconnected,
        // unlike Play Billing, which can fail setup or lose the connection.
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> details = new ArrayList<>();
        // Every id gets details here, whereas Play Billing leaves out products the store does not
        // list.
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            synchronized (owned) { productTypes.put(p.getProductId(), p.getProductType()); }
            details.add(new ProductDetails(p.getProductId(), p.getProductType(), priceOf(p.getProductId())));
        }
        post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** A plain price derived from the product id: $1.99 .. $9.99. */
    static String priceOf(String productId) {
        // Play Billing prices come from the store listing; here, for example, "a" has hashCode 97,
        // floorMod(97, 9) is 7, and the price is "$8.99".
        return String.format(Locale.US, "$%d.99", 1 + Math.floorMod(productId.hashCode(), 9));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> answer = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) {
                if (params.getProductType().equals(productTypes.get(p.getProducts().get(0)))) answer.add(p);
            }
        }
        post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), answer));
    }

    /** Launches the flow; the user always cancels (only a test can complete a purchase). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        String token = params.getPurchaseToken();
        synchronized (owned) { acknowledged.add(token); }
        post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /** Consumes the purchase: like the real store, it is no longer owned afterwards. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.getPurchaseToken();
        synchronized (owned) {
            consumed.add(token);
            owned.removeIf(p -> p.getPurchaseToken().equals(token));
        }
        post(() -> l.onConsumeResponse(result(BillingResponseCode.OK), token));
    }

    // ---------------------------- test hooks ----------------------------

    /**
     * Test hook: completes a purchase of productId, delivered (posted to the main looper) to the
     * most recently built client's PurchasesUpdatedListener with OK; from then on
     * queryPurchasesAsync for the product's type returns it.
     */
    public static Purchase completePurchaseForTest(String productId, String orderId) {
        BillingClient client = requireClient();
        long now = System.currentTimeMillis();
        Purchase purchase = new Purchase(orderId, productId, now, "token-" + productId + "-" + orderId + "-" + now);
        synchronized (owned) {
            productTypes.putIfAbsent(productId, "inapp");
            owned.add(purchase);
        }
        List<Purchase> list = Collections.singletonList(purchase);
        post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), list));
        return purchase;
    }

    /** Test hook: delivers the response code with null purchases to the latest client's listener. */
    public static void deliverResultForTest(int responseCode) {
        BillingClient client = requireClient();
        post(() -> client.listener.onPurchasesUpdated(result(responseCode), null));
    }

    /** Test hook: purchase tokens acknowledged so far. */
    public static List<String> acknowledgedTokensForTest() {
        synchronized (owned) { return new ArrayList<>(acknowledged); }
    }

    /** Test hook: purchase tokens consumed so far. */
    public static List<String> consumedTokensForTest() {
        synchronized (owned) { return new ArrayList<>(consumed); }
    }

    /** Test hook: empties the store (static state outlives a Robolectric test). */
    public static void resetForTest() {
        synchronized (owned) {
            owned.clear();
            productTypes.clear();
            acknowledged.clear();
            consumed.clear();
            lastBuilt = null;
        }
    }

    private static BillingClient requireClient() {
        if (lastBuilt == null) throw new IllegalStateException("No BillingClient has been built");
        return lastBuilt;
    }
}
