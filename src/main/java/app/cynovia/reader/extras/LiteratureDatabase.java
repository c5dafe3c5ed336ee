/*
 * Reads chapters, text lines, highlight colours and search results from a SQLite file named
 * literature.db through one process-wide instance. init must run first: it creates the static open
 * helper that every query reaches through getReadableDb. Without it getReadableDb reports the
 * NullPointerException to Crashlytics and returns null, and the query methods then return null.
 * The exception is getLines, which builds the helper from its own context argument. Line queries
 * add a note count that leaves out deleted notes and a highlight colour id that falls back to 0,
 * and each row becomes a BookLine through fromCursor.
 */
package app.cynovia.reader.extras;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.cynovia.data.BookLine;
import app.cynovia.data.ChapterRef;
import app.cynovia.data.HighlightColor;

public class LiteratureDatabase {
    private static SQLiteOpenHelper _openHelper;
    @SuppressLint("StaticFieldLeak")
    private static LiteratureDatabase _instance;
    Context context;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LiteratureDatabase getInstance () {
        if (_instance == null)
            _instance = new LiteratureDatabase();

        return _instance;
    }

    @SuppressLint("Range")
    public ChapterRef getChapter(int id) {
        SQLiteDatabase db = LiteratureDatabase.getInstance().getReadableDb();

        // Returns null both when the database is unavailable and when no chapter has this id.
        ChapterRef chapter = null;

        if (db == null)
            return null;

        Cursor cursor = db.rawQuery("select * from chapters where id =" + id, null);

        if (cursor.moveToFirst()) {

            chapter = new ChapterRef();
            chapter.chapterId = id;
            // The description column holds the chapter's title.
            chapter.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
            chapter.title = cursor.getString(cursor.getColumnIndex("description"));
            chapter.shortDescription = cursor.getString(cursor.getColumnIndex("short_description"));
        }
        cursor.close();
        return chapter;
    }

    public List<HighlightColor> getHighlightColors() {
        List<HighlightColor> colors = new ArrayList<>();
        SQLiteDatabase db = LiteratureDatabase.getInstance().getReadableDb();

        if (db == null)
            return null;

        // Columns are read by position, so column 0 must stay the id and column 1 the name; an
        // empty table gives an empty list, not null.
        Cursor cursor = db.rawQuery("select * from highlight_colors ORDER BY id", null);

        while (cursor.moveToNext()) {
            HighlightColor color = new HighlightColor();
            color.colorId = cursor.getInt(0);
            color.colorName = cursor.getString(1);
            colors.add(color);
        }
        cursor.close();

        return colors;
    }

    public List<BookLine> getLines(int chapterId, int startId, int endId, Context context) {
        List<BookLine> lines = new ArrayList<>();

        // Recovers when init was skipped: the helper is built from the given context, and an
        // IllegalStateException with no message is recorded so the missed init shows up in crash
        // reports.
        if (_openHelper == null) {
            _openHelper = new LiteratureDbHelper(context);
            FirebaseCrashlytics.getInstance().log("_openHelper null resolved");
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException());
        }

        SQLiteDatabase db = LiteratureDatabase.getInstance().getReadableDb();

        if (db == null)
            return null;

        String sql = "select *, (select count(*) from notes where notes.line_id=linesdb.id and is_deleted != 1) as notes, COALESCE((select highlight_color_id from highlights where highlights.line_id = linesdb.id and highlights.is_deleted != 1), 0) as highlight_color_id from linesdb where linesdb.chapter_id =" + chapterId;

        // Bounds below 1 are left out; for example, chapterId 5, startId 0 and endId 40 add only "
        // and id <= 40", keeping chapter 5's lines with id up to 40.
        if (startId >= 1)
            sql += " and id >= " + startId;
        if (endId >= 1)
            sql += " and id <= " + endId;


        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            BookLine line = new BookLine();
            line = line.fromCursor(cursor, db);
            lines.add(line);
        }
        cursor.close();

        return lines;
    }

    public List<BookLine> searchLines(String phrase, boolean isEntire) {

        // Doubling single quotes keeps the phrase inside the quoted LIKE literal: Tom's becomes
        // Tom''s.
        phrase = phrase.replace("'", "''");
        List<BookLine> lines = new ArrayList<>();
        SQLiteDatabase db = LiteratureDatabase.getInstance().getReadableDb();

        if (db == null)
            return null;

        // As in getLines, the note count leaves out deleted notes.
        String sql = "select *, (select count(*) from notes where notes.line_id=linesdb.id and is_deleted != 1) as notes, COALESCE((select highlight_color_id from highlights where highlights.line_id = linesdb.id and highlights.is_deleted != 1), 0) as highlight_color_id from linesdb where is_html != 1 and lower(linesdb.description) like '%" + phrase + "%'";

        // Entire mode matches on page_id instead of the line text and groups by page, giving one
        // row per matching page, ordered by id descending.
        if (isEntire){
            sql = "select *, (select count(*) from notes where notes.line_id=linesdb.id and is_deleted != 1) as notes, COALESCE((select highlight_color_id from highlights where highlights.line_id = linesdb.id and highlights.is_deleted != 1 limit 1), 0) as highlight_color_id from linesdb where is_html != 1 and linesdb.page_id like '%" + phrase + "%' group by linesdb.page_id ORDER by linesdb.id desc;";
        }

        ReaderUtils.logDebug("ReadBook", "SQL = " + sql);
        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            BookLine line = new BookLine();
            line = line.fromCursor(cursor, db);
            lines.add(line);
        }

        ReaderUtils.logDebug("ReadBook", "SQL = " + lines.size());
        cursor.close();

        return lines;
    }

    public String getHighlightColorName(int colorId) {
        SQLiteDatabase db = LiteratureDatabase.getInstance().getReadableDb();

        if (db == null)
            return null;

        Cursor cursor = db.rawQuery("select * from highlight_colors where id=" + colorId, null);
        // Returns an empty string when the id has no row, but null when the database is
        // unavailable.
        String colorName = "";

        if (cursor.moveToFirst()) {
            colorName = cursor.getString(1);
        }
        cursor.close();

        return colorName;
    }

    public BookLine getLine(int line_id) {
        BookLine line = new BookLine();
        SQLiteDatabase db = LiteratureDatabase.getInstance().getReadableDb();

        if (db == null)
            return null;

        String sql = "select *, (select count(*) from notes where notes.line_id=linesdb.id and is_deleted != 1) as notes, COALESCE((select highlight_color_id from highlights where highlights.line_id = linesdb.id and highlights.is_deleted != 1), 0) as highlight_color_id from linesdb where linesdb.id =" + line_id;

        Cursor cursor = db.rawQuery(sql, null);

        // Returns null when no line has this id, closing the cursor before the early return.
        if (cursor.moveToFirst()) {
            line = line.fromCursor(cursor, db);
        } else{
            cursor.close();
            return null;
        }
        cursor.close();
        return line;
    }

    /**
     * onCreate creates no tables, so every table these queries read must already be present in the
     * file; onUpgrade accepts old versions 1 to 3 unchanged and throws for any other.
     */
    static class LiteratureDbHelper extends SQLiteOpenHelper {

        LiteratureDbHelper(Context applicationContext) {
            super(applicationContext, "literature.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3) {
                return;
            } throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * Only a NullPointerException, as raised when init has not set the helper, is caught; other
     * failures to open propagate to the caller.
     */
    public SQLiteDatabase getReadableDb(){
        try{
            return _openHelper.getReadableDatabase();
        } catch (NullPointerException exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        }
    }
    public SQLiteDatabase getWritableDb() {
        try{
            return _openHelper.getWritableDatabase();
        } catch (NullPointerException exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        }
    }

    private LiteratureDatabase() {}

    /**
     * Replaces the static helper on each call; the query methods use whichever helper was set
     * last.
     */
    public void init (Context context) {
        this.context = context;
        _openHelper = new LiteratureDbHelper(context);
    }
}
