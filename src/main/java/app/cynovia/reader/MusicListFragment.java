/*
 * Shows the tracks of one album in a list, lets the user download or delete the album's audio
 * files, and opens the player for a chosen track. onCreateView fixes the album id, builds the
 * TrackDatabase and then sets up the list, options menu and toolbar. loadTracks fills the adapter
 * from a database cursor, while updateTrackStates, driven every 100 ms by trackUpdater, refreshes
 * per-track states, download progress and which menu items are enabled. From Android M up to
 * before R, a missing storage permission pauses a download or deletion, and
 * onRequestPermissionsResult resumes it by request code. A mini player bar mirrors
 * AudioPlayerManager's static state, and EventBus events finish ad-gated track opening and refresh
 * the list after billing changes.
 */
package app.cynovia.reader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.DownloadConstants;
import app.cynovia.reader.extras.ReaderUtils;
import app.cynovia.reader.extras.TrackDatabase;
import app.cynovia.ui.MusicListAdapter;
import app.singletons.AudioPlayerManager;
import app.singletons.FileDownloader;
import app.singletons.InterstitialAdManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicListFragment extends Fragment {
    private RecyclerView recyclerView;
    private MusicListAdapter trackAdapter;
    private View rootView;

    /**
     * Assigned only in showPlayerHandle when the player bar is shown, and swapped between play and
     * pause images by its own click listener.
     */
    private ImageView playButton;
    /**
     * Both handlers use the no-argument constructor, so they post to the looper of the thread that
     * creates the fragment; the runnables touch views, so that thread must be the UI thread.
     */
    private final Handler timeHandler = new Handler();
    private final Handler updateHandler = new Handler();

    /**
     * Set only in onCreateOptionsMenu and only when albumId is positive; until then
     * updateTrackStates reaches its catch block when it reads the menu items.
     */
    private Menu optionsMenu;
    private TrackDatabase trackDatabase;

    private Context context;
    private int albumId;
    /**
     * Written by onTrackClicked from the tapped row's hidden id text and read later by openPlayer,
     * possibly after an interstitial ad finishes.
     */
    private int selectedTrackId;

    /**
     * Filled in onCreateView from the album's variable and used only for the premium check that
     * guards the album download.
     */
    private String productKey = "";

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.album_download:
                // Download is gated by the album-specific premium check; a non-premium user gets a
                // dialog whose positive button goes to the subscribe screen, and nothing is marked
                // for download.
                boolean isPremiumuser = ReaderUtils.isPremiumUser(context,productKey);
                if (!isPremiumuser) {
                    new AlertDialog.Builder(context).setTitle("Feature Locked").setMessage("This feature needs to be unlocked by upgrading the app. Visit the store to see your options?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Navigation.findNavController(rootView).navigate(R.id.action_home_to_subscribe);
                                }
                            }).setNegativeButton(android.R.string.no, null).setIcon(R.drawable.ic_info).show();
                    return false;
                }
                // From Android R on, the app does not request WRITE_EXTERNAL_STORAGE, so the album
                // is marked offline right away; between M and R a missing grant defers the same
                // steps to onRequestPermissionsResult with code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Marking the album offline with 1 queues its tracks for the downloader, whose
                    // polling is started again and whose progress trackUpdater begins showing 100
                    // ms later.
                    trackDatabase.markOffline(albumId, 1);
                    FileDownloader.startPolling();
                    updateHandler.postDelayed(trackUpdater, 100);
                    reloadTracks();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needsStoragePermission()) {
                    ReaderUtils.logDebug("MusicListFragment", "checkPermission: ");
                    requestStoragePermission(1);
                } else {
                    ReaderUtils.logDebug("MusicListFragment", "checkPermission Marking Offline ");
                    trackDatabase.markOffline(albumId, 1);
                    FileDownloader.startPolling();
                    updateHandler.postDelayed(trackUpdater, 100);
                    reloadTracks();
                }
                return true;
            case R.id.album_delete:
                // The same listener serves both buttons; only the positive button deletes, and the
                // negative case just closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteDownloads();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(context).setTitle("Confirm Delete").setMessage("Delete all files in this album?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Re-posts itself every 100 ms only while audio is playing, so the chain stops on the first
     * tick after playback pauses; the play button and showPlayerHandle start it again.
     */
    private final Runnable timeUpdater = new Runnable() {
        public void run() {
            if (!AudioPlayerManager.isPlaying()) {
                return;
            }
            final TextView tv = rootView.findViewById(R.id.tv_CurrentTime);
            tv.setText(AudioPlayerManager.getCurrentTimeText());
            timeHandler.postDelayed(this, 100);
        }
    };
    /**
     * Unlike timeUpdater this chain never stops on its own: each postDelayed of it starts a chain
     * that re-posts every 100 ms, and onDestroyView removes all pending posts of this Runnable at
     * once. Exceptions from updateTrackStates are logged to Crashlytics so that one failed tick
     * does not end the chain.
     */
    private final Runnable trackUpdater = new Runnable() {
        public void run() {
            try {
                updateTrackStates();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("MusicListFragmentmUpdateTimeTask\n" + e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            updateHandler.postDelayed(this, 100);
        }
    };

    /**
     * True when WRITE_EXTERNAL_STORAGE has not been granted; callers only ask this between Android
     * M and R.
     */
    private boolean needsStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes every downloaded file of the album found under the storage directory's downloads
     * folder, using the file name in cursor column 3, and sets the album's offline flag back to 0.
     * Between M and R without the grant it only requests permission with code 2 and returns;
     * onRequestPermissionsResult calls back in here once it is granted.
     */
    private void deleteDownloads() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needsStoragePermission() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            requestStoragePermission(2);
        } else {
            final Cursor trackCursor = trackDatabase.getTracksByFilter(albumId);
            File path = ReaderUtils.getStorageDirectory(context);
            while (trackCursor.moveToNext()) {
                String fileName = trackCursor.getString(3);
                String filePath = path + "/" + DownloadConstants.downloadsFolder + "/" + fileName;
                File file = new File(filePath);
                // Files that are already gone are skipped, but the offline flag is still cleared
                // for that row.
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                trackDatabase.markOffline(albumId, 0);
            }
            // The list reload is posted to the RecyclerView, so it runs after this method has
            // closed the cursor.
            reloadTracks();
            Toasty.normal(context, "Deleted!").show();
            trackCursor.close();
        }
    }

    /**
     * Initialises the audio player and downloader singletons with this context before the adapter
     * is created, since loadTracks reads their static state while building rows.
     */
    private void setupRecyclerView() {
        AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
        audioPlayerManager.init(context);
        FileDownloader fileDownloader = FileDownloader.getInstance();
        fileDownloader.init(context);
        FileDownloader.startPolling();
        trackAdapter = new MusicListAdapter(context);
        LinearLayoutManager mgr = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setAdapter(trackAdapter);
        // Row taps go to onTrackClicked with the row position and the row's view.
        trackAdapter.setListener(this::onTrackClicked);
        reloadTracks();
        showPlayerHandle();
    }

    private void onTrackClicked(final int position, final View v) {
        // Taps that come too soon after the previous one are ignored, and any current playback is
        // paused before another track is chosen.
        if (ReaderUtils.isClickTooSoon(context)) return;
        AudioPlayerManager.pause();

        final TextView idView = v.findViewById(R.id.tvID);

        // The track id comes from the row's tvID text, so that view must hold a plain integer or
        // parseInt throws.
        selectedTrackId = Integer.parseInt(idView.getText().toString());

        boolean isPremiumUser = ReaderUtils.isPremiumUser(context);

        // Premium users go straight to the player; others see an interstitial, and the ADMOB
        // FINISHED event in onMessageEvent then opens the player with selectedTrackId.
        if (isPremiumUser) {
            openPlayer();
        } else {
            InterstitialAdManager.getInstance().showInterstitial(requireActivity());
        }
    }

    /**
     * Builds seven parallel lists, one entry per cursor row, and hands them to the adapter in one
     * call. Column 0 is the row id, 1 a sub-album id, 2 the title, 4 a duration in seconds and 11
     * the stored state.
     */
    private void loadTracks() {
        final Cursor cursor;
        final List<String> titles = new ArrayList<>();
        final List<String> trackDuration = new ArrayList<>();
        final List<Integer> trackNumber = new ArrayList<>();
        final List<Integer> trackId = new ArrayList<>();
        final List<Boolean> playing = new ArrayList<>();
        final List<Integer> imageList = new ArrayList<>();
        final List<Integer> trackStates = new ArrayList<>();
        int i = 1;

        cursor = trackDatabase.getTracksByFilter(albumId);

        // If a download is already running, this starts the progress ticker so the list shows its
        // progress without another user action.
        if (FileDownloader.currentDownloadId > 0) {
            updateHandler.postDelayed(trackUpdater, 100);
        }
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(2));
            int rowId = Integer.parseInt(cursor.getString(0));
            // The row being downloaded right now is shown with state 3 whatever its stored state
            // column says.
            if (FileDownloader.currentDownloadId == rowId) {
                trackStates.add(3);
            } else {
                String state = cursor.getString(11);
                trackStates.add(Integer.valueOf(state));
            }

            // For a real album the second text is the formatted duration; for a non-positive
            // albumId it is instead the title of the album that row belongs to.
            if (albumId > 0) {
                trackDuration.add(ReaderUtils.formatDurationSeconds(BigDecimal.valueOf(Long.parseLong(cursor.getString(4)))));
            } else {
                int subAlbumId = Integer.parseInt(cursor.getString(1));
                trackDuration.add(trackDatabase.getAlbumTitle(subAlbumId));
            }
            trackNumber.add(i);
            int id = Integer.parseInt(cursor.getString(0));
            trackId.add(id);
            // A row is flagged as playing only when it is the player's current track and audio is
            // actually playing.
            playing.add(id == AudioPlayerManager.currentTrackId && AudioPlayerManager.isPlaying());
            i++;
        }
        cursor.close();
        // The counter i starts at 1, so i - 1 equals the number of rows: with 5 rows i ends at 6
        // and five play-button images are added.
        for (int j = 0; j < i - 1; j++) {
            imageList.add(R.drawable.playbutton);
        }
        trackAdapter.setData(titles, trackDuration, trackNumber, trackId, playing, imageList, trackStates);
        // States are refreshed right away so the menu and progress match the new data without
        // waiting for the next trackUpdater tick.
        updateTrackStates();
    }

    /**
     * Opens the player for whatever track AudioPlayerManager holds now, not for selectedTrackId.
     */
    private void onPlayerHandleClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", AudioPlayerManager.currentTrackId);
        Navigation.findNavController(rootView).navigate(R.id.action_musicList_to_player, bundle);
    }


    /**
     * Re-reads the album's tracks on every tick to rebuild their states and to count how many of
     * their files exist on disk. The adapter and menu are only touched for a positive albumId,
     * while the cursor is closed in both cases.
     */
    private void updateTrackStates() {
        Cursor cursor;
        final List<Integer> trackStates = new ArrayList<>();
        cursor = trackDatabase.getTracksByFilter(albumId);
        int downloadedFiles = 0;
        File path = ReaderUtils.getStorageDirectory(context);
        while (cursor.moveToNext()) {
            int rowId = Integer.parseInt(cursor.getString(0));
            if (FileDownloader.currentDownloadId == rowId) {
                trackStates.add(3);
            } else {
                String state = cursor.getString(11);
                trackStates.add(Integer.valueOf(state));
            }
            String fileName = cursor.getString(3);
            String filePath = path + "/" + DownloadConstants.downloadsFolder + "/" + fileName;
            File file = new File(filePath);
            if (file.exists()) downloadedFiles++;
        }
        if (albumId > 0) {
            // Downloader progress and states go to the adapter before any menu access, so they
            // still update if the menu is not yet there and the try block fails.
            trackAdapter.setDownloadProgress(FileDownloader.getProgress());
            trackAdapter.setStates(trackStates);
            try {
                MenuItem downloadItem = optionsMenu.findItem(R.id.album_download);
                MenuItem deleteItem = optionsMenu.findItem(R.id.album_delete);
                int trackCount = trackDatabase.getTrackCount(0);
                {
                    String styled = "Purchase All " + trackCount + "  Tracks for " + ReaderUtils.getStringPref(context, "profeaturesprice");
                    SpannableString spanString = new SpannableString(styled);
                    StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                    int len = spanString.length();
                    spanString.setSpan(new RelativeSizeSpan(0.85f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(boldStyle, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                trackCount = trackDatabase.getTrackCount(albumId);
                String styled = "Purchase These " + trackCount + "  Tracks for " + ReaderUtils.getStringPref(context, trackDatabase.getAlbumVariable(albumId) + "price");
                SpannableString spanString = new SpannableString(styled);
                int len = spanString.length();
                spanString.setSpan(new RelativeSizeSpan(0.85f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Menu state follows the file count: with 10 tracks and 10 files, download is off
                // and delete reads "Delete All 10 files"; with 4 files, download is off and delete
                // reads "Delete 4 files"; with none, only download is on. An empty album has 0
                // files and 0 rows, so it takes the first branch.
                if (downloadedFiles == cursor.getCount()) {
                    downloadItem.setEnabled(false);
                    deleteItem.setTitle("Delete All " + downloadedFiles + " files");
                    deleteItem.setEnabled(true);
                } else if (downloadedFiles > 0) {
                    downloadItem.setEnabled(false);
                    deleteItem.setEnabled(true);
                    deleteItem.setTitle("Delete " + downloadedFiles + " files");
                } else if (downloadedFiles == 0) {
                    downloadItem.setEnabled(true);
                    downloadItem.setTitle("Download Entire Album");
                    deleteItem.setEnabled(false);
                    deleteItem.setTitle("Delete Album");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("MusicListFragment _ " + e);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    private void requestStoragePermission(int requestCode) {
        // When Android says a rationale should be shown, only a toast pointing to App Settings
        // appears and no request is made, so the pending download or deletion does not continue on
        // its own.
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toasty.normal(requireActivity(), "Write External Storage permission allows us to store audio files. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            // Request code 1 asks for a download and 2 for a deletion; onRequestPermissionsResult
            // goes on with the one that asked.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Posting to the RecyclerView defers loadTracks to its message queue, which lets callers in
     * click handlers, dialogs and event handlers return first.
     */
    private void reloadTracks() {
        recyclerView.post(this::loadTracks);
    }

    private void setupToolbar() {
        final TextView textViewTitle = rootView.findViewById(R.id.tvToolbarTitle);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so only the custom tvToolbarTitle text shows, and the
        // Up arrow is turned off.
        toolbar.setTitle("");
        MainActivity activity = (MainActivity) requireActivity();
        activity.setSupportActionBar(toolbar);
        Objects.requireNonNull(((MainActivity) requireActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        textViewTitle.setText("Big Book Audio");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Code 1 repeats the download steps of the options menu once the grant arrives; a denial
        // only logs.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                trackDatabase.markOffline(albumId, 1);
                FileDownloader.startPolling();
                updateHandler.postDelayed(trackUpdater, 100);
                reloadTracks();
                ReaderUtils.logDebug("value", "Permission Granted, Now you can use local drive .");
            } else {
                ReaderUtils.logDebug("value", "Permission Denied, You cannot use local drive .");
            }
        } else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            deleteDownloads();
        }
    }

    /**
     * Needs selectedTrackId from a prior tap; the player screen receives it under the "id" key.
     */
    public void openPlayer() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", selectedTrackId);
        Navigation.findNavController(rootView).navigate(R.id.action_musicList_to_player, bundle);
    }

    /**
     * The player bar is visible only when a player exists and a track file name is set; otherwise
     * it is hidden. The catch only covers rootView being null, in which case nothing is wired.
     */
    public void showPlayerHandle() {
        RelativeLayout playerHandle;
        try {
            playerHandle = rootView.findViewById(R.id.layoutPlayerHandle);
        } catch (NullPointerException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("MusicListFragment showPlayerHandle " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        playerHandle.setOnClickListener(this::onPlayerHandleClicked);
        if (AudioPlayerManager.player != null && AudioPlayerManager.trackFileName.length() > 0) {
            playerHandle.setVisibility(View.VISIBLE);
            playButton = rootView.findViewById(R.id.btnPlay);
            if (AudioPlayerManager.isPlaying()) {
                playButton.setImageResource(R.drawable.button_pause);
            } else {
                playButton.setImageResource(R.drawable.button_play);
            }
            final TextView tvName = rootView.findViewById(R.id.tv_TrackName);
            tvName.setText(AudioPlayerManager.trackName);
            final TextView tvDurCur = rootView.findViewById(R.id.tv_CurrentTime);
            tvDurCur.setText(AudioPlayerManager.getCurrentTimeText());
            // Starts the elapsed-time ticker; timeUpdater ends its chain itself if audio is not
            // playing.
            timeHandler.postDelayed(timeUpdater, 100);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image is switched before the player call, so the button shows the action
                    // the next tap will perform.
                    if (AudioPlayerManager.isPlaying()) {
                        playButton.setImageResource(R.drawable.button_play);
                        AudioPlayerManager.pause();
                    } else {
                        timeHandler.postDelayed(timeUpdater, 100);
                        playButton.setImageResource(R.drawable.button_pause);
                        AudioPlayerManager.play();
                    }
                }
            });
        } else {
            playerHandle.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread so it can navigate and post list reloads; it is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent event) {
        if (event.name.equals("ADMOB") && event.category.equals("FINISHED")) {
            openPlayer();
        } else if (event.name.equals("BILLING") && event.category.equals("PURCHASED")) {
            reloadTracks();
        } else if (event.name.equals("BILLING") && event.category.equals("REFRESH")) {
            reloadTracks();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without a positive albumId no menu is inflated and optionsMenu stays null.
        if (albumId <= 0) return;
        final View view = rootView.findViewById(R.id.textViewDuffForMenu);
        try {
            // The tooltip anchors to a placeholder view; a NullPointerException from it is caught
            // so the menu is still inflated.
            ReaderUtils.maybeShowTooltip(context, view, "Download or purchase tracks from here");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        inflater.inflate(R.menu.musiclist, menu);
        optionsMenu = menu;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_music, container, false);
        context = rootView.getContext();

        // Asks whoever listens on the bus to show the bottom navigation whenever this view is
        // created.
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_SHOW", "", new Bundle()));

        // The guard prevents a second registration if the view is built again before onDestroyView
        // has unregistered this fragment.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The album id is fixed at 2 before the database is built; productKey and
        // setupRecyclerView both depend on it being set first.
        albumId = 2;
        trackDatabase = new TrackDatabase(context);
        productKey = trackDatabase.getAlbumVariable(albumId);
        recyclerView = rootView.findViewById(R.id.recy);
        setupRecyclerView();
        setHasOptionsMenu(true);
        setupToolbar();
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timeHandler.removeCallbacks(timeUpdater);
        updateHandler.removeCallbacks(trackUpdater);
        EventBus.getDefault().unregister(this);
    }

}
