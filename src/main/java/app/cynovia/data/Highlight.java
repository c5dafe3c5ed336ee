/*
 * Stores a line's highlight color in the local highlights table, keyed by line_id, and pushes
 * changes to the sync server. save writes the row with updated_online reset to 0 and then calls
 * syncOnline, which posts it only for signed-in premium accounts. On a success reply,
 * handleSyncResult either removes the row (color 0, a cleared highlight) or marks it synced.
 * getUnsynced and getDeleted read back, through fromCursor, the rows still waiting for upload or
 * flagged deleted.
 */
package app.cynovia.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.singletons.RequestQueueManager;

public class Highlight {
    public int highlightId;
    public int colorId;
    public int lineId;
    /**
     * Mirrors the updated_online column; it stays false until the server reports success.
     */
    public boolean updatedOnline;
    /**
     * Seconds since the epoch. save unboxes it when comparing with 0, so it must be non-null
     * before save is called.
     */
    public Long lastEdited;
    public boolean deleted;

    /**
     * Handles the server's text reply for this highlight, and any reply containing "success"
     * counts as accepted. For color 0 the local row is deleted outright; for any other color
     * updated_online becomes 1, so getUnsynced no longer returns the row. Any other reply is only
     * logged.
     */
    private void handleSyncResult(String response) {
        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return;

        if (response.contains("success")) {
            if (colorId == 0)
                db.delete("highlights", "line_id = ?", new String[]{String.valueOf(lineId)});
            else {
                ContentValues cv = new ContentValues();
                cv.put("updated_online", 1);
                db.update("highlights", cv, "line_id = ?", new String[]{String.valueOf(lineId)});
            }
        } else {
            ReaderUtils.logDebug("HighlightsObject", "syncOnline: " + response);
        }
    }

    public void save(Context context, boolean updateIfExists) {

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        // A zero timestamp is replaced with the current time in whole seconds; for example, 5000
        // ms becomes 5.
        if (this.lastEdited == 0)
            this.lastEdited = System.currentTimeMillis() / 1000;

        if (db != null) {

            ContentValues cv = new ContentValues();
            cv.put("line_id", lineId);
            cv.put("highlight_color_id", colorId);

            // Color 0 flags the row deleted instead of removing it, so the cleared highlight can
            // still be uploaded and getDeleted can find it.
            if (colorId == 0)
                cv.put("is_deleted", 1);
            else
                cv.put("is_deleted", 0);

            // Every local write resets updated_online, so the row counts as pending until
            // handleSyncResult sees a success reply.
            cv.put("updated_online", 0);
            cv.put("last_edited", lastEdited);

            Cursor cursor = db.rawQuery("select * from highlights where line_id=" + lineId, null);

            // An existing row for the line is overwritten and synced only when updateIfExists is
            // true; otherwise nothing is written or sent. A line with no row always gets an insert
            // followed by a sync.
            if (cursor.moveToFirst()) {
                if (updateIfExists) {
                    db.update("highlights", cv, "line_id = ?", new String[]{String.valueOf(lineId)});
                    syncOnline(context);
                }
            } else {
                db.insert("highlights", null, cv);
                syncOnline(context);
            }

            // The highlights version preference is set to lastEdited even when an existing row was
            // left unchanged.
            ReaderUtils.saveLongPref(context, "hightlights_version", lastEdited);

            cursor.close();
            db.close();
        }
    }

    /**
     * Returns the highlights not yet uploaded and not flagged deleted, most recent edit first.
     * When no database is available it returns null, not an empty list.
     */
    public ArrayList<Highlight> getUnsynced() {
        ArrayList<Highlight> highlights = new ArrayList<>();

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return null;

        Cursor cursor = db.rawQuery("select * from highlights where updated_online = 0 and is_deleted != 1 ORDER BY last_edited DESC", null);

        while (cursor.moveToNext())
            highlights.add(new Highlight().fromCursor(cursor));

        cursor.close();
        return highlights;
    }

    public ArrayList<Highlight> getDeleted() {
        ArrayList<Highlight> highlights = new ArrayList<>();

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return null;

        Cursor cursor = db.rawQuery("select * from highlights where is_deleted = 1 ORDER BY last_edited DESC", null);

        while (cursor.moveToNext())
            highlights.add(new Highlight().fromCursor(cursor));

        cursor.close();
        return highlights;
    }

    /**
     * Builds a new Highlight from the cursor's current row, reading columns by name; this instance
     * is left unchanged.
     */
    @SuppressLint("Range")
    public Highlight fromCursor(Cursor cursor) {
        Highlight highlight = new Highlight();
        highlight.highlightId = cursor.getInt(cursor.getColumnIndex("id"));
        highlight.lineId = cursor.getInt(cursor.getColumnIndex("line_id"));
        highlight.colorId = cursor.getInt(cursor.getColumnIndex("highlight_color_id"));
        highlight.updatedOnline = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("updated_online")));
        highlight.lastEdited = cursor.getLong(cursor.getColumnIndex("last_edited"));
        highlight.deleted = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_deleted")));
        return highlight;
    }

    /**
     * Queues an upload only when an account id is set and the user is premium; otherwise the row
     * simply stays unsynced. ignoreError drops network errors, so a failed request leaves
     * updated_online at 0.
     */
    public void syncOnline(Context context) {

        if (ReaderUtils.getAccountId(context) > 0 && ReaderUtils.isPremiumUser(context)) {

            final String url = "https://sync.example/reader/android/1/highlights.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, this::handleSyncResult, Highlight::ignoreError) {
                @Override
                protected Map<String, String> getParams() {
                    // The parameters are built when the request is sent, so they use the lineId,
                    // lastEdited and colorId held at that moment.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("account_id", String.valueOf(ReaderUtils.getAccountId(context)));
                    params.put("line_id", String.valueOf(lineId));
                    params.put("last_edited", String.valueOf(lastEdited));
                    params.put("highlight_color_id", String.valueOf(colorId));
                    params.put("serversecret", "YOUR_SERVER_SECRET");
                    return params;
                }
            };

            RequestQueueManager.getInstance(context).addRequest(stringRequest);
        }
    }

    private static void ignoreError(VolleyError error) {
        //This takes away the volley errors, like 404 not found and network timeouts
    }
}
