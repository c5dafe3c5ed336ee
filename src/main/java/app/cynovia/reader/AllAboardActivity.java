/*
 * Runs a five-step onboarding flow in which every step is a separate instance of this same
 * activity, started with the step number in the "showDot" extra. onCreate reads that number
 * (default 1), uses it as a 1-based index into parallel image, title, subtitle and colour arrays,
 * and draws the page dots. onResume then calls refreshStepUi to wire the buttons for that step.
 * Moving forward starts a new instance for the next step, a right swipe finishes the current one
 * to reveal the previous step, and finishOnboarding replaces the whole task with MainActivity.
 */
package app.cynovia.reader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;
import app.cynovia.reader.extras.SwipeGestureListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.cynovia.data.SkuProduct;

import app.singletons.BillingManager;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllAboardActivity extends AppCompatActivity {

    /**
     * Registered in onCreate through setupActivityResultsHandler; the step-2 login button launches
     * it and its result goes to onLoginResult.
     */
    private ActivityResultLauncher<Intent> loginLauncher;
    /**
     * 1-based step number read from the "showDot" extra. Valid values are 1 to 5: onCreate indexes
     * the five-entry arrays with currentPage - 1, so 0 or 6 throws there.
     */
    private int currentPage;
    private Context context;
    private TextView subtitleView;
    /**
     * Parsed in onCreate from the colour entry for the current step; refreshStepUi paints the
     * positive button with it and onCreate tints the chevron and the active dot.
     */
    private int accentColor;
    /**
     * Set once the step-4 billing connection has been started, so later onResume or SKU refresh
     * passes in the same instance do not start it again.
     */
    private boolean billingRequested = false;
    private ImageView chevronView;
    private Button skipButton;
    /**
     * True only on step 3 when the system reports that a rationale should be shown, meaning the
     * user has declined before; the step-3 button then opens the app's system settings instead of
     * asking again.
     */
    private boolean needsSettings;

    /**
     * Called from the step-3 button. If the permission is already granted it moves straight to
     * step 4. In the rationale case it only rewrites the subtitle and stays on this step.
     * Otherwise it asks, and requestPermissionLauncher advances whichever way the user answers.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the app has the permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted, proceed with your functionality
                ReaderUtils.logDebug("AllAboardActivity","PERMISSION_GRANTED");
                openPage(currentPage + 1);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Explain to the user why the app requires this permission
                ReaderUtils.logDebug("AllAboardActivity","shouldShowRequestPermissionRationale");
                String newBody = "You can do this directly from the app's settings.\n\nWhat would you like to do?";
                subtitleView.setText(newBody);
            } else {

                // The app can request permission using the ActivityResultLauncher
                ReaderUtils.logDebug("AllAboardActivity","requestPermissionLauncher");
                // The runtime request is only launched on TIRAMISU and later, where
                // POST_NOTIFICATIONS is a runtime permission. Before that the step just moves on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    openPage(currentPage + 1);
                }

            }
        }
    }

    private void setupActivityResultsHandler() {
        ReaderUtils.logDebug("AllAboardActivity","setupActivityResultsHandler");
        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why this runs from onCreate.
        loginLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onLoginResult
        );
    }

    private void openSubscribed(View view) {
        openPage(currentPage + 1);
    }

    private void openBillingError(View view) {
        openPage(currentPage + 1);
    }
    /**
     * Step-3 positive button. The settings screen is opened without advancing; when the user comes
     * back, onResume re-runs refreshStepUi, which shows the "All Set" state if notifications were
     * turned on there.
     */
    private void openNotificationSettings(View view) {
        if (needsSettings) {
            // If the user explicitly denied notifications, guide them to settings
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            return;
        }

        // An IllegalArgumentException from the permission calls is recorded in Crashlytics and the
        // user stays on the step.
        try {
            requestNotificationPermission();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().log("requestNotificationsPermission()");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openPermissionGranted(View view) {
        openPage(currentPage + 1);
    }

    private void takeMeHome(View view) {
       finishOnboarding();
    }

    private void openSubscribe(View view) {
        startActivity(new Intent(context, FreeTrial.class));
    }

    private void openFreeTrial(View view) {
        startActivity(new Intent(context, FreeTrial.class));
    }

    /**
     * The two preference flags are written before MainActivity starts. NEW_TASK with CLEAR_TASK
     * removes every onboarding instance stacked up by openPage, so Back cannot return to the flow.
     */
    private void finishOnboarding() {
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true );
        ReaderUtils.saveBooleanPref(context, "isAppOnBoarding", false );

        // Open main activity
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void skipOnboarding(View view) { finishOnboarding();}
    private void advanceToNext(View view) {
        openPage(currentPage +1);
    }

    private void continueSignedIn(View view) {
        openPage(currentPage +1);
    }

    /**
     * Step-2 login button; OB3LoginActivity reports back through loginLauncher to onLoginResult.
     */
    private void firePlayServicesLogin(View view) {
        Intent intent = new Intent(this, OB3LoginActivity.class);

        // Launch OB3LoginActivity
        loginLauncher.launch(intent);
    }


    /**
     * A field initializer registers this during construction, before onCreate, as the Activity
     * Result API requires. Granted or denied, the callback moves on to the next step; the flag
     * only changes the log line.
     */
    public final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    ReaderUtils.logDebug("AllAboardActivity", "Permission is granted. Continue the action or workflow in your");
                } else {
                    ReaderUtils.logDebug("AllAboardActivity", "Explain to the user that the feature is unavailable because the");
                }
                openPage(currentPage + 1);
            });

    private void skipStep(View view) {
        openPage(currentPage +1);
    }

    private void advanceToPage() {
        openPage(currentPage +1);
    }

    /**
     * runOnUiThread is needed because loginSuccessful calls this from a worker thread. The Handler
     * created inside it is bound to the main looper and waits 500 ms before advancing.
     */
    private void advanceOnUIThread() {
        runOnUiThread(() -> new Handler().postDelayed(this::advanceToPage, 500));
    }

    /**
     * The worker thread only hands control back to the UI thread through advanceOnUIThread, so the
     * move to step 3 happens 500 ms after the login result arrives.
     */
    private void loginSuccessful() {
        Thread thread = new Thread(this::advanceOnUIThread);
        thread.start();
    }

    /**
     * Advances only when OB3LoginActivity returns RESULT_OK with an int extra LOGIN equal to 1. A
     * cancelled result, missing extras or any other value, the default -1 included, leaves the
     * user on step 2.
     */
    private void onLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            // Handle the result returned from OB3LoginActivity
            if (data != null && data.getExtras() != null) {
                int login = data.getExtras().getInt("LOGIN", -1);
                if  (login == 1) {
                    ReaderUtils.logDebug("AllAboardActivity", "mLogin = " + login);

                    // User is logged in. Advance to next page
                    loginSuccessful();
                }
            }
        }
    }

    /**
     * The parameter shadows the field and holds the step to show, so callers pass currentPage + 1.
     * From step 2 that starts a new instance with showDot = 3 on top of this one, which stays on
     * the back stack for the right swipe.
     */
    void openPage(int currentPage){
        Intent myIntent = new Intent(this, AllAboardActivity.class);
        myIntent.putExtra("showDot", currentPage);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Runs from onResume and from the SKU refresh event. It first sets shared defaults:
     * accent-coloured positive button, negative button as skip, chevron and skip visible. Each
     * step branch then overrides texts, listeners and visibility; a step outside 1 to 5 keeps only
     * the defaults.
     */
    private void refreshStepUi() {
        Button positiveButton = findViewById(R.id.buttonPositive);
        Button negativeButton = findViewById(R.id.buttonNegative);

        positiveButton.setBackgroundColor(accentColor);
        negativeButton.setOnClickListener(this::skipStep);
        LinearLayout buttonsLayout = findViewById(R.id.llButtons);
        chevronView.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);

        if (currentPage == 1) {
            positiveButton.setText("Continue");
            positiveButton.setOnClickListener(this::advanceToNext);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.INVISIBLE);
            positiveButton.setTextColor(Color.WHITE);
            positiveButton.setAlpha(0.8f);
        }
        else if (currentPage == 2) {

            // The toast is only a hint; the login button is still wired below even with no
            // network.
            if (!ReaderUtils.isNetworkAvailable(context)) {
                Toasty.normal(context, "No internet. Skip for now!", Toast.LENGTH_LONG).show();
            }

            buttonsLayout.setVisibility(View.VISIBLE);

            positiveButton.setTextColor(Color.WHITE);
            positiveButton.setAlpha(0.8f);
            positiveButton.setOnClickListener(this::firePlayServicesLogin);

            // A stored account id above 0 counts as signed in, so the login listener set just
            // above is replaced with a plain Continue.
            if (ReaderUtils.getAccountId(context) > 0) {
               positiveButton.setText("Continue");
               positiveButton.setOnClickListener(this::continueSignedIn);
               subtitleView.setText("All Set!\n\nYou are logged in to the app.\n\n");
               negativeButton.setVisibility(View.INVISIBLE);
            }


        }
        else if (currentPage == 3) {
            buttonsLayout.setVisibility(View.VISIBLE);

            // Reset on every refresh so that, once the permission is granted in settings, the
            // settings route no longer applies.
            needsSettings = false;

            positiveButton.setText("Let's Do It!");
            positiveButton.setOnClickListener(this::openNotificationSettings);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // A granted permission turns the button into Continue and hides skip. When
                    // neither this nor the rationale branch applies, the button keeps "Let's Do
                    // It!" and asks through openNotificationSettings.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // Permission is already granted, proceed with your functionality
                        positiveButton.setText("Continue");
                        positiveButton.setOnClickListener(this::openPermissionGranted);
                        subtitleView.setText("All Set!\n\nNotifications have been activated on this device.");
                        negativeButton.setVisibility(View.INVISIBLE);
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        // Explain to the user why the app requires this permission this is needsSettings
                        needsSettings = true;
                        String newBody = "You can do this directly from the app's settings.\n\nWhat would you like to do?";
                        subtitleView.setText(newBody);
                    }
                } catch (IllegalArgumentException e) {
                    // If the permission checks throw, the step is shown as already done with skip
                    // hidden, while the positive listener stays openNotificationSettings.
                    FirebaseCrashlytics.getInstance().log("AllAboard else if shouldShowRequestPermissionRationale()");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    needsSettings = false;
                    negativeButton.setVisibility(View.INVISIBLE);
                    subtitleView.setText("All Set!\n\nNotifications have been activated on this device.");
                }
            }
        }
        else if (currentPage == 4) {

            // Without network no billing connection is attempted. With network, it is started at
            // most once per instance, and the later SKU_REFRESHED event re-runs this method to
            // fill in the prices.
            if (!ReaderUtils.isNetworkAvailable(context)) {
                Toasty.normal(context, "No internet. Skip for now!", Toast.LENGTH_LONG).show();
            }
            else if (!BillingManager.getInstance().isBillingReady() && !billingRequested) {
                Toasty.normal(context, "Fetching prices, one sec...").show();

                BillingManager.getInstance().startBillingConnection(context);
                billingRequested = true;

             }

            ReaderUtils.logDebug("AllAboardActivity", "Billing = " + BillingManager.getInstance().isBillingReady());

            buttonsLayout.setVisibility(View.VISIBLE);

            positiveButton.setTextColor(Color.WHITE);

            // Fallback used when no product has the sku "annual", so the branches below still have
            // an object to read.
            SkuProduct annual = new SkuProduct();

            try {
                BillingManager.getInstance();

                // The last product whose sku equals "annual" wins. A null product list or a
                // product with a null sku throws NullPointerException here, which the catch turns
                // into an error screen.
                for (SkuProduct prod : BillingManager.getInstance().getProducts()) {
                    ReaderUtils.logDebug("AllAboardActivity", "Prods --" + prod.sku + " - " + prod.price);
                    if (prod.sku.contentEquals("annual")) {
                        annual = prod;
                    }
                }
            }
            catch (NullPointerException e) {
                Toasty.normal(context, "Billing error occurred and has been reported!").show();

                FirebaseCrashlytics.getInstance().log("Billing error occurred and has been reported!");
                FirebaseCrashlytics.getInstance().recordException(e);

                String newTitle = "Billing Error Reported To Developers.!\n\nYou can still use app while we deal with the bug quickly :)";

                subtitleView.setText(newTitle);
                TextView subSubtitle = findViewById(R.id.tvSubSubTitle);
                subSubtitle.setVisibility(View.GONE);

                positiveButton.setText("Continue");
                positiveButton.setOnClickListener(this::openBillingError);

                // Returning here skips the premium and offer branches, so the error text and the
                // Continue button are what the user sees.
                return;
            }

            TextView subSubtitle = findViewById(R.id.tvSubSubTitle);

                negativeButton.setVisibility(View.VISIBLE);

                // Checked before the offers, so a premium user never sees the trial or subscribe
                // buttons. Otherwise hasOffers on the annual product chooses between the
                // free-trial wording and the plain subscribe wording, and both buttons open
                // FreeTrial.
                if (ReaderUtils.isPremiumUser(context)) {
                    String newTitle = "Epic!\n\nYou are already subscribed to the app. Nothing to do here.";

                    subtitleView.setText(newTitle);
                    subSubtitle.setVisibility(View.GONE);

                    positiveButton.setText("Continue");
                    positiveButton.setOnClickListener(this::openSubscribed);
                    negativeButton.setVisibility(View.INVISIBLE);
                }
                else if (annual.hasOffers) {
                    subSubtitle.setVisibility(View.VISIBLE);
                    subSubtitle.setText("After the free trial, the annual subscription is " + annual.price + " and it automatically renews each year. You can cancel at anytime.");

                    positiveButton.setText("Start Free Trial");
                    positiveButton.setOnClickListener(this::openFreeTrial);
                }
                else {
                    subSubtitle.setVisibility(View.VISIBLE);
                    subSubtitle.setText("The annual subscription is " + annual.price + " and it automatically renews each year. You can cancel at anytime.");
                    positiveButton.setText("Subscribe Now");
                    positiveButton.setOnClickListener(this::openSubscribe);
                }
        }
        else if (currentPage == 5) {
            // Last step. Only "Take Me Home" remains, and the chevron and skip button are hidden
            // because this button and a left swipe both finish onboarding.
            buttonsLayout.setVisibility(View.VISIBLE);

            positiveButton.setOnClickListener(this::takeMeHome);
            positiveButton.setTextColor(Color.WHITE);
            negativeButton.setVisibility(View.INVISIBLE);

            positiveButton.setText("Take Me Home");
            positiveButton.setTextColor(Color.WHITE);
            chevronView.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the fixed parts of the step. refreshStepUi, called from onResume, relies on
     * subtitleView, chevronView and skipButton being assigned here first.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_aboard);

        context = this;

        // EventBus.register throws if the subscriber is already registered, hence the check;
        // onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Initialize ActivityResultLauncher
        setupActivityResultsHandler();

        // The four parallel arrays must keep five entries each, in step order. Each is indexed
        // with currentPage - 1, and images.length decides when a left swipe finishes onboarding.
        int[] images = new int[]{
                R.drawable.app_icon,
                R.drawable.ob_account,
                R.drawable.ob_notifications,
                R.drawable.ob_subscribe,
                R.drawable.ob_all_done,
        };

        String[] titles = new  String[]{
                "Hey There",
                "Sign Up",
                "Notifications",
                "Unlock Pro",
                "All Done!",
        };

        String[] subtitles= new  String[]{
                "Thank you for downloading the #1 Big Book app.\n\nLet's get you started on your journey!",
                "Create an account or log in to an existing one for a better experience.",
                "Get motivating quotes from the Big Book.\n\nYou can always change this later from the app's settings.",
                "7-Days Free Trial.\n\nRemoves all adverts and unlocks all features.Cancel anytime in 7-days for no charge!",
                " You are ready to Rock 'n' Roll!",
        };

        String[] accentColors = new  String[]{
                "#5eb2dd", //baby blue
                "#5754d7", //electric indigo
                "#e8c216", //school bus yellow
                "#37be56", //medium sea Green
                "#435e88", //bright navy blue

        };

        // Falls back to step 1 when the extra is absent, as on the first launch of the flow.
        if ( getIntent()!=null )  {
            currentPage = getIntent().getIntExtra("showDot",1);
        }

        RelativeLayout viewMain = findViewById(R.id.viewMain);
        viewMain.setBackgroundColor(Color.parseColor("#e8f3f9"));
        viewMain.setOnTouchListener(new SwipeGestureListener(this) {
            @Override
            public void onSwipeLeft() {
                // On steps 1 to 4 a left swipe opens the next step; on step 5 it finishes
                // onboarding.
                if (currentPage < images.length) {
                    openPage(currentPage + 1);
                } else {
                    finishOnboarding();
                }

            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();

                // Step 1 ignores a right swipe. On later steps, finishing this instance reveals
                // the previous step with the reverse slide animation.
                if (currentPage > 1) {
                    finish();

                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);


                }
            }
        });

        accentColor = Color.parseColor(accentColors[currentPage - 1]);

        // Adds one dot per title, five in all. Only the dot for the current step gets the accent
        // colour at full alpha, and only on Android O and later; below O it is light grey at 0.1
        // alpha. The image, texts and chevron set inside the loop get the same values on every
        // pass.
        for (int i = 0; i < titles.length; i++) {
            LinearLayout dotsLayout = findViewById(R.id.linerLayoutDots);
            TextView textView = new TextView(this);
            textView.setText("\u2022 ");
            textView.setTextSize(40);

            if (currentPage - 1 == i) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    textView.setTextColor(accentColor);
                    textView.setAlpha(1.0f);
                }
                else {
                    textView.setTextColor(Color.LTGRAY);
                    textView.setAlpha(0.1f);
                }
            }

            dotsLayout.addView(textView);

            ImageView iv = findViewById(R.id.imageView);
            iv.setImageResource(images[currentPage - 1]);

            TextView textViewTitle = findViewById(R.id.tvTitle);
            textViewTitle.setText(titles[currentPage - 1]);

            subtitleView = findViewById(R.id.tvSubTitle);
            subtitleView.setText(subtitles[currentPage - 1]);

            chevronView = findViewById(R.id.imageViewRightChevron);
            chevronView.setOnClickListener(this::advanceToNext);
            chevronView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        skipButton = findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(this::skipOnboarding);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so that a destroyed step stops receiving billing
        // events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // This will be called by the EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent event) {

        // Only a BILLING/SKU_REFRESHED event on step 4 redraws the page, so prices fetched after
        // the page opened replace the blank fallback. ThreadMode.MAIN delivers the event on the
        // main thread, where views can be changed.
        if (event.name.equals("BILLING")) {
            if (event.category.equals("SKU_REFRESHED")) {
                if (currentPage == 4) {
                    ReaderUtils.logDebug("AllAboardActivity","SKU_REFRESHED");
                    refreshStepUi();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates the step each time the activity comes back, for example after the settings
        // screen, FreeTrial or login returns.
        refreshStepUi();
    }
}
