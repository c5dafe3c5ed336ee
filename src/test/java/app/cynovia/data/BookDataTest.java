/*
 * Runs the book database queries under Robolectric against the content the app installs. The tests
 * cover chapter line ranges, single lines and their flags, search, chapters and highlight colours.
 * They also cover notes, bookmarks and highlights, which are kept with sync and delete marks. Each
 * test starts from AppState.fresh with requests aimed at a closed port, so nothing comes from a
 * server, and then launches First as an app start would.
 */
package app.cynovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.AppState;
import app.cynovia.reader.First;
import app.cynovia.reader.extras.LiteratureDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LiteratureDatabase book = LiteratureDatabase.getInstance();

    @Before
    public void install() {
        AppState.fresh(context, AppState.CLOSED_PORT);
        Robolectric.buildActivity(First.class).setup();
    }

    /**
     * Collects line ids in query order, so one assert can compare a whole result.
     */
    private static List<Integer> ids(List<BookLine> lines) {
        List<Integer> ids = new ArrayList<>();
        for (BookLine line : lines) ids.add(line.lineId);
        return ids;
    }

    /**
     * Builds an unsaved Note. noteId is set by save, and the tests read it back after saving.
     */
    private Note note(int lineId, String text, int colorId) {
        Note note = new Note();
        note.lineId = lineId;
        note.description = text;
        note.colorId = colorId;
        return note;
    }

    @Test
    public void linesComeByChapterAndBoundsWithNotesAndHighlights() {
        // Bounds of 0 and 0 give the whole chapter, which holds ten lines.
        assertEquals(10, book.getLines(3, 0, 0, context).size());
        // A lower bound of 0 with an upper bound of 1545 stops at that line. The ids go up in
        // uneven steps, so the bounds are ids, not counts.
        assertEquals(List.of(1500, 1510, 1520, 1530, 1545), ids(book.getLines(9, 0, 1545, context)));
        assertEquals(List.of(2088, 2095, 2104), ids(book.getLines(10, 2088, 2104, context)));

        Note note = note(202, "Worth keeping", 2);
        note.save(context, "notes");
        // After the save the note shows on the line in four ways: a count, a marker put before the
        // text, the note's colour id and that colour's stored name.
        BookLine noted = book.getLines(3, 202, 202, context).get(0);
        assertEquals(1, noted.noteCount);
        assertEquals(" \uD83D\uDDD2\uFE0F The day went on as many others had.", noted.text);
        assertEquals(2, noted.colorId);
        assertEquals("A5D6A7", noted.colorName);

        // A deleted note leaves no mark, wherever the line is read.
        note.delete("notes", context, true);
        // getLines, getLine and searchLines are each checked, because the mark must be gone from
        // every read.
        assertEquals(0, book.getLines(3, 202, 202, context).get(0).noteCount);
        assertEquals(0, book.getLine(202).noteCount);
        assertEquals(" The day went on as many others had.", book.searchLines("as many others", false).get(0).text);
    }

    @Test
    public void singleLinesSearchChaptersAndColours() {
        // Flags come from the stored lines: style 2 and a paragraph start for id 204, HTML for
        // 205, joining for 206 and 207, and a page break with page id "2" on 207.
        BookLine italic = book.getLine(204);
        assertEquals(2, italic.textStyle);
        assertTrue(italic.newParagraph);
        assertTrue(book.getLine(205).html);
        assertTrue(book.getLine(206).connectedToNext);
        BookLine page = book.getLine(207);
        assertTrue(page.connectedToPrevious && page.newPage);
        assertEquals("2", page.pageId);
        // An unknown id gives null rather than throwing.
        assertNull(book.getLine(99999));

        List<BookLine> found = book.searchLines("ordinary morning", false);
        assertEquals(List.of(201), ids(found));
        assertEquals("far too easily", found.get(0).italics);
        assertEquals(0, book.searchLines("Three things", false).size()); // HTML lines are not searched
        // Entire mode finds pages by their id, one line a page.
        List<String> pages = new ArrayList<>();
        // Passing true switches to page mode, where the query is matched within page ids: every id
        // returned contains "2", and none appears twice.
        for (BookLine line : book.searchLines("2", true)) pages.add(line.pageId);
        assertTrue(pages.contains("2"));
        assertEquals(pages.size(), new java.util.HashSet<>(pages).size());
        for (String pageId : pages) assertTrue(pageId.contains("2"));

        ChapterRef chapter = book.getChapter(3);
        assertEquals("A First Account", chapter.title);
        // The chapter title joins "Chapter", the short description and the title; the chapter of
        // the line with id 1 gives only its plain title.
        assertEquals("1", chapter.shortDescription);
        assertEquals("Chapter 1: A First Account", page.getChapterTitle());
        assertEquals("Preface", book.getLine(1).getChapterTitle());
        assertEquals("A First Account", page.getChapterDescription());

        // There are six colours, the sixth with id 6. An id with no colour gives an empty name,
        // not null.
        assertEquals(6, book.getHighlightColors().size());
        assertEquals(6, book.getHighlightColors().get(5).colorId);
        assertEquals("90CAF9", book.getHighlightColorName(3));
        assertEquals("", book.getHighlightColorName(42));
    }

    @Test
    public void notesAndBookmarksAreKeptWithTheirSyncAndDeleteMarks() {
        Note first = note(201, "First", 0);
        first.save(context, "notes");
        Note second = note(203, "Second", 0);
        second.save(context, "notes");
        Note mark = note(203, "", 0);
        mark.save(context, "bookmarks");

        second.description = "Second, edited";
        // Saving a note that already has an id updates its row, so the count stays at two.
        second.save(context, "notes");
        assertEquals("Second, edited", new Note().getById(second.noteId, "notes").description);
        assertEquals(2, new Note().getAll("notes").size());
        // Bookmarks are kept under the "bookmarks" table name and counted apart from notes.
        assertEquals(1, new Note().getAll("bookmarks").size());
        // The line with id 203 has a note and a bookmark, yet getForLine returns one entry, with
        // its chapter description filled in.
        assertEquals(1, new Note().getForLine(203).size());
        assertEquals("A First Account", new Note().getForLine(203).get(0).chapterDescription);
        assertEquals(2, new Note().getUnsynced("notes").size());

        second.markSynced(true, "notes");
        assertEquals(1, new Note().getUnsynced("notes").size());
        // Deleting keeps the row with a deleted flag: getAll leaves it out, getDeleted lists it
        // and getById still finds it.
        first.delete("notes", context, true);
        assertEquals(1, new Note().getAll("notes").size());
        assertEquals(first.noteId, new Note().getDeleted("notes").get(0).noteId);
        assertTrue(new Note().getById(first.noteId, "notes").deleted);
    }

    @Test
    public void highlightsAreStoredAndRemovedWithColourZero() {
        Highlight highlight = new Highlight();
        highlight.lineId = 206;
        highlight.colorId = 4;
        highlight.lastEdited = 0L;
        // save(context, true) stores the highlight, colours the line and lists the highlight as
        // unsynced.
        highlight.save(context, true);
        assertEquals(4, book.getLine(206).colorId);
        assertEquals(206, new Highlight().getUnsynced().get(0).lineId);

        // Without updateIfExists a stored highlight stays as it is.
        Highlight other = new Highlight();
        other.lineId = 206;
        other.colorId = 1;
        other.lastEdited = 0L;
        other.save(context, false);
        assertEquals(4, book.getLine(206).colorId);

        // Colour 0 removes the highlight: the line shows no colour, and the highlight moves from
        // the unsynced list to the deleted one.
        highlight.colorId = 0;
        highlight.save(context, true);
        assertEquals(0, book.getLine(206).colorId);
        assertEquals(0, new Highlight().getUnsynced().size());
        assertEquals(206, new Highlight().getDeleted().get(0).lineId);
    }
}
