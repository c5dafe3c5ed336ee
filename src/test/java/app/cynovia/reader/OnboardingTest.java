/*
 * Walks the onboarding steps of AllAboardActivity and the OB3LoginActivity sign-in under
 * Robolectric. Each test gets its own Backend, and its base URL is written into fresh app state.
 * Each step is a separate AllAboardActivity, chosen by the showDot extra. A test builds one step,
 * acts on it, then reads the next started intent to learn which step would follow, so no chain of
 * activities is ever run. The helpers idle the main looper before reading started intents because
 * steps move on through posted work, and the sign-in tests use BackendJobsTest.await for results
 * that arrive from other threads.
 */
package app.cynovia.reader;

import static app.cynovia.reader.BackendJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import android.preference.PreferenceManager;

import app.AppState;
import app.cynovia.reader.extras.ReaderUtils;
import app.singletons.BillingManager;

import backend.Backend;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Onboarding, and the sign-in it opens, against the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void freshInstall() throws Exception {
        // Started before each test and stopped after it, so no server outlives its test.
        backend = Backend.start(0);
        AppState.fresh(context, backend.baseUrl());
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static Intent launch() {
        // Runs First and returns the intent it starts; on a fresh install that is onboarding's
        // first step, and step(Intent) builds it.
        return shadowOf(Robolectric.buildActivity(First.class).setup().get()).getNextStartedActivity();
    }

    private static AllAboardActivity step(Intent intent) {
        return Robolectric.buildActivity(AllAboardActivity.class, intent).setup().get();
    }

    private AllAboardActivity step(int n) {
        // Any other step is built directly with its showDot number.
        return step(new Intent(context, AllAboardActivity.class).putExtra("showDot", n));
    }

    private static Intent next(Activity activity) {
        // Steps start the next activity from posted work, so the looper is drained before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int nextStep(Activity activity) {
        Intent next = next(activity);
        // 0 means nothing was started, or the started intent had no showDot.
        return next == null ? 0 : next.getIntExtra("showDot", 0);
    }

    private static void swipe(Activity activity, float dx) {
        // Feeds the view's own touch listener a down, a midway move and an up, dx pixels apart
        // horizontally from (500, 500), 10 ms apart.
        View view = activity.findViewById(R.id.viewMain);
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500 + dx / 2, 500, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500 + dx, 500, 0));
    }

    private static void tap(Activity activity, int id) {
        // performClick runs the view's click listener at once.
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void stepsMoveOnWithContinueTheChevronAndSwipes() {
        AllAboardActivity one = step(launch());
        tap(one, R.id.buttonPositive);
        assertEquals(2, nextStep(one));
        tap(one, R.id.imageViewRightChevron);
        assertEquals(2, nextStep(one));
        swipe(one, -300);
        // Continue, the right chevron and a swipe with negative dx all start step 2.
        assertEquals(2, nextStep(one));
        swipe(one, 300);
        // A positive swipe on the first step has no earlier step, so the activity stays open.
        assertFalse(one.isFinishing());

        // On a later step the same swipe finishes it instead of starting anything.
        AllAboardActivity four = step(4);
        swipe(four, 300);
        assertTrue(four.isFinishing()); // back to step 3 below it
    }

    @Test
    public void theSignInStepMovesOnOnceSignedIn() throws InterruptedException {
        AllAboardActivity two = step(2);
        tap(two, R.id.buttonPositive);
        // Continue opens the sign-in screen for a result instead of moving on.
        ShadowActivity.IntentForResult login = shadowOf(two).getNextStartedActivityForResult();
        assertEquals(OB3LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Drops the recorded login launch so later reads see only what the results start.
        shadowOf(two).clearNextStartedActivities();
        // A result with LOGIN 0 comes first and one with LOGIN 1 second; only the second moves on
        // to step 3.
        shadowOf(two).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("LOGIN", 0));
        shadowOf(two).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("LOGIN", 1));
        // A one-element array lets the lambda keep the step it saw.
        int[] next = {0};
        await(() -> (next[0] = nextStep(two)) != 0); // it moves on from a thread, 500 ms later
        assertEquals(3, next[0]);
        assertNull(next(two)); // the closed sign-in did not move on

        // With an account id saved, step 2 opens already signed in.
        ReaderUtils.saveIntPref(context, "account_id", 1);
        AllAboardActivity signedIn = step(2);
        assertTrue(text(signedIn, R.id.tvSubTitle).startsWith("All Set!"));
        tap(signedIn, R.id.buttonPositive);
        assertEquals(3, nextStep(signedIn));
    }

    @Test
    public void theNotificationStepMovesOnGrantedOrNot() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field; it is set to S here and restored in finally so later tests
        // see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
        try { // before Android 13 notifications need no runtime permission
            AllAboardActivity twelve = step(3);
            tap(twelve, R.id.buttonPositive);
            assertEquals(4, nextStep(twelve));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        AllAboardActivity three = step(3);
        tap(three, R.id.buttonPositive);
        // At the default SDK level, Continue asks for POST_NOTIFICATIONS, and the denial is then
        // delivered by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(three).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        three.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial still moves on to step 4.
        assertEquals(4, nextStep(three));

        // Once the permission is granted, step 3 opens as All Set and Continue moves on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        three = step(3);
        assertTrue(text(three, R.id.tvSubTitle).startsWith("All Set!"));
        tap(three, R.id.buttonPositive);
        assertEquals(4, nextStep(three));
    }

    @Test
    public void theOfferStepShowsThePriceAndTheLastStepOrSkipEndsOnboarding() {
        Intent start = launch();
        shadowOf(Looper.getMainLooper()).idle(); // billing answers
        AllAboardActivity four = step(4);
        // The text includes the annual product's price as BillingManager holds it after billing
        // answered.
        assertTrue(text(four, R.id.tvSubSubTitle).contains(BillingManager.getInstance().findProduct("annual").price));
        tap(four, R.id.buttonPositive);
        // Continue on step 4 opens FreeTrial rather than step 5.
        assertEquals(FreeTrial.class.getName(), next(four).getComponent().getClassName());

        // Continue on step 5 and Skip on step 1 must each end onboarding; the flags are reset
        // before each pass so each one proves it alone.
        for (int n : new int[] {5, 1}) {
            ReaderUtils.saveBooleanPref(context, "isAppOnBoarding", true);
            ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", false);
            AllAboardActivity last = n == 5 ? step(5) : step(start);
            tap(last, n == 5 ? R.id.buttonPositive : R.id.buttonSkip);
            Intent main = next(last);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(ReaderUtils.getBooleanPref(context, "isAppOnBoardingComplete"));
            assertFalse(ReaderUtils.getBooleanPref(context, "isAppOnBoarding"));
        }
        // With onboarding complete, First starts MainActivity directly.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    private void signIn(OB3LoginActivity login, int resultCode, Intent result) {
        // Removes the stored last-click time so a second signIn right after the first is not
        // ignored as a repeat tap.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("mLastClickTime_cynovia.app").commit();
        login.findViewById(R.id.sign_in_button).performClick();
        // The click starts an activity for a result, and that same intent is answered with the
        // given code and data.
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(asked, resultCode, result);
    }

    @Test
    public void theGoogleAccountsEmailSignsIn() throws Exception {
        launch();
        OB3LoginActivity login = Robolectric.buildActivity(OB3LoginActivity.class).setup().get();
        signIn(login, Activity.RESULT_OK, new Intent().putExtra("email", "reader@mail.example"));
        // Sign-in finishes only after the backend answers, so the test waits for it.
        await(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("LOGIN", 0));
        // The saved account id is the one the backend holds for that email.
        assertEquals(backend.account("reader@mail.example"), ReaderUtils.getAccountId(context));
    }

    @Test
    public void aFailedOrCancelledGoogleSignInSaysSoAndStays() {
        OB3LoginActivity login = Robolectric.buildActivity(OB3LoginActivity.class).setup().get();
        // A cancelled result that carries a status code shows the error toast and keeps the screen
        // open.
        signIn(login, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", 12501));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops, something went wrong."));
        assertFalse(login.isFinishing());
        signIn(login, Activity.RESULT_CANCELED, null); // backed out: no data comes back
        assertFalse(login.isFinishing());
    }

    @Test
    public void aFailedSignInRequestLetsTheUserTryAgain() throws Exception {
        // Pointing server_url at the closed port makes the sign-up request fail.
        ReaderUtils.saveStringPref(context, "server_url", AppState.CLOSED_PORT);
        OB3LoginActivity login = Robolectric.buildActivity(OB3LoginActivity.class).setup().get();
        TextView email = login.findViewById(R.id.editTextEmailAddress);
        email.setText("reader@mail.test");
        tap(login, R.id.buttonSignUp);
        await(() -> "Error, please try again...".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the email field is enabled again and the overlay is hidden, so the
        // user can retry.
        assertTrue(email.isEnabled());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.linearLayoutOverlay).getVisibility());
    }
}
