/*
 * Tests the reader's chapter screen for a free user through ReadTab. It checks how chapter 2's
 * lines are laid out and styled, and how highlighting a line also marks its paired line and stores
 * the colour in the lines database. It also checks how font sizes apply and persist, and how share
 * and copy send the line's text. Each test launches fresh and opens contents row 2. Whenever it
 * checks what was stored rather than what was drawn, it leaves with back and reopens with
 * chapter(2).
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.cynovia.reader.extras.LiteratureDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The colour applied by sheet position 0, which the database keeps as colorId 1.
     */
    private static final int YELLOW = Color.parseColor("#FFF176");
    private final ReadTab t = new ReadTab();

    private int stored(int lineId) {
        // Reads the colour id kept for a line in the database. These tests expect 1 after the
        // first colour and 0 after removal.
        return LiteratureDatabase.getInstance().getLine(lineId).colorId;
    }

    private void fontSize(int button) {
        // Opens the size dialog and presses one of its buttons. In these tests the negative button
        // gives 21, neutral gives 24 and positive gives 18 pixels of text.
        t.click(R.id.imageViewSize);
        ReadTab.button(button);
    }

    @Test
    public void aChapterShowsItsLinesPagesAndMarks() {
        t.launch().chapter(2);
        assertEquals(TextView.TEXT_ALIGNMENT_CENTER, t.page("A First Account").getTextAlignment());
        assertEquals(t.page("It began"), t.page("The day went"));
        assertEquals(Typeface.ITALIC, t.spans("far too easily", StyleSpan.class)[0].getStyle());
        assertEquals(Typeface.ITALIC, t.spans("Looking back", StyleSpan.class)[0].getStyle());
        assertEquals(TextView.TEXT_ALIGNMENT_TEXT_END, t.page("A signed note").getTextAlignment());
        // This line is drawn at 0.8 of the 18 base size: 18 * 0.8 = 14.4.
        assertEquals(18 * 0.8f, t.page("Names in this").getTextSize(), 0.01);
        ViewGroup pages = t.view(R.id.linearLayoutPages);
        // Child 4 is the HTML line rendered in a WebView. Child 6 is the page divider after it,
        // showing pages 1 and 2.
        assertTrue(pages.getChildAt(4) instanceof WebView);
        assertEquals("1 2", divider(6));

        // a page that starts right after the HTML line: each divider names the line before it
        LiteratureDatabase.getInstance().getWritableDb().execSQL("update linesdb set is_new_page = 1, page_id = '2' where id = 206");
        LiteratureDatabase.getInstance().getWritableDb().execSQL("update linesdb set page_id = '3' where id > 206");
        // Back and reopen so the chapter is rebuilt from the updated rows.
        t.back();
        t.chapter(2);
        assertEquals("1 2", divider(5));
        assertEquals("2 3", divider(7));
    }

    private String divider(int child) {
        View divider = ((ViewGroup) t.view(R.id.linearLayoutPages)).getChildAt(child);
        return ((TextView) divider.findViewById(R.id.tvPageNumberTop)).getText() + " "
                + ((TextView) divider.findViewById(R.id.tvPageNumberBottom)).getText();
    }

    @Test
    public void aColourHighlightsTheLineAndItsPairIsStoredAndTheSameColourRemovesIt() {
        t.launch().chapter(2);
        // Tapping a line underlines it and its paired line. The 1500 ms idle lets the bottom sheet
        // come up before its rows are clicked.
        t.tapLine("What happened next");
        assertEquals(1, t.spans("rest of this account", UnderlineSpan.class).length);
        ReadTab.idle(1500);
        ReadTab.sheet(R.id.rvColors, 3);
        // Position 3 is refused for a free user with a toast.
        assertEquals("Please subscribe to unlock more colors", ShadowToast.getTextOfLatestToast());
        ReadTab.sheet(R.id.rvColors, 0);
        assertEquals(YELLOW, t.colour("What happened next"));
        assertEquals(YELLOW, t.colour("rest of this account"));
        // closing the sheet clears the underlines and brings the banner back
        assertEquals(0, t.spans("What happened next", UnderlineSpan.class).length);
        assertEquals(View.VISIBLE, t.view(R.id.adView).getVisibility());
        assertEquals(1, stored(206));
        assertEquals(1, stored(207));

        t.back();
        t.chapter(2);
        assertEquals(YELLOW, t.colour("What happened next"));
        // Tapping the pair instead of the first line and picking the same colour removes the
        // highlight from both lines.
        t.tapLine("rest of this account");
        ReadTab.sheet(R.id.rvColors, 0);
        assertEquals(Color.TRANSPARENT, t.colour("What happened next"));
        assertEquals(0, stored(206) + stored(207));
    }

    @Test
    public void theFontSizesChangeTheTextAndAreKeptWithTheHighlights() {
        t.launch().chapter(2);
        t.tapLine("The day went");
        ReadTab.sheet(R.id.rvColors, 0);
        fontSize(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(21f, t.page("The day went").getTextSize(), 0.01);
        // The highlight survives a size change in the open chapter.
        assertEquals(YELLOW, t.colour("The day went"));
        fontSize(DialogInterface.BUTTON_NEUTRAL);
        t.back();
        t.chapter(2);
        // The neutral button's size is kept when the chapter is reopened.
        assertEquals(24f, t.page("The day went").getTextSize(), 0.01);
        t.tapLine("The day went");
        // Choosing the same colour on a highlighted line clears the highlight before the size goes
        // back to 18.
        ReadTab.sheet(R.id.rvColors, 0);
        fontSize(DialogInterface.BUTTON_POSITIVE);
        assertEquals(18f, t.page("The day went").getTextSize(), 0.01);
        assertEquals(0, t.colour("The day went"));
    }

    @Test
    public void shareAndCopyTakeTheLineWithTheLink() {
        // The expected text is the line with its leading space, then a blank line, then the app
        // link.
        String line = " The day went on as many others had.\n\nhttps://reader.example";
        t.launch().chapter(2);
        t.tapLine("The day went");
        ReadTab.sheet(R.id.rvActions, 0);
        // Action 0 starts a chooser whose wrapped intent carries the text. Action 3 puts the same
        // text on the clipboard.
        Intent chooser = shadowOf(t.main).getNextStartedActivity();
        assertEquals(line, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        t.tapLine("The day went");
        ReadTab.sheet(R.id.rvActions, 3);
        ClipboardManager clip = (ClipboardManager) t.context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(line, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
