/*
 * Checks what the First launcher activity does on each start: it counts launches, sets up both
 * database files, loads the billing products and picks the next screen (onboarding, PIN entry or
 * the main screen). The intent returned by launch() shows which screen was picked. AppState.fresh
 * with the closed port points every test at a port with nothing listening.
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.AppState;
import app.cynovia.reader.extras.ReaderUtils;
import app.singletons.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        // Points the app at a port with nothing listening, so no test depends on a backend.
        AppState.fresh(context, AppState.CLOSED_PORT);
    }

    /**
     * Builds First and runs it through setup, then returns the intent it started, or null if it
     * started none.
     */
    private Intent launch() {
        First first = Robolectric.buildActivity(First.class).setup().get();
        return shadowOf(first).getNextStartedActivity();
    }

    @Test
    public void aFreshInstallIsCountedPreparedAndOnboarded() {
        Intent next = launch();
        assertEquals(AllAboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ReaderUtils.getIntPref(context, "launchCount"));
        assertTrue(ReaderUtils.getBooleanPref(context, "isAppOnBoarding"));
        // Both database files exist after the first launch.
        assertTrue(context.getDatabasePath("literature.db").exists());
        assertTrue(context.getDatabasePath("main.db").exists());
        assertNotNull(BillingManager.getInstance().findProduct("annual"));
    }

    @Test
    public void aLaterLaunchKeepsTheDatabasesOnTheDevice() {
        launch();
        // Writes a bookmark straight into the file First prepared, going round the app.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                context.getDatabasePath("literature.db").getPath(), null, 0);
        db.execSQL("insert into bookmarks (line_id, description) values (202, 'kept')");
        db.close();
        // Had the second launch replaced the database, the bookmark would be gone.
        launch();
        assertEquals(1, new app.cynovia.data.Note().getAll("bookmarks").size());
        // The count goes up by one for each launch.
        assertEquals(2, ReaderUtils.getIntPref(context, "launchCount"));
    }

    @Test
    public void afterOnboardingTheMainScreenOpens() {
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(1, ReaderUtils.getIntPref(context, "launchCount"));
    }

    @Test
    public void aStoredPinIsAskedForFirst() {
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        // Any stored PIN sends the launch to PinActivity, with action extra 5.
        ReaderUtils.saveStringPref(context, "PIN", "2468");
        Intent next = launch();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("action", 0));
    }
}
