/*
 * Two-way sync of highlights, notes and bookmarks between local storage and a remote HTTP service,
 * held in a lazily created singleton. Pushing walks the locally unsynced or deleted records and
 * hands each to the model's own sync or delete call. Pulling is driven by versions:
 * checkIfSyncIsRequired posts for the account's per-table versions, handleAccountResponse compares
 * each with a stored long preference, and each newer table is fetched, its rows written locally,
 * and the preference then advanced to the server version. Every POST goes through
 * RequestQueueManager and carries the account id and a server secret.
 */
package app.singletons;

import android.content.Context;
import android.widget.Toast;

import app.cynovia.data.Highlight;
import app.cynovia.data.Note;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import es.dmoral.toasty.Toasty;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    private static SyncManager instance;
    /**
     * Static so the static response handlers can reach it; it holds the application context, not
     * the one passed in.
     */
    private static Context appContext;
    private SyncManager(Context context) {
        appContext = context.getApplicationContext();
    }
    private void syncHighlights(){
        for (Highlight h: new Highlight().getUnsynced()) {
            h.syncOnline(appContext);
            ReaderUtils.logDebug("SyncDataSingleton", "Sycned highlights Line " + h.lineId + ". "+h.colorId);
        }
    }
    private void deleteHighlights(){
        for (Highlight h: new Highlight().getDeleted()) {
            h.syncOnline(appContext);
            ReaderUtils.logDebug("SyncDataSingleton", "Delete highlights Line " + h.lineId + ". "+h.colorId);
        }
    }
    private void syncNotesAndBookmarks(){
        String[] tables = new String[]{"notes", "bookmarks"};
        for (int i = 0; i < tables.length; i++) {
            String tableName = tables[i];
            for (Note note: new Note().getUnsynced(tableName)) {
                note.syncOnline(appContext, tableName);
                ReaderUtils.logDebug("SyncDataSingleton", "Sycned " + tableName + " " + note.description);
            }
        }

    }
    // Pushes locally deleted notes and bookmarks.
    private void uploadPendingRecords(){
        String[] tables = new String[]{"notes", "bookmarks"};
        for (int i = 0; i < tables.length; i++) {
            String tableName = tables[i];
            for (Note note: new Note().getDeleted(tableName)) {
                note.delete(tableName, appContext, true);
            }
        }
    }
    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if(instance == null) {
            instance = new SyncManager(context);
        }
        return instance;
    }
    /**
     * Only enqueues the version request; the comparison and any fetches run later, when Volley
     * delivers the response to handleAccountResponse.
     */
    public void checkIfSyncIsRequired() {

        ReaderUtils.logDebug("SyncDataSingleton", "checkIfSyncIsRequired");
        String url = "https://sync.example/android/1/get_account.php";

        // POST request for the account's stored data versions.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                this::handleAccountResponse, SyncManager::logAccountError) {
            // Volley reads these parameters when it builds the request body, so the account id is
            // taken at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("account_id", String.valueOf(ReaderUtils.getAccountId(appContext)));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                return params;
            }
        };
        RequestQueueManager.getInstance(appContext).addRequest(stringRequest);
    }
    // Fetches every table whose server version is newer than the locally stored one.
    private void handleAccountResponse(String response) {
        // Any response containing the text error anywhere counts as a failure, and nothing is
        // fetched.
        if(response.contains("error")) {
            ReaderUtils.logDebug("SyncDataSingleton", "checkIfSyncIsRequired: ERROR = "+response);
        } else {
            try {
                JSONArray jsonarray = new JSONArray(response);
                // Each object in the array triggers its own three version comparisons.
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonObj = jsonarray.getJSONObject(i);
                    // Versions arrive as strings; a non-numeric value makes parseLong throw
                    // NumberFormatException, which the JSONException catch does not cover.
                    long onlineNotesVersion = Long.parseLong(jsonObj.getString("notes_version"));
                    long onlineHighlightsVersion = Long.parseLong(jsonObj.getString("hightlights_version"));
                    long onlineBookmarksVersion = Long.parseLong(jsonObj.getString("bookmarks_version"));
                    ReaderUtils.logDebug("SyncDataSingleton","Pref = "+ReaderUtils.getLongPref(appContext, "hightlights_version") + " / online = "+ onlineHighlightsVersion);
                    // A fetch starts only when the stored version is strictly lower: stored 3 and
                    // online 5 fetches, while stored 5 and online 5 skips.
                    if(ReaderUtils.getLongPref(appContext, "hightlights_version") < onlineHighlightsVersion)
                        fetchHighlights(onlineHighlightsVersion);
                    if(ReaderUtils.getLongPref(appContext, "notes_version") < onlineNotesVersion)
                        fetchRecords(onlineNotesVersion, "notes");
                    if(ReaderUtils.getLongPref(appContext, "bookmarks_version") < onlineBookmarksVersion)
                        fetchRecords(onlineBookmarksVersion, "bookmarks");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    private static void logAccountError(VolleyError error) {
        ReaderUtils.logDebug("SyncDataSingleton", "checkIfSyncIsRequired: Err >>>"+error + " <<<<");
    }
    private void fetchHighlights(long onlineVersion) {
        ReaderUtils.logDebug("SyncDataSingleton"," Sync Started");
        String url = "https://sync.example/android/1/get_records.php";

        // POST request for the highlights table.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> SyncManager.handleHighlightsResponse(onlineVersion, response), error -> onHighlightsError(error)) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("account_id", String.valueOf(ReaderUtils.getAccountId(appContext)));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("table_name", "highlights");

                return params;
            }
        };
        RequestQueueManager.getInstance(appContext).addRequest(stringRequest);
    }
    /**
     * Static because it uses only the static context, and the version to record is passed in
     * through the lambda.
     */
    private static void handleHighlightsResponse(long onlineVersion, String response) {
        if(response.contains("error")) {
            Toasty.error(appContext,"Error!", Toast.LENGTH_SHORT, true).show();
            ReaderUtils.logDebug("SyncDataSingleton", " Sync Error");

        } else {
            try {
                ReaderUtils.logDebug("SyncDataSingleton", " Sync Responsed = "+response);
                // If parsing fails partway, the rows already saved stay saved, but the version
                // preference below is not advanced, so the next check fetches the table again.
                JSONArray jsonarray = new JSONArray(response);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonObj = jsonarray.getJSONObject(i);
                    Highlight highlight = new Highlight();
                    // line_id and highlight_color_id must fit in an int, or parseInt throws.
                    highlight.lineId = Integer.parseInt(jsonObj.getString("line_id"));
                    highlight.colorId = Integer.parseInt(jsonObj.getString("highlight_color_id"));
                    highlight.lastEdited = Long.parseLong(jsonObj.getString("last_edited"));
                    // Each row is saved through the model with the flag set to true, as a record
                    // coming from the server.
                    highlight.save(appContext, true);
                }
                EventBus.getDefault().post(new AnalyticsEvent("","DATA_SYNCED"));
                // The stored highlights version moves to the server's value only after every row
                // has been saved.
                ReaderUtils.saveLongPref(appContext, "hightlights_version", onlineVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void fetchRecords(long onlineVersion, String tableName) {
        String url = "https://sync.example/android/1/get_records.php";

        // POST request for the given notes or bookmarks table.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> SyncManager.handleRecordsResponse(tableName, onlineVersion, response), error -> onRecordsError(error)) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("account_id", String.valueOf(ReaderUtils.getAccountId(appContext)));
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("table_name", tableName);

                return params;
            }
        };
        RequestQueueManager.getInstance(appContext).addRequest(stringRequest);
    }
    private static void handleRecordsResponse(String tableName, long onlineVersion, String response) {
        // Unlike the account check, only a response that starts with error is treated as a failure
        // here.
        if(response.startsWith("error")) {
            Toasty.error(appContext,"Error!", Toast.LENGTH_SHORT, true).show();
        } else {
            try {
                JSONArray jsonarray = new JSONArray(response);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonObj = jsonarray.getJSONObject(i);
                    Note note = new Note();
                    note.lineId = Integer.parseInt(jsonObj.getString("line_id"));
                    note.colorId = Integer.parseInt(jsonObj.getString("highlight_color_id"));
                    note.description = jsonObj.getString("description");
                    note.firstCreated = Long.parseLong(jsonObj.getString("first_created"));
                    note.lastEdited = Long.parseLong(jsonObj.getString("last_edited"));
                    // The server sends is_deleted as a numeric string; it is parsed to an int and
                    // turned into a boolean.
                    note.deleted = ReaderUtils.isOne(Integer.parseInt(jsonObj.getString("is_deleted")));
                    // Rows are written to the table named by tableName, so one Note model serves
                    // both notes and bookmarks.
                    note.syncFromOnline(tableName);
                }
                EventBus.getDefault().post(new AnalyticsEvent("","DATA_SYNCED"));
                // Any table name other than notes advances the bookmarks version.
                if(tableName.equals("notes"))
                    ReaderUtils.saveLongPref(appContext, "notes_version", onlineVersion);
                else
                    ReaderUtils.saveLongPref(appContext, "bookmarks_version", onlineVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after both a successful parse and a caught JSONException, so the raw response
            // is logged either way.
            ReaderUtils.logDebug("SyncDataSingleton", "syncNotes: "+response);
        }
    }
    /**
     * The version check is queued first, but its response arrives later, so the local pushes below
     * do not wait for the server's versions.
     */
    public void syncAll(){
        checkIfSyncIsRequired();
        uploadPendingRecords();
        syncNotesAndBookmarks();
        syncHighlights();
        deleteHighlights();
    }
    /**
     * A failed highlights fetch leaves the stored version unchanged, so the next version check
     * requests the table again.
     */
    private static void onHighlightsError(VolleyError error) {

    }
    /**
     * A failed notes or bookmarks fetch likewise leaves that table's stored version unchanged.
     */
    private static void onRecordsError(VolleyError error) {

    }
}
