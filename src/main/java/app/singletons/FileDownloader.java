/*
 * Downloads queued tracks one at a time by polling TrackDatabase every second. init must run first
 * to set the Context, Handler and database; startPolling then runs pollRunnable. pollRunnable
 * takes the first row from getOfflineTracks and, unless that track is already downloading, stores
 * its file name, album folder and URL in static fields and starts a DownloadTask. The task reads
 * those statics, streams the response into the downloads folder while updating downloadProgress,
 * and on success marks the track downloaded. It then resets currentDownloadId to -1.
 */
package app.singletons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import app.cynovia.reader.extras.DownloadConstants;
import app.cynovia.reader.extras.ReaderUtils;
import app.cynovia.reader.extras.TrackDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private static final FileDownloader instance = new FileDownloader();

    private Context context;

    /**
     * -1 means idle. Any other value is the track being fetched, which the poll compares against
     * to avoid starting that track twice.
     */
    public static int currentDownloadId = -1;
    private static String fileName = "";
    private static String folderName;
    private static String downloadUrl = "";
    /**
     * Percent 0 to 100 of the running download, read through getProgress. It keeps its last value
     * after a download ends.
     */
    private static int downloadProgress;

    private static TrackDatabase database;
    private static Handler handler;

    // ###################### Private Constructor ############################

    private FileDownloader() {}

    static String setFileName(String fileName) {
        FileDownloader.fileName = fileName;
        return FileDownloader.fileName;
    }

    static String getFolderName() {
        return folderName;
    }

    /**
     * Takes no parameters of its own: it reads downloadUrl and fileName from the statics when it
     * runs, so pollRunnable sets them before execute.
     */
    static class DownloadTask extends AsyncTask<String, String, String> {
        @SuppressLint("LogNotTimber")
        @Override
        protected String doInBackground(String... params) {
            File storageRoot = ReaderUtils.getStorageDirectory(getInstance().getContext());
            File partial = null;
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                urlConnection.setRequestProperty("Accept", "*/*");

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);

                urlConnection.connect();

                int fileLength = urlConnection.getContentLength();

                String storagePath = storageRoot + "/" + DownloadConstants.downloadsFolder + "/" + fileName;
                // Opening the stream creates or truncates the target file before any byte arrives.
                FileOutputStream fileOutput = new FileOutputStream(storagePath);
                partial = new File(storagePath);

                InputStream inputStream = urlConnection.getInputStream();

                int bufferLength;
                long total = 0;
                byte[] buffer = new byte[4096];

                // Example: with a content length of 2000000 and 500000 bytes received, progress is
                // 500000*100/2000000 = 25. total is a long, so total*100 does not overflow on
                // large files.
                while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                    total += bufferLength;
                    // -1 when the server sends no length: the progress then stays at 0.
                    downloadProgress = fileLength > 0 ? (int) ((total*100) / fileLength) : 0;

                    publishProgress("" + downloadProgress);

                    fileOutput.write(buffer, 0, bufferLength);
                }

                File f = new File(storagePath);
                if (f.exists())
                    ReaderUtils.logDebug("DownloaderSingleton", "Downloaded = " + storagePath);

                fileOutput.close();
                inputStream.close();
                urlConnection.disconnect();
                // The returned path tells onPostExecute the download succeeded; the null from the
                // catch path means it failed.
                return storagePath;

            } catch (Exception e) {
                ReaderUtils.logDebug("DownloaderSingleton", "doInBackground: Error - " + e);
                // A download that broke off leaves no partial file, so the track is streamed until
                // its download succeeds.
                if (partial != null) partial.delete();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String downloadedPath) {
            // Only a finished file counts; a failed track stays queued for the next poll.
            if (downloadedPath != null) database.markDownloaded(currentDownloadId);
            // Resetting after a failure too lets the next poll start the same row again, because
            // the guard compares with this id.
            currentDownloadId = -1;
        }

        /**
         * Runs on the main thread before the download and creates the ibyte_downloads folder under
         * the storage root when it is missing. The log shows the results of mkdir and then mkdirs.
         */
        @SuppressLint("LogNotTimber")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            File storageRoot = ReaderUtils.getStorageDirectory(getInstance().getContext());
            File ibyteDownloads = new File(storageRoot + "/ibyte_downloads");

            if (!ibyteDownloads.exists()) {
                ReaderUtils.logDebug("DownloaderSingleton","onPreExecute: " + ibyteDownloads.mkdir() + ibyteDownloads.mkdirs());
            } else {
                ReaderUtils.logDebug("DownloaderSingleton", "onPreExecute: ibyte_downloads exists");
            }
        }
    }

    /**
     * The finally block always reposts, so polling continues every second after errors and nothing
     * here stops it. Each startPolling call starts another such chain.
     */
    private static final Runnable pollRunnable = new Runnable() {
        @SuppressLint("LogNotTimber")
        @Override
        public void run() {
            try {
                Cursor cursor = database.getOfflineTracks();

                // Only the first queued row is looked at, and it is passed over while it is the
                // one already downloading.
                if (cursor.moveToFirst()) {
                    int trackId = Integer.parseInt(cursor.getString(0));

                    if (trackId != currentDownloadId) {
                        currentDownloadId = trackId;

                        int albumId = Integer.parseInt(cursor.getString(1));
                        String fileName = setFileName(cursor.getString(3));

                        cursor.close();

                        // Get Folder Name
                        Cursor albumCursor;
                        // The last album row wins. With no row, folderName keeps the value from
                        // the previous download.
                        albumCursor = database.getAlbum(albumId);
                        while (albumCursor.moveToNext()) {
                            folderName = albumCursor.getString(1);
                        }
                        albumCursor.close();

                        // Example: base B, folder f and file t.mp3 give B followed by f/t.mp3. No
                        // separator is added after the base, so the base must end with one.
                        downloadUrl = ReaderUtils.getTracksBaseUrl(getAppContext()) +
                                getFolderName() + "/" + fileName;

                        new DownloadTask().execute();
                    } else {
                        cursor.close();
                    }
                } else {
                    cursor.close();
                }
            } catch (Exception e) {
                ReaderUtils.logDebug("DownloaderSingleton", "error: " + e);
            } finally {
                handler.postDelayed(pollRunnable, 1000);
            }
        }
    };

    // ###################### SINGLETON ############################


    public static synchronized FileDownloader getInstance() {
        return instance;
    }

    public static int getProgress() {
        return downloadProgress;
    }

    private static void runPoll() {
        pollRunnable.run();
    }

    public static void startPolling() {
        runPoll();
    }

    public static Context getAppContext() {
        return FileDownloader.getInstance().getContext();
    }

    private Context getContext() {
        return context;
    }

    /**
     * Only the first call takes effect. The Handler binds to the calling thread's looper, which is
     * where polling then runs.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            handler = new Handler();
            database = new TrackDatabase(getAppContext());
        }
    }
}
