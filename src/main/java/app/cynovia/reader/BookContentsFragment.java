/*
 * Shows the book's table of contents with note and bookmark counts, and switches in place to a
 * live line search. The mode field holds which view is active, and refreshContent redraws the
 * screen for it. Tapping a chapter or a search hit fills readerArgs and navigates to the reader. A
 * chapter tap may first show an interstitial ad, and in that case navigation waits for the
 * ADMOB/FINISHED event. The fragment is registered on EventBus from onCreateView until
 * onDestroyView, which is how sync and ad callbacks reach it.
 */
package app.cynovia.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.data.BookLine;
import app.cynovia.data.Note;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import app.cynovia.ui.BookContentsAdapter;
import app.cynovia.ui.SearchResultAdapter;

import app.singletons.InterstitialAdManager;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookContentsFragment extends Fragment implements BookContentsAdapter.OnChapterClickListener {

    private View rootView;
    private Context context;
    private RecyclerView resultsList;
    private List<BookLine> searchResults;
    private TextWatcher searchWatcher;
    private LinearLayout headerLayout;
    /**
     * Arguments for the next reader navigation. The click handlers fill it, and navigateToReader
     * reads it, including when the ad callback arrives later.
     */
    private Bundle readerArgs;
    /**
     * refreshContent handles only 1 and 2; any other value changes nothing but the upgrade banner.
     */
    private int mode = 1; //1 - contents | 2 - search
    private EditText searchInput;

    RelativeLayout searchBar;

    public BookContentsFragment() { }

    private void onSearchClicked(View view) {
        mode = 2;
        refreshContent();
    }

    /**
     * The notes list is captured when refreshContent runs, so this count reflects that moment.
     * Null and empty both give the same toast. Only MODE 1 goes into the bundle, not the list
     * itself.
     */
    private void openNotesList(ArrayList<Note> notes, View view) {
        if (notes != null) {
            if (notes.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", 1);
                NavController navController = Navigation.findNavController(rootView);
                navController.navigate(R.id.action_bookcontents_to_list, bundle);
            }
            else {
                Toasty.normal(context, "No notes to display!").show();
            }
        }
        else {
            Toasty.normal(context, "No notes to display!").show();
        }
    }

    /**
     * Same as openNotesList, but for bookmarks and with MODE 2.
     */
    private void openBookmarksList(ArrayList<Note> notes, View view) {
        if (notes != null) {
            if (notes.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", 2);
                NavController navController = Navigation.findNavController(rootView);
                navController.navigate(R.id.action_bookcontents_to_list, bundle);
            }
            else {
                Toasty.normal(context, "No bookmarks to display!").show();
            }
        }
        else {
            Toasty.normal(context, "No bookmarks to display!").show();
        }
    }

    /**
     * Clears the query and hides the keyboard before refreshContent restores the contents list and
     * the header.
     */
    private void onSearchCancelClicked(View view) {
        mode = 1;
        searchInput.setText("");
        ReaderUtils.hideKeyboard(this.getActivity());
        refreshContent();
    }

    /**
     * position indexes searchResults, the list the current search adapter was built from. The
     * query text is passed along as searchText.
     */
    private void onSearchResultClicked (int position) {
        ReaderUtils.logDebug("BookContentsFragment", "SearchAdapter Clicked");
        ReaderUtils.hideKeyboard(this.getActivity());
        BookLine line = searchResults.get(position);

        readerArgs = new Bundle();
        readerArgs.putInt("chapter_id", line.chapterId);
        readerArgs.putInt("line_id", line.lineId);
        readerArgs.putString("searchText", searchInput.getText().toString());
        navigateToReader();
    }

    private void onUpgradeClicked (View view) {
        ReaderUtils.logDebug("BookContentsFragment", "Upgrade Now");
        Intent myIntent = new Intent(context, FreeTrial.class);
        startActivity(myIntent);
    }

    private void refreshContent() {

        // Hide/Show upgrade banner
        updateUpgradeBanner();

        // Contents mode builds a new adapter from three string resource arrays: titles, chapter
        // labels and page labels.
        if (mode == 1) {
            // Book Contents List

            headerLayout.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);

            ArrayList<String> titles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook)));
            ArrayList<String> leftLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_chapters)));
            ArrayList<String> rightLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_bigbook_pages)));

            BookContentsAdapter adapter = new BookContentsAdapter(context, titles, leftLabels,rightLabels);
            adapter.setListener(this);
            resultsList.setAdapter(adapter);

            // Notes and bookmarks are read again on each refresh, so the counts follow a
            // DATA_SYNCED event. A null list leaves that button's text as it was.
            ArrayList<Note> notes = new Note().getAll("notes");
            ArrayList<Note> bookmarks = new Note().getAll("bookmarks");

            Button bookMarks = rootView.findViewById(R.id.buttonBookMarks);
            Button notesList = rootView.findViewById(R.id.buttonNotes);

            notesList.setOnClickListener(view -> openNotesList(notes, view));
            bookMarks.setOnClickListener(view -> openBookmarksList(bookmarks, view));

            if (notes != null) {
                if (notes.size() > 0) {
                    notesList.setText("Notes (" + notes.size() + ")");
                } else {
                    notesList.setText(R.string.reading_notes);
                }

            }

            if (bookmarks != null) {
                if (bookmarks.size() > 0) {
                    bookMarks.setText("Bookmarks (" + bookmarks.size() + ")");
                } else {
                    bookMarks.setText(R.string.reading_bookmarks);
                }
            }

        }
        else if (mode == 2) {
            headerLayout.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);

            searchInput = rootView.findViewById(R.id.editTextSearch);
            searchInput.requestFocus();
            searchInput.setFocusable(true);
            searchInput.requestFocus();
            // Search mode starts with an empty list until enough text is typed.
            resultsList.setAdapter(null);

            createSearchWatcher();

            Button cancel = rootView.findViewById(R.id.buttonCancel);
            cancel.setOnClickListener(view -> onSearchCancelClicked(view));
            searchInput.addTextChangedListener(searchWatcher);
        }
    }

   private void createSearchWatcher() {
       SearchResultAdapter.OnSearchResultClickListener listener = this::onSearchResultClicked;

        searchWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView tvMatchesCount = rootView.findViewById(R.id.tvMatchesCount);
                // A query runs for more than two characters, or for any text ReaderUtils.isNumeric
                // accepts. For example, "12" may search while "ab" clears the list. Each keystroke
                // past the threshold runs a fresh database search and replaces the adapter.
                if ((s.length() > 2) || (ReaderUtils.isNumeric(s.toString()))) {
                    LiteratureDatabase db = LiteratureDatabase.getInstance();
                    searchResults = db.searchLines(s.toString(), false);

                    for (BookLine sr : searchResults) {
                        ReaderUtils.logDebug("BookContentsFragment", sr.lineId + " . " + sr.colorId);
                    }

                    SearchResultAdapter adapter = new SearchResultAdapter(context, searchResults);
                    adapter.setListener(listener);
                    tvMatchesCount.setText(searchResults.size() + " matches");
                    tvMatchesCount.setVisibility(View.VISIBLE);
                    resultsList.setAdapter(adapter);
                }
                else {
                    resultsList.setAdapter(null);
                    tvMatchesCount.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * The host activity is cast to MainActivity, so this fragment needs that host. The title gets
     * " Free" or " Pro" appended from the premium flag, for example "The Big Book Pro".
     */
    private void setupToolbar(String screenName) {
        TextView title = rootView.findViewById(R.id.tvToolbarTitle);

        // Instantiates toolbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // Initializes/Setups the toolbar
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setSupportActionBar(toolbar);


        ActionBar bar = mainActivity.getSupportActionBar();
        Objects.requireNonNull(bar);
        bar.setDisplayHomeAsUpEnabled(false);

        if (!ReaderUtils.isPremiumUser(context)) {
            screenName += " Free";
        }
        else if (ReaderUtils.isPremiumUser(context)) {
            screenName += " Pro";
        }

        title.setText(screenName);
    }
    /**
     * The banner is hidden in search mode or for premium users. onResume calls this so that the
     * banner disappears after an upgrade made in FreeTrial.
     */
    private void updateUpgradeBanner() {
        LinearLayout layout = rootView.findViewById(R.id.layoutUpgrade);

        if (!ReaderUtils.isPremiumUser(context) && mode != 2) {
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(this::onUpgradeClicked);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    private void navigateToReader() {
        Navigation.findNavController(rootView).navigate(R.id.action_bookcontents_to_reader, readerArgs);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUpgradeBanner();
    }

    @Override
    public void onItemClick(int position) {

        // A second tap within 300 ms of the last accepted click is ignored.
        if (ReaderUtils.isClickTooSoon(context)) return;

        ReaderUtils.hideKeyboard(this.getActivity());
        readerArgs = new Bundle();

        // Chapter ids are 1-based, so position 0 opens chapter 1.
        int chapterId = position + 1;

        readerArgs.putInt("chapter_id", chapterId);

        ReaderUtils.hideKeyboard(this.getActivity());

        // When an interstitial is due, navigation does not happen here. It runs on the later
        // ADMOB/FINISHED event, using the readerArgs set just above.
        if (ReaderUtils.shouldShowInterstitial(context)) {
            InterstitialAdManager.getInstance().showInterstitial(this.getActivity());
        }
        else {
            navigateToReader();
        }
    }

    // This will be called by the EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent event) {

        ReaderUtils.logDebug("BookContentsFragment", "onMessageEvent");
        // DATA_SYNCED is matched on the category alone, whatever the event name, and redraws the
        // current mode.
        if (event.category.equals("DATA_SYNCED")) {
            refreshContent();
        }
        else if (event.name.equals("ADMOB")) {
            if (event.category.equals("FINISHED")) {
                // Received admob callback
                navigateToReader();
            }
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_book_contents, container, false);

        context = rootView.getContext();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Posts a BOTTOM_NAV_SHOW event with an empty bundle each time the view is created.
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_SHOW", "", new Bundle()));
        setupToolbar("The Big Book");

        resultsList = rootView.findViewById(R.id.rvListItems);
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        ImageButton search = rootView.findViewById(R.id.buttonSearch);

        search.setOnClickListener(view -> onSearchClicked(view));

        resultsList.setLayoutManager(manager);

        // searchBar and headerLayout must be looked up before refreshContent, which toggles both.
        searchBar = rootView.findViewById(R.id.rlSearch);
        headerLayout = rootView.findViewById(R.id.llHeader);

        refreshContent();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered together with the view, so events such as ADMOB/FINISHED that arrive after
        // the view is gone are not handled here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroyView();
    }
}
