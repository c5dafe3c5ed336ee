/*
 * Checks the literature tab's list and where each of its rows leads, and supplies static helpers
 * that the calculator and profile tests share. openTheLiteratureTab builds a fresh install past
 * onboarding, launches the main screen, switches to the literature tab and clears the recorded
 * started activities. nav, screen, at and view then read the current destination and fragment.
 * list forces a tall layout so every row has a view holder, and tap resets the double-tap guard
 * and the ad count before clicking a row.
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import app.AppState;
import app.cynovia.reader.extras.ReaderUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The literature tab: its list, what each row opens, and the HTML pages. */
@RunWith(RobolectricTestRunner.class)
public class LiteratureTest {

    /**
     * The address that the link row and the reflections entry must open outside the app;
     * package-visible so other tests can use it.
     */
    static final String REFLECTION = "https://www.aa.org/pages/en_US/daily-reflection";
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openTheLiteratureTab() {
        main = openTheLiteratureTab(context);
    }

    /** A fresh install past onboarding, launched and on the literature tab. */
    static MainActivity openTheLiteratureTab(Context context) {
        // The closed port keeps the launch away from any backend.
        AppState.fresh(context, AppState.CLOSED_PORT);
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        // First runs first so its launch-time set-up, such as the database files, is done before
        // MainActivity starts.
        Robolectric.buildActivity(First.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.literature);
        idle();
        // Forgets activities started during launch, so tests see only the ones their own taps
        // start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NavController nav(MainActivity main) {
        // The nav controller MainActivity publishes in navControllerData; getValue gives null
        // until a value has been set.
        return main.navControllerData.getValue();
    }

    static Fragment screen(MainActivity main) {
        // The nav host is the activity's primary navigation fragment, and the shown screen is the
        // host's own primary navigation fragment.
        return main.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static int at(MainActivity main) {
        return nav(main).getCurrentDestination().getId();
    }

    static <T extends View> T view(MainActivity main, int id) {
        return screen(main).requireView().findViewById(id);
    }

    /** The list laid out tall enough to hold every row. */
    static RecyclerView list(MainActivity main) {
        RecyclerView list = screen(main).requireView().findViewById(R.id.rvListItems);
        // Measured and laid out at 1000 by 30000 pixels so the list binds every row at once.
        // Without this, findViewHolderForAdapterPosition gives null for rows off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 30000);
        return list;
    }

    static View row(MainActivity main, int index) {
        return list(main).findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps a row as a user would, after {@code adsCounted} earlier literature taps. */
    static void tap(MainActivity main, int index, int adsCounted) {
        Context context = main.getApplicationContext();
        // Removing the last-click time turns off the guard that drops taps within 300 ms of the
        // last one.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("mLastClickTime_cynovia.app").apply();
        // An adsCounted of 4 makes this tap the fifth, which shows an interstitial first; 0 opens
        // the row at once.
        ReaderUtils.saveIntPref(context, "timeShownLiterature_cynovia.app", adsCounted);
        row(main, index).performClick();
        idle();
    }

    private int showing() {
        return nav(main).getCurrentDestination().getId();
    }

    private Bundle shownArgs() {
        return nav(main).getCurrentBackStackEntry().getArguments();
    }

    private String webUrl() {
        return shadowOf((WebView) screen(main).requireView().findViewById(R.id.wvHTML)).getLastLoadedUrl();
    }

    private int webZoom() {
        return ((WebView) screen(main).requireView().findViewById(R.id.wvHTML)).getSettings().getTextZoom();
    }

    @Test
    public void twentyRowsWithHeadersAsHeadersAndTheLinkRowMarked() {
        RecyclerView list = list(main);
        assertEquals(20, list.getAdapter().getItemCount());
        // Positions 0, 4 and 11 are headers with view type 1; every other row is type 2.
        List<Integer> headers = Arrays.asList(0, 4, 11);
        for (int i = 0; i < 20; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            assertEquals("row " + i, headers.contains(i) ? 1 : 2, holder.getItemViewType());
            TextView subtitle = holder.itemView.findViewById(R.id.tvSubTitle);
            // Only row 3, the link row, shows a subtitle.
            assertEquals("row " + i, i == 3 ? View.VISIBLE : View.GONE, subtitle.getVisibility());
        }
        assertEquals("Opens the official page",
                ((TextView) row(main, 3).findViewById(R.id.tvSubTitle)).getText().toString());
        assertEquals("Daily Reflection ↗", ((TextView) row(main, 3).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Readings", ((TextView) row(main, 11).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void eachRowOpensItsOwnScreen() throws IOException {
        String[] titles = context.getResources().getStringArray(R.array.array_literature_titles);
        String[] files = context.getResources().getStringArray(R.array.array_literature_files);
        // row, chapter, from line, to line
        int[][] readings = {{12, 9, 0, 1545}, {14, 10, 2088, 2104}, {17, 10, 2164, 2207},
                {18, 10, 2154, 2163}, {19, 15, 0, 3569}};
        // Each row is tapped with an ad count of 0, then the back stack is popped before the next
        // row.
        for (int i = 0; i < 20; i++) {
            tap(main, i, 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            int[] reading = null;
            // Finds the reading entry for row i, or leaves null when the row is not a reading.
            for (int[] r : readings) if (r[0] == i) reading = r;
            // Headers neither navigate nor start anything.
            if (i == 0 || i == 4 || i == 11) {
                assertEquals("row " + i, R.id.literatureList, showing());
                assertNull(started);
                continue;
            } else if (i == 1 || i == 2) {
                assertEquals(R.id.calculatorFragment, showing());
            } else if (i == 3) {
                assertEquals(R.id.literatureList, showing());
                // The link row stays on the list and only starts an outside view of the page.
                assertEquals(REFLECTION, started.getData().toString());
                continue;
            } else if (reading != null) {
                assertEquals("row " + i, R.id.readerFragment, showing());
                assertEquals(reading[1], shownArgs().getInt("chapter_id"));
                assertEquals(reading[2], shownArgs().getInt("from_line"));
                assertEquals(reading[3], shownArgs().getInt("to_line"));
            } else {
                assertEquals("row " + i, R.id.showHtmlFragment, showing());
                assertEquals(titles[i], shownArgs().getString("title"));
                assertEquals("file:///android_asset/" + files[i], webUrl());
                // Opening the asset proves the file behind the page exists; a missing file throws
                // IOException.
                context.getAssets().open(files[i]).close();
            }
            // Returns to the list before the next row is tapped.
            nav(main).popBackStack();
            idle();
        }
    }

    @Test
    public void aDueInterstitialShowsFirstAndTheRowOpensWhenItFinishes() {
        tap(main, 5, 4); // the fifth literature tap brings an ad
        assertEquals(R.id.literatureList, showing());
        // After 300 ms the ad has finished and the row's page has opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.id.showHtmlFragment, showing());
        assertEquals("file:///android_asset/serenity.html", webUrl());
    }

    @Test
    public void pagesShowAtTheKeptZoomWhichTheFontSizeDialogSets() {
        // A stored size of 3 must show pages at a text zoom of 130.
        ReaderUtils.saveIntPref(context, "htmlsize", 3);
        tap(main, 7, 0);
        assertEquals(130, webZoom());
        // Each pair is a dialog button and the zoom it must give: neutral 160, positive 100,
        // negative 130.
        int[][] choices = {{DialogInterface.BUTTON_NEUTRAL, 160}, {DialogInterface.BUTTON_POSITIVE, 100},
                {DialogInterface.BUTTON_NEGATIVE, 130}, {DialogInterface.BUTTON_NEUTRAL, 160}};
        for (int[] choice : choices) {
            screen(main).requireView().findViewById(R.id.imageViewSize).performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(choice[0]).performClick();
            idle();
            assertEquals(choice[1], webZoom());
            // Changing the size keeps the same page loaded.
            assertEquals("file:///android_asset/third_step.html", webUrl());
        }
        nav(main).popBackStack();
        idle();
        // A page opened afterwards keeps the last chosen zoom of 160.
        tap(main, 13, 0);
        assertEquals(160, webZoom());
        assertEquals("file:///android_asset/twelve_steps.html", webUrl());
    }

    @Test
    public void theReflectionsEntryOpensTheBrowserInstead() {
        Bundle args = new Bundle();
        args.putString("title", "Daily Reflection");
        args.putString("filename", "reflections");
        // Navigates to the HTML screen directly with the reflections file name, which that screen
        // hands to the browser instead.
        nav(main).navigate(R.id.action_literature_to_showHtml, args);
        idle();
        assertEquals(REFLECTION, shadowOf(main).getNextStartedActivity().getData().toString());
        // No page is loaded into the WebView.
        assertNull(webUrl());
    }
}
