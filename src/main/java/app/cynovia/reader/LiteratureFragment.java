/*
 * Shows a vertical list of reading items and opens the one the user taps: a calculator screen, an
 * external web page, a line range of a reader chapter, or an HTML page. A tap goes through
 * onItemClick, which stores the index in selectedIndex. It then either opens the item at once or
 * shows an interstitial ad first; in that case openSelectedItem runs later, when an ADMOB FINISHED
 * event arrives over EventBus. The icons array and the titles and files resource lists are read by
 * the same index, so their order must agree.
 */
package app.cynovia.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;
import app.singletons.InterstitialAdManager;
import app.cynovia.ui.LiteratureAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiteratureFragment extends Fragment implements LiteratureAdapter.OnLiteratureClickListener {

    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    ArrayList<String> titles;
    ArrayList<String> files;
    int[] icons;
    /**
     * Index chosen by the last accepted tap, kept until openSelectedItem uses it. Index 0 has the
     * blank icon, so once this is reset to 0 a stray open does nothing.
     */
    int selectedIndex = 0;

    private void setupAdapter() {
        LiteratureAdapter adapter = new LiteratureAdapter(context, icons, titles);
        adapter.setListener(this);

        // When a sober day is stored (above 0), rows 1 and 2 show the computed duration and start
        // date instead of their resource titles; this happens before the adapter is attached to
        // the RecyclerView.
        if (ReaderUtils.getIntPref(context, "sober_day") > 0) {
            titles.set(1, ReaderUtils.getSoberDurationText(context));
            titles.set(2, "Sober Since: " + ReaderUtils.getSoberDateText(context));
        }
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        TextView title = rootView.findViewById(R.id.tvToolbarTitle);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // Clears the toolbar's own title so only the custom tvToolbarTitle text shows; the casts
        // require the host activity to be MainActivity.
        toolbar.setTitle("");
        ((MainActivity) requireActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((MainActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(false);

        title.setText("Literature");
    }

    private void openSelectedItem() {
        // Rows with the blank icon open nothing, and selectedIndex is left unchanged.
        if (icons[selectedIndex] == R.drawable.ic_blank) { return; }

        if (selectedIndex == 1) {
            // With a sober date already stored, row 1 only plays a sound; without one it opens the
            // calculator, as row 2 always does.
            if (ReaderUtils.getIntPref(context, "sober_day") != 0) {
                ReaderUtils.playNotificationSound(context, 4);
            } else {
                Navigation.findNavController(rootView).navigate(R.id.action_literature_to_calculator);
            }
        } else if (selectedIndex == 2) {
            Navigation.findNavController(rootView).navigate(R.id.action_literature_to_calculator);

        } else if (selectedIndex == 3) {
            // Row 3 leaves the app and opens a fixed web page in a browser activity.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aa.org/pages/en_US/daily-reflection"));
            startActivity(browserIntent);

        } else if (selectedIndex == 12) {
            // These items open a chapter in the reader, limited to the given lines
            Bundle args = new Bundle();
            // Reader rows always pass chapter_id and to_line; rows 14, 17 and 18 also pass
            // from_line, while rows 12 and 19 leave it out.
            args.putInt("chapter_id", 9);
            args.putInt("to_line", 1545);
            Navigation.findNavController(rootView).navigate(R.id.action_literature_to_reader, args);

        } else if (selectedIndex == 14) {
            Bundle args = new Bundle();
            args.putInt("chapter_id", 10);
            args.putInt("from_line", 2088);
            args.putInt("to_line", 2104);
            Navigation.findNavController(rootView).navigate(R.id.action_literature_to_reader, args);

        } else if (selectedIndex == 17) {
            Bundle args = new Bundle();
            args.putInt("chapter_id", 10);
            args.putInt("from_line", 2164);
            args.putInt("to_line", 2207);
            Navigation.findNavController(rootView).navigate(R.id.action_literature_to_reader, args);

        }else if (selectedIndex == 18) {
            Bundle args = new Bundle();
            args.putInt("chapter_id", 10);
            args.putInt("from_line", 2154);
            args.putInt("to_line", 2163);
            Navigation.findNavController(rootView).navigate(R.id.action_literature_to_reader, args);

        } else if (selectedIndex == 19) {
            Bundle args = new Bundle();
            args.putInt("chapter_id", 15);
            args.putInt("to_line", 3569);
            Navigation.findNavController(rootView).navigate(R.id.action_literature_to_reader, args);

        } else {
            Bundle args = new Bundle();
            // Every other row opens the HTML screen with the title and file name at the same
            // index, so files needs an entry for each such row.
            args.putString("title", titles.get(selectedIndex));
            args.putString("filename", files.get(selectedIndex));
            Navigation.findNavController(rootView).navigate(R.id.action_literature_to_showHtml, args);
        }
        // Reset after each successful open so a later FINISHED event without a new tap does
        // nothing.
        selectedIndex = 0;
    }

    @Override
    public void onItemClick(int index) {
        // Taps that come too soon after the previous one are dropped before selectedIndex changes.
        if (ReaderUtils.isClickTooSoon(context)) { return; }
        ReaderUtils.logDebug("ListFragment", "onItemClick: note = " + index);

        selectedIndex = index;

        // When an interstitial is due, opening is deferred: the ad is shown, and onMessageEvent
        // opens the stored index after the ADMOB FINISHED event.
        if (ReaderUtils.shouldShowInterstitial(context)) {
            InterstitialAdManager.getInstance().showInterstitial(requireActivity());

        } else {
            openSelectedItem();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent event) {
        ReaderUtils.logDebug("ListFragment", "onMessageEvent");
        // Only an ADMOB event with category FINISHED triggers the open, and ThreadMode.MAIN makes
        // the navigation run on the main thread.
        if (event.name.equals("ADMOB")) {
            if (event.category.equals("FINISHED")) {
                openSelectedItem();
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_literature2, container, false);
        context = rootView.getContext();

        // Registration happens here but removal only in onDestroy, so the view can be created
        // again while still registered; the check avoids a second registration, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // MainActivity's onMessageEvent makes the bottom navigation visible on this event.
        EventBus.getDefault().post(new AnalyticsEvent(
                "BOTTOM_NAV_SHOW", "", new Bundle()));

        // Position i must match entry i of array_literature_titles and array_literature_files.
        icons = new int[]{R.drawable.ic_blank, R.drawable.ic_sobersince, R.drawable.ic_calendar,
                R.drawable.reflections_,
                R.drawable.ic_blank,
                R.drawable.serenity_, R.drawable.serenity_plus, R.drawable.three_,
                R.drawable.seven_, R.drawable.eleven_, R.drawable.prayer_, R.drawable.ic_blank,
                R.drawable.question_, R.drawable.twelve_, R.drawable.promises_, R.drawable.preamble_,
                R.drawable.today_, R.drawable.morning_, R.drawable.night_, R.drawable.vision_};

        titles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_literature_titles)));
        files = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_literature_files)));

        setupToolbar();

        // Set up REcycler view
        recyclerView = rootView.findViewById(R.id.rvListItems);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        setupAdapter();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
