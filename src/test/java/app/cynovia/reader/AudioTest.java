/*
 * Drives MainActivity's audio tab end to end under Robolectric. A local Backend serves the tracks,
 * and idle moves the paused main looper forward. freshInstall resets what earlier tests left in
 * static state, registers a media length for every stream URL and downloaded path, and launches
 * First. Each test then opens the list through home, taps rows and menu items, and reads the track
 * table through track. Downloads are queued by the AsyncTask executor override in premiumHome and
 * run only when a test calls them, so each step can be checked in turn.
 */
package app.cynovia.reader;

import static app.cynovia.reader.LiteratureTest.at;
import static app.cynovia.reader.LiteratureTest.nav;
import static app.cynovia.reader.LiteratureTest.screen;
import static app.cynovia.reader.LiteratureTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import app.AppState;
import app.cynovia.reader.extras.ReaderUtils;
import app.cynovia.reader.extras.TrackDatabase;
import app.singletons.AudioPlayerManager;
import app.singletons.BillingManager;
import app.singletons.FileDownloader;

import backend.Backend;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The audio tab: album 2's track list, the player, and the album download and delete. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Kept so stop can take the activity through pause, stop and destroy; null when a test never
     * opened it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void freshInstall() throws Exception {
        // Each test gets its own Backend, and its base URL is stored as the server address, so
        // every request reaches it.
        backend = Backend.start(0);
        AppState.fresh(context, backend.baseUrl());
        AudioPlayerManager.player = null; // the player of an earlier test is not this app's
        AudioPlayerManager.currentTrackId = 0;
        AudioPlayerManager.trackFileName = "";
        FileDownloader.currentDownloadId = -1; // nor is the download of an earlier test
        // The billing test double is reset, so a purchase made in an earlier test is not seen
        // here.
        BillingClient.resetForTest();
        // Onboarding is marked done before First starts.
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        Robolectric.buildActivity(First.class).setup();
        idle(0);
        // Both sources of each of the five tracks are registered, the stream and the downloaded
        // file, so the player can prepare either one.
        for (int i = 1; i <= 5; i++) {
            media(backend.baseUrl() + "/tracks/bigbook/track_0" + i + ".mp3");
            media(downloaded(i).getPath());
        }
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
        BillingClient.resetForTest();
        BillingManager.getInstance().startBillingConnection(context);
        idle(0);
    }

    private static void media(String source) {
        // MediaInfo takes a length of 600,000 ms and a preparation delay of 0, so every track
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    private File downloaded(int n) {
        return new File(context.getFilesDir(), "ibyte_downloads/track_0" + n + ".mp3");
    }

    /** In steps, so that the frames of a paused choreographer run in between. */
    private static void idle(long ms) {
        // Example: idle(120) runs steps of 50, 50 and 20 ms; idle(0) runs only what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 50)));
        if (ms > 50) idle(ms - 50);
    }

    private void home() {
        // setup drives the activity to resumed; selecting the home item then shows the album list.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(0);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.home);
        idle(100);
    }

    private String text(int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = view(main, R.id.recy);
        // Measuring and laying out at 1000 by 5000 px binds a holder for every row, so the lookup
        // below is not null for positions 0 to 4.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        idle(400); // taps closer than 300 ms are ignored
        row(position).performClick();
        idle(100);
    }

    private Menu menu() {
        return ((Toolbar) view(main, R.id.toolbar)).getMenu();
    }

    /** The track's play_count, last_played, play_time and offline columns. */
    private long[] track(int id) {
        Cursor c = new TrackDatabase(context).getTrack(id);
        c.moveToFirst();
        // The values are copied before the cursor is closed; moveToFirst assumes the track id
        // exists.
        long[] values = {c.getLong(6), c.getLong(7), c.getLong(8), c.getLong(11)};
        c.close();
        return values;
    }

    @Test
    public void theListShowsAlbumTwoAndATapOpensThePlayerAfterTheAd() {
        assertEquals("", AudioPlayerManager.getCurrentTimeText()); // nothing loaded yet
        home();
        assertEquals(R.id.musicList, at(main));
        assertEquals(5, ((RecyclerView) view(main, R.id.recy)).getAdapter().getItemCount());
        // Rows 0 to 4 hold tracks 3 to 7, so row 0 opens track 3 and download step n checks track
        // n + 2.
        assertEquals("1", rowText(0, R.id.tv_SerialNumber));
        assertEquals("Preface and Opening Words", rowText(0, R.id.tv_title));
        assertEquals("Length - 10:12", rowText(0, R.id.tv_sub_title));
        assertEquals("5", rowText(4, R.id.tv_SerialNumber));
        assertEquals("For the Doubtful", rowText(4, R.id.tv_title));
        assertEquals("1:02:05", rowText(4, R.id.tv_sub_title));
        // The player bar stays hidden until a track has been loaded.
        assertEquals(View.GONE, view(main, R.id.layoutPlayerHandle).getVisibility());

        tapRow(0);
        assertEquals(R.id.musicList, at(main)); // the interstitial comes first
        // The extra 300 ms lets the interstitial finish before the player opens on track 3.
        idle(300);
        assertEquals(R.id.playerFragment, at(main));
        assertEquals(3, nav(main).getCurrentBackStackEntry().getArguments().getInt("id"));

        // Back on the list, the bar shows the playing track and its time, pauses, plays and opens it.
        idle(5000);
        main.getOnBackPressedDispatcher().onBackPressed();
        idle(200);
        assertEquals(View.VISIBLE, view(main, R.id.layoutPlayerHandle).getVisibility());
        assertEquals("Preface and Opening Words", text(R.id.tv_TrackName));
        // Five seconds played before going back, so the bar reads 0:05.
        assertEquals("0:05", text(R.id.tv_CurrentTime));
        view(main, R.id.btnPlay).performClick();
        assertFalse(AudioPlayerManager.isPlaying());
        // Two paused seconds add nothing: after one more second of play the time reads 0:06, not
        // 0:08.
        idle(2000);
        view(main, R.id.btnPlay).performClick();
        assertTrue(AudioPlayerManager.isPlaying());
        idle(1000);
        assertEquals("0:06", text(R.id.tv_CurrentTime));
        // Tapping the bar reopens the player on the same track, and playback keeps going.
        view(main, R.id.layoutPlayerHandle).performClick();
        idle(100);
        assertEquals(R.id.playerFragment, at(main));
        assertEquals(3, nav(main).getCurrentBackStackEntry().getArguments().getInt("id"));
        assertTrue(AudioPlayerManager.isPlaying());
    }

    @Test
    public void thePlayerStreamsTheTrackCountsItsPlaysAndPauses() throws InterruptedException {
        home();
        long before = System.currentTimeMillis();
        tapRow(1);
        idle(300);
        assertEquals(R.id.playerFragment, at(main));
        assertEquals("A First Account", text(R.id.tvPlayerTrackName));
        // Track 4 is not downloaded, so it streams from the backend URL.
        assertEquals(DataSource.toDataSource(backend.baseUrl() + "/tracks/bigbook/track_02.mp3"),
                shadowOf(AudioPlayerManager.player).getDataSource());
        assertTrue(AudioPlayerManager.isPlaying());
        idle(3000);
        assertEquals("0:03", text(R.id.tvPlayerCurrentTime));
        // One play is counted, stamped no earlier than the tap.
        assertEquals(1, track(4)[0]);
        assertTrue(track(4)[1] >= before);
        assertEquals(4, track(4)[2]); // a second counted at the start and one each second played

        view(main, R.id.btnPlayerPlayPause).performClick();
        assertFalse(AudioPlayerManager.isPlaying());
        idle(3000);
        // Paused time is not counted: play_time is still 4 after three paused seconds.
        assertEquals(4, track(4)[2]);
        view(main, R.id.btnPlayerPlayPause).performClick();
        assertTrue(AudioPlayerManager.isPlaying());
        idle(2100);
        assertEquals("0:05", text(R.id.tvPlayerCurrentTime));
        // The resume adds a second at once, as at the start, and one for each of the two seconds
        // played: 4 + 1 + 2 = 7. The play count stays 1.
        assertEquals(7, track(4)[2]);
        assertEquals(1, track(4)[0]);

        MediaPlayer first = AudioPlayerManager.player; // another track lets the first player go
        main.getOnBackPressedDispatcher().onBackPressed();
        Thread.sleep(300); // taps within 300 ms of the last one are dropped
        tapRow(2);
        idle(300);
        // END is the shadow's state after release, so opening another track releases the first
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void freeUsersAreOfferedTheUpgradeInsteadOfTheDownload() {
        home();
        // performIdentifierAction runs the menu item's handler as a tap would.
        menu().performIdentifierAction(R.id.album_download, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Feature Locked", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(R.id.subscribeFragment, at(main));
        // Taking the upgrade path leaves track 3's offline column at 0.
        assertEquals(0, track(3)[3]);
    }

    /** A premium user on the list, with the downloads run one at a time when the test says. */
    private List<Runnable> premiumHome() {
        // The billing double completes an annual purchase, so the user is premium before the list
        // opens.
        BillingClient.completePurchaseForTest("annual", "ORDER-1");
        idle(0);
        List<Runnable> downloads = new ArrayList<>();
        // AsyncTask runnables are collected instead of run, so each download waits for the test.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        home();
        // The rows' change animations never rest while the states refresh every 100 ms; an unpaused
        // host choreographer would push the clock forward on each of their frames without end.
        ShadowChoreographer.setPaused(true);
        menu().performIdentifierAction(R.id.album_download, 0);
        idle(0);
        return downloads;
    }

    private void download(List<Runnable> downloads) {
        for (int n = 1; n <= 5; n++) {
            // Only one download is queued at a time; the next one is queued only after the one
            // before it has finished.
            assertEquals(1, downloads.size());
            downloads.remove(0).run();
            idle(1000);
            // Each finished file holds 1584 bytes, and its track's offline column turns to 2.
            assertEquals(1584, downloaded(n).length());
            assertEquals(2, track(n + 2)[3]);
        }
        assertEquals(0, downloads.size());
    }

    @Test
    public void premiumUsersDownloadTheAlbumOneTrackAfterAnotherAndPlayTheFiles() {
        List<Runnable> downloads = premiumHome();
        // Asking for the album sets offline to 1 for all five tracks; a finished download sets 2,
        // and deletion sets 0.
        for (int id = 3; id <= 7; id++) assertEquals(1, track(id)[3]);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.donut_progress).getVisibility()); // downloading
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.spin_kit).getVisibility()); // waiting
        assertEquals(View.GONE, row(1).findViewById(R.id.imageView).getVisibility());
        download(downloads);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.donut_progress).getVisibility());
        // With every file present, download is disabled and the delete item names the file count.
        assertFalse(menu().findItem(R.id.album_download).isEnabled());
        assertTrue(menu().findItem(R.id.album_delete).isEnabled());
        assertEquals("Delete All 5 files", menu().findItem(R.id.album_delete).getTitle().toString());

        tapRow(4); // premium users skip the ad, and the downloaded file plays
        assertEquals(R.id.playerFragment, at(main));
        assertEquals(DataSource.toDataSource(downloaded(5).getPath()), shadowOf(AudioPlayerManager.player).getDataSource());
        assertTrue(AudioPlayerManager.isPlaying());
    }

    @Test
    public void aFailedDownloadIsNotRecordedAsDone() {
        List<Runnable> downloads = premiumHome();
        // Stopping the backend makes the first download fail: no file is left, and the track stays
        // at 1, not 2.
        backend.stop();
        downloads.remove(0).run();
        idle(1000);
        assertFalse(downloaded(1).exists());
        assertEquals(1, track(3)[3]);
    }

    @Test
    public void onAndroid10TheDeletionGoesOnOnceStorageAccessIsGranted() {
        download(premiumHome());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as Q to take the Android 10 path, which asks for storage permission
        // before deleting.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            menu().performIdentifierAction(R.id.album_delete, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(200);
            // The permission the app asked for is granted and its result delivered by hand, as the
            // system would do after the prompt.
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            idle(200);
            for (int id = 3; id <= 7; id++) assertEquals(0, track(id)[3]);
        } finally {
            // Restored in finally, so a failed assert does not leave later tests on the faked
            // version.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deletingTheDownloadsAsksFirstThenRemovesTheFiles() {
        download(premiumHome());
        menu().performIdentifierAction(R.id.album_delete, 0);
        // The negative button cancels the deletion: the first file is still there.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertTrue(downloaded(1).exists());
        menu().performIdentifierAction(R.id.album_delete, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Delete", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        for (int n = 1; n <= 5; n++) {
            assertFalse(downloaded(n).exists());
            assertEquals(0, track(n + 2)[3]);
        }
        // After the deletion the menu returns to its first state: download enabled, and delete
        // disabled with its plain title.
        assertTrue(menu().findItem(R.id.album_download).isEnabled());
        assertEquals("Download Entire Album", menu().findItem(R.id.album_download).getTitle().toString());
        assertFalse(menu().findItem(R.id.album_delete).isEnabled());
        assertEquals("Delete Album", menu().findItem(R.id.album_delete).getTitle().toString());
    }
}
