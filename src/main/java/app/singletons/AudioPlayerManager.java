/*
 * Holds one process-wide MediaPlayer and the metadata of its track in static fields, and counts
 * listening time per track. init must run first: it keeps the Context and creates the Handler that
 * the one-second progress loop posts to, and runProgress and stopProgress need that Handler.
 * loadTrack reads the track and its album from TrackDatabase, picks a local file or a streamed
 * URL, rebuilds the player and records the play. play and pause then start and stop the player and
 * the progress loop together.
 */
package app.singletons;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import app.cynovia.reader.extras.DownloadConstants;
import app.cynovia.reader.extras.PlaybackTimeUtils;
import app.cynovia.reader.extras.ReaderUtils;
import app.cynovia.reader.extras.TrackDatabase;

import java.io.File;

public class AudioPlayerManager {
    public static MediaPlayer player;

    public static int currentBookId;
    /**
     * Starts at 0, so calling loadTrack(0) before any other load returns the still-null player
     * without loading anything.
     */
    public static int currentTrackId;

    public static String trackName;
    public static String trackFileName = "";
    public static String bookName;
    public static String bookFolderName;

    private static Handler handler;

    private static final AudioPlayerManager instance = new AudioPlayerManager();

    public static Context appContext;

    private Context context;

    /**
     * Each tick adds time to currentTrackId only while the player is playing. The finally block
     * reposts it one second later even if the database call throws, so the chain ends only when
     * stopProgress removes the pending post.
     */
    private static final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isPlaying()) {
                    TrackDatabase database = new TrackDatabase(getInstance().getContext());
                    database.incrementPlayTime(currentTrackId);
                }
            } finally {
                handler.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * The loop is cancelled even with no player, so ticks stop regardless of player state.
     */
    public static void pause() {
        if (player == null) {
            stopProgress();
            return;
        }

        if (player.isPlaying()) {
            stopProgress();
            player.pause();
        }
    }

    public static void play() {
        if (player == null) return;

        if (!player.isPlaying()) {
            player.start();
            runProgress();
        }
    }

    static boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static Context getAppContext() {
        return AudioPlayerManager.getInstance().getContext();
    }

    private Context getContext() {
        return context;
    }

    // ###################### SINGLETON ############################

    private AudioPlayerManager() {}

    public static synchronized AudioPlayerManager getInstance() {
        return instance;
    }

    public static String getCurrentTimeText() {
        if (!isPlaying()) return "";
        return new PlaybackTimeUtils().formatDuration(player.getCurrentPosition());
    }

    public static Boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }

        return false;
    }

    /**
     * Asking for the track that is already current returns the existing player untouched.
     * Otherwise currentBookId is reset to 0 before the query, so a missing track row leads to
     * querying album 0. In each cursor the last matching row wins.
     */
    public static MediaPlayer loadTrack(int trackId) {
        if (trackId == currentTrackId) return player;

        runProgress();
        currentTrackId = trackId;

        TrackDatabase database = new TrackDatabase(getAppContext());
        Cursor cursor = database.getTrack(currentTrackId);
        currentBookId = 0;

        while (cursor.moveToNext()) {
            trackFileName = cursor.getString(3);
            currentBookId = Integer.parseInt(cursor.getString(1));
            trackName  = cursor.getString(2);
        }

        cursor.close();

        Cursor albumCursor;
        albumCursor = database.getAlbum(currentBookId);
        while (albumCursor.moveToNext()) {
            bookFolderName = albumCursor.getString(1);
            bookName  = albumCursor.getString(2);
        }
        albumCursor.close();

        // Play the downloaded file if possible, otherwise stream it from the server
        String fileLocation;

        // Example: for file a.mp3 in folder b, the path is the storage directory, then the
        // downloads folder, then a.mp3. If no such file exists, the tracks base URL followed by
        // b/a.mp3 is used. On API 30 and above, the local file is tried even without the storage
        // grant.
        if (hasStoragePermission() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fileLocation = ReaderUtils.getStorageDirectory(appContext)
                    + "/" + DownloadConstants.downloadsFolder + "/"
                    + trackFileName;

            File f = new File(fileLocation);
            if (!f.exists()) {
                fileLocation = ReaderUtils.getTracksBaseUrl(getAppContext()) + bookFolderName + "/" + trackFileName;
            }
        } else {
            fileLocation = ReaderUtils.getTracksBaseUrl(getAppContext()) + bookFolderName + "/" + trackFileName;
        }

        // The old player is stopped, reset and released before it is replaced, so only one
        // MediaPlayer holds resources. The new one is not started here; play does that.
        if (player == null) {
            player = MediaPlayer.create(getAppContext(), Uri.parse(fileLocation));
        } else {
            player.stop();
            player.reset();
            player.release();
            player = MediaPlayer.create(getAppContext(), Uri.parse(fileLocation));
        }

        // Play count and last-played time are recorded on every switch to a different track,
        // whether or not it is then started.
        database.updateLastPlayed(currentTrackId);
        database.incrementPlayCount(currentTrackId);

        return player;
    }

    public static void runProgress() {
        handler.removeCallbacks(progressRunnable);
        progressRunnable.run();
    }

    public static void stopProgress() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Only the first call takes effect. new Handler() binds to the calling thread's looper, so
     * this must run on a thread that has one, where the progress ticks then run.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            AudioPlayerManager.appContext = context;
            AudioPlayerManager.handler = new Handler();
        }
    }
}
