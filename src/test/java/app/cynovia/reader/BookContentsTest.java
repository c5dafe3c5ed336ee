/*
 * Checks the book contents screen through the ReadTab helper: the chapter list, the notes,
 * bookmarks and upgrade buttons, and search, each leading into the reader with the right
 * arguments. Every test launches the tab with t.launch() and reads the current destination and its
 * arguments with t.at() and t.arg().
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.extras.ReaderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookContentsTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own ReadTab.
     */
    private final ReadTab t = new ReadTab();

    @Test
    public void aChapterRowOpensTheReaderAndWhenAnAdIsDueItOpensAfterTheAd() throws InterruptedException {
        t.launch();
        RecyclerView rows = t.view(R.id.rvListItems);
        // The list has 16 rows. Row 2 opens chapter id 3 and row 3 opens chapter id 4, so list
        // position and chapter id differ by one.
        assertEquals(16, rows.getAdapter().getItemCount());
        TextView title = ReadTab.rowView(rows, 2).findViewById(R.id.tvChapterName);
        assertEquals("A First Account", title.getText().toString());
        t.chapter(2);
        assertEquals(R.id.readerFragment, t.at());
        assertEquals(3, t.arg("chapter_id"));
        assertEquals("A First Account", t.text(R.id.textViewTitleToolBarLight));

        t.back();
        Thread.sleep(300); // as in ReadTab.chapter
        // Four literature views already counted makes this tap show an ad first, so the reader
        // opens only after the 500 ms idle below.
        ReaderUtils.saveIntPref(t.context, "timeShownLiterature_cynovia.app", 4);
        t.row(3);
        assertEquals(R.id.bookContents, t.at());
        ReadTab.idle(500);
        assertEquals(R.id.readerFragment, t.at());
        assertEquals(4, t.arg("chapter_id"));
    }

    @Test
    public void theButtonsSayWhenThereAreNoNotesOrBookmarksAndTheBannerOpensTheOffer() {
        t.launch().click(R.id.buttonNotes);
        assertEquals("No notes to display!", ShadowToast.getTextOfLatestToast());
        t.click(R.id.buttonBookMarks);
        assertEquals("No bookmarks to display!", ShadowToast.getTextOfLatestToast());
        t.click(R.id.layoutUpgrade);
        assertEquals(FreeTrial.class.getName(), shadowOf(t.main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsTheMatchesAndOpensTheReaderAtTheFlashedLine() {
        t.launch().click(R.id.buttonSearch);
        assertEquals(View.GONE, t.view(R.id.llHeader).getVisibility());
        EditText box = t.view(R.id.editTextSearch);
        box.setText("ac");
        assertEquals(View.GONE, t.view(R.id.tvMatchesCount).getVisibility());
        // Two letters are not enough to search: no count is shown and no adapter is set yet.
        assertNull(((RecyclerView) t.view(R.id.rvListItems)).getAdapter());
        box.setText("12");
        assertEquals("0 matches", t.text(R.id.tvMatchesCount));
        box.setText("ACCOUNT");
        // Matching ignores case: "ACCOUNT" finds 4 matches.
        assertEquals("4 matches", t.text(R.id.tvMatchesCount));

        t.click(R.id.buttonCancel);
        assertEquals("", box.getText().toString());
        assertEquals(View.VISIBLE, t.view(R.id.llHeader).getVisibility());
        assertEquals(View.GONE, t.view(R.id.rlSearch).getVisibility());

        t.click(R.id.buttonSearch);
        box.setText("this account");
        t.row(1);
        assertEquals(209, t.arg("line_id"));
        ReadTab.idle(550);
        assertEquals(Color.parseColor("#E57373"), t.colour("this account have"));
    }
}
