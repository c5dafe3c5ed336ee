/*
 * Lets the user view and change a stored start date. On creation it inflates the layout, sets up a
 * toolbar with a back arrow, and fills two text views when a saved day exists. The change button
 * opens a date picker that starts at the saved date or at today. The picked date is written to
 * three int preferences (day, month, year), and then both text views are refreshed. A saved day of
 * zero is treated as no date set, and two image views open store pages through view intents.
 */
package app.cynovia.reader;

import static app.cynovia.reader.extras.ReaderUtils.getIntPref;
import static app.cynovia.reader.extras.ReaderUtils.saveIntPref;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class CalculatorFragment extends Fragment {

    /**
     * Set in onCreateView; setupToolbar and every findViewById here depend on it, so onCreateView
     * must assign it before calling them.
     */
    private View rootView;
    private Context context;
    private TextView sinceDateText, recoveryDateText;

    /**
     * Seed values for the picker, overwritten on each showDatePicker call; the month is
     * zero-based, as Calendar and DatePickerDialog use it.
     */
    int pickerYear, pickerMonth, pickerDay;

    /**
     * DatePickerDialog callback. The three values are saved first, and the text views are
     * refreshed afterwards from the context rather than from these arguments.
     */
    private void saveSoberDate(DatePicker view, int year, int month, int day) {
        //Save it
        saveIntPref(context, "sober_day", day);
        // The dialog's month is zero-based but is stored one-based, e.g. March arrives as 2 and is
        // saved as 3.
        saveIntPref(context, "sober_month", month + 1);
        saveIntPref(context, "sober_year", year);

        //set text views
        sinceDateText.setText(ReaderUtils.getSoberDurationText(context));
        recoveryDateText.setText(ReaderUtils.getSoberDateText(context));
    }

    /**
     * Starts from today's date and replaces all three seed fields with the saved date only when
     * soberDay is non-zero, so a user with no saved date sees today.
     */
    private void showDatePicker(int soberDay, View v) {
        // Get Current Date
        Calendar c = Calendar.getInstance();
        pickerYear = c.get(Calendar.YEAR);
        pickerMonth = c.get(Calendar.MONTH);
        pickerDay = c.get(Calendar.DAY_OF_MONTH);

        //Saved Date
        int savedMonth = getIntPref(context, "sober_month") - 1;
        int savedYear = getIntPref(context, "sober_year");
        if (soberDay != 0) {
            pickerDay = soberDay;
            pickerMonth = savedMonth;
            pickerYear = savedYear;
        }

        // The maximum date is set on the dialog's picker before show, so today is the latest
        // selectable day and no future date can be saved.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                this::saveSoberDate, pickerYear, pickerMonth, pickerDay);
        //set max date after dialog created
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();

        ReaderUtils.showHintOnce(context, 2);
    }

    /**
     * Opens a store details page through the market: scheme; startActivity throws
     * ActivityNotFoundException if no installed app handles that scheme.
     */
    private void openPlayStore(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tracker"));
        startActivity(intent);
    }

    /**
     * Uses the same details URI as openPlayStore, so both image views lead to one page.
     */
    private void openSoberTodayStore(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tracker"));
        startActivity(intent);
    }

    /**
     * Posts a BOTTOM_NAV_HIDE event on the default EventBus for any subscriber to act on, then
     * installs the layout toolbar as the action bar. The casts require the host activity to be
     * MainActivity, or a ClassCastException is thrown.
     */
    private void setupToolbar() {
        //Get the toolbar
        TextView title = rootView.findViewById(R.id.textViewTitleToolBarLight);

        //Hide the navigation
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_HIDE", "", new Bundle()));

        //Get the toolbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The framework title is blanked because the layout's own TextView shows the title.
        toolbar.setTitle("");
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        // requireNonNull throws if setSupportActionBar left no action bar.
        Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        title.setText(R.string.calculator);

        //Tint the back button
        Drawable upArrow = toolbar.getNavigationIcon();
        // The navigation icon only exists after home-as-up is enabled above, so this tinting must
        // stay after that call.
        Objects.requireNonNull(upArrow);
        upArrow.setColorFilter(getResources().getColor(R.color.iconTintInverse), PorterDuff.Mode.SRC_ATOP);
    }

    public CalculatorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_calculator, container, false);
        // Context is taken from the inflated view and kept for the preference reads and helper
        // calls made later from listeners.
        context = rootView.getContext();

        //Setup the toolbar
        setupToolbar();

        sinceDateText = rootView.findViewById(R.id.tvRecoveringSince);
        recoveryDateText = rootView.findViewById(R.id.tvRecoveryDate);

        //Set date values
        int soberDay = getIntPref(context, "sober_day");
        // With no saved day, the text views keep whatever the layout defines.
        if (soberDay != 0) {
            sinceDateText.setText(ReaderUtils.getSoberDurationText(context));
            recoveryDateText.setText(ReaderUtils.getSoberDateText(context));
        }

        //buttonChangeDate, imageViewPlayStore, imageViewSoberToday
        Button buttonChange = rootView.findViewById(R.id.buttonChangeDate);
        // The day, month and year are read from prefs on every tap.
        buttonChange.setOnClickListener(v -> showDatePicker(getIntPref(context, "sober_day"), v));
        // Both listeners are method references that ignore the clicked view.
        rootView.findViewById(R.id.imageViewPlayStore).setOnClickListener(this::openPlayStore);
        rootView.findViewById(R.id.imageViewSoberToday).setOnClickListener(this::openSoberTodayStore);

        return rootView;
    }
}
