/*
 * Drives the app's sign-in, sync, profile and purchase jobs end to end against a backend started
 * on a free local port for each test, then checks both the device's stores and the rows the
 * backend holds. Each test begins from a fresh install already past onboarding, with the first
 * launch screen set up. Tests then write accounts or rows into the backend, act through activities
 * or SyncManager, and poll with await until the asynchronous replies have landed. Server rows are
 * plain string maps keyed by column name, so numbers are compared as their decimal text.
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.AppState;
import app.cynovia.data.Highlight;
import app.cynovia.data.Note;
import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;
import app.singletons.SyncManager;

import backend.Backend;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the app's backend, run against its stand-in (stubs/backend) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    /**
     * The Robolectric application context, shared by every preference, database and activity call
     * in a test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started anew before each test and stopped after it, so no account, row or order carries over
     * from one test to the next.
     */
    private Backend backend;

    @Before
    public void freshInstall() throws Exception {
        // Port 0 lets the backend take any free port. baseUrl then reports where it ended up,
        // which is why AppState.fresh has to come after start.
        backend = Backend.start(0);
        AppState.fresh(context, backend.baseUrl());
        // Clears any purchase an earlier test completed, so each test starts without one.
        BillingClient.resetForTest();
        // Marks onboarding as done so the First launch below goes on toward the main screen, as
        // FirstTest shows.
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        Robolectric.buildActivity(First.class).setup();
        // Runs whatever First posted to the main looper before the test body begins.
        idle();
    }

    @After
    public void stop() {
        // Runs even when the test fails, so a failed test leaves no backend holding its port.
        backend.stop();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper. Unlike await, it does not advance
        // the clock or wait for replies from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Volley answers on the main looper from its own threads: idles until done, for 5 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass checks the condition, then idles the main looper for 100 ms of virtual time
        // and sleeps 20 ms of real time so reply threads can post. With a 5000 ms deadline, that
        // allows at most about 250 passes.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            // The condition is checked before this, so a condition that is already true ends the
            // loop even past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Builds a backend row in the form the server stores it: every column is a string, the colour
     * is always 0, and deleted is passed as 0 or 1. For example, row(2, 1000, 1000, "x", 0) gives
     * line_id "2", first_created "1000" and is_deleted "0".
     */
    private static Map<String, String> row(int lineId, long firstCreated, long lastEdited, String text, int deleted) {
        return Map.of("line_id", "" + lineId, "highlight_color_id", "0", "description", text,
                "first_created", "" + firstCreated, "last_edited", "" + lastEdited, "is_deleted", "" + deleted);
    }

    /**
     * Builds a note with only its line and text set; every other field keeps what Note's
     * constructor gives it.
     */
    private static Note note(int lineId, String text) {
        Note note = new Note();
        note.lineId = lineId;
        note.description = text;
        return note;
    }

    /**
     * Sorting into natural order lets comparisons ignore the order in which the database returns
     * rows.
     */
    private static List<String> texts(String table) {
        List<String> texts = new ArrayList<>();
        for (Note note : new Note().getAll(table)) texts.add(note.description);
        texts.sort(null);
        return texts;
    }

    /**
     * Uses first_created as the row's identity, since the tests give each row a distinct value.
     * Returns null when no row matches.
     */
    private Map<String, String> serverRow(int account, String table, long firstCreated) {
        for (Map<String, String> r : backend.rows(account, table)) {
            if (r.get("first_created").equals("" + firstCreated)) return r;
        }
        return null;
    }

    @Test
    public void anEmailCodeSignsInAndTheAccountsNotesComeDown() throws Exception {
        // One note already sits under this account, so the test can see sign-in pull it down.
        int id = backend.account("reader@mail.test");
        backend.write(id, "notes", row(2, 1000, 1000, "an error from my old phone", 0));
        OB3LoginActivity login = Robolectric.buildActivity(OB3LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.editTextEmailAddress);
        EditText code = login.findViewById(R.id.editVerificationCode);
        View button = login.findViewById(R.id.buttonSignUp);

        // Each of these addresses must be refused on the device itself.
        for (String refused : new String[] {"", "reader@mail"}) {
            email.setText(refused);
            button.performClick();
            assertTrue(email.isEnabled()); // no request went out
        }
        email.setText("reader@mail.test");
        button.performClick();
        // The code field appearing shows the backend accepted the address and issued a code.
        await(() -> code.getVisibility() == View.VISIBLE);
        String right = backend.codeFor("reader@mail.test");
        // Types a code that is sure to differ from the issued one: 2222 if the issued code is
        // 1111, otherwise 1111.
        code.setText(right.equals("1111") ? "2222" : "1111");
        button.performClick();
        await(() -> "The verification code is not valid!".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code must leave the device signed out, with account id still 0.
        assertEquals(0, ReaderUtils.getAccountId(context));

        code.setText(right);
        button.performClick();
        // A successful sign-in finishes the activity, which hands LOGIN = 1 back to its caller.
        await(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("LOGIN", 0));
        assertEquals(id, ReaderUtils.getAccountId(context));
        assertEquals("reader@mail.test", ReaderUtils.getStringPref(context, "email"));
        // Waits until the account's single server note is also the only local note.
        await(() -> texts("notes").equals(List.of("an error from my old phone")));
    }

    @Test
    public void syncSendsWhatWasMadeSignedOutAndSettlesServerDeletions() throws Exception {
        // Completed before anything is saved, so the records below are made by a user who has
        // purchased.
        BillingClient.completePurchaseForTest("annual", "GPA.1");
        idle();
        note(2, "a note").save(context, "notes");
        note(3, "a bookmark").save(context, "bookmarks");
        Highlight highlight = new Highlight();
        highlight.lineId = 101;
        highlight.colorId = 3;
        highlight.lastEdited = 0L;
        highlight.save(context, false);
        Note gone = note(102, "to delete");
        gone.save(context, "notes");
        gone.delete("notes", context, false); // signed out: the server has nothing to change
        // Waiting for the toast makes sure the local deletion has finished before the account is
        // set.
        await(() -> "Deleted!".equals(ShadowToast.getTextOfLatestToast()));

        int id = backend.account("reader@mail.test");
        backend.write(id, "notes", row(101, 1000, 1000, "deleted elsewhere", 1)); // never on this device
        // Sets the account id directly instead of going through login, so the syncAll below is the
        // first contact with the server.
        ReaderUtils.saveIntPref(context, "account_id", id);
        SyncManager.getInstance(context).syncAll();
        await(() -> !new Note().getDeleted("notes").isEmpty() && new Note().getUnsynced("notes").isEmpty()
                && new Note().getUnsynced("bookmarks").isEmpty() && new Highlight().getUnsynced().isEmpty());
        // Two notes are on the server: the one sent up and the deleted row written above. The note
        // deleted while signed out was never sent.
        assertEquals(2, backend.rows(id, "notes").size());
        assertEquals("a bookmark", backend.rows(id, "bookmarks").get(0).get("description"));
        // Colour ids travel as strings, so the highlight's colour 3 comes back as "3".
        assertEquals("3", backend.rows(id, "highlights").get(0).get("highlight_color_id"));

        // The next sync sends that deletion back; the server, with nothing to change, raises no version.
        SyncManager.getInstance(context).syncAll();
        // The second sync is done once no deleted note is left locally.
        await(() -> new Note().getDeleted("notes").isEmpty());
        // Finds the row written above through its first_created of 1000; its last_edited must
        // still be 1000.
        assertEquals("1000", serverRow(id, "notes", 1000).get("last_edited"));
        // Only the note made while signed out remains.
        assertEquals(List.of("a note"), texts("notes"));
    }

    @Test
    public void newerServerCopiesAndServerDeletionsComeDownAtLaunchAndOnSync() throws Exception {
        int id = backend.account("reader@mail.test");
        // The current time in seconds. Server edits stamped now + 1 or now + 60 are therefore
        // newer than anything the device holds.
        long now = ReaderUtils.currentTimeSeconds();
        backend.write(id, "notes", row(2, 1000, 1000, "edited here later", 0));
        backend.write(id, "notes", row(3, 2000, 2000, "edited elsewhere later", 0));
        backend.write(id, "notes", row(101, 3000, 3000, "deleted elsewhere later", 0));
        backend.write(id, "notes", row(102, 4000, 4000, "deleted here", 0));
        backend.write(id, "highlights", Map.of("line_id", "201", "highlight_color_id", "2", "last_edited", "" + (now + 60)));
        ReaderUtils.saveIntPref(context, "account_id", id);
        // Opening the main screen with an account already stored starts the launch-time download.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> texts("notes").size() == 4 && LiteratureDatabase.getInstance().getLine(201).colorId == 2);

        for (Note note : new Note().getAll("notes")) {
            if (note.lineId == 2) {
                note.description = "mine";
                note.save(context, "notes"); // not premium: it stays here
            }
            if (note.lineId == 102) note.delete("notes", context, true);
        }
        await(() -> "1".equals(serverRow(id, "notes", 4000).get("is_deleted")));
        // The server stamps the deletion with a current time, so last_edited is at least the now
        // taken at the start.
        assertTrue(Long.parseLong(serverRow(id, "notes", 4000).get("last_edited")) >= now);
        backend.write(id, "notes", row(3, 2000, now + 1, "changed elsewhere", 0));
        backend.write(id, "notes", row(101, 3000, now + 1, "deleted elsewhere later", 1));
        SyncManager.getInstance(context).syncAll();
        await(() -> texts("notes").equals(List.of("changed elsewhere", "mine")));
    }

    @Test
    public void theProfileChangesNicknameAndEmailAndDeletesTheAccount() throws Exception {
        int id = backend.account("reader@mail.test");
        ReaderUtils.saveIntPref(context, "account_id", id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.settings);
        idle();
        // Opens the profile screen from the settings tab.
        main.findViewById(R.id.layoutMyProfile).performClick();
        idle();
        // screen returns the fragment shown inside the navigation host.
        Fragment profile = LiteratureTest.screen(main);
        assertTrue(profile instanceof MyProfileFragment);

        // typed with the keyboard up and left at once: sent as the screen goes
        ((EditText) profile.requireView().findViewById(R.id.editNickname)).setText("Robin");
        View window = main.getWindow().getDecorView();
        // A relayout 500 px taller plus a global layout callback models the keyboard going away
        // just as back is pressed.
        window.layout(0, 0, window.getWidth(), window.getHeight() + 500);
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        // Leaving at once must still send the typed nickname.
        main.getOnBackPressedDispatcher().onBackPressed();
        await(() -> ReaderUtils.getStringPref(context, "nickname").equals("Robin"));
        // The backend's account must hold the new nickname as well as the local preference.
        assertEquals("Robin", backend.accountFields(id).get("nickname"));

        Thread.sleep(300); // taps within 300 ms of the last one are dropped
        main.findViewById(R.id.layoutMyProfile).performClick();
        idle();
        profile = LiteratureTest.screen(main);
        ((EditText) profile.requireView().findViewById(R.id.editEmail)).setText("robin@mail.test");
        // A global layout on the profile view alone triggers the email save, without leaving the
        // screen.
        profile.requireView().getViewTreeObserver().dispatchOnGlobalLayout();
        await(() -> ReaderUtils.getStringPref(context, "email").equals("robin@mail.test"));
        assertEquals("robin@mail.test", backend.accountFields(id).get("email"));

        Thread.sleep(300); // taps within 300 ms of the last one are dropped
        profile.requireView().findViewById(R.id.buttonDeleteAccount).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the account signs the device out: the account id is back to 0, the backend's
        // account is gone and the stored email is cleared.
        await(() -> ReaderUtils.getAccountId(context) == 0);
        assertNull(backend.accountFields(id));
        assertEquals("", ReaderUtils.getStringPref(context, "email"));
    }

    @Test
    public void aPurchaseIsRecordedOnTheServer() throws Exception {
        int id = backend.account("reader@mail.test");
        ReaderUtils.saveIntPref(context, "account_id", id);
        BillingClient.completePurchaseForTest("annual", "GPA.3344-5566");
        // The purchase is reported asynchronously, so this waits until the backend has recorded an
        // order.
        await(() -> !backend.orders().isEmpty());
        Map<String, String> order = backend.orders().get(0);
        assertEquals("GPA.3344-5566", order.get("order_id"));
        assertEquals("annual", order.get("sku"));
        // The annual product is recorded with sku_type subs.
        assertEquals("subs", order.get("sku_type"));
        // The order is tied to the signed-in account, whose id is compared as text.
        assertEquals("" + id, order.get("account_id"));
    }
}
