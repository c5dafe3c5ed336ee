/*
 * Drives the reader's read tab under Robolectric, acting only through its views, dialogs and
 * navigation. The constructor prepares an onboarded install and runs First. launch then builds
 * MainActivity, and every helper that reaches main, nav() or screen() needs launch to have run
 * first. Each action idles the main looper for a fixed span of virtual time, so posted work has
 * finished before the caller asserts. Lines of text are found by their content, and their spans
 * are read straight from the page views.
 */
package app.cynovia.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import app.AppState;
import app.cynovia.data.Note;
import app.cynovia.reader.extras.ReaderUtils;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The read tab of a fresh, onboarded install (a free user), driven through its own views. */
final class ReadTab {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until launch runs.
     */
    MainActivity main;

    /**
     * The order matters: the state is reset and onboarding is marked complete before First is
     * built, so First starts from an install that has already been through onboarding.
     */
    ReadTab() {
        AppState.fresh(context, AppState.CLOSED_PORT);
        ReaderUtils.saveBooleanPref(context, "isAppOnBoardingComplete", true);
        Robolectric.buildActivity(First.class).setup();
    }

    ReadTab launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return this;
    }

    static void idle(long ms) {
        // Advances the main looper's virtual clock and runs every task that falls due within ms.
        // Real time does not pass, which is why chapter also sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Stores a note or bookmark as the editor does. */
    void note(String table, int lineId, String text) {
        // table names where the note is saved, and lineId ties the note to a line.
        Note n = new Note();
        n.lineId = lineId;
        n.description = text;
        n.save(context, table);
    }

    NavController nav() { return LiteratureTest.nav(main); }

    int at() { return nav().getCurrentDestination().getId(); }

    int arg(String key) { return nav().getCurrentBackStackEntry().getArguments().getInt(key); }

    Fragment screen() { return LiteratureTest.screen(main); }

    <T extends View> T view(int id) { return screen().requireView().findViewById(id); }

    String text(int id) { return ((TextView) view(id)).getText().toString(); }

    void click(int id) {
        view(id).performClick();
        idle(100);
    }

    void back() {
        main.getOnBackPressedDispatcher().onBackPressed();
        idle(300);
    }

    static View rowView(RecyclerView list, int position) {
        // Forces an exact 3000 by 3000 measure and layout so the list binds its view holders.
        // Without a layout pass, findViewHolderForAdapterPosition returns null. A position that
        // falls outside that area still gets no holder and fails with a NullPointerException.
        int size = View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 3000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row, or the row's child view with the given id. */
    static void clickRow(RecyclerView list, int position, int childId) {
        View row = rowView(list, position);
        (childId == 0 ? row : row.findViewById(childId)).performClick();
        idle(100);
    }

    void row(int position) { clickRow(view(R.id.rvListItems), position, 0); }

    /** Taps a contents row; taps within 300 ms (real time) of the last one would be ignored. */
    void chapter(int position) {
        // The sleep spends real time because idling the looper only moves virtual time. The 1000
        // ms idle afterwards lets the chapter screen load.
        try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
        row(position);
        idle(1000);
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static void button(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle(300);
    }

    /** Clicks a row of the reader's bottom sheet: R.id.rvColors or R.id.rvActions. */
    static void sheet(int listId, int position) { clickRow(dialog().findViewById(listId), position, 0); }

    /** The reader's text view holding the given text. */
    TextView page(String text) {
        ViewGroup pages = view(R.id.linearLayoutPages);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View v = pages.getChildAt(i);
            // Only direct children of linearLayoutPages are searched, and the first one that
            // contains the text wins. A miss fails with the text as the message.
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        }
        throw new AssertionError(text);
    }

    <T> T[] spans(String text, Class<T> kind) {
        Spanned s = (Spanned) page(text).getText();
        // The range starts at the text's first occurrence in that view. getSpans therefore returns
        // every span of the given kind that overlaps the line, not only spans that match it
        // exactly.
        int at = s.toString().indexOf(text);
        return s.getSpans(at, at + text.length(), kind);
    }

    void tapLine(String text) {
        // Calls the first clickable span directly, as a tap on it would, and passes the page view.
        spans(text, ClickableSpan.class)[0].onClick(page(text));
        idle(100);
    }

    /** The background the line shows (0 if none). */
    int colour(String text) {
        BackgroundColorSpan[] s = spans(text, BackgroundColorSpan.class);
        // When several background spans overlap, the last one getSpans returns is the one
        // reported.
        return s.length == 0 ? 0 : s[s.length - 1].getBackgroundColor();
    }
}
