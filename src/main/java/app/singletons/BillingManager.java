package app.singletons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.cynovia.data.SkuProduct;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;
import com.google.firebase.crashlytics.a_2;

import h2.f_2;
import h2.i_2;

import j2.t_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import k2.k_2;

import t7.c0_2;

public class BillingManager {
    private static BillingManager instance;

    private static com.android.billingclient.api.b_2 billingClient;
    private static i_2 purchaseListener;
    private static ArrayList<SkuProduct> products;

    // ###################### Private Constructor ############################

    private BillingManager() {}

    private static void notifyPurchasedDelayed(Bundle b, e_2 billingResult) {
        Handler handler = new Handler();
        handler.postDelayed(() -> postPurchasedBundle(b), 200L);
    }

    private static void postPurchased(Bundle b) {
        la.c_2.c().l(new AnalyticsEvent("BILLING", "PURCHASED", b));
    }

    private static void notifyPurchasedWithSku(Bundle b, e_2 billingResult, String purchaseToken) {
        Handler handler = new Handler();
        handler.postDelayed(() -> postPurchased(b), 200L);
    }

    private void onPurchasesUpdated(Context context, e_2 responseCode, List purchases) {
        // response code 1: user cancelled, 0: OK
        if (responseCode.b() == 1) {
            Handler handler = new Handler();
            handler.postDelayed(() -> notifyUserCancelled(), 200L);
        } else if (responseCode.b() != 0) {
            ReaderUtils.logDebug("BillingSingleton", "initPurchaseUpdateListener Error " + responseCode.b());
            a_2.a().c("purchasesUpdatedListener billClient.getresponsecode is not == ok " + responseCode.b());
            a_2.a().d(new Throwable());
            Handler handler = new Handler();
            handler.postDelayed(() -> notifyBillingError(), 200L);
        } else {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;

                Bundle b = new Bundle();

                SkuProduct product = getInstance().findProduct((String) purchase.c().get(0));
                product.applyPurchase(context, purchase);
                ReaderUtils.logDebug("BillingSingleton", "Purchased = " + product.sku);

                ReaderUtils.saveBooleanPref(context, product.sku + "_cynovia.apppurchased", Boolean.TRUE);

                if (Objects.equals(product.type, "subs")) {
                    h2.b_2 acknowledgeListener = billingResult -> notifyPurchasedDelayed(b, billingResult);
                    h2.a_2 acknowledgePurchaseParams = h2.a_2
                        .b()
                        .b(purchase.f())
                        .a();

                    billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
                    sendOrderToServer(context, product);
                } else {
                    f_2 consumeResponseListener =
                        (billingResult, purchaseToken) -> notifyPurchasedWithSku(b, billingResult, purchaseToken);

                    h2.e_2 consumeParams =
                            h2.e_2.b()
                                .b(purchase.f())
                                .a();
                    billingClient.b(consumeParams, consumeResponseListener);
                    sendOrderToServer(context, product);
                }
            }
        }
    }

    private static void logPurchaseOffers(SkuProduct product) {
        a_2.a().c(
                "BillingSingleton purchaseItem = " + product.sku +
                                " has offers = " + product.hasOffers);
    }

    private void reconnectBilling(Context context) {
        if (billingClient == null) {
            startBillingConnection(context);
        }
    }

    private void scheduleReconnect(Context context) {
        Handler handler = new Handler();
        handler.postDelayed(() -> reconnectBilling(context), 120000L);
    }

    private void sendOrderToServer(Context context, SkuProduct product) {
        // method 1 is POST
        k_2 request = new k_2(1, "https://orders.example/android/1/add_order_data.php",
                response -> onOrderResponse(response),
                error -> onOrderError(error)) {
            @Override
            protected Map<String,String> r() {
                Map<String,String> params = new HashMap<>();
                params.put("account_id", String.valueOf(ReaderUtils.getAccountId(context)));
                params.put("order_id",   product.purchase.a());
                params.put("sku",        product.sku);
                params.put("months",     String.valueOf(product.periodMonths));
                params.put("price",      product.price);
                params.put("time_stamp", String.valueOf(product.purchase.e() / 1000));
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
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    private void setPurchaseListener(Context context) {
        purchaseListener = (billingResult, purchases) -> onPurchasesUpdated(context, billingResult, purchases);
    }

    private static void onOrderResponse(String response) {
        ReaderUtils.logDebug("BillingSingleton", "onResponse: Add Order Data " + response);
    }

    private static void onOrderError(t_2 error) {
        ReaderUtils.logDebug("BillingSingleton",  "addOrderData: " + error.toString());
    }

    // ###################### Notifications ############################

    private static void notifyUserCancelled() {
        la.c_2.c().l(new AnalyticsEvent("BILLING", "USER_CANCELLED", null));
    }

    private static void notifyBillingError() {
        la.c_2.c().l(new AnalyticsEvent("BILLING", "ERROR", null));
    }

    private static void postPurchasedBundle(Bundle b) {
        la.c_2.c().l(new AnalyticsEvent("BILLING", "PURCHASED", b));
    }

    // ###################### Billing Integration ############################

    public void launchPurchaseFlow(Activity activity, SkuProduct product) {
        //single item purchase flow
        c0_2 productParams;

        // subscriptions need an offer token; the first offer is used
        if (Objects.equals(product.type, "subs")) {
            try {
                productParams =
                        c0_2.h(new com.android.billingclient.api.d_2.b_2[]{
                                com.android.billingclient.api.d_2.b_2.a()
                                        .c(product.productDetails)
                                        .b(((com.android.billingclient.api.f_2.d_2) product.productDetails.d().get(0)).b())
                                        .a()
                        });
            } catch (NullPointerException e) {
                a_2.a()
                        .c("BillingSingleton purchaseItem = " + e.getMessage());
                a_2.a().d(e);

                h9.e_2.h(activity, "Billing error. Developer notified. Please continue using the app while we sort out the error.", 1).show();

                Handler handler = new Handler();
                handler.postDelayed(() -> logPurchaseOffers(product), 2500);
                return;
            }
        } else {
            productParams =
                    c0_2.h(new com.android.billingclient.api.d_2.b_2[]{
                            com.android.billingclient.api.d_2.b_2.a()
                                    .c(product.productDetails)
                                    // For One-time products, offerToken is optional.
                                    .a()
                    });
        }

        // Build the billing params using: the list of products to buy.
        com.android.billingclient.api.d_2 purchaseParams = com.android.billingclient.api.d_2
                .a()
                .b(productParams)
                .a();

        // Launch the billing flow via Play Billing.
        billingClient.c(activity, purchaseParams);
    }

    public ArrayList<SkuProduct> getProducts() {
        return products;
    }

    public SkuProduct findProduct(String sku) {
        SkuProduct result = null;

        for (SkuProduct product: products) {
            if (product.sku.contentEquals(sku)) result = product;
        }

        return result;
    }

    @SuppressLint("DefaultLocale")
    public void startBillingConnection(Context context) {
        products = new SkuProduct().loadAll(context);
        try {
            setPurchaseListener(context);

            billingClient = com.android.billingclient.api.b_2.d(context)
                    .c(purchaseListener)
                    .b().a();

            billingClient.g(new h2.d_2() {
                @Override
                public void b() {
                    scheduleReconnect(context);
                }

                @Override
                public void a(e_2 billingResult) {
                    if (billingResult.b() == 0) {

                        for (SkuProduct product: products)
                            product.queryAll(context, billingClient);

                    } else {
                        scheduleReconnect(context);
                    }
                }
            });

        } catch (NullPointerException e) {
            ReaderUtils.logDebug("BillingSingleton", "Error:\n" + e);
        }
    }

    public boolean isBillingReady() {
        return billingClient != null;
    }
}
