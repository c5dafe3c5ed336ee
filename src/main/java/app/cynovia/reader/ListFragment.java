/*
 * Shows the user's notes or bookmarks, chosen by a MODE argument of 1 or 2, and narrowed to one
 * line when a positive line_id argument is given. loadItems queries the notes, builds a new
 * adapter, sets the title with a count, and shows or hides a subscribe prompt. It runs from
 * onCreateView, again from every onResume, and after each view-type toggle. Item taps open the
 * note editor. A JUMP_TO_LINE event looks up the line, may show an interstitial, and opens the
 * reader. An empty result navigates back after a short delay, and the fragment listens to EventBus
 * only while its view exists.
 */
package app.cynovia.reader;

import static app.cynovia.reader.extras.ReaderUtils.getIntPref;
import static app.cynovia.reader.extras.ReaderUtils.logDebug;
import static app.cynovia.reader.extras.ReaderUtils.saveIntPref;
import static app.cynovia.reader.extras.ReaderUtils.shouldShowInterstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import app.cynovia.data.BookLine;
import app.cynovia.data.Note;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.singletons.InterstitialAdManager;

import app.cynovia.ui.NotesAdapter;

public class ListFragment extends Fragment implements NotesAdapter.OnNoteClickListener {

    private View rootView;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Replaced on every loadItems; onItemClick indexes into the most recent list, which is also
     * the one the current adapter shows.
     */
    private ArrayList<Note> noteLines;

    /**
     * 1 selects notes and 2 selects bookmarks; any other value leaves listType null.
     */
    int listMode;
    String listType;

    /**
     * Assigned in setupToolbar, which onCreateView calls before the first loadItems.
     */
    TextView titleView;

    private void loadItems() {
        Bundle bundle = this.getArguments();
        // getArguments must be non-null here. Bundle.getInt returns 0 for a missing key, so a
        // missing or zero line_id loads all items of listType.
        int lineId = bundle.getInt("line_id");
        if (lineId > 0)
            noteLines = new Note().getForLine(lineId);
        else
            noteLines = new Note().getAll(listType);

        //If the list is empty go back
        if (noteLines.size() <= 0){
            // The back navigation waits 100 ms; the adapter and title below are still set in the
            // meantime.
            new Handler().postDelayed(this::navigateBack, 100);
        }

        //Set the adapter with data
        NotesAdapter adapter = new NotesAdapter(context, noteLines, listMode);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        titleView.setText(ReaderUtils.toTitleCase(listType));
        // The count is appended only for a non-empty list, e.g. three items give the title
        // followed by (3); an empty list keeps the bare title.
        if (noteLines.size() > 0){
            String title = ReaderUtils.toTitleCase(listType) + " ("+noteLines.size()+")";
            titleView.setText(title);
        }

        LinearLayout subLayout = rootView.findViewById(R.id.llSubscribe);
        //If not subscribed
        if (ReaderUtils.isPremiumUser(context))
            subLayout.setVisibility(View.GONE);
        else {
            subLayout.setVisibility(View.VISIBLE);
            TextView subHint = rootView.findViewById(R.id.tvOff);
            // OR-ing in the underline flag keeps any paint flags already set on the text.
            subHint.setPaintFlags(subHint.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            subHint.setOnClickListener(this::openSubscribeScreen);
        }
    }

    private void navigateBack() {
        // onCreateView and onResume both load, so a second call may come once the view is gone.
        if (getView() != null) Navigation.findNavController(rootView).navigateUp();
    }

    private void openSubscribeScreen(View v) {
        Navigation.findNavController(rootView).navigate(R.id.action_list_to_subscribe);
    }

    /**
     * Flips the stored view_type: 1 becomes 2, and any other value becomes 1. It then reloads the
     * list so the new value is used.
     */
    private void toggleViewType(View v) {
        int viewType = getIntPref(context, "view_type");
        if (viewType == 1)
            saveIntPref(context, "view_type", 2);
        else
            saveIntPref(context, "view_type", 1);
        loadItems();
    }

    /**
     * The casts require the host activity to be MainActivity. The navigation icon exists only
     * after home-as-up is enabled, so the tint must stay after that call.
     */
    private void setupToolbar() {
        //Get the toolbar
        titleView = rootView.findViewById(R.id.textViewTitleToolBarLight);

        //Get the toolbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        Objects.requireNonNull(((MainActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        //Tint the back button
        Drawable upArrow = toolbar.getNavigationIcon();
        Objects.requireNonNull(upArrow);
        upArrow.setColorFilter(getResources().getColor(R.color.iconTintInverse), PorterDuff.Mode.SRC_ATOP);
    }

    public ListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    public void onItemClick(int position) {
        Note note = noteLines.get(position);
        logDebug("ListFragment", "onItemClick: note = "+note.description);

        Bundle bundle = new Bundle();
        bundle.putInt("line_id", note.lineId);
        bundle.putInt("note_id", note.noteId);
        bundle.putInt("MODE", listMode);
        Navigation.findNavController(rootView).navigate(R.id.action_list_to_add_note, bundle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnalyticsEvent e) {
        logDebug("ListFragment", "onMessageEvent");

        // Only JUMP_TO_LINE events are handled. Line is looked up by id so the reader gets both
        // its chapter and its line.
        if (e.name.equals("JUMP_TO_LINE")) {
            int line_id = e.params.getInt("line_id");

            //Get the line
            BookLine line = LiteratureDatabase.getInstance().getLine(line_id);

            Bundle bundle = new Bundle();
            bundle.putInt("chapter_id", line.chapterId);
            bundle.putInt("line_id", line.lineId);
            // An empty search text is passed so the reader opens without a search term.
            bundle.putString("searchText", "");
            // When an interstitial is due it is shown, and the reader opens behind it.
            if (shouldShowInterstitial(context)) {
                InterstitialAdManager.getInstance().showInterstitial(getActivity());
            }
            Navigation.findNavController(rootView).navigate(R.id.action_list_to_reader, bundle);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        context = rootView.getContext();

        //Register EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //Setup the toolbar
        setupToolbar();

        Bundle b = this.getArguments();
        // MODE is read before any lookup, since loadItems needs listType and listMode set.
        listMode = b.getInt("MODE");
        if (listMode == 1){
            listType = "notes";
        }
        else if (listMode == 2) {
            listType = "bookmarks";
        }

        // The size icon is shown and wired to toggleViewType, which saves the new type and reloads
        // the list.
        ImageView imageViewSize = rootView.findViewById(R.id.imageViewSize);
        imageViewSize.setVisibility(View.VISIBLE);
        imageViewSize.setImageResource(R.drawable.ic_view);
        imageViewSize.setOnClickListener(this::toggleViewType);

        recyclerView = rootView.findViewById(R.id.rvListItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // First load for the new view; onResume loads once more right after.
        loadItems();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        //UnRegister EventBus
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
