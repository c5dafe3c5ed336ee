/*
 * A subscription offer screen driven by the billing singleton and EventBus. updateOfferUi runs
 * from onCreate. If billing is not ready it starts one connection and waits; otherwise it picks
 * the annual product and fills the offer text and button. Billing events then steer the screen:
 * SKU_REFRESHED re-runs updateOfferUi, PURCHASED closes it after a thank-you toast, and cancel and
 * error events show toasts. The activity subscribes in onResume, unsubscribes in onDestroy, and
 * finishes on resume for a premium user.
 */
package app.cynovia.reader;

import static android.widget.Toast.LENGTH_LONG;
import static app.cynovia.reader.extras.ReaderUtils.isNetworkAvailable;
import static app.cynovia.reader.extras.ReaderUtils.logDebug;
import static es.dmoral.toasty.Toasty.error;
import static es.dmoral.toasty.Toasty.info;
import static es.dmoral.toasty.Toasty.normal;
import static es.dmoral.toasty.Toasty.success;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.cynovia.data.SkuProduct;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.singletons.BillingManager;

public class FreeTrial extends AppCompatActivity {

    /**
     * The activity itself, assigned in onCreate before updateOfferUi uses it for toasts and the
     * billing connection.
     */
    private Context context;

    /**
     * Holds the last product whose sku equals annual; both purchase click handlers pass it to the
     * billing flow.
     */
    SkuProduct annualProduct;

    /**
     * Reached from the PURCHASED event through a 200 ms delayed post, so the toast is shown and
     * then the screen closes.
     */
    private void showThankYouAndFinish(){
        success(this, R.string.thank_you_for, LENGTH_LONG).show();
        //Finish the activity
        finish();
    }

    /**
     * Ensures updateOfferUi starts the billing connection at most once per activity instance. Once
     * it is set, later calls go on to read products even if billing is still not ready.
     */
    private boolean pricesRequested = false;

    /**
     * Besides the toast, this logs network and billing readiness to Crashlytics and records a
     * fresh Throwable as a non-fatal, so each tap during fetching is reported with that state.
     */
    private void onFetchingPricesClick(View v){
        normal(context, "Still fetching prices, please wait.").show();
        FirebaseCrashlytics.getInstance().log("Still fetching prices, please wait. isNetworkConnected = "+isNetworkAvailable(context)+
                 " isBillingClient Connected = "+ BillingManager.getInstance().isBillingReady());
        FirebaseCrashlytics.getInstance().recordException(new Throwable());
    }

    private void onCloseClick(View v) {
        //Close the screen
        finish();
    }

    /**
     * Both purchase handlers launch the same annual product flow; only the button text set in
     * updateOfferUi differs.
     */
    private void onStartTrialClick(View v) {
        //Add the request
        BillingManager.getInstance().launchPurchaseFlow(this, annualProduct);
    }

    private void onSubscribeClick(View v) {
        //Add the request
        BillingManager.getInstance().launchPurchaseFlow(this, annualProduct);
    }

    //Update price and show correct switcher
    private void updateOfferUi() {

        RelativeLayout freeTrialLayout = findViewById(R.id.layoutFreeTrial);
        // First pass with billing not ready: the connection is started, and the layout click shows
        // a wait toast until a later pass sets another listener. The method returns before any
        // offer text is filled.
        if(!BillingManager.getInstance().isBillingReady() && !pricesRequested){
            normal(context, "Fetching prices, one sec...").show();
            BillingManager.getInstance().startBillingConnection(context);
            pricesRequested = true;
            freeTrialLayout.setOnClickListener(this::onFetchingPricesClick);
            return;
        }

        TextView tvOffer = findViewById(R.id.tvButton);
        TextView tvTrialText = findViewById(R.id.tvFreeTrial);

        findViewById(R.id.imageViewClose).setOnClickListener(this::onCloseClick);

        // Hides the bottom layout and shows the trial layout before products are read, so the
        // error branch below also writes into a visible layout.
        findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        findViewById(R.id.layoutFreeTrial).setVisibility(View.VISIBLE);

        try {
            BillingManager.getInstance();
            List<SkuProduct> orderedProducts = BillingManager.getInstance().getProducts();
            // Every product is logged, and a later annual match replaces an earlier one.
            for (SkuProduct product : orderedProducts) {
                logDebug("FreeTrial", "Prods --"+product.sku+" - "+product.price);
                if (product.sku.contentEquals("annual")){
                    annualProduct = product;
                }
            }
        }
        catch (NullPointerException e){
            normal(context, "Billing error occurred and has been reported!").show();
            FirebaseCrashlytics.getInstance().log("Billing error occurred and has been reported!");
            FirebaseCrashlytics.getInstance().recordException(e);
            tvTrialText.setText("Billing Error Reported To Developers.!\n\nYou can still use app while we deal with the bug quickly :)");
            tvOffer.setText(R.string.continue_);
            return;
        }

        //If the user is already premium
        if (ReaderUtils.isPremiumUser(context)){
            tvTrialText.setText("Epic!\n\nYou are already subscribed to the app. Nothing to do here.");
            tvOffer.setText(R.string.continue_);
        }
        else if (annualProduct.hasOffers){
            tvTrialText.setText("After the free trial, the annual subscription is "+annualProduct.price+" and it automatically renews each year. To cancel, simple email us from the app from from your Google account.");
            tvOffer.setText(R.string.start_trial);
            freeTrialLayout.setOnClickListener(this::onStartTrialClick);
        }
        else {
            tvTrialText.setText("The annual subscription is "+annualProduct.price+" and it automatically renews each year. You can cancel at anytime.");
            tvOffer.setText(R.string.start_subscription);
            freeTrialLayout.setOnClickListener(this::onSubscribeClick);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_subscribe);
        // Must be set before updateOfferUi, which passes context to toasts and to
        // startBillingConnection.
        context=this;
        updateOfferUi();
    }

    /**
     * Pairs with the registration in onResume; nothing unregisters in onPause, so billing events
     * still reach a paused screen.
     */
    @Override
    protected void onDestroy() {
        //Unregister EventBus
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent e) {
        logDebug("FreeTrial", "onMessageEvent");
        // Only BILLING events are handled, and unknown categories are ignored.
        if (e.name.equals("BILLING")) {

            if (e.category.equals("PURCHASED")){
                // The no-argument Handler uses the current thread's looper, which is the main
                // thread here because of ThreadMode.MAIN.
                new Handler().postDelayed(this::showThankYouAndFinish, 200);
                logDebug("FreeTrial", "onMessageEvent Toasty refreshed");
            }
            else if (e.category.equals("USER_CANCELLED")){
                info(this, "Your support fuels our innovation and ensures a brighter future for more suffering alcoholics.", LENGTH_LONG).show();
            }
            else if (e.category.equals("SKU_REFRESHED")){
                // Re-runs the whole update; because pricesRequested is already true, it now goes
                // past the fetching guard.
                updateOfferUi();
            }
            else if (e.category.equals("ERROR")) {
                error(this, "Something went wrong. If the error persists, please contact us at support@reader.example", LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Registration is guarded because onResume runs on every return to the screen, and
        // EventBus throws if the same subscriber registers twice.
        super.onResume();

        //Register EventBus
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Checked on each resume, so a user who became premium, for example after returning from
        // the purchase flow, leaves this screen.
        if (ReaderUtils.isPremiumUser(this)) {
            finish();
        }
    }
}
