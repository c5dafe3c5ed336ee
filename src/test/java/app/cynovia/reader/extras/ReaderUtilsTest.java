package app.cynovia.reader.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private List<Boolean> interstitialTurns(int calls) {
        List<Boolean> turns = new ArrayList<>();
        for (int i = 0; i < calls; i++) turns.add(ReaderUtils.shouldShowInterstitial(context));
        return turns;
    }

    @Test
    public void interstitialCadenceTightensWithLaunches() {
        assertEquals(List.of(false, false, false, false, true, false, false, false, false, true), interstitialTurns(10));
        ReaderUtils.saveIntPref(context, "timeShownLiterature_cynovia.app", 0);
        ReaderUtils.saveIntPref(context, "launchCount", 25);
        assertEquals(List.of(false, false, false, true), interstitialTurns(4));
        ReaderUtils.saveIntPref(context, "timeShownLiterature_cynovia.app", 0);
        ReaderUtils.saveIntPref(context, "launchCount", 41);
        assertEquals(List.of(false, false, true), interstitialTurns(3));
        ReaderUtils.incrementLaunchCount(context);
        assertEquals(42, ReaderUtils.getIntPref(context, "launchCount"));
    }

    @Test
    public void aSecondClickWithin300msIsTooSoon() {
        assertFalse(ReaderUtils.isClickTooSoon(context));
        assertTrue(ReaderUtils.isClickTooSoon(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("mLastClickTime_cynovia.app", System.currentTimeMillis() - 301).apply();
        assertFalse(ReaderUtils.isClickTooSoon(context));
    }

    @Test
    public void aViewIsTippedAtMostTwiceAndNotWithinThreeMinutes() {
        View anchor = new View(context);
        anchor.setId(77);
        String count = "77COUNT_TIPPED_cynovia.app";
        ReaderUtils.maybeShowTooltip(context, anchor, "tip");
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt(count, 0));
        ReaderUtils.maybeShowTooltip(context, anchor, "tip");
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt(count, 0));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("77LAST_TIPPED_cynovia.app", 0).apply();
        ReaderUtils.maybeShowTooltip(context, anchor, "tip");
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt(count, 0));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("77LAST_TIPPED_cynovia.app", 0).apply();
        ReaderUtils.maybeShowTooltip(context, anchor, "tip");
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt(count, 0));
    }

    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aHintShowsUntilItIsDismissedWithItsBoxTicked() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ReaderUtils.showHintOnce(activity, 2);
        MaterialDialog hint = (MaterialDialog) ShadowDialog.getLatestDialog();
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ReaderUtils.showHintOnce(activity, 2);
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != hint && again.isShowing());
        findCheckBox(again.getWindow().getDecorView()).setChecked(true);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ReaderUtils.showHintOnce(activity, 2);
        assertTrue(ShadowDialog.getLatestDialog() == again);
        ReaderUtils.showHintOnce(activity, 9);
        assertTrue(ShadowDialog.getLatestDialog() == again);
    }

    @Test
    public void emailAndNumberChecks() {
        assertTrue(ReaderUtils.isValidEmail("reader.one@mail.example.ORG"));
        assertFalse(ReaderUtils.isValidEmail("reader@example"));
        assertFalse(ReaderUtils.isValidEmail("reader@example.museum"));
        assertTrue(ReaderUtils.isNumeric("-42"));
        assertFalse(ReaderUtils.isNumeric("4.2"));
        assertFalse(ReaderUtils.isNumeric("2147483648"));
    }

    @Test
    public void relativeTimesAndDurations() {
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Now", ReaderUtils.formatRelativeTime(now - 30));
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        assertEquals("Last Year", ReaderUtils.formatRelativeTime(lastYear.getTimeInMillis() / 1000));
        lastYear.set(Calendar.DATE, 1); // weeks are counted within one month only
        assertEquals("Last Year", ReaderUtils.formatRelativeTime(lastYear.getTimeInMillis() / 1000));
        lastYear.add(Calendar.YEAR, -2);
        assertEquals("3 Years", ReaderUtils.formatRelativeTime(lastYear.getTimeInMillis() / 1000));
        assertEquals("1:02:05", ReaderUtils.formatDurationSeconds(new BigDecimal("3725")));
        assertEquals("Length - 01:05", ReaderUtils.formatDurationSeconds(new BigDecimal("65.9")));
        assertEquals("Length - 10:00", ReaderUtils.formatDurationSeconds(new BigDecimal("600")));
    }

    private void storeSoberDate(Calendar date) {
        ReaderUtils.saveIntPref(context, "sober_day", date.get(Calendar.DAY_OF_MONTH));
        ReaderUtils.saveIntPref(context, "sober_month", date.get(Calendar.MONTH) + 1);
        ReaderUtils.saveIntPref(context, "sober_year", date.get(Calendar.YEAR));
    }

    @Test
    public void soberDateAndDurationTexts() {
        Calendar date = Calendar.getInstance();
        date.set(2020, Calendar.MARCH, 3);
        storeSoberDate(date);
        assertEquals("March 3rd, 2020", ReaderUtils.getSoberDateText(context));
        date.set(2020, Calendar.AUGUST, 22);
        storeSoberDate(date);
        assertEquals("August 22nd, 2020", ReaderUtils.getSoberDateText(context));

        Calendar day = Calendar.getInstance();
        storeSoberDate(day);
        assertEquals("Sober For: 0 days", ReaderUtils.getSoberDurationText(context));
        day.add(Calendar.DAY_OF_MONTH, -1);
        storeSoberDate(day);
        assertEquals("Sober For: 1 day", ReaderUtils.getSoberDurationText(context));
        day.add(Calendar.DAY_OF_MONTH, -11);
        storeSoberDate(day);
        assertEquals("Sober For: 12 days", ReaderUtils.getSoberDurationText(context));
    }

    @Test
    public void theDayCountHoldsAcrossDaylightSavingChanges() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // Today is summer time in one of the two zones: count back from it into winter time.
            for (String zone : new String[] {"America/New_York", "Australia/Sydney"}) {
                ZoneId id = ZoneId.of(zone);
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                LocalDate today = LocalDate.now(id);
                int days = 1;
                while (id.getRules().isDaylightSavings(today.minusDays(days).atStartOfDay(id).toInstant())) days++;
                Calendar date = Calendar.getInstance();
                date.set(today.minusDays(days).getYear(), today.minusDays(days).getMonthValue() - 1,
                        today.minusDays(days).getDayOfMonth());
                storeSoberDate(date);
                assertEquals(zone, "Sober For: " + days + (days == 1 ? " day" : " days"),
                        ReaderUtils.getSoberDurationText(context));
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void titleCase() {
        assertEquals("Hello Big-World", ReaderUtils.toTitleCase("HELLO big-WORLD"));
        assertEquals("Don'T Stop/Go", ReaderUtils.toTitleCase("don't stop/go"));
    }
}
