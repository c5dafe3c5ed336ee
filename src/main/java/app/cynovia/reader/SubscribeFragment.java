/*
 * Shows the subscription offers: prices for the monthly, quarterly and annual products from the
 * BillingManager singleton, a purchase flow started by tapping each row, and privacy, terms and
 * close links. onCreateView fills the prices, registers with the EventBus and sets the
 * "isSubscribing" preference; onDestroyView clears the flag and unregisters. BILLING events posted
 * on the bus decide the outcome: PURCHASED leaves the screen after a short delay, while
 * USER_CANCELLED and ERROR each show a toast.
 */
package app.cynovia.reader;

import static app.cynovia.reader.extras.ReaderUtils.dpToPx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.singletons.BillingManager;

public class SubscribeFragment extends Fragment {
    private View rootView;
    private Context context;

    private void openPrivacyPolicy(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://reader-support.example/privacy-policy/"));
        startActivity(intent);
    }

    private void openTerms(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reader-support.example/terms-of-service/"));
        startActivity(intent);
    }

    private void closeScreen(View view){
        // Close pops back to the previous navigation destination, the same step
        // finishAfterPurchase takes.
        Navigation.findNavController(rootView).navigateUp();
    }

    private void purchaseMonthly(View view) {
        // The keys "monthly", "quarterly" and "annual" must match products known to
        // BillingManager. onCreateView reads each result without a null check.
        BillingManager.getInstance().launchPurchaseFlow(getActivity(), BillingManager.getInstance().findProduct("monthly"));
    }

    private void purchaseQuarterly(View view) {
        // Same flow as purchaseMonthly, for the product under the "quarterly" key.
        BillingManager.getInstance().launchPurchaseFlow(getActivity(), BillingManager.getInstance().findProduct("quarterly"));
    }

    private void purchaseAnnual(View view) {
        // Same flow as purchaseMonthly, for the product under the "annual" key.
        BillingManager.getInstance().launchPurchaseFlow(getActivity(), BillingManager.getInstance().findProduct("annual"));
    }

    private void finishAfterPurchase(){
        Navigation.findNavController(rootView).navigateUp();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent event) {
        ReaderUtils.logDebug("SubscribeFragment", "onMessageEvent");
        // This will be called whenever an AnalyticsEvent is posted
        if(event.name.equals("BILLING")) {
            if (event.category.equals("PURCHASED")) {
                // The 100 ms delay runs navigateUp on a later turn of the main loop instead of
                // inside the event callback.
                new Handler().postDelayed(this::finishAfterPurchase, 100);
            } else if(event.category.equals("USER_CANCELLED")){
                Toasty.info(context, "Your support fuels our innovation and ensures a brighter future for more suffering alcoholics.", Toast.LENGTH_LONG).show();
            }else if(event.category.equals("ERROR")){
                Toasty.error(context, "Something went wrong. If the error persists, please contact us at support@reader-support.example", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_subscribe, container, false);
        // Both branches hide the free-trial block and show the bottom block, so hasOffers does not
        // change the layout, though the annual product is still looked up here.
        if (BillingManager.getInstance().findProduct("annual").hasOffers) {
            rootView.findViewById(R.id.layoutFreeTrial).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        } else{
            rootView.findViewById(R.id.layoutFreeTrial).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        }
        // The registration is not guarded, so it relies on onDestroyView unregistering before the
        // next onCreateView.
        EventBus.getDefault().register(this);
        // Posts a BOTTOM_NAV_HIDE event on the bus each time the view is created.
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        // The context is kept for onDestroyView, which saves the flag after the view is gone.
        context = rootView.getContext();

        // isSubscribing is set TRUE here and FALSE in onDestroyView, so it is TRUE only between the
        // two.
        ReaderUtils.saveBooleanPref(context, "isSubscribing", Boolean.TRUE);
        rootView.findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(this::openPrivacyPolicy);
        rootView.findViewById(R.id.textViewTermsOfService).setOnClickListener(this::openTerms);
        rootView.findViewById(R.id.imageViewClose).setOnClickListener(this::closeScreen);

        LinearLayout monthlyLayout = rootView.findViewById(R.id.llMonthly);
        LinearLayout quarterlyLayout = rootView.findViewById(R.id.layoutQuarterly);
        LinearLayout annualLayout = rootView.findViewById(R.id.layoutAnnual);
        TextView annualPriceText = rootView.findViewById(R.id.textViewAnnualPrice);
        TextView quarterlyPriceText = rootView.findViewById(R.id.textViewQuarterlyPrice);
        TextView monthlyPriceText = rootView.findViewById(R.id.tvMonthlyPrice);
        RelativeLayout layoutBottom = rootView.findViewById(R.id.layoutBottom);

        // Each price text comes straight from the product BillingManager returns for that key.
        annualPriceText.setText(BillingManager.getInstance().findProduct("annual").price);
        quarterlyPriceText.setText(BillingManager.getInstance().findProduct("quarterly").price);
        monthlyPriceText.setText(BillingManager.getInstance().findProduct("monthly").price);
        // Sets the bottom block to 120 dp converted to pixels; the change applies when the view is
        // first laid out.
        layoutBottom.getLayoutParams().height = dpToPx(120);
        monthlyLayout.setOnClickListener(this::purchaseMonthly);
        quarterlyLayout.setOnClickListener(this::purchaseQuarterly);
        annualLayout.setOnClickListener(this::purchaseAnnual);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Uses the context saved in onCreateView, so it relies on onCreateView having run.
        ReaderUtils.saveBooleanPref(context, "isSubscribing", Boolean.FALSE);
        // Unregistering here pairs with the register call in onCreateView, so a recreated view can
        // register again.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
