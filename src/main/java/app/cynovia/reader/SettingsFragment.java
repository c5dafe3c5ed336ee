/*
 * Shows the settings screen: account and profile rows, subscription status, a PIN lock switch, and
 * rows for rating, sharing, a support email, terms and privacy pages. onCreate registers one
 * result launcher that both the login and PIN screens report back through. onCreateView inflates
 * the layout, wires the click listeners, reads the app version and calls refreshUi. refreshUi
 * derives everything state-dependent from the stored account id, premium status and saved PIN, and
 * runs again after each activity result and after a purchase event arrives on the EventBus. The
 * fragment stays subscribed to the bus from onCreateView until onDestroy.
 */
package app.cynovia.reader;

import static app.cynovia.reader.extras.ReaderUtils.debugEnabled;
import static app.cynovia.reader.extras.ReaderUtils.getAccountId;
import static app.cynovia.reader.extras.ReaderUtils.getFacebookPageUrl;
import static app.cynovia.reader.extras.ReaderUtils.isClickTooSoon;
import static app.cynovia.reader.extras.ReaderUtils.isFacebookInstalled;
import static app.cynovia.reader.extras.ReaderUtils.isPremiumUser;
import static app.cynovia.reader.extras.ReaderUtils.logDebug;
import static app.cynovia.reader.extras.ReaderUtils.saveBooleanPref;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.result.contract.ActivityResultContracts;

import app.cynovia.data.SkuProduct;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.singletons.BillingManager;

/**
 * Settings screen covering account, subscription, PIN lock and outside links. Views are built in
 * onCreateView, and refreshUi redraws the state-dependent parts after login, PIN and purchase
 * results.
 */
public class SettingsFragment extends Fragment {
    /**
     * Taken from the inflated root view in onCreateView; every click handler and refreshUi read
     * it, so they all assume onCreateView has already run.
     */
    private Context context;
    /**
     * Set in onCreateView; refreshUi, setupToolbar and the navigation calls look up views and the
     * NavController through it.
     */
    private View rootView;
    private Button changePinButton;
    private SwitchCompat pinSwitch;
    private TextView pinText;
    /**
     * True only while refreshUi runs, so the setChecked calls made during a redraw are ignored by
     * onPinSwitchChanged instead of opening the PIN screen.
     */
    private Boolean isRefreshing = Boolean.FALSE;
    /**
     * Stays empty if the package lookup in onCreateView fails, and contactSupport then appends an
     * empty line.
     */
    private String appVersion = "";
    /**
     * Registered in onCreate; openLogin and onPinSwitchChanged both launch through it, so every
     * login and PIN toggle result ends in onLoginResult.
     */
    private ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Receives results from both the login and PIN screens, because they share activityLauncher.
     * Every result redraws the UI, so a cancelled PIN screen puts the switch back. A missing LOGIN
     * extra reads as -1.
     */
    private void onLoginResult(ActivityResult result){

        if (result.getResultCode() == Activity.RESULT_OK) {
            // There are no request codes
            Intent data = result.getData();
            if((data != null ) && (data.getExtras() != null)) {
                int mLogin = data.getExtras().getInt("LOGIN", -1);
                // A LOGIN value of 1 is logged and redraws at once; any other value, including the
                // -1 default, reaches only the redraw below.
                if (mLogin == 1) {
                    logDebug("SettingsFragment", "mLogin = " + mLogin);
                    refreshUi();
                }
            }
        }
        refreshUi();
    }

    private void openTerms(View view){
        // Each click handler returns at once when isClickTooSoon reports true, so a tap it judges
        // too close to the last one does nothing.
        if(isClickTooSoon(context)) return;
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reader-support.example/terms-of-service/"));
        startActivity(intent);
    }

    private void openMyProfile(View view){
        if(isClickTooSoon(context)) return;
        // An account id of 0 or below is treated as signed out here, in onSubscribeClick and in
        // refreshUi, so the profile row ignores taps until sign-in.
        if (getAccountId(context) <= 0) return;
        Navigation.findNavController(rootView).navigate(R.id.action_settings_to_my_profile);
    }

    private void onSubscribeClick(View view){
        if(isClickTooSoon(context)) return;
        // Signed-in users with premium get an info toast, other signed-in users go to the
        // subscribe screen, and signed-out users are asked to sign in first.
        if (getAccountId(context) >= 1) {
            if(isPremiumUser(context)) {
                Toasty.info(context, "Nothing to do here. You have already have an active subscription :).\n" +
                        "To cancel, email us from the app or go to your Google Subscriptions!",Toast.LENGTH_LONG).show();
            } else {
                Navigation.findNavController(rootView).navigate(R.id.action_settings_to_subscribe);
            }
        } else {
            Toasty.info(context, "Please sign in first...", Toast.LENGTH_SHORT, false).show();
        }
    }
    private void openPinSetup(View view) {
        if(isClickTooSoon(context)) return;
        Intent intent = new Intent(getContext(), PinActivity.class);
        // This path passes action 4 and uses startActivity rather than activityLauncher, so
        // onLoginResult and refreshUi do not run when the PIN screen closes.
        intent.putExtra("action",4);
        startActivity(intent);
    }

    private void rateApp(View view){
        if(isClickTooSoon(context)) return;
        // The market URI is built from this app's package name, so the store opens on this app's
        // listing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireActivity().getPackageName()));
        startActivity(intent);
        // The ratedapp flag is saved as soon as the store is launched, whether or not a rating is
        // left.
        saveBooleanPref(context, "ratedapp", Boolean.TRUE);
    }

    private void openFacebook(View view){
        if(isClickTooSoon(context)) return;
        // When the app check fails only a warning toast is shown and nothing is launched.
        if (isFacebookInstalled(context)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getFacebookPageUrl(context)));
            startActivity(intent);
        } else {
            Toasty.warning(context,"Facebook app needs to be installed on this device.").show();
        }
    }

    private void shareApp(View view){
        if(isClickTooSoon(context)) return;
        String message = "I'm using this great AA Big Book App on my android device.";
        message += "\n\n" + "https://reader-app.example";
        ReaderUtils.shareText(context, "AA Big Book App", message);
    }

    private void contactSupport(View view){
        if(isClickTooSoon(context)) return;
        // The body starts with blank lines so the user writes above a footer holding the account
        // id and the version line read in onCreateView.
        String message = "\n\n-----------------\nApp - AA Big Book App (Android)\nAccount ID: " + getAccountId(context);
        message += "\n" + appVersion;

        Intent emailIntent = new Intent( Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        Intent emailIntent2 = new Intent( Intent.ACTION_SEND);
        emailIntent2.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@reader-support.example"});
        emailIntent2.putExtra(Intent.EXTRA_SUBJECT, "AA Big Book App - Support");
        emailIntent2.putExtra(Intent.EXTRA_TEXT, message);
        // The SENDTO selector with a bare mailto URI limits the chooser to email apps, while the
        // SEND intent carries the recipient, subject and body.
        emailIntent2.setSelector(emailIntent);
        startActivity(Intent.createChooser(emailIntent2, "Send email..."));
    }

    private void openPrivacy(View view){
        if(isClickTooSoon(context)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reader-support.example/privacy-policy-studio/"));
        startActivity(intent);
    }

    /**
     * Reached from onMessageEvent after a 200 ms delay; the redraw picks up the new premium status
     * and purchased product.
     */
    private void showThankYou(){
        Toasty.info(context, R.string.thank_you_for, Toast.LENGTH_LONG).show();
        refreshUi();
    }

    private void openLogin(View view){
        if(isClickTooSoon(context)) return;
        Intent intent = new Intent(requireActivity(), OB3LoginActivity.class);
        // Launched through activityLauncher so the login screen's result comes back to
        // onLoginResult.
        activityLauncher.launch(intent);
    }

    private void onPinSwitchChanged(CompoundButton switchView, boolean isCheckedChange) {
        if(isRefreshing)return;
        Intent intent = new Intent(getContext(), PinActivity.class);
        // Switching on passes action 1 and switching off passes action 3; when the PIN screen
        // returns, refreshUi resets the switch from the stored PIN, so a cancelled change is
        // undone.
        if( isCheckedChange){
            intent.putExtra("action", 1);
        } else {
            intent.putExtra("action", 3);
        }
        activityLauncher.launch(intent);
    }

    /**
     * Redraws everything that depends on sign-in, premium status and the stored PIN. It needs
     * rootView, pinSwitch, pinText and changePinButton from onCreateView.
     */
    private void refreshUi(){
        isRefreshing = Boolean.TRUE;
        TextView myProfileInfo;
        TextView myProfileTv;
        TextView subscriptionInfo;
        myProfileInfo = rootView.findViewById(R.id.tvMyProfileInfo);
        myProfileTv = rootView.findViewById(R.id.textViewMyProfile);
        subscriptionInfo = rootView.findViewById(R.id.tvSubscriptionInfo);
        if(getAccountId(context) > 0) {
            myProfileInfo.setText(R.string.manage_your_account);
            // The view with id buttonSignOut acts as the sign-in button; it is hidden while signed
            // in and shown with sign-in text otherwise.
            Button signInButton = rootView.findViewById(R.id.buttonSignOut);
            signInButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.imageIconDisclosure0).setVisibility(View.VISIBLE);
            String nickName = ReaderUtils.getStringPref(context,"nickname");
            // An empty nickname falls back to the default title; a stored nickname N is shown as
            // "N's Profile".
            if (nickName.length() > 0) {
                myProfileTv.setText(nickName + "'s Profile");
            }else {
                myProfileTv.setText(R.string.my_profile);
            }
            if (isPremiumUser(context)) {
                // The disclosure arrow is shown first and then hidden again once any purchased
                // product is found in the loop below.
                rootView.findViewById(R.id.imageIconDisclosure1).setVisibility(View.VISIBLE);
                // With debugEnabled the product status is skipped and a red bold admin label is
                // shown instead.
                if(debugEnabled) {
                    subscriptionInfo.setText("ADMIN MODE!!!");
                    subscriptionInfo.setTextColor(Color.RED);
                    subscriptionInfo.setTypeface(null, Typeface.BOLD);
                }else {
                    // Every purchased product overwrites the text, so when several are purchased
                    // the last one in getProducts order is shown. Type "subs" gives the renewing
                    // text; any other type gives the lifetime text, both with the expiry value.
                    for (SkuProduct product : BillingManager.getInstance().getProducts()) {
                        if (product.purchased) {
                            String theStatus = "You have a valid subscription.\nExpires: "+product.expiry;
                            if (!"subs".equals(product.type)) {
                                theStatus = "Epic!!! You have a life time subscription for this app.\n\nExpires: "+product.expiry;
                            }
                            subscriptionInfo.setText(theStatus);
                            rootView.findViewById(R.id.imageIconDisclosure1).setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else {
            myProfileInfo.setText(R.string.please_sign_in_to_get_started);
            myProfileTv.setText(R.string.my_profile);
            Button signInButton = rootView.findViewById(R.id.buttonSignOut);
            signInButton.setVisibility(View.VISIBLE);
            signInButton.setText(R.string.sign_in);
            signInButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.imageIconDisclosure0).setVisibility(View.INVISIBLE);
            // The sign-in click listener is attached only in the signed-out branch.
            signInButton.setOnClickListener(v->openLogin(v));
        }

        // The listener is set again on every redraw; isRefreshing is still true here, so the
        // setChecked calls below do not trigger it.
        pinSwitch.setOnCheckedChangeListener((switchView, isChecked) -> onPinSwitchChanged(switchView,isChecked));
        if (isPremiumUser(context)) {
            pinSwitch.setVisibility(View.VISIBLE);
            // A PIN counts as set only when the stored string has exactly 4 characters; an empty
            // or shorter value leaves the switch off and hides the change button.
            if(ReaderUtils.getStringPref(context, "PIN").length() == 4){
                pinText.setText(getString(R.string.tap_switch_remove_pin));
                pinSwitch.setChecked(true);
                changePinButton.setVisibility(View.VISIBLE);
            } else {
                pinText.setText(getString(R.string.tap_switch_new_pin));
                pinSwitch.setChecked(false);
                changePinButton.setVisibility(View.GONE);
            }
        }else{
            // Without premium the switch and change button are hidden and only the subscribe hint
            // is shown.
            pinText.setText(getString(R.string.subscribe_to_lock_with_pin));
            pinSwitch.setVisibility(View.GONE);
            changePinButton.setVisibility(View.GONE);
        }
        // Cleared only after all setChecked calls, so later user toggles reach onPinSwitchChanged
        // again.
        isRefreshing = Boolean.FALSE;
        setupToolbar();
    }

    @SuppressLint("SetTextI18n")
    private void setupToolbar(){
        TextView toolbarTitle = rootView.findViewById(R.id.tvToolbarTitle);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // An empty toolbar title leaves only the custom title TextView visible; the casts require
        // the host activity to be MainActivity.
        toolbar.setTitle("");
        ((MainActivity) requireActivity()).setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        ((MainActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbarTitle.setText("Settings");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent event) {
        logDebug("SettingsFragment", "onMessageEvent");
        // This will be called whenever an AnalyticsEvent is posted
        if (event.name.equals("BILLING") && event.category.equals("PURCHASED")) {
            new Handler().postDelayed(this::showThankYou, 200);
            logDebug("SettingsFragment", "onMessageEvent Toasty refreshed");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered here, before the fragment starts, and its callback is
        // onLoginResult.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::onLoginResult);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        context = rootView.getContext();
        // The guard is needed because onCreateView can run again for the same instance, and the
        // registration lasts until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Posts a BOTTOM_NAV_SHOW event on the bus each time the view is created.
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_SHOW", "", new Bundle()));
        RelativeLayout layoutSubscribe = rootView.findViewById(R.id.layoutSubscribe);
        RelativeLayout layoutRateApp = rootView.findViewById(R.id.layoutRateApp);
        RelativeLayout layoutLikeOnFacebook = rootView.findViewById(R.id.layoutLikeOnFacebook);
        RelativeLayout layoutShareApp = rootView.findViewById(R.id.layoutShareApp);
        RelativeLayout layoutContact = rootView.findViewById(R.id.layoutContact);
        RelativeLayout layoutPrivacy = rootView.findViewById(R.id.layoutPrivacy);
        RelativeLayout layoutTerms = rootView.findViewById(R.id.layoutTerms);
        changePinButton = rootView.findViewById(R.id.buttonChangePIN);
        pinSwitch = rootView.findViewById(R.id.switchPIN);
        pinText = rootView.findViewById(R.id.textViewPinText);

        rootView.findViewById(R.id.layoutMyProfile).setOnClickListener(this::openMyProfile);
        layoutSubscribe.setOnClickListener(this::onSubscribeClick);
        changePinButton.setOnClickListener(this::openPinSetup);

        layoutRateApp.setOnClickListener(this::rateApp);
        layoutLikeOnFacebook.setOnClickListener(this::openFacebook);
        layoutShareApp.setOnClickListener(this::shareApp);
        layoutContact.setOnClickListener(this::contactSupport);
        layoutPrivacy.setOnClickListener(this::openPrivacy);
        layoutTerms.setOnClickListener(this::openTerms);

        TextView textViewAppVersion = rootView.findViewById(R.id.tvAppVersion);
        PackageInfo pInfo;
        try {
            // On NameNotFoundException the label keeps its layout text, appVersion stays empty,
            // and the exception is logged and recorded in Crashlytics.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
            appVersion = "App Version: " + appVersion;
            textViewAppVersion.setText(appVersion);
        } catch (PackageManager.NameNotFoundException ee) {
            FirebaseCrashlytics.getInstance().log("SettingsFragment -versionName - "+ee);
            FirebaseCrashlytics.getInstance().recordException(ee);
            ee.printStackTrace();
        }

        // First draw of the state-dependent parts, after all view fields above are set.
        refreshUi();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistering here matches the lifetime of the registration made in onCreateView.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
