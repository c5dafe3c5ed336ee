/*
 * Wraps a Play Billing client and a list of SkuProduct entries in static state, and turns
 * completed purchases into EventBus events. startBillingConnection must run first: it loads the
 * products, builds the client with a listener bound to the given Context, and after a good setup
 * asks each product to query its details. A disconnect or a failed setup schedules
 * reconnectBilling two minutes later. launchPurchaseFlow opens the purchase sheet for one product,
 * and the result arrives in onPurchasesUpdated. There each bought product is flagged in
 * preferences, acknowledged or consumed, and sent to the order server through RequestQueueManager,
 * and a BILLING event is posted 200 ms later.
 */
package app.singletons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import app.cynovia.data.SkuProduct;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.android.volley.toolbox.StringRequest;

import com.google.common.collect.ImmutableList;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;

public class BillingManager {
    private static BillingManager instance;

    /**
     * Set by startBillingConnection and never cleared here, so a non-null value means only that a
     * client was built, not that it is connected.
     */
    private static BillingClient billingClient;
    private static PurchasesUpdatedListener purchaseListener;
    /**
     * Replaced on every startBillingConnection; findProduct iterates it, so that method needs the
     * connection to have been started first.
     */
    private static ArrayList<SkuProduct> products;

    // ###################### Private Constructor ############################

    private BillingManager() {}

    /**
     * Posts the PURCHASED event with the bundle 200 ms later on a Handler bound to the calling
     * thread's looper. notifyPurchasedWithSku does the same for consumed items.
     */
    private static void notifyPurchasedDelayed(Bundle b, BillingResult billingResult) {
        Handler handler = new Handler();
        handler.postDelayed(() -> postPurchasedBundle(b), 200L);
    }

    private static void postPurchased(Bundle b) {
        EventBus.getDefault().post(new AnalyticsEvent("BILLING", "PURCHASED", b));
    }

    private static void notifyPurchasedWithSku(Bundle b, BillingResult billingResult, String purchaseToken) {
        Handler handler = new Handler();
        handler.postDelayed(() -> postPurchased(b), 200L);
    }

    /**
     * For each purchase, its first product id selects the SkuProduct. That product is updated with
     * the purchase and flagged true in a boolean preference whose key is its sku plus a fixed
     * suffix. Subscriptions (type subs) are acknowledged and every other type is consumed, so the
     * item can be bought again. In both branches the order is sent to the server at once, without
     * waiting for the acknowledge or consume result.
     */
    private void onPurchasesUpdated(Context context, BillingResult responseCode, List purchases) {
        // response code 1: user cancelled, 0: OK
        if (responseCode.getResponseCode() == 1) {
            Handler handler = new Handler();
            handler.postDelayed(() -> notifyUserCancelled(), 200L);
        } else if (responseCode.getResponseCode() != 0) {
            // Any code other than 0 or 1 is logged and recorded in Crashlytics, then followed 200
            // ms later by an ERROR event.
            ReaderUtils.logDebug("BillingSingleton", "initPurchaseUpdateListener Error " + responseCode.getResponseCode());
            FirebaseCrashlytics.getInstance().log("purchasesUpdatedListener billClient.getresponsecode is not == ok " + responseCode.getResponseCode());
            FirebaseCrashlytics.getInstance().recordException(new Throwable());
            Handler handler = new Handler();
            handler.postDelayed(() -> notifyBillingError(), 200L);
        } else {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;

                Bundle b = new Bundle();

                SkuProduct product = getInstance().findProduct((String) purchase.getProducts().get(0));
                product.applyPurchase(context, purchase);
                ReaderUtils.logDebug("BillingSingleton", "Purchased = " + product.sku);

                ReaderUtils.saveBooleanPref(context, product.sku + "_cynovia.apppurchased", Boolean.TRUE);

                if (Objects.equals(product.type, "subs")) {
                    AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> notifyPurchasedDelayed(b, billingResult);
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                    sendOrderToServer(context, product);
                } else {
                    ConsumeResponseListener consumeResponseListener =
                        (billingResult, purchaseToken) -> notifyPurchasedWithSku(b, billingResult, purchaseToken);

                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                    billingClient.consumeAsync(consumeParams, consumeResponseListener);
                    sendOrderToServer(context, product);
                }
            }
        }
    }

    private static void logPurchaseOffers(SkuProduct product) {
        FirebaseCrashlytics.getInstance().log(
                "BillingSingleton purchaseItem = " + product.sku +
                                " has offers = " + product.hasOffers);
    }

    /**
     * Builds a new connection only when no client exists yet.
     */
    private void reconnectBilling(Context context) {
        if (billingClient == null) {
            startBillingConnection(context);
        }
    }

    /**
     * 120000 ms is two minutes. A new Handler is used on each call, bound to the calling thread's
     * looper.
     */
    private void scheduleReconnect(Context context) {
        Handler handler = new Handler();
        handler.postDelayed(() -> reconnectBilling(context), 120000L);
    }

    /**
     * Posts a form with the account id, order id, sku, period in months, price, sku type and
     * purchase time converted from milliseconds to seconds, for example 12345000 ms becomes 12345.
     * The form reads product.purchase, so applyPurchase must have run on the product first, as
     * onPurchasesUpdated ensures. The response and any error are only logged.
     */
    private void sendOrderToServer(Context context, SkuProduct product) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://orders.example/android/1/add_order_data.php",
                response -> onOrderResponse(response),
                error -> onOrderError(error)) {
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("account_id", String.valueOf(ReaderUtils.getAccountId(context)));
                params.put("order_id",   product.purchase.getOrderId());
                params.put("sku",        product.sku);
                params.put("months",     String.valueOf(product.periodMonths));
                params.put("price",      product.price);
                params.put("time_stamp", String.valueOf(product.purchase.getPurchaseTime() / 1000));
                params.put("sku_type",   product.type);

                ReaderUtils.logDebug("BillingSingleton", "MAP = " + params);

                params.put("serversecret", "YOUR_SERVER_SECRET");

                return params;
            }
        };

        RequestQueueManager.getInstance(context).addRequest(request);
    }

    // ###################### SINGLETON ############################


    public static synchronized BillingManager getInstance() {
        // Created on first use; the method is synchronized so two threads cannot each create an
        // instance.
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * The lambda captures the Context, so purchases are applied with the Context given to the
     * latest startBillingConnection.
     */
    private void setPurchaseListener(Context context) {
        purchaseListener = (billingResult, purchases) -> onPurchasesUpdated(context, billingResult, purchases);
    }

    private static void onOrderResponse(String response) {
        ReaderUtils.logDebug("BillingSingleton", "onResponse: Add Order Data " + response);
    }

    private static void onOrderError(VolleyError error) {
        ReaderUtils.logDebug("BillingSingleton",  "addOrderData: " + error.toString());
    }

    // ###################### Notifications ############################

    private static void notifyUserCancelled() {
        EventBus.getDefault().post(new AnalyticsEvent("BILLING", "USER_CANCELLED", null));
    }

    private static void notifyBillingError() {
        EventBus.getDefault().post(new AnalyticsEvent("BILLING", "ERROR", null));
    }

    private static void postPurchasedBundle(Bundle b) {
        EventBus.getDefault().post(new AnalyticsEvent("BILLING", "PURCHASED", b));
    }

    // ###################### Billing Integration ############################

    public void launchPurchaseFlow(Activity activity, SkuProduct product) {
        //single item purchase flow
        ImmutableList<BillingFlowParams.ProductDetailsParams> productParams;

        // subscriptions need an offer token; the first offer is used
        if (Objects.equals(product.type, "subs")) {
            // If productDetails or its offer list is null, the NullPointerException is caught
            // here. The catch logs it, tells the user with a toast, and 2.5 s later logs whether
            // the product has offers. It then returns without opening the purchase sheet.
            try {
                productParams =
                        ImmutableList.copyOf(new BillingFlowParams.ProductDetailsParams[]{
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(product.productDetails)
                                        .setOfferToken(((ProductDetails.SubscriptionOfferDetails) product.productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken())
                                        .build()
                        });
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance()
                        .log("BillingSingleton purchaseItem = " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);

                Toasty.info(activity, "Billing error. Developer notified. Please continue using the app while we sort out the error.", Toast.LENGTH_LONG).show();

                Handler handler = new Handler();
                handler.postDelayed(() -> logPurchaseOffers(product), 2500);
                return;
            }
        } else {
            productParams =
                    ImmutableList.copyOf(new BillingFlowParams.ProductDetailsParams[]{
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(product.productDetails)
                                    // For One-time products, offerToken is optional.
                                    .build()
                    });
        }

        // Build the billing params using: the list of products to buy.
        BillingFlowParams purchaseParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productParams)
                .build();

        // Launch the billing flow via Play Billing.
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    public ArrayList<SkuProduct> getProducts() {
        return products;
    }

    /**
     * Scans the whole list and keeps the last match, so with duplicate skus the later entry wins.
     * Returns null when nothing matches.
     */
    public SkuProduct findProduct(String sku) {
        SkuProduct result = null;

        for (SkuProduct product: products) {
            if (product.sku.contentEquals(sku)) result = product;
        }

        return result;
    }

    @SuppressLint("DefaultLocale")
    public void startBillingConnection(Context context) {
        // Products are loaded before the client is built, so the setup callback always has a list
        // to query.
        products = new SkuProduct().loadAll(context);
        try {
            setPurchaseListener(context);

            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchaseListener)
                    .enablePendingPurchases().build();

            // The callbacks arrive asynchronously. Response 0 makes every product query its
            // details through the client; any other code, or a disconnect, schedules the
            // two-minute retry.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    scheduleReconnect(context);
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {

                        for (SkuProduct product: products)
                            product.queryAll(context, billingClient);

                    } else {
                        scheduleReconnect(context);
                    }
                }
            });

        } catch (NullPointerException e) {
            // A NullPointerException while building or connecting is only logged, so billingClient
            // can stay null and isBillingReady stays false.
            ReaderUtils.logDebug("BillingSingleton", "Error:\n" + e);
        }
    }

    /**
     * True once a client exists, even if its setup failed or the service later disconnected.
     */
    public boolean isBillingReady() {
        return billingClient != null;
    }
}
