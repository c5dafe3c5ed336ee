/*
 * Covers the FreeTrial offer screen, the plans screen, everything a purchase unlocks, and the
 * interstitial, banner and app-open ads. The app runs under Robolectric, with billing and ads
 * driven through test hooks such as completePurchaseForTest and isLoadedForTest. Each test starts
 * from a fresh install past onboarding and registers itself on the EventBus, so onEvent can count
 * ad finishes and user cancellations. @After unregisters and reconnects billing after resetting
 * it, so a purchase does not carry into the next test. Time moves only through idle(), which
 * advances the paused main looper's clock, so the app's delays run at set points.
 */
package app.cynovia.reader;

import static app.cynovia.reader.LiteratureTest.at;
import static app.cynovia.reader.LiteratureTest.nav;
import static app.cynovia.reader.LiteratureTest.screen;
import static app.cynovia.reader.LiteratureTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import app.AppState;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.AppOpenManager;
import app.cynovia.reader.extras.MyApplication;
import app.cynovia.reader.extras.ReaderUtils;
import app.singletons.BillingManager;
import app.singletons.InterstitialAdManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The offer and plans screens, the premium gates and the ads free users see. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAndAdsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Counters fed by onEvent and compared before and after taps.
     */
    private int finished;
    private int cancelled;

    @Before
    public void launch() {
        AppState.fresh(context, AppState.CLOSED_PORT);
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        Robolectric.buildActivity(First.class).setup();
        // Runs First's posted work before any MainActivity is built.
        idle(0);
        EventBus.getDefault().register(this);
    }

    @After
    public void backToUnpaid() {
        EventBus.getDefault().unregister(this);
        // Resets the billing client's test state, then reconnects so BillingManager reloads with
        // no purchases.
        BillingClient.resetForTest();
        BillingManager.getInstance().startBillingConnection(context);
        idle(0);
    }

    @Subscribe
    public void onEvent(AnalyticsEvent e) {
        // finished counts only ADMOB events with category FINISHED, while cancelled counts
        // USER_CANCELLED under any event name.
        if (e.name.equals("ADMOB") && e.category.equals("FINISHED")) finished++;
        if (e.category.equals("USER_CANCELLED")) cancelled++;
    }

    private static void idle(long ms) {
        // Runs every task due within ms and moves the clock on; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String price(String sku) {
        return BillingManager.getInstance().findProduct(sku).price;
    }

    private static void buy(String sku) {
        // Completes a purchase of the sku with order id ORDER-sku, then idles a second so the app
        // reacts.
        BillingClient.completePurchaseForTest(sku, "ORDER-" + sku);
        idle(1000);
    }

    private void open(int tab) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        tab(tab);
    }

    private void tab(int tab) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(tab);
        idle(100);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Lays the list out at 4000 by 4000 so view holders exist for the rows about to be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 4000);
        return list;
    }

    private void tapRow(int listId, int position) throws InterruptedException {
        Thread.sleep(300); // taps closer than 300 ms (wall clock) are ignored
        // Clicks the whole row at the given adapter position, then idles briefly.
        laidOut(view(main, listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    /** Taps the row; with an ad due, the item opens once the ad has finished. */
    private void tapThroughAd(int listId, int position, int opens, boolean ad) throws InterruptedException {
        int before = finished;
        tapRow(listId, position);
        if (ad) {
            // With an ad due, the item must not be open yet right after the tap.
            assertTrue(opens != at(main));
            idle(1000);
        }
        assertEquals(opens, at(main));
        // For example, on an ad tap finished goes from n to n + 1, and on a plain tap it stays at
        // n.
        assertEquals(before + (ad ? 1 : 0), finished);
        // Pops back so the next call taps the same list again.
        nav(main).popBackStack();
        idle(100);
    }

    @Test
    public void theOfferFetchesPricesThenSellsTheAnnualPlan() throws ReflectiveOperationException {
        // Reaches the static billingClient field by reflection.
        Field client = BillingManager.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(null, null); // a cold start: billing not connected yet
        // create() only, so the screen is not started yet.
        ActivityController<FreeTrial> screen = Robolectric.buildActivity(FreeTrial.class).create();
        FreeTrial offer = screen.get();
        assertEquals("Fetching prices, one sec...", ShadowToast.getTextOfLatestToast());
        offer.findViewById(R.id.layoutFreeTrial).performClick();
        // Before prices arrive, a tap on the offer only shows a wait message.
        assertEquals("Still fetching prices, please wait.", ShadowToast.getTextOfLatestToast());

        // Starting and resuming lets billing connect and the prices arrive within the next idle.
        screen.start().resume();
        idle(1000);
        assertEquals("The annual subscription is " + price("annual") + " and it automatically renews each year. You can cancel at anytime.",
                text(offer, R.id.tvFreeTrial));
        assertEquals(offer.getString(R.string.start_subscription), text(offer, R.id.tvButton));
        offer.findViewById(R.id.layoutFreeTrial).performClick();
        idle(1000);
        // The tap starts the purchase with a thank-you toast; an ERROR result then gives the
        // failure toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your support fuels"));
        BillingClient.deliverResultForTest(BillingClient.BillingResponseCode.ERROR);
        idle(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong."));

        // hasOffers on the annual product switches the wording to the trial and the button to
        // start_trial.
        BillingManager.getInstance().findProduct("annual").hasOffers = true;
        ActivityController<FreeTrial> trial = Robolectric.buildActivity(FreeTrial.class).setup();
        assertTrue(text(trial.get(), R.id.tvFreeTrial).startsWith("After the free trial, the annual subscription is " + price("annual")));
        assertEquals(offer.getString(R.string.start_trial), text(trial.get(), R.id.tvButton));
        // Only the offer shows: the plan rows stay hidden with the bottom area.
        assertTrue(trial.get().findViewById(R.id.tvButton).isShown());
        assertFalse(trial.get().findViewById(R.id.llMonthly).isShown());
        trial.pause().stop().destroy();

        buy("annual");
        assertEquals(offer.getString(R.string.thank_you_for), ShadowToast.getTextOfLatestToast());
        // Completing the annual purchase thanks the user and closes the offer screen that started
        // it.
        assertTrue(offer.isFinishing());
        screen.pause().stop().destroy();

        ActivityController<FreeTrial> again = Robolectric.buildActivity(FreeTrial.class).setup();
        assertEquals("Epic!\n\nYou are already subscribed to the app. Nothing to do here.", text(again.get(), R.id.tvFreeTrial));
        // A new offer screen with the subscription active says so and finishes at once.
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    @Test
    public void thePlansScreenStartsEachPlanAndClosesOnPurchase() {
        ReaderUtils.saveIntPref(context, "account_id", 1);
        open(R.id.settings);
        main.findViewById(R.id.layoutSubscribe).performClick();
        idle(100);
        assertEquals(R.id.subscribeFragment, at(main));
        // isSubscribing holds while the plans screen is open; the app-open ad test below shows
        // that it also holds back app-open ads.
        assertTrue(ReaderUtils.getBooleanPref(context, "isSubscribing"));
        assertEquals(price("annual"), text(main, R.id.textViewAnnualPrice));
        assertEquals(price("quarterly"), text(main, R.id.textViewQuarterlyPrice));
        assertEquals(price("monthly"), text(main, R.id.tvMonthlyPrice));

        for (int plan : new int[] {R.id.llMonthly, R.id.layoutQuarterly, R.id.layoutAnnual}) {
            main.findViewById(plan).performClick();
            idle(1000);
        }
        // Each plan tap starts a purchase that comes back as a user cancel, so three taps give
        // three USER_CANCELLED events.
        assertEquals(3, cancelled);

        buy("quarterly");
        assertEquals(R.id.settingsMain, at(main));
        // Buying quarterly returns to settingsMain and clears the flag.
        assertFalse(ReaderUtils.getBooleanPref(context, "isSubscribing"));
    }

    @Test
    public void aPurchaseOpensEveryPremiumGate() throws InterruptedException {
        // The purchase is completed before MainActivity opens.
        buy("lifetime");
        ReaderUtils.saveIntPref(context, "timeShownLiterature_cynovia.app", 4); // a free user's 5th tap
        open(R.id.read);
        tapRow(R.id.rvListItems, 0);
        assertEquals(R.id.readerFragment, at(main)); // no interstitial
        assertFalse(((AdView) view(main, R.id.adView)).isLoadedForTest()); // no banner

        Bundle line = new Bundle();
        line.putInt("line_id", 2);
        line.putInt("MODE", 1);
        // Opens the note editor directly with line_id 2 and MODE 1, without the reader's sheet.
        nav(main).navigate(R.id.action_reader_to_add_note, line);
        idle(100);
        EditText note = view(main, R.id.editTextNote);
        note.setText("x".repeat(150));
        assertEquals(150, note.length());
        // All 150 characters stay, where a free user is held to 100, and the upgrade hint is gone.
        assertEquals(View.GONE, view(main, R.id.tvUpgrade).getVisibility());
        View lastColor = laidOut(view(main, R.id.rvColors)).findViewHolderForAdapterPosition(5).itemView;
        // The colour at position 5 no longer shows its cross icon.
        assertEquals(View.GONE, lastColor.findViewById(R.id.imageViewCross).getVisibility());

        tab(R.id.settings);
        // The PIN switch is shown to paying users.
        assertEquals(View.VISIBLE, view(main, R.id.switchPIN).getVisibility());
        tab(R.id.home);
        assertTrue(screen(main).onOptionsItemSelected(new RoboMenuItem(R.id.album_download)));
        // The download item is handled without any alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void literatureShowsAnAdEveryFifthTapThenOpensTheItem() throws InterruptedException {
        open(R.id.literature);
        ReaderUtils.saveIntPref(context, "ads_network", 2); // Facebook first
        // Taps 1 to 4 open the item at once; on the fifth an ad is shown first, and every tap
        // reaches calculatorFragment.
        for (int tap = 1; tap <= 5; tap++) tapThroughAd(R.id.rvListItems, 2, R.id.calculatorFragment, tap == 5);
    }

    @Test
    public void eachTrackTapShowsAnAdOrFallsBackAndStillFinishes() throws Exception {
        open(R.id.home);
        ReaderUtils.saveIntPref(context, "ads_network", 2); // Facebook first: its next ad finishes too
        tapThroughAd(R.id.recy, 0, R.id.playerFragment, true);
        // Every track tap shows an ad before the player opens.
        tapThroughAd(R.id.recy, 0, R.id.playerFragment, true);

        ReaderUtils.saveIntPref(context, "ads_network", 1);
        // Reaches the manager's admobInterstitial field by reflection.
        Field admob = InterstitialAdManager.class.getDeclaredField("admobInterstitial");
        admob.setAccessible(true);
        admob.set(InterstitialAdManager.getInstance(), null); // AdMob had no ad: Facebook's is shown
        tapThroughAd(R.id.recy, 0, R.id.playerFragment, true);

        Field manager = InterstitialAdManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null); // a new manager, no ad loaded yet: the show fails
        // initAds runs on the new manager, and the next tap must still open the player and count
        // one finish.
        InterstitialAdManager.getInstance().initAds(main);
        tapThroughAd(R.id.recy, 0, R.id.playerFragment, true);
    }

    private static int bottomMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    @Test
    public void bannersFollowTheAdsNetworkAndLiftTheViewAboveThem() throws InterruptedException {
        open(R.id.read);
        // Opening the first row shows the reader with a banner.
        tapRow(R.id.rvListItems, 0);
        AdView admob = view(main, R.id.adView);
        // Gives the banner a known height: the view above must then sit 140 + 10 = 150 from the
        // bottom.
        admob.setMinimumHeight(140);
        idle(1000);
        assertTrue(admob.isLoadedForTest());
        assertEquals(140 + 10, bottomMargin(view(main, R.id.scrollView)));

        ReaderUtils.saveIntPref(context, "ads_network", 2);
        tab(R.id.literature);
        tapRow(R.id.rvListItems, 5);
        // With ads_network 2, the banner is the first child of banner_container.
        com.facebook.ads.AdView facebook = (com.facebook.ads.AdView) ((ViewGroup) view(main, R.id.banner_container)).getChildAt(0);
        facebook.setMinimumHeight(120);
        idle(1000);
        assertTrue(facebook.isLoadedForTest());
        // A 120 banner lifts the HTML view by 120 + 10 = 130.
        assertEquals(120 + 10, bottomMargin(view(main, R.id.wvHTML)));
    }

    /** The app goes to the background and comes back. */
    private static void toBackgroundAndBack(ActivityController<MainActivity> app) {
        // Pauses and stops, then restarts and resumes, idling a second each way so lifecycle
        // callbacks and ad loads run.
        app.pause().stop();
        idle(1000);
        app.restart().resume();
        idle(1000);
    }

    @Test
    public void appOpenAdsShowOnReturnForFreeUsersAtMostEvery20Seconds() throws Exception {
        // Sets up ProcessLifecycleOwner so the app's moves to the background and foreground are
        // reported.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        // Reads the static appOpenManager held by MyApplication.
        Field field = MyApplication.class.getDeclaredField("appOpenManager");
        field.setAccessible(true);
        AppOpenManager ads = (AppOpenManager) field.get(null);
        assertEquals(0, ads.lastShownTime); // the first start only loads one
        toBackgroundAndBack(app);
        long shown = ads.lastShownTime;
        assertTrue(shown > 0);
        assertTrue(ads.isAdAvailable()); // the next one loaded after it closed
        toBackgroundAndBack(app);
        // A second return within 20 s leaves lastShownTime as it was.
        assertEquals(shown, ads.lastShownTime);

        for (String busy : new String[] {"isAppOnBoarding", "isSubscribing", null}) {
            // Each pass moves lastShownTime back 21 s; with onboarding or subscribing flagged no
            // ad shows, and with neither one does.
            shown = ads.lastShownTime -= 21000; // as if 21 s had passed
            if (busy != null) ReaderUtils.saveBooleanPref(context, busy, true);
            toBackgroundAndBack(app);
            assertEquals(busy == null, ads.lastShownTime != shown);
            if (busy != null) ReaderUtils.saveBooleanPref(context, busy, false);
        }
        shown = ads.lastShownTime -= 21000;
        buy("lifetime");
        toBackgroundAndBack(app);
        // After a purchase no ad shows, even 21 s after the last one.
        assertEquals(shown, ads.lastShownTime);
        // Tears the activity down and idles so no work is left queued.
        app.pause().stop().destroy();
        idle(1000);
    }
}
