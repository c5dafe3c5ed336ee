/*
 * Drives MainActivity under Robolectric to check three things: its four-tab bottom navigation, how
 * the bar reacts to EventBus events, and when the rate prompt appears. Before each test, launch()
 * writes fresh app state, marks onboarding complete and runs First. A test then calls open() to
 * build MainActivity and drain the main looper. Every tab change goes through tab(), and every
 * direct navigation is followed by an explicit idle. This lets queued fragment transactions finish
 * before showing() reads the current destination through LiteratureTest.nav.
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;


import app.AppState;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private BottomNavigationView nav;

    @Before
    public void launch() {
        // The second argument is the server base URL; OnboardingTest passes a running backend's
        // URL here, while these tests pass CLOSED_PORT.
        AppState.fresh(context, AppState.CLOSED_PORT);
        // With onboarding marked complete, First goes on to MainActivity, as OnboardingTest checks
        // at its end.
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        Robolectric.buildActivity(First.class).setup();
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() leaves posted work on the paused main looper, and idling runs it so the nav host
        // has a destination before anything reads it.
        shadowOf(Looper.getMainLooper()).idle();
        nav = main.findViewById(R.id.bottom_nav);
    }

    private int showing() {
        // Gives the id of the destination shown by the selected tab's NavController, as
        // LiteratureTest.nav finds it.
        return LiteratureTest.nav(main).getCurrentDestination().getId();
    }

    private void tab(int id) {
        nav.setSelectedItemId(id);
        // Selecting a tab swaps the tab hosts through fragment transactions, which only run once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fourTabsEachKeepTheirOwnBackStack() {
        open();
        assertEquals(4, nav.getMenu().size());
        // The read tab is selected at start and opens on bookContents; each other tab opens on its
        // own start destination.
        assertEquals(R.id.bookContents, showing());
        tab(R.id.home);
        assertEquals(R.id.musicList, showing());
        tab(R.id.settings);
        assertEquals(R.id.settingsMain, showing());
        tab(R.id.literature);
        assertEquals(R.id.literatureList, showing());

        // Pushes the calculator onto the literature tab's stack, so coming back to that tab must
        // show it again.
        LiteratureTest.nav(main).navigate(R.id.action_literature_to_calculator);
        shadowOf(Looper.getMainLooper()).idle();
        tab(R.id.read);
        assertEquals(R.id.bookContents, showing());
        // Back on the first tab, the other tabs' hosts are all detached.
        for (int i = 1; i < 4; i++) {
            // Tab hosts are tagged bottomNavigation#0 to #3 by menu index; index 0 is the selected
            // read tab, so only 1 to 3 are checked.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("bottomNavigation#" + i).isDetached());
        }
        tab(R.id.literature);
        // The calculator is still on top, so switching tabs kept the literature stack.
        assertEquals(R.id.calculatorFragment, showing());
        // Reselecting the tab takes it back to its start.
        tab(R.id.literature);
        assertEquals(R.id.literatureList, showing());
    }

    @Test
    public void theBarHidesAndShowsOnEvents() {
        open();
        // The bar's visibility is asserted straight after posting, with no idle, so the subscriber
        // has already acted on the posting thread.
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_HIDE", ""));
        assertEquals(View.GONE, nav.getVisibility());
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_SHOW", ""));
        assertEquals(View.VISIBLE, nav.getVisibility());
    }

    private boolean ratePromptShows() throws InterruptedException {
        // Forgets earlier dialogs so a prompt from a previous call cannot count.
        ShadowDialog.reset();
        open();
        Thread.sleep(300); // the prompt is scheduled from a background thread
        // Moving the looper clock on by 21 seconds runs a prompt posted with any delay up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Only a MaterialDialog counts as the rate prompt.
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog;
    }

    @Test
    public void theRatePromptShowsOnItsLaunchesUntilRated() throws InterruptedException {
        // A launch count of 4 gives no prompt, while 5 and 30 both give one, each set before a
        // fresh open().
        ReaderUtils.saveIntPref(context, "launchCount", 4);
        assertEquals(false, ratePromptShows());
        ReaderUtils.saveIntPref(context, "launchCount", 5);
        assertEquals(true, ratePromptShows());
        ReaderUtils.saveIntPref(context, "launchCount", 30);
        assertEquals(true, ratePromptShows());
        // Once ratedapp is true, the prompt stays away even at a count that showed it before.
        ReaderUtils.saveBooleanPref(context, "ratedapp", true);
        assertEquals(false, ratePromptShows());
    }
}
