/*
 * Exercises the sober-date calculator opened from literature row 2. Picking a date stores its day,
 * month and year as preferences, fills the calculator's labels and changes the text of list rows 1
 * and 2. Each test starts from LiteratureTest's fresh literature tab. openPicker searches every
 * dialog shown for the date picker, because a hint dialog can open on top of it. The second test
 * checks that, once a date exists, row 1 plays a sound and the player is released when playback
 * ends.
 */
package app.cynovia.reader;

import static app.cynovia.reader.LiteratureTest.idle;
import static app.cynovia.reader.LiteratureTest.nav;
import static app.cynovia.reader.LiteratureTest.row;
import static app.cynovia.reader.LiteratureTest.screen;
import static app.cynovia.reader.LiteratureTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import app.cynovia.reader.extras.ReaderUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The sober-date calculator, reached from the literature list, and the list rows it feeds. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set before each test; every screen and dialog is looked up through it.
     */
    private MainActivity main;

    @Before
    public void openTheLiteratureTab() {
        main = LiteratureTest.openTheLiteratureTab(context);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps "change date": returns the date picker it opens; a hint may open over it. */
    private DatePicker openPicker() {
        // Clears the dialog record so only dialogs opened by this tap are searched.
        ShadowDialog.reset();
        screen(main).requireView().findViewById(R.id.buttonChangeDate).performClick();
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The isShowing check skips date pickers that have already been dismissed.
            if (dialog instanceof DatePickerDialog && dialog.isShowing()) {
                return ((DatePickerDialog) dialog).getDatePicker();
            }
        }
        // Fails the test when the tap opened no showing date picker.
        throw new AssertionError("no date picker");
    }

    /**
     * Depth-first search of the view tree for the first CheckBox. Returns null when there is none,
     * as for a leaf view that is not a CheckBox.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aPickedDateIsStoredShownAndFedToTheList() {
        // Row 2 opens the calculator; 0 earlier taps means no ad comes first.
        tap(main, 2, 0);
        View calculator = screen(main).requireView();
        DatePicker picker = openPicker();
        LocalDate today = LocalDate.now();
        // DatePicker months count from 0, so 1 is added before comparing with today.
        assertEquals(today, LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        long now = System.currentTimeMillis();
        // The maximum date is now, within a minute, so no future date can be picked.
        assertTrue(picker.getMaxDate() <= now && picker.getMaxDate() > now - 60_000);

        // The scroll hint opens over the picker, and is not shown again once ticked.
        MaterialDialog hint = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Ticking the box is what keeps the hint from opening again.
        findCheckBox(hint.getWindow().getDecorView()).setChecked(true);
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Month index 2 is March, so this picks 3 March 2020.
        picker.updateDate(2020, 2, 3);
        ((DatePickerDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The stored month counts from 1: index 2 is saved as 3.
        assertEquals(List.of(3, 3, 2020), List.of(ReaderUtils.getIntPref(context, "sober_day"),
                ReaderUtils.getIntPref(context, "sober_month"), ReaderUtils.getIntPref(context, "sober_year")));
        // The expected label counts whole days from 3 March 2020 to today.
        String duration = "Sober For: " + ChronoUnit.DAYS.between(LocalDate.of(2020, 3, 3), today) + " days";
        assertEquals(duration, text(calculator, R.id.tvRecoveringSince));
        assertEquals("March 3rd, 2020", text(calculator, R.id.tvRecoveryDate));
        // Tapped again in the same visit, the picker opens on the stored date, hint-free.
        picker = openPicker();
        // The reopened picker starts at the stored date, with the month counted from 0 again.
        assertEquals(List.of(2020, 2, 3), List.of(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        // The latest dialog is the picker itself, which shows no hint opened after the box was
        // ticked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // Both store images must open the same market link.
        for (int store : new int[] {R.id.imageViewPlayStore, R.id.imageViewSoberToday}) {
            calculator.findViewById(store).performClick();
            assertEquals("market://details?id=com.example.tracker",
                    shadowOf(main).getNextStartedActivity().getData().toString());
        }

        // Back on the list, row 1 now shows the duration and row 2 the date.
        nav(main).popBackStack();
        idle();
        assertEquals(duration, text(row(main, 1), R.id.tvTitle));
        assertEquals("Sober Since: March 3rd, 2020", text(row(main, 2), R.id.tvTitle));

        // Row 2 still opens the calculator.
        tap(main, 2, 0);
        assertEquals(R.id.calculatorFragment, nav(main).getCurrentDestination().getId());
    }

    @Test
    public void rowOnePlaysTheSoundOnceADateIsSet() {
        // Collects the shadow of every MediaPlayer created during the test.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The host plays whatever it is given: the asset's media is the host's part here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        // A stored date is what makes row 1 play the sound instead of opening the calculator.
        ReaderUtils.saveIntPref(context, "sober_day", 3);
        ReaderUtils.saveIntPref(context, "sober_month", 3);
        ReaderUtils.saveIntPref(context, "sober_year", 2020);
        tap(main, 1, 0);
        assertEquals(R.id.literatureList, nav(main).getCurrentDestination().getId());
        // The tap created exactly one player and started it.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        ReadTab.idle(2000); // played to its end, the player is released
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
