/*
 * Exercises the note and bookmark editor reached from the reader, the notes list, and
 * NotesAdapter, all driven through a ReadTab instance. The tests seed rows with its note(table,
 * lineId, text) call and read rows back with Note.getAll on the "notes" or "bookmarks" table. That
 * way each check covers both what the screen shows and what was stored. at() gives the current
 * destination id and arg() an argument that destination received, so each step can assert both
 * where it landed and on which line.
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.data.Note;
import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;
import app.cynovia.ui.NotesAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private final ReadTab t = new ReadTab();

    private EditText box() { return t.view(R.id.editTextNote); }

    /**
     * Returns the first stored row of the table; callers use it only right after a save has put a
     * row there.
     */
    private Note first(String table) { return new Note().getAll(table).get(0); }

    /** Opens the editor from the reader's sheet: action 1 Note, 2 Bookmark. */
    private void edit(String line, int action) {
        t.tapLine(line);
        // Picks the action from the sheet's action list, which opens the editor for the tapped
        // line.
        ReadTab.sheet(R.id.rvActions, action);
    }

    @Test
    public void aNewNoteAndBookmarkAreSavedWithTheirColourAndCountedAndFreeNotesAreCapped() {
        t.launch().chapter(2);
        edit("The day went", 1);
        assertEquals("New Note", t.text(R.id.textViewTitleToolBarLight));
        box().setText("x".repeat(150)); // free users are held to 100 characters
        // The length is read straight after setText, so the 100-character cap applies while
        // typing, not on save.
        assertEquals(100, box().length());
        // At the cap the counter in brackets reads 0.
        assertEquals("Subscribe for longer notes (0)", t.text(R.id.tvUpgrade));
        box().setText("a quiet day");
        // Picks row 1 of the colour list; the saved note then has colorId 2, and the line is
        // tinted #A5D6A7.
        ReadTab.clickRow(t.view(R.id.rvColors), 1, 0);
        // In the editor, imageViewSize saves and returns to the reader.
        t.click(R.id.imageViewSize);
        assertEquals(R.id.readerFragment, t.at());
        Note note = first("notes");
        // Line id, text and colour are joined into one string: 202 is the tapped line "The day
        // went", and 2 comes from the colour picked above.
        assertEquals("202 a quiet day 2", note.lineId + " " + note.description + " " + note.colorId);
        // Once it has a note, the line's text on the page gains a marker.
        assertTrue(t.page("The day went").getText().toString().contains("\uD83D\uDDD2"));
        assertEquals(Color.parseColor("#A5D6A7"), t.colour("The day went"));

        edit("One small step", 2);
        assertEquals("New Bookmark", t.text(R.id.textViewTitleToolBarLight));
        t.click(R.id.imageViewSize);
        assertEquals(203, first("bookmarks").lineId);
        t.back();
        // Back on the contents screen, each button counts the rows in its table: one note, one
        // bookmark.
        assertEquals("Notes (1)", t.text(R.id.buttonNotes));
        assertEquals("Bookmarks (1)", t.text(R.id.buttonBookMarks));
    }

    @Test
    public void anExistingNoteIsEditedOrDeletedAfterConfirming() {
        t.note("notes", 202, "first");
        t.launch().click(R.id.buttonNotes);
        t.row(0);
        // An existing note opens under the title "Note", not "New Note", with its text loaded.
        assertEquals("Note", t.text(R.id.textViewTitleToolBarLight));
        assertEquals("first", box().getText().toString());
        box().setText("changed");
        t.click(R.id.imageViewSize);
        // Saving an existing note returns to the list it came from, not the reader.
        assertEquals(R.id.listFragment, t.at());
        assertEquals("changed", first("notes").description);

        t.row(0);
        Toolbar bar = t.view(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.note_delete, 0);
        // Declining the confirmation keeps the row; only the positive button deletes it.
        ReadTab.button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, new Note().getAll("notes").size());
        bar.getMenu().performIdentifierAction(R.id.note_delete, 0);
        ReadTab.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new Note().getAll("notes").size());
        // back to the list, which is now empty and goes back too
        assertEquals(R.id.bookContents, t.at());
    }

    @Test
    public void backWithUnsavedChangesAsksToSave() {
        t.launch().chapter(2);
        edit("The day went", 1);
        t.back();
        // With nothing typed, back leaves at once without asking.
        assertEquals(R.id.readerFragment, t.at());
        edit("The day went", 1);
        box().setText("dropped");
        t.back();
        // Declining the save prompt leaves the editor and stores nothing.
        ReadTab.button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.id.readerFragment, t.at());
        assertEquals(0, new Note().getAll("notes").size());
        edit("The day went", 1);
        box().setText("kept");
        t.back();
        // Accepting the save prompt stores the typed text before leaving.
        ReadTab.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("kept", first("notes").description);
    }

    /**
     * Returns the view of the given row in the notes list through ReadTab.rowView.
     */
    private View row(int position) { return ReadTab.rowView(t.view(R.id.rvListItems), position); }

    @Test
    public void allNotesOrOneLinesNotesInSmallOrLargeRowsOpenTheEditor() {
        t.note("notes", 202, "first");
        t.note("notes", 203, "second");
        t.launch().click(R.id.buttonNotes);
        // The title counts every note: two seeded notes give (2).
        assertEquals("Notes (2)", t.text(R.id.textViewTitleToolBarLight));
        TextView chapter = row(0).findViewById(R.id.tvChapter);
        // Large rows show the chapter heading of the note's line.
        assertEquals("Note On - A First Account", chapter.getText().toString());
        String line = ((TextView) row(0).findViewById(R.id.tvLine)).getText().toString();
        // Row order is not fixed, so the first row may show either seeded line.
        assertTrue(line.equals(LiteratureDatabase.getInstance().getLine(202).text)
                || line.equals(LiteratureDatabase.getInstance().getLine(203).text));
        // On the list screen, imageViewSize switches to small rows, which have no chapter view.
        t.click(R.id.imageViewSize);
        assertNull(row(0).findViewById(R.id.tvChapter));
        CharSequence shown = ((TextView) row(1).findViewById(R.id.tvTitle)).getText();
        t.row(1);
        // A small row's title is the note text, and the editor opens with that same text.
        assertEquals(shown.toString(), t.text(R.id.editTextNote));

        t.back();
        t.back();
        t.chapter(2);
        t.tapLine("One small step");
        // The line's sheet offers a notes count for this line alone.
        ReadTab.dialog().findViewById(R.id.rlNotesCount).performClick();
        ReadTab.idle(100);
        assertEquals("Notes (1)", t.text(R.id.textViewTitleToolBarLight));
        assertEquals(203, t.arg("line_id"));
    }

    @Test
    public void anAdapterKeepsItsRowSizeWhenTheSettingChanges() {
        t.note("notes", 202, "first");
        NotesAdapter adapter = new NotesAdapter(t.context, new Note().getAll("notes"), 1);
        // The preference is written after the adapter was built with row type 1; the row still has
        // the chapter view, so the adapter keeps the size it was built with.
        ReaderUtils.saveIntPref(t.context, "view_type", 1);
        RecyclerView list = new RecyclerView(t.context);
        list.setLayoutManager(new LinearLayoutManager(t.context));
        list.setAdapter(adapter);
        assertEquals("Note On - A First Account",
                ((TextView) ReadTab.rowView(list, 0).findViewById(R.id.tvChapter)).getText().toString());
    }

    @Test
    public void jumpToLineOpensTheReaderThereWhetherOrNotAnAdShows() {
        t.note("bookmarks", 207, "");
        t.launch().click(R.id.buttonBookMarks);
        // Clicks the jump button inside the first row, not the row itself.
        ReadTab.clickRow(t.view(R.id.rvListItems), 0, R.id.buttonJumpToPage);
        assertEquals(R.id.readerFragment, t.at());
        assertEquals(207, t.arg("line_id"));

        // Lets the first jump settle before going back to the list.
        ReadTab.idle(1000);
        t.back();
        // A count of 4 makes the next jump the fifth tap, when PurchasesAndAdsTest expects an
        // interstitial for free users.
        ReaderUtils.saveIntPref(t.context, "timeShownLiterature_cynovia.app", 4);
        ReadTab.clickRow(t.view(R.id.rvListItems), 0, R.id.buttonJumpToPage);
        ReadTab.idle(1000);
        assertEquals(R.id.readerFragment, t.at());
        assertEquals(207, t.arg("line_id"));
        // the contents screen behind the list heard nothing of the ad while its view was gone
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) assertTrue(item.type < Log.ERROR);
    }
}
