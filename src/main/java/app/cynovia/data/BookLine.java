/*
 * Models one line of book text read from the local literature database, with its layout flags,
 * highlight color and note count. fromCursor builds a new instance from a lines row, finds the
 * highlight color name with a second query on the database it is given, and adjusts the display
 * text. The chapter getters query the chapters table by chapterId on every call, so chapterId must
 * be set before they are used.
 */
package app.cynovia.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

public class BookLine {

    public int lineId;
    public int chapterId;
    public String pageId;
    public int noteCount;
    public String text;
    public String italics;
    public int colorId;
    public String colorName;
    public int textStyle;
    public boolean newParagraph;
    public boolean newPage;
    public int alignment;
    public boolean html;
    public boolean newLine;
    public boolean footer;
    public boolean connectedToNext;
    public boolean connectedToPrevious;
    public int lineIndex;
    public int pageNumber;
    public int startPos;
    public int endPos;

    /**
     * Returns the description of the chapters row matching this line's chapterId, or an empty
     * string when no row matches; the cursor is closed before returning.
     */
    public String getChapterDescription() {

        String chapterDescription = "";

        Cursor cursor = LiteratureDatabase.getInstance().getWritableDb().rawQuery("select * from chapters where id="
                + this.chapterId, null);

        if (cursor.moveToFirst())
            chapterDescription = cursor.getString(cursor.getColumnIndex("description"));
        cursor.close();

        return chapterDescription;

    }

    /**
     * Builds a display title from the chapter row. With a non-empty short_description of 3 and a
     * description of Arrival, the result is "Chapter 3: Arrival"; with an empty short description
     * it is the description alone. When no chapter row matches, the result is an empty string.
     */
    public String getChapterTitle() {

        String chapterDescription = "";

        Cursor cursor = LiteratureDatabase.getInstance().getWritableDb().rawQuery("select * from chapters where id="
                + this.chapterId, null);

        if (cursor.moveToFirst()) {

            chapterDescription = cursor.getString(cursor.getColumnIndex("description"));

            String shortDescription = cursor.getString(cursor.getColumnIndex("short_description"));

            if (StringUtils.isNotEmpty(shortDescription)) {

                chapterDescription = "Chapter " + shortDescription + ": " + chapterDescription;

            }

        }
        cursor.close();

        return chapterDescription;

    }

    /**
     * Reads the cursor's current row into a new BookLine and leaves this instance unchanged. The
     * cursor must already sit on a row that has every column read below, and db is used only for
     * the color lookup.
     */
    public BookLine fromCursor(Cursor cursor, SQLiteDatabase db) {
        BookLine bookLine = new BookLine();

        bookLine.lineId = cursor.getInt(cursor.getColumnIndex("id"));
        bookLine.noteCount = cursor.getInt(cursor.getColumnIndex("notes"));
        bookLine.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
        bookLine.pageId = cursor.getString(cursor.getColumnIndex("page_id"));
        bookLine.colorId = cursor.getInt(cursor.getColumnIndex("highlight_color_id"));
        bookLine.alignment = cursor.getInt(cursor.getColumnIndex("alignment"));
        ReaderUtils.logDebug("LinesObject ", "Notes = " + bookLine.noteCount);

        bookLine.text = cursor.getString(cursor.getColumnIndex("description"));
        bookLine.italics = cursor.getString(cursor.getColumnIndex("in_line_italics"));

        //Lookup the color name
        if (bookLine.colorId > 0) {

            // A color id of 0 or less means no highlight, so the lookup is skipped and colorName
            // stays null. Otherwise the name is taken from the second column of the matching
            // highlight_colors row, and it also stays null when no row matches.
            Cursor colorCursor = db.rawQuery("select * from highlight_colors where id=" + bookLine.colorId, null);
            if (colorCursor.moveToFirst())
                bookLine.colorName = colorCursor.getString(1);

            colorCursor.close();
        }

        bookLine.textStyle = cursor.getInt(cursor.getColumnIndex("text_style"));
        // The flag columns are stored as integers and turned into booleans through
        // ReaderUtils.isOne.
        bookLine.newParagraph = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_new_paragraph")));
        bookLine.newPage = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_new_page")));
        bookLine.html = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_html")));
        bookLine.newLine = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_new_line")));
        bookLine.connectedToNext = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_connected_to_next_item")));
        bookLine.footer = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_footer")));
        bookLine.connectedToPrevious = ReaderUtils.isOne(cursor.getInt(cursor.getColumnIndex("is_connected_to_previous_item")));

        // A line with at least one note gets a fixed marker and a space in front of its text. This
        // runs before the leading-space step, so the marker ends up after any leading space.
        if (bookLine.noteCount > 0)
            bookLine.text = "\uD83D\uDDD2\uFE0F " + bookLine.text;

        // A line that starts neither a page nor a paragraph continues the text before it, so one
        // space is put in front to separate them. A continuing line with a note therefore reads: a
        // space, the marker, a space, then the text.
        if (!bookLine.newPage && !bookLine.newParagraph)
            bookLine.text = " " + bookLine.text;

        return bookLine;
    }
}
