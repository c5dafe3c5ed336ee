/*
 * Stores an audio catalogue of albums and tracks, plus a favourites list, in a SQLite file named
 * main.db that TrackDbHelper creates on first open. Write methods open a writable database, run
 * one statement and close it. Read methods that return a String, number or flag close their
 * cursor, while getOfflineTracks, getTrack, getTracksByFilter and getAlbum hand an open Cursor to
 * the caller, who must close it. Album ids 0, -1, -2 and -3 select all tracks, favourites, the 25
 * most played and the 25 most recently played, and getTracksByFilter and getTrackCount must keep
 * the same meaning for them.
 */
package app.cynovia.reader.extras;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackDatabase {
    private final SQLiteOpenHelper helper;

    public TrackDatabase(Context context) {
        helper = new TrackDbHelper(context);
    }

    /**
     * favourites has no unique constraint on trackid, so adding the same id twice stores two rows;
     * isFavourite and removeFavourite still treat them as one favourite.
     */
    public void addFavourite (int id) {
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null)
            return;

        ContentValues cv = new ContentValues();
        cv.put("trackid", id);
        db.insert("favourites",null, cv);
        db.close();
    }

    public void removeFavourite (int id) {
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null)
            return;

        //if there is no record to be deleted, nothing happens.
        db.delete("favourites", "trackid = ?", new String[]{ String.valueOf(id)});
        db.close();
    }

    public String getAlbumTitle(int albumId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        ReaderUtils.logDebug("SimpleDatabaseHelper", "getAlbumTitle: " + albumId);

        if (db == null)
            return null;

        // Reads column 1 of albums, which the schema in TrackDbHelper makes the title; returns an
        // empty string when the id has no row.
        Cursor cursor = db.rawQuery("select * from albums WHERE id =" + albumId, null);
        String albumTitle = "";
        if (cursor.moveToFirst()) {
            albumTitle = cursor.getString(1);
        }

        cursor.close();
        return albumTitle;
    }

    public String getAlbumVariable(int albumId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return null;

        Cursor mCursor = db.rawQuery("select id, variable from albums WHERE id =" + albumId, null);
        String variable = "";
        if (mCursor.moveToFirst()) {
            variable = mCursor.getString(1);
        }

        mCursor.close();
        return variable;
    }

    public Cursor getOfflineTracks(){
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return null;

        // Only offline = 1 matches; tracks set to 2 by markDownloaded are not returned.
        return db.rawQuery("select * from tracks WHERE offline = 1", null);
    }

    /**
     * Moves to the next higher id and wraps from the highest to the lowest: with ids 1 to 10,
     * trackId 4 gives 5 and trackId 10 gives 1.
     */
    public int getPreviousTrackId(int trackId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return 0;

        //first fetch the track with the next highest id.
        Cursor mCursor = db.rawQuery("select * from tracks WHERE id >" + trackId + " ORDER BY id LIMIT 1", null);

        //if we're at the end of the list return the first id.
        if (!mCursor.moveToFirst()) {
            mCursor.close();
            mCursor = db.rawQuery("select * from tracks ORDER BY id LIMIT 1", null);
            mCursor.moveToFirst();
        }

        // Column 0 of tracks is id, read as a string and parsed back to an int.
        int previousId = Integer.valueOf(mCursor.getString(0));
        mCursor.close();

        return previousId;
    }

    public Cursor getTrack(int trackId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return null;

        return db.rawQuery("select * from tracks WHERE id =" + trackId, null);
    }

    /**
     * Moves to the next lower id and wraps from the lowest to the highest: with ids 1 to 10,
     * trackId 6 gives 5 and trackId 1 gives 10.
     */
    public int getNextTrackId(int trackId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return 0;

        Cursor cursor = db.rawQuery("select * from tracks WHERE id <" + trackId + " ORDER BY id DESC LIMIT 1", new String[]{});

        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM tracks ORDER BY id DESC LIMIT 1", null);
            cursor.moveToFirst();
        }
        int nextId = Integer.valueOf(cursor.getString(0));
        cursor.close();

        return nextId;
    }

    public boolean isRewarded(int trackId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return false;

        boolean isRewarded = false;
        // True when a row with this id has rewarded = 1; an unknown id gives false.
        Cursor cursor = db.rawQuery("select * from tracks WHERE rewarded = 1 and id =" + trackId, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isRewarded = true;
            }
            cursor.close();
        }
        return isRewarded;
    }

    public Cursor getTracksByFilter(int albumId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return null;

        // Selects by album id: 0 gives all tracks by id, -1 favourites by id, -2 the top 25 by
        // play_count, -3 the 25 latest by last_played, and any other value that album's tracks by
        // id. Tracks never played are left out of -2 and -3 by the > 0 filters.
        if (albumId == 0)
          return db.rawQuery("select * from tracks  ORDER BY id ", null);

        else if (albumId == -1)
            return db.rawQuery("select * from tracks WHERE id IN (select trackid from favourites)ORDER BY id ", null);

        else if (albumId == -2)
            return db.rawQuery("select * from tracks WHERE play_count> 0 ORDER BY play_count DESC LIMIT 25", null);

        else if (albumId == -3)
            return db.rawQuery("select * from tracks WHERE last_played> 0 ORDER BY last_played DESC LIMIT 25", null);

        return db.rawQuery("select * from tracks WHERE album_id =" + albumId + " ORDER BY id ", null);

    }

    //get count for whatever is queried
    public int getTrackCount(int albumId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return 0;

        // Create a counter variable
        int result = 0;

        // Used for real album ids. The special selectors below replace it, so it is closed for them.
        Cursor c = db.rawQuery("select count(*) from tracks  WHERE album_id = " + albumId , null);
        if (albumId >= -3 && albumId <= 0) c.close();

        //query all tracks
        if (albumId == 0)
            c = db.rawQuery("SELECT count(*) as Total FROM tracks", null);

        //query favourites
        else if (albumId == -1)
            c = db.rawQuery("SELECT count(*) as Total FROM tracks WHERE id IN (select trackid from favourites)", null);

        else if (albumId == -2) //latest play counts
            c = db.rawQuery("select count(*) as Total from tracks WHERE play_count> 0 ORDER BY play_count DESC LIMIT 25", null);

        else if (albumId == -3) //latest played
            c = db.rawQuery("select count(*) as Total from tracks WHERE last_played> 0 ORDER BY last_played DESC LIMIT 25", null);

        if (c.moveToNext()) {
            result = c.getInt(0);

            // count(*) returns a single row holding the full count, since LIMIT caps result rows
            // rather than counted tracks; 40 played tracks read as 40 and are clipped to 25 to
            // match getTracksByFilter.
            if (albumId == -2 || albumId == -3) {
                //Due to the LIMIT set in the query we need to max out the result to 25
                if (result > 25)
                    result = 25;
            }

        }
        c.close();

        return result;
    }

    public Cursor getAlbum(int albumId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return null;

        // Columns come back as id, variable, title in that order, unlike select * on albums, which
        // puts title at index 1.
        return db.rawQuery("select id, variable, title from albums WHERE id =" + albumId, null);
    }

    public String getTrackAlbumVariable(int trackId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return null;

        // Joins through tracks.album_id; when the track is missing or has no matching album, the
        // initial fallback string is returned rather than null or an empty string.
        Cursor cursor = db.rawQuery("select variable from albums INNER join tracks ON albums.id = tracks.album_id WHERE tracks.id= " + trackId, null);
        String variable = "FUCK";
        if (cursor.moveToFirst()) {
            variable = cursor.getString(0);
        }
        cursor.close();

        return variable;
    }

    /**
     * Returns a boxed Boolean that is null when the database is unavailable, so callers that unbox
     * it must check for null first.
     */
    public Boolean isFavourite(int trackId) {
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null)
            return null;

        Cursor cursor = db.rawQuery("select * from favourites WHERE trackid =" + trackId, null);
        boolean isFavorite = cursor.moveToFirst();
        cursor.close();

        return isFavorite;
    }

    /**
     * Sets offline for every track of the album; the value is stored as given, and
     * getOfflineTracks matches only 1.
     */
    public void markOffline(int albumId, int isOffline) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ReaderUtils.logDebug("SimpleDatabaseHelper", "markOffline: attempting");

        if (db == null)
            return;

        db.execSQL("update tracks set offline = " + isOffline + " where album_id=" + albumId);
        ReaderUtils.logDebug("SimpleDatabaseHelper", "markOffline: done");

        db.close();
    }

    public void markDownloaded(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null)
            return;

        db.execSQL("update tracks set offline = 2 where id=" + id);

        db.close();
    }

    public void updateLastPlayed(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null)
            return;

        // Stores epoch milliseconds, which the -3 selector sorts on, newest first.
        db.execSQL("update tracks set last_played = "+ System.currentTimeMillis() +" where id = " + id);
        db.close();
    }

    public void incrementPlayCount(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null)
            return;

        // SQLite adds one to the stored value, with no read into Java first; play_count starts at
        // 0 by default, and the -2 selector sorts on it.
        db.execSQL("update tracks set play_count = play_count + 1 where id = " + id);
        db.close();
    }

    public void incrementPlayTime(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null)
            return;

        db.execSQL("update tracks set play_time = play_time + 1 where id = " + id);
        db.close();
    }

    class TrackDbHelper extends SQLiteOpenHelper {

        TrackDbHelper(Context applicationContext) {
            super(applicationContext, "main.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Index-based reads rely on this column order: albums puts title at 1 and variable at
            // 2, and tracks puts id at 0.
            db.execSQL("create table albums (id Integer primary key, title text, variable text, total_length int, total_count int, priority int)");
            db.execSQL("create table favourites (id Integer primary key, trackid Integer)");
            db.execSQL("create table tracks (id Integer primary key, album_id Integer, title text, file_name text, file_length Integer, file_size text, play_count Integer DEFAULT 0, last_played Integer DEFAULT 0, play_time Integer DEFAULT 0,favourite Integer DEFAULT 0, rewarded Integer DEFAULT 0, offline Integer DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            // Old versions 1 to 3 pass with no schema change; any other version throws.
            if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3) {
                return;
            } throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }
}
