/*
 * Represents one store product, either a one-time purchase or a subscription, and keeps its price
 * and purchase state in fields and in preferences. loadAll builds the product list from two
 * string-array resources. queryAll then sends two asynchronous billing queries for one product;
 * their callbacks fill in the price and offer tags and update the purchased flag and expiry.
 * applyPurchase records a completed purchase, working out the expiry from the purchase time and a
 * month count derived from the product id. The fields the callbacks set are filled only after the
 * responses arrive.
 */
package app.cynovia.data;

import android.content.Context;

import app.cynovia.reader.R;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import com.android.billingclient.api.QueryPurchasesParams;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A billing product (one-time or subscription) with its price and purchase state.
 */
public class SkuProduct {

    /**
     * Index in the list built by loadAll, where one-time products come first and subscriptions
     * follow.
     */
    public int position;
    public String price;
    public String sku;
    /**
     * Either "inapp" or "subs". It is passed to the billing queries as the product type and
     * decides how the price and expiry are read.
     */
    public String type;
    public Boolean purchased = false;
    public ProductDetails productDetails;
    /**
     * A readable expiry date for subscriptions, "Never" for one-time purchases, or empty when the
     * purchase is not complete.
     */
    public String expiry;
    /**
     * Stays -1 until applyPurchase sets it from getPeriodMonths.
     */
    public int periodMonths = -1;
    public List<String> offerTokens;
    public Boolean hasOffers = false;
    public Purchase purchase = null;

    /**
     * Add months to a UNIX timestamp and return a string in readable format
     *
     * @param purchaseTime Timestamp of the purchase
     * @param monthsToAdd Number of months to add
     * @return Expiry in readable format
     */
    private String addMonths(long purchaseTime, int monthsToAdd) {
        // Converting to seconds and back drops the sub-second part; for example, 1234567 ms
        // becomes 1234 s and then 1234000 ms.
        long purchaseDate = purchaseTime / 1000; // Changes from milli to UNIX

        Date date = new Date(purchaseDate * 1000);

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar adds whole calendar months in the default time zone. A day the target month
        // lacks is clamped to that month's last day before the result is formatted from seconds.
        c.add(Calendar.MONTH, monthsToAdd);

        return ReaderUtils.formatDateFromSeconds(String.valueOf(c.getTimeInMillis() / 1000));
    }

    /**
     * Handles the product details returned by the billing client
     *
     * @param billingResult Result from the Billing client
     * @param productDetailsList List of products
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

        // Process the result when the response code is 0
        if (billingResult.getResponseCode() == 0) {

            // Each returned product overwrites productDetails and price in turn, so the last entry
            // in the list is the one kept.
            for (int i = 0; i < productDetailsList.size(); i++) {

                this.productDetails = productDetailsList.get(i);

                // One-time products take their price from the one-time offer, while subscriptions
                // scan every offer.
                if (this.type.contentEquals("inapp"))
                    this.price = this.productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                else {

                    for (int j = 0; j < this.productDetails.getSubscriptionOfferDetails().size(); j++) {

                        // A tagged offer sets offerTokens and hasOffers; an untagged offer
                        // supplies the price from its first pricing phase. When several offers
                        // qualify, the last one scanned wins.
                        if (this.productDetails.getSubscriptionOfferDetails().get(j).getOfferTags().size() > 0) {
                            this.offerTokens = this.productDetails.getSubscriptionOfferDetails().get(j).getOfferTags();
                            this.hasOffers = this.offerTokens.size() > 0;
                        } else
                            this.price = this.productDetails.getSubscriptionOfferDetails().get(j)
                                    .getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                        // Notifies listeners that the product was refreshed
                        EventBus.getDefault().post(
                                new AnalyticsEvent("BILLING",
                                        "SKU_REFRESHED", null));
                    }
                }

                ReaderUtils.logDebug("SKUObject", this.sku + " = " + this.price);

            }

        }
    }

    /**
     * Updates the purchase state from the purchases returned by the store
     */
    private void onPurchasesResponse(Context context, BillingResult billingResult, List<Purchase> purchaseList) {
        // Only purchases that list this product's id are considered; when none do, the stored
        // state is left unchanged.
        for (Purchase purchase : purchaseList) {
            if (!purchase.getProducts().contains(this.sku)) continue;

            // State 1 is a completed purchase
            if (purchase.getPurchaseState() == 1)
                applyPurchase(context, purchase);
            else {
                // Any state other than completed clears the saved purchased flag and expiry,
                // stored under keys built from the product id, such as monthlyPURCHASED and
                // monthlyEXPIRY.
                ReaderUtils.saveBooleanPref(context, this.sku + "PURCHASED", false);
                ReaderUtils.saveStringPref(context, this.sku + "EXPIRY", "");
                this.purchased = false;
                this.expiry = "";
            }
        }

        ReaderUtils.logDebug("SKUObject", "onQueryPurchasesResponse " + purchaseList);
    }

    /**
     * Get the number of months
     *
     * @return The number of months
     */
    private int getPeriodMonths() {
        // One-time products get 9999 months. Subscriptions map from the product id, and any id
        // other than monthly, quarterly or annual gives -1.
        if (Objects.equals(this.type, "inapp"))
            return 9999;
        else if (this.sku.contentEquals("monthly"))
            return 1;
        else if (this.sku.contentEquals("quarterly"))
            return 3;
        else if (this.sku.contentEquals("annual"))
            return 12;

        return -1;
    }

    /**
     * Load all skus
     *
     * @param context Context of activity
     * @return Array of skuproducts
     */
    public ArrayList<SkuProduct> loadAll(Context context) {

        ArrayList<SkuProduct> skuList = new ArrayList<>();
        // Product ids come from the array_subs_sku and array_in_app_sku string arrays; this
        // instance is neither added to the list nor changed.
        ArrayList<String> skuArray = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.array_subs_sku)));

        // Add INAPP products to list
        ArrayList<String> inappSkuArray = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.array_in_app_sku)));
        // Positions keep counting across both loops. With two one-time ids and three subscription
        // ids, the positions run 0 to 4, and the subscriptions take 2 to 4.
        int position = 0;

        for (String inAppItem : inappSkuArray) {
            SkuProduct skuProduct = new SkuProduct();
            skuProduct.position = position;
            skuProduct.sku = inAppItem;
            skuProduct.type = "inapp";
            skuList.add(skuProduct);
            position++;
        }

        // Add SUBS items to list
        for (String item : skuArray) {
            SkuProduct skuProduct = new SkuProduct();
            skuProduct.position = position;
            skuProduct.sku = item;
            skuProduct.type = "subs";
            skuList.add(skuProduct);
            position++;
        }

        return skuList;
    }

    /**
     * Builds the product details query for this product.
     */
    public QueryProductDetailsParams buildSkuDetailsParams() {

        // The query holds only this product's id and type.
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(this.sku)
                .setProductType(String.valueOf(this.type)).build());

        return QueryProductDetailsParams.newBuilder().setProductList(productList).build();
    }

    /**
     * In this function we query the SKU details and Purchases from the billing client
     *
     * @param context Context to call from
     * @param billingClient Client for in app billing
     **/
    public void queryAll(Context context, BillingClient billingClient) {
        // Query skuDetails
        billingClient.queryProductDetailsAsync(buildSkuDetailsParams(), this::onSkuDetailsResponse);

        // Query purchases
        QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(String.valueOf(this.type)).build();
        // Purchases are queried by product type only, so the reply can list other products, which
        // onPurchasesResponse skips by id.
        billingClient.queryPurchasesAsync(purchasesParams, (billingResult, purchaseList) -> {
            onPurchasesResponse(context, billingResult, purchaseList);
        });
    }

    /**
     * Apply a purchase
     * @param purchase A purchase that has already been completed
     */
    public void applyPurchase(Context context, Purchase purchase) {
        // periodMonths is set before the expiry is worked out because addMonths uses it; for
        // example, an annual subscription expires 12 months after its purchase time.
        this.purchase = purchase;
        this.purchased = true;
        this.periodMonths = getPeriodMonths();

        if (Objects.equals(this.type, "subs"))
            this.expiry = addMonths(this.purchase.getPurchaseTime(), periodMonths);
        else
            this.expiry = "Never";

        // Saves data to shared preferences
        ReaderUtils.saveBooleanPref(context, this.sku + "PURCHASED", true);
        // Both values are saved under keys built from the product id, so the purchase state
        // persists in preferences as well as in these fields.
        ReaderUtils.saveStringPref(context, this.sku + "EXPIRY", this.expiry);
    }
}
