/*
 * Hosts the bottom-navigation screens and runs app-wide tasks: a billing connection check that
 * repeats while the activity is resumed, a delayed rate-the-app dialog, a data sync for signed-in
 * accounts, ad setup, and a storage permission request on some API levels. Fragments show or hide
 * the bottom bar by posting AnalyticsEvent messages over EventBus, which onMessageEvent handles on
 * the main thread. The bottom navigation is built in onCreate on a fresh start, and in
 * onRestoreInstanceState when state was saved.
 */
package app.cynovia.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.navigation.NavController;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.BottomNavSetup;
import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;
import app.singletons.BillingManager;
import app.singletons.InterstitialAdManager;
import app.singletons.SyncManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    public LiveData<NavController> navControllerData;
    public BottomNavigationView bottomNav;
    /**
     * Handler created on the main thread that drives billingCheck; onResume schedules the check
     * and onPause removes it.
     */
    Handler handler = new Handler();
    private Context context;
    Runnable billingCheck = new Runnable() {
        @Override
        public void run() {
            // Starts a new billing connection when billing is not ready; a NullPointerException
            // from the billing singleton is logged and recorded to Crashlytics instead of
            // crashing.
            try {
                if (!BillingManager.getInstance().isBillingReady()) {
                    BillingManager.getInstance().startBillingConnection(context);
                }
            } catch (NullPointerException np) {
                FirebaseCrashlytics.getInstance().log("MainActivity Billing Error = " + np.getMessage());
                FirebaseCrashlytics.getInstance().recordException(np);
            }
            // Rescheduling happens after the try block, so the check repeats every 120000 ms (2
            // minutes) even after a failure, until onPause removes it.
            handler.postDelayed(this, 120000);
        }
    };

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private void schedulePromptCheck() {
        int delayMilliseconds = 20000;
        // new Handler() binds to the calling thread's Looper, which is why postPromptCheck moves
        // this call onto the UI thread first; the prompt is checked 20000 ms (20 s) later.
        new Handler().postDelayed(this::showRatePrompt, delayMilliseconds);
    }

    private void postPromptCheck() {
        runOnUiThread(this::schedulePromptCheck);
    }

    private void onRateNowClicked(MaterialDialog dialog, DialogAction which) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
        startActivity(browserIntent);
        // Once ratedapp is true, showRatePrompt skips the dialog from then on.
        ReaderUtils.saveBooleanPref(context, "ratedapp", true);
    }

    private static void onNavControllerChanged(NavController navController) {
        ReaderUtils.logDebug("MainActivity", "onNavControllerChanged");
    }

    private void showRatePrompt() {
        try {
            int softLimit = 5;
            int rateShown = ReaderUtils.getIntPref(context, "rate_shown");
            boolean rated = ReaderUtils.getBooleanPref(context, "ratedapp");
            int launches = ReaderUtils.getIntPref(context, "launchCount");

            // The dialog is offered only while unrated and while rate_shown is at most 5; for
            // example, a stored 5 still passes and becomes 6, after which the check fails.
            if (!rated && rateShown <= softLimit) {

                // Launch counts that trigger it are exactly 5 or 11, or a multiple of 10 above 20;
                // so 30 and 40 qualify, but 20 and 25 do not.
                if (launches == 11 || launches == 5 ||
                        (launches > 20 && launches % 10 == 0)) {

                    // The counter is saved before the dialog is built, so an attempt that throws
                    // still counts toward the limit.
                    rateShown++;
                    ReaderUtils.saveIntPref(context, "rate_shown", rateShown);

                    new MaterialDialog.Builder(context)
                            .iconRes(R.drawable.ic_rate)
                            .limitIconToDefaultSize()
                            .title("Please Rate The App")
                            .content("If you like the " + getString(R.string.app_name) +
                                    " app, please take a moment to rate it.\n\n We have put " +
                                    "a lot of love and hard work in building it.")
                            .positiveText("RATE NOW")
                            .onPositive(this::onRateNowClicked)
                            .negativeText("Later")
                            .negativeColor(getResources().getColor(R.color.light_grey))
                            .show();
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("MainActivity Resource Not Found - " + e);
            FirebaseCrashlytics.getInstance().recordException(e);

        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("MainActivity Bad Token - " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @SuppressLint("NewApi")
    private void requestStoragePermission() {
        // When a rationale should be shown, only a toast pointing to App Settings appears and no
        // request is made; otherwise the permission is requested with request code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            Toasty.normal(this,
                    "Write External Storage permission allows us to store audio files. "
                            + "Please allow this permission in App Settings.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    1);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is handed to the NavController currently held by navControllerData; if
        // there is none yet, it returns false.
        if (navControllerData != null) {
            NavController navController = navControllerData.getValue();
            if (navController != null) { return navController.navigateUp(); }
        }
        return false;
    }

    void setupBottomNav() {
        bottomNav = findViewById(R.id.bottom_nav);
        // Clearing first keeps a repeated call from adding the menu items twice.
        bottomNav.getMenu().clear();
        List<Integer> navGraphIds = CollectionsKt.listOf(
                R.navigation.read,
                R.navigation.home,
                R.navigation.literature,
                R.navigation.settings
        );
        bottomNav.inflateMenu(R.menu.bottom_nav);
        // BottomNavSetup.setup receives the four graph ids in order, the fragment manager, the
        // host container and the launch intent, and returns LiveData with the active NavController
        // that onSupportNavigateUp reads; the observer here only logs.
        navControllerData = BottomNavSetup.setup(bottomNav, navGraphIds,
                getSupportFragmentManager(), R.id.nav_host_container, getIntent());
        navControllerData.observe(this, MainActivity::onNavControllerChanged);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        SyncManager syncManager = SyncManager.getInstance(this);
        LiteratureDatabase.getInstance().init(context);

        // Sync runs only for signed-in accounts (ids above 0).
        if (ReaderUtils.getAccountId(context) > 0) {
            syncManager.syncAll();
        }

        // Skipped when recreating from saved state, because onRestoreInstanceState calls
        // setupBottomNav instead.
        if (savedInstanceState == null) { setupBottomNav(); }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Schedule the rate prompt from a background thread
        new Thread(this::postPromptCheck).start();

        InterstitialAdManager.getInstance().initAds(this);

        // The runtime request is made only from API 23 (M) up to, but not including, API 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            if (!hasStoragePermission()) {
                requestStoragePermission();
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent event) {

        if (event.name.equals("BOTTOM_NAV_SHOW")) {
            // The field may still be null if an event arrives before setupBottomNav has run, so
            // the view is looked up directly.
            if (bottomNav == null) {
                bottomNav = findViewById(R.id.bottom_nav);
            }
            bottomNav.setPadding(0, 0, 0, 0);
            bottomNav.setVisibility(View.VISIBLE);

        } else if (event.name.equals("BOTTOM_NAV_HIDE")) {
            if (bottomNav == null) {
                bottomNav = findViewById(R.id.bottom_nav);
            }
            bottomNav.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Stops the repeating billing check while the activity is in the background; onResume
        // starts it again.
        handler.removeCallbacks(billingCheck);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setupBottomNav();
    }

    @Override
    protected void onResume() {
        // Start after 5 seconds then every 2 minutes
        handler.postDelayed(billingCheck, 5000);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
}
