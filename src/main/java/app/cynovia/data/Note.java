/*
 * Manages user notes in a table chosen by the caller, keeping a local copy with sync flags and
 * exchanging changes with the sync server. save writes the note locally, copies its color to a
 * Highlight, then calls syncOnline, whose success reply marks the row synced. delete flags the row
 * deleted and asks the server to remove the note, dropping the local row once the server replies
 * with success. syncFromOnline merges a server copy into the table by matching first_created. The
 * getters read rows back through fromCursor, which also looks up each note's chapter description.
 */
package app.cynovia.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import es.dmoral.toasty.Toasty;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.singletons.RequestQueueManager;

public class Note {

    public int noteId;
    public int lineId;
    public int colorId;
    public String description;
    public boolean deleted;
    /**
     * Both timestamps are seconds since the epoch. firstCreated is set once, when the note is
     * inserted, and it is the key syncFromOnline matches on.
     */
    public Long lastEdited;
    public Long firstCreated;
    /**
     * Filled only by fromCursor, from the chapter of the note's line; save never writes it.
     */
    public String chapterDescription;
    public boolean updatedOnline;

    /**
     * Runs on the server's reply to a delete. A reply containing "success" removes the row with
     * this noteId from the given table; any other reply leaves the row flagged deleted. Toasts are
     * shown only when silent is false.
     */
    private void onDeleteResponse(Boolean silent, Context context, String table, String response) {

        if (response.contains("success")) {

            if (!silent)
                Toasty.normal(context, "Deleted!", Toast.LENGTH_SHORT).show();

            LiteratureDatabase.getInstance().getWritableDb().delete(table, "id = ?", new String[]{String.valueOf(noteId)});
        } else {

            if (!silent)
                Toasty.error(context, "Error!" + response, Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Marks the row synced on a success reply. Any other reply shows an error toast and leaves the
     * row pending.
     */
    private void onUpdateResponse(String table, Context context, String response) {

        if (response.contains("success"))
            markSynced(true, table);
        else
            Toasty.error(context, "Error!" + response, Toast.LENGTH_SHORT, true).show();
    }

    /**
     * Writes this note to the given table, then starts an upload. It returns false only when no
     * database is available, and the local write happens whether or not the upload runs.
     */
    public boolean save(Context context, String table) {

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db != null) {
            // lastEdited is always refreshed here, unlike Highlight.save, which keeps any non-zero
            // value.
            this.lastEdited = System.currentTimeMillis() / 1000;

            ContentValues cv = new ContentValues();
            cv.put("line_id", lineId);
            cv.put("description", description);
            cv.put("last_edited", lastEdited);
            cv.put("highlight_color_id", colorId);
            cv.put("updated_online", 0);
            cv.put("is_deleted", 0);

            // A positive noteId means the row already exists, so it is updated by id and
            // first_created is left untouched. Otherwise the note is inserted and noteId takes the
            // new row id, so later saves update that row. A failed insert returns -1, which leaves
            // noteId non-positive.
            if (this.noteId > 0) {
                db.update(table, cv, "id = ?", new String[]{String.valueOf(noteId)});
            } else {

                // A missing or non-positive creation time is taken from lastEdited, so a new
                // note's first_created equals its first save time.
                if (this.firstCreated == null || this.firstCreated <= 0)
                    this.firstCreated = this.lastEdited;

                cv.put("first_created", this.firstCreated);
                this.noteId = (int) db.insert(table, null, cv);
            }

            //Save the color as a highlight
            if (this.colorId > 0) {
                // updateIfExists is false here, so a line that already has a highlight keeps its
                // color; only a line without one gets this note's color.
                Highlight highlight = new Highlight();
                highlight.lineId = this.lineId;
                highlight.colorId = this.colorId;
                highlight.lastEdited = this.lastEdited;
                highlight.save(context, false);
            }

            // The upload always follows the local write; syncOnline itself checks whether the
            // account qualifies.
            syncOnline(context, table);

            db.close();

            return true;
        } else return false;
    }

    /**
     * Soft-deletes the note: the row is flagged is_deleted with a fresh last_edited, then a delete
     * request is queued without checking the account or premium status. The row is removed only
     * when the server replies with success. Returns false only when no database is available.
     */
    public boolean delete(String table, Context context, Boolean silent) {

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return false;

        ContentValues cv = new ContentValues();
        // The same time value is written to the local row and sent in the request, so both sides
        // carry the same last_edited.
        long currentTime = ReaderUtils.currentTimeSeconds();

        cv.put("is_deleted", 1);
        cv.put("last_edited", currentTime);

        ReaderUtils.logDebug("NotesObject", "deleteNote: Marked To Delete From - " + table);

        db.update(table, cv, "id = ?", new String[]{String.valueOf(this.noteId)});

        final String url = "https://sync.example/reader/android/1/deleterecord.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> onDeleteResponse(silent, context, table, response), Note::ignoreDeleteError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", String.valueOf(noteId));
                params.put("account_id", String.valueOf(ReaderUtils.getAccountId(context)));
                params.put("last_edited", String.valueOf(currentTime));
                params.put("first_created", String.valueOf(firstCreated));
                params.put("tablename", table);
                params.put("serversecret", "YOUR_SERVER_SECRET");
                return params;
            }
        };

        RequestQueueManager.getInstance(context).addRequest(stringRequest);

        return true;
    }

    //Get all notes not marked as deleted
    public ArrayList<Note> getAll(String table) {
        ArrayList<Note> notes = new ArrayList<>();

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return null;

        // Sorted by last_edited descending, so the most recently edited note comes first.
        Cursor cursor = db.rawQuery("select * from " + table + " where is_deleted != 1 ORDER BY last_edited DESC", null);

        while (cursor.moveToNext()) {
            notes.add(new Note().fromCursor(cursor));
        }

        cursor.close();
        return notes;
    }

    /**
     * Returns the notes in the table still waiting for upload and not flagged deleted, most recent
     * edit first; returns null when no database is available.
     */
    public ArrayList<Note> getUnsynced(String table) {
        ArrayList<Note> notes = new ArrayList<>();

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return null;

        Cursor cursor = db.rawQuery("select * from " + table + " where updated_online = 0 and is_deleted != 1 ORDER BY last_edited DESC", null);

        while (cursor.moveToNext()) {
            notes.add(new Note().fromCursor(cursor));
        }

        cursor.close();
        return notes;
    }

    /**
     * Returns rows flagged is_deleted that are still stored, such as deletions the server has not
     * yet confirmed.
     */
    public ArrayList<Note> getDeleted(String table) {
        ArrayList<Note> notes = new ArrayList<>();

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return null;

        Cursor cursor = db.rawQuery("select * from " + table + " where is_deleted = 1 ORDER BY last_edited DESC", null);

        while (cursor.moveToNext()) {
            notes.add(new Note().fromCursor(cursor));
        }

        cursor.close();
        return notes;
    }

    /**
     * Unlike the other getters, this always reads the notes table, whichever table the caller uses
     * elsewhere.
     */
    public ArrayList<Note> getForLine(int lineId) {
        ArrayList<Note> notes = new ArrayList<>();

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return null;

        Cursor cursor = db.rawQuery("select * from notes where is_deleted != 1 and line_id = " + lineId + " ORDER BY last_edited DESC", null);

        while (cursor.moveToNext()) {
            notes.add(new Note().fromCursor(cursor));
        }

        cursor.close();
        return notes;
    }

    /**
     * Returns the row with this id from the given table. When no row matches it returns an empty
     * Note with noteId 0; it returns null only when no database is available.
     */
    public Note getById(int id, String currentTable) {
        Note note = new Note();

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return null;

        Cursor cursor = db.rawQuery("select * from " + currentTable + " where id=" + id, null);

        if (cursor.moveToFirst()) {
            note = note.fromCursor(cursor);
        }

        cursor.close();
        return note;
    }

    /**
     * Reads columns by position, so the table's columns must run in this order: id, line_id,
     * highlight_color_id, description, first_created, updated_online, last_edited, is_deleted.
     * Each call also loads the note's line and then that line's chapter, adding queries for every
     * row read.
     */
    public Note fromCursor(Cursor cursor) {
        Note note = new Note();

        note.noteId = cursor.getInt(0);
        note.lineId = cursor.getInt(1);
        note.colorId = cursor.getInt(2);
        note.description = cursor.getString(3);
        note.firstCreated = cursor.getLong(4);
        note.updatedOnline = ReaderUtils.isOne(cursor.getInt(5));
        note.lastEdited = cursor.getLong(6);
        note.chapterDescription = LiteratureDatabase.getInstance().getLine(cursor.getInt(1)).getChapterDescription();
        note.deleted = ReaderUtils.isOne(cursor.getInt(7));

        return note;
    }

    /**
     * Sets updated_online to 1 or 0 on the row matching this noteId.
     */
    public void markSynced(boolean synced, String table) {

        SQLiteDatabase db = LiteratureDatabase.getInstance().getWritableDb();

        if (db == null) return;

        ContentValues cv = new ContentValues();
        cv.put("updated_online", synced ? 1 : 0);
        db.update(table, cv, "id = ?", new String[]{String.valueOf(this.noteId)});
        db.close();
    }

    /**
     * Merges this note into the local table, matching rows on their creation time.
     *
     * @param table - table to sync into
     */
    @SuppressLint("LogNotTimber")
    public void syncFromOnline(String table) {
        SQLiteDatabase writableDatabase = LiteratureDatabase.getInstance().getWritableDb();
        SQLiteDatabase readableDatabase = LiteratureDatabase.getInstance().getReadableDb();

        if (writableDatabase == null) return;

        // The local row with the same first_created, if one exists, decides whether the server
        // copy updates it, deletes it or is inserted.
        Cursor cursor = readableDatabase.rawQuery("select * from " + table + " where first_created=" + this.firstCreated, null);

        ContentValues cv = new ContentValues();
        cv.put("line_id", this.lineId);
        cv.put("description", this.description);
        cv.put("first_created", this.firstCreated);
        cv.put("last_edited", this.lastEdited);
        cv.put("highlight_color_id", this.colorId);
        // The server copy is written as already synced, and its deleted flag is stored as 0 or 1.
        cv.put("updated_online", 1);
        cv.put("is_deleted", ReaderUtils.booleanToInt(this.deleted));

        if (cursor.moveToFirst()) {
            Note offlineNote = new Note().fromCursor(cursor);

            // The server copy replaces the local row only when it is strictly newer. With a local
            // value of 100 and a server value of 120 the row is updated; with equal values the
            // local row stays.
            if (offlineNote.lastEdited < this.lastEdited) {
                writableDatabase.update(table, cv, "first_created = ?", new String[]{String.valueOf(this.firstCreated)});
                ReaderUtils.logDebug("NotesObject", "syncFromOnline: Cursor 2 Updated ");
            }

            //Delete if already marked to be deleted
            if (this.deleted) {
                // A server copy flagged deleted removes the local row whatever the timestamps, so
                // this also undoes the update just above.
                writableDatabase.delete(table, "first_created = ?", new String[]{String.valueOf(this.firstCreated)});
                ReaderUtils.logDebug("NotesObject", "syncFromOnline: Cursor 2 DELETED!!!! ");
            } else
                ReaderUtils.logDebug("NotesObject", "syncFromOnline: No Action ");

        } else {
            // With no local match the server copy is inserted, even when it is flagged deleted,
            // and noteId takes the new row id.
            this.noteId = (int) writableDatabase.insert(table, null, cv);
            ReaderUtils.logDebug("NotesObject", "syncFromOnline: Cursor 2 Inserted ");
        }

        cursor.close();
        writableDatabase.close();
        readableDatabase.close();
    }

    /**
     * Posts this note when an account id is set and the user is premium. A success reply marks the
     * row synced; network errors are dropped, which leaves the row pending for getUnsynced.
     */
    public void syncOnline(Context context, String table) {

        if (ReaderUtils.getAccountId(context) > 0 && ReaderUtils.isPremiumUser(context)) {

            final String url = "https://sync.example/reader/android/1/notes.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> onUpdateResponse(table, context, response), Note::ignoreSyncError) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("account_id", String.valueOf(ReaderUtils.getAccountId(context)));
                    params.put("line_id", String.valueOf(lineId));
                    params.put("first_created", String.valueOf(firstCreated));
                    params.put("last_edited", String.valueOf(lastEdited));
                    params.put("highlight_color_id", String.valueOf(colorId));
                    // noteId is sent as offline_id, the id of the row on this device.
                    params.put("offline_id", String.valueOf(noteId));
                    params.put("description", String.valueOf(description));
                    params.put("tablename", table);
                    params.put("serversecret", "YOUR_SERVER_SECRET");

                    // Log the parameters without the server secret
                    Map<String, String> loggedParams = new HashMap<>(params);
                    loggedParams.remove("serversecret");
                    ReaderUtils.logDebug("NotesObject", loggedParams.toString());

                    return params;
                }
            };

            RequestQueueManager.getInstance(context).addRequest(stringRequest);
        }
    }

    private static void ignoreSyncError(VolleyError error) {
        //This takes away the volley errors, like 404 not found and network timeouts
    }

    private static void ignoreDeleteError(VolleyError error) {
        //This takes away the volley errors, like 404 not found and network timeouts
    }
}
