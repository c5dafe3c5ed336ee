/*
 * Tests the settings tab and the profile screen under Robolectric, reaching them through
 * MainActivity's bottom navigation. Each test starts from a fresh onboarded install with a reset
 * billing client and sets the account preferences it needs before or between taps. It then checks
 * the resulting destination, started intent, toast or stored preference. Purchases are completed
 * through the BillingClient test hook. After each test the client is reset and BillingManager's
 * connection is started again, since that singleton outlives the test. Every tap idles two seconds
 * of looper time, so navigation, redraws and toasts have happened before the assertions run.
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.navigation.NavController;

import app.AppState;
import app.cynovia.reader.extras.ReaderUtils;
import app.singletons.BillingManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void launch() {
        AppState.fresh(context, AppState.CLOSED_PORT);
        BillingClient.resetForTest();
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        Robolectric.buildActivity(First.class).setup();
        idle();
    }

    @After
    public void unpaid() {
        BillingClient.resetForTest();
        BillingManager.getInstance().startBillingConnection(context);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.settings);
        idle();
    }

    private NavController nav() {
        return LiteratureTest.nav(main);
    }

    private View view(int id) {
        return LiteratureTest.screen(main).requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        // The stored last-click time is removed before every click, so each tap starts with no
        // recorded click time.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("mLastClickTime_cynovia.app").commit();
        view(id).performClick();
        idle();
    }

    private Intent started() {
        // Takes and removes the oldest intent started with startActivity that has not been read
        // yet, so each call sees the next one.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void signedOutItOffersSignInAndShowsTheProfileAfterIt() {
        openSettings();
        // With no account, the profile row shows the sign-in prompt, and tapping it leaves the
        // screen on settingsMain.
        assertEquals(context.getString(R.string.please_sign_in_to_get_started), text(R.id.tvMyProfileInfo));
        tap(R.id.layoutMyProfile);
        assertEquals(R.id.settingsMain, nav().getCurrentDestination().getId());
        tap(R.id.buttonSignOut);
        // While signed out, the sign-out button starts OB3LoginActivity for a result.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(OB3LoginActivity.class.getName(), login.getComponent().getClassName());

        // The account and nickname are saved before the OK result with LOGIN 1 arrives, so the
        // redraw that follows can show them in the profile heading.
        ReaderUtils.saveIntPref(context, "account_id", 7);
        ReaderUtils.saveStringPref(context, "nickname", "Robin");
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("LOGIN", 1));
        idle();
        assertEquals("Robin's Profile", text(R.id.textViewMyProfile));
        tap(R.id.layoutMyProfile);
        assertEquals(R.id.myProfileFragment, nav().getCurrentDestination().getId());
    }

    @Test
    public void subscribeAsksToSignInThenOpensThePlansUnlessPremium() {
        openSettings();
        // With no account_id the tap only shows a toast. With an account it opens the plans, and
        // after a completed purchase it shows a toast instead of navigating.
        tap(R.id.layoutSubscribe);
        assertEquals("Please sign in first...", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.settingsMain, nav().getCurrentDestination().getId());

        ReaderUtils.saveIntPref(context, "account_id", 7);
        tap(R.id.layoutSubscribe);
        assertEquals(R.id.subscribeFragment, nav().getCurrentDestination().getId());
        // Popping back returns to settingsMain so the next tap lands on that screen.
        nav().popBackStack();
        idle();
        BillingClient.completePurchaseForTest("annual", "ORDER-1");
        idle();
        tap(R.id.layoutSubscribe);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nothing to do here."));
    }

    @Test
    public void thePinControlsOpenThePinScreenForPremiumUsersOnly() {
        openSettings();
        // A free user sees neither PIN control until the purchase completes.
        assertEquals(View.GONE, view(R.id.switchPIN).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonChangePIN).getVisibility());
        BillingClient.completePurchaseForTest("annual", "ORDER-1");
        idle(); // the purchase redraws the screen

        CompoundButton pin = (CompoundButton) view(R.id.switchPIN);
        assertEquals(View.VISIBLE, pin.getVisibility());
        pin.performClick();
        // Turning the switch on starts PinActivity for a result with action 1. The PIN is saved
        // before the OK result arrives, and the switch ends up checked.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1, asked.intent.getIntExtra("action", 0));
        ReaderUtils.saveStringPref(context, "PIN", "1234");
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(pin.isChecked());
        // Clears the queued started intents so started() next returns the change-PIN request.
        shadowOf(main).clearNextStartedActivities();

        tap(R.id.buttonChangePIN);
        // Change PIN asks with action 4, and turning the checked switch off asks with action 3.
        assertEquals(4, started().getIntExtra("action", 0));
        pin.performClick();
        assertEquals(3, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("action", 0));
    }

    @Test
    public void theLinksOpenTheirScreensAndTheVersionShows() throws Exception {
        openSettings();
        String version = "1.0"; // the manifest's versionName
        assertEquals("App Version: " + version, text(R.id.tvAppVersion));

        tap(R.id.layoutRateApp);
        // Rating opens the store page for this package and records ratedapp as true.
        assertEquals("market://details?id=" + context.getPackageName(), started().getDataString());
        assertTrue(ReaderUtils.getBooleanPref(context, "ratedapp"));
        // While no package of the checked name is installed, this row only shows a toast. Once the
        // shadow package manager has the package, the same tap starts a deep-link view instead.
        tap(R.id.layoutLikeOnFacebook);
        assertEquals("Facebook app needs to be installed on this device.", ShadowToast.getTextOfLatestToast());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 4000000;
        shadowOf(context.getPackageManager()).installPackage(facebook);
        tap(R.id.layoutLikeOnFacebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplepage", started().getDataString());

        tap(R.id.layoutShareApp);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://reader-app.example"));
        tap(R.id.layoutContact);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The contact mail's text carries account id 0, because no account is saved in this test,
        // followed by the manifest version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Account ID: 0\nApp Version: " + version));
        tap(R.id.layoutPrivacy);
        assertEquals("https://www.reader-support.example/privacy-policy-studio/", started().getDataString());
        tap(R.id.layoutTerms);
        assertEquals("https://www.reader-support.example/terms-of-service/", started().getDataString());
    }

    @Test
    public void theProfileShowsTheAccountRefusesABadEmailAndSignsOut() {
        ReaderUtils.saveIntPref(context, "account_id", 42);
        ReaderUtils.saveStringPref(context, "nickname", "Robin");
        ReaderUtils.saveStringPref(context, "email", "robin@mail.test");
        openSettings();
        tap(R.id.layoutMyProfile);
        assertEquals("Account # 42", text(R.id.tvAccountID));
        assertEquals("Robin", text(R.id.editNickname));
        assertEquals("robin@mail.test", text(R.id.editEmail));

        ((TextView) view(R.id.editEmail)).setText("robin@mail");
        // The decor view is laid out 500 px taller and a global layout is dispatched, and no toast
        // appears yet. Shrinking it back and dispatching again makes the profile reject the
        // malformed email with a toast and keep the stored address.
        View window = main.getWindow().getDecorView();
        window.layout(0, 0, window.getWidth(), window.getHeight() + 500); // the keyboard is up
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNull(ShadowToast.getLatestToast());
        window.layout(0, 0, window.getWidth(), window.getHeight() - 500);
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(context.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        assertEquals("robin@mail.test", ReaderUtils.getStringPref(context, "email"));

        tap(R.id.buttonSignOut);
        // Sign-out asks for confirmation first, and the account is kept until the positive button
        // is pressed.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(42, ReaderUtils.getAccountId(context));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming sets the account id to 0, empties the nickname and email, and returns to
        // settingsMain.
        assertEquals(0, ReaderUtils.getAccountId(context));
        assertEquals("", ReaderUtils.getStringPref(context, "nickname"));
        assertEquals("", ReaderUtils.getStringPref(context, "email"));
        assertEquals(R.id.settingsMain, nav().getCurrentDestination().getId());
        ShadowToast.reset(); // the profile left behind no longer checks its fields
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertNull(ShadowToast.getLatestToast());
    }
}
