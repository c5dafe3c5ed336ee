/*
 * Lets the user create or edit a note or a bookmark attached to one book line, pick a highlight
 * color for that line and type a description. onCreateView reads the line_id, note_id and MODE
 * arguments, chooses the table from the mode, loads the line and any existing record, and paints
 * the line with the stored color. Each color pick goes through onColorSelected, which repaints the
 * line and sets both bookLine.colorId and note.colorId. saveNote then copies those values and the
 * typed text into the note and saves it. Back presses from the system or the toolbar compare the
 * current color and text with the values captured at load and ask before leaving when they differ.
 */
package app.cynovia.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.cynovia.ui.ColorPickerAdapter;

import app.cynovia.data.HighlightColor;
import app.cynovia.data.BookLine;
import app.cynovia.data.Note;

import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class AddNoteFragment extends Fragment implements ColorPickerAdapter.OnColorSelectedListener {
    /**
     * A noteId of zero means a new record. savedColorId and originalText hold the values loaded at
     * start, so handleBackPress can tell whether anything was edited.
     */
    int noteId, mode, savedColorId = 0;
    List<HighlightColor> highlightColors;
    BookLine bookLine;
    Note note;
    EditText noteEditText;
    RecyclerView colorRecyclerView;
    TextView lineTextView;
    /**
     * originalText starts empty, so a new note whose text is left blank counts as unchanged.
     */
    String tableName, originalText = "";
    SpannableStringBuilder spannableLine;
    private Context context;
    private View rootView;
    private OnBackPressedCallback backCallback;
    LinearLayout subscribeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_note, container, false);
        context = rootView.getContext();
        // The callback is registered with the activity as its lifecycle owner, so it would keep
        // catching back presses after this view is gone unless onDestroyView removes it.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(requireActivity(), backCallback);
        int lineId = getArguments().getInt("line_id");
        noteId = getArguments().getInt("note_id");
        mode = getArguments().getInt("MODE");
        // Mode 1 selects the notes table and mode 2 the bookmarks table. Any other value leaves
        // tableName null.
        if (mode == 1) {
            tableName = "notes";
        } else if (mode == 2) {
            tableName = "bookmarks";
        }
        ReaderUtils.logDebug("AddNoteFragment", "onCreateView: note_id = " + noteId + " / line_id = " + lineId + " / mode = " + mode + " / tablename = " + tableName);
        setupToolbar();
        lineTextView = rootView.findViewById(R.id.tvLine);
        noteEditText = rootView.findViewById(R.id.editTextNote);
        noteEditText.setOnFocusChangeListener(this::onNoteFocusChanged);

        bookLine = LiteratureDatabase.getInstance().getLine(lineId);
        spannableLine = new SpannableStringBuilder(bookLine.text);
        // For a new record the line's color is cleared, so a later comparison against savedColorId
        // 0 holds until a color is picked.
        if (noteId == 0) {
            note = new Note();
            bookLine.colorId = 0;
            bookLine.colorName = null;
        } else {
            // An existing record is loaded from tableName. Its color and description become the
            // baseline used by the back-press check.
            note = new Note().getById(noteId, tableName);
            bookLine.colorId = note.colorId;
            originalText = note.description;
            noteEditText.setText(originalText);
            savedColorId = note.colorId;
            if (note.colorId > 0) {
                String hexColor = LiteratureDatabase.getInstance().getHighlightColorName(note.colorId);
                // The span covers the whole line text.
                spannableLine.setSpan(new BackgroundColorSpan(Color.parseColor("#" + hexColor)), 0, bookLine.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bookLine.colorId = note.colorId;
            }
        }
        // In dark mode a highlighted line gets black text laid over the highlight.
        if (ReaderUtils.isDarkMode(context) && bookLine.colorId > 0)
            spannableLine.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, bookLine.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lineTextView.setText(spannableLine, TextView.BufferType.SPANNABLE);
        // The size is 18 plus the stored "htmlsize" offset. For example, an offset of 4 gives 22.
        int textSize = 18 + ReaderUtils.getIntPref(context, "htmlsize");
        lineTextView.setTextSize(textSize);
        ImageView saveImageView = rootView.findViewById(R.id.imageViewSize);
        saveImageView.setImageResource(R.drawable.ic_save);
        saveImageView.setVisibility(View.VISIBLE);
        saveImageView.setOnClickListener(this::onSaveClicked);
        colorRecyclerView = rootView.findViewById(R.id.rvColors);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        colorRecyclerView.setLayoutManager(layoutManager);
        // refreshColors reads note.colorId, so it has to run after the note is loaded above.
        refreshColors();
        lineTextView.requestFocus();
        // The share, copy and delete menu is offered only for a record that already has an id.
        if (note.noteId > 0) {
            setHasOptionsMenu(true);
        }

        TextView upgradeTextView = rootView.findViewById(R.id.tvUpgrade);
        // Non-premium users get a 100-character cap. The length check stops the cap from applying
        // to a note already longer than 100, e.g. a loaded 150-character note gets the 2000 limit
        // and the hint is hidden.
        if (!ReaderUtils.isPremiumUser(context) && noteEditText.getText().length() <= 100) {
            noteEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            upgradeTextView.setText("Subscribe for longer notes");
            upgradeTextView.setVisibility(View.VISIBLE);
        } else {
            noteEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
            upgradeTextView.setVisibility(View.GONE);
        }
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ReaderUtils.logDebug("AddNoteFragment", "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label shows how many characters remain, e.g. 37 typed gives "(63)". Notes
                // over 100 characters leave the label untouched.
                if (!ReaderUtils.isPremiumUser(context) && noteEditText.getText().length() <= 100) {
                    String text = "Subscribe for longer notes (" + (100 - noteEditText.getText().length()) + ")";
                    upgradeTextView.setText(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                ReaderUtils.logDebug("AddNoteFragment", "afterTextChanged");
            }
        });

        subscribeLayout = rootView.findViewById(R.id.llSubscribe);
        // The subscribe banner and its underlined link appear only for non-premium users.
        if (ReaderUtils.isPremiumUser(context)) {
            subscribeLayout.setVisibility(View.GONE);
        } else {
            subscribeLayout.setVisibility(View.VISIBLE);
            TextView offerTextView = rootView.findViewById(R.id.tvOff);
            offerTextView.setPaintFlags(offerTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            offerTextView.setOnClickListener(this::onSubscribeClicked);
        }
        return rootView;
    }

    private void handleBackPress() {
        // Nothing counts as changed when both the color id and the text match the baseline. For
        // example, picking color 3 on a new note gives 3 against 0, so the dialog appears.
        if (savedColorId == bookLine.colorId && originalText.equals(noteEditText.getText().toString())) {
            Navigation.findNavController(rootView).navigateUp();
        } else {
            new MaterialDialog.Builder(context)
                    .content("Save changes before going back?")
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive(this::onSaveConfirmed)
                    .onNegative(this::onDiscardConfirmed)
                    .show();
        }
    }

    /**
     * saveNote navigates up only when the save succeeds, so after a failed save the screen stays
     * open.
     */
    private void onSaveConfirmed(MaterialDialog dialog, DialogAction action) {
        saveNote();
    }

    private void onDiscardConfirmed(MaterialDialog dialog, DialogAction action) {
        Navigation.findNavController(rootView).navigateUp();
    }

    @Override
    public void onColorSelected(HighlightColor highlightColor, int position) {
        int backColor, colorId;
        // selecting the current color again clears the highlight
        if (bookLine.colorId > 0 && bookLine.colorId == highlightColor.colorId) {
            // A color int of 0 is fully transparent, so the new span visually removes the
            // highlight.
            backColor = 0;
            colorId = 0;
        } else {
            backColor = Color.parseColor("#" + highlightColor.colorName);
            colorId = highlightColor.colorId;
        }
        // The cast depends on the text having been set with BufferType.SPANNABLE, both in
        // onCreateView and at the end of this method.
        SpannableString spannable = (SpannableString) lineTextView.getText();
        spannable.setSpan(new BackgroundColorSpan(backColor), 0, bookLine.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (ReaderUtils.isDarkMode(context) && colorId > 0)
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, bookLine.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else {
            // Outside the dark-mode highlighted case, the view's default text color is applied
            // again, undoing any black set earlier.
            int defaultColor = lineTextView.getTextColors().getDefaultColor();
            spannable.setSpan(new ForegroundColorSpan(defaultColor), 0, bookLine.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        lineTextView.setText(spannable, TextView.BufferType.SPANNABLE);
        // bookLine.colorId drives the toggle test above and the back-press check. note.colorId
        // drives the selected item that refreshColors shows.
        bookLine.colorId = colorId;
        note.colorId = colorId;
        // The adapter is rebuilt so that the selection marker follows the new color.
        refreshColors();
    }

    private void onSubscribeClicked(View v) {
        Navigation.findNavController(rootView).navigate(R.id.action_add_note_to_subscribe);
    }

    private void onNoteFocusChanged(View v, boolean hasFocus) {
        // Premium users never see the banner, so focus changes are ignored for them. For others
        // the banner hides while the note field has focus.
        if (!ReaderUtils.isPremiumUser(context)) {
            if (hasFocus)
                subscribeLayout.setVisibility(View.GONE);
            else
                subscribeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void navigateBack() {
        Navigation.findNavController(rootView).navigateUp();
    }

    private void onNavigationClicked(View v) {
        handleBackPress();
    }

    private void onSaveClicked(View v) {
        saveNote();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Share and copy both send the line's displayed text followed by a fixed trailer.
        if (id == R.id.note_share) {
            ReaderUtils.shareText(context, "AA Big Book", lineTextView.getText().toString() + "\n\nhttps://reader.example");
        } else if (id == R.id.note_copy) {
            ReaderUtils.copyToClipboard(context, lineTextView.getText().toString() + "\n\nhttps://reader.example");
        } else if (id == R.id.note_delete) {
            // Deletion happens only after the user confirms in this dialog.
            new MaterialDialog.Builder(context).content("Delete this item?")
                    .positiveText("Yes").negativeText("No")
                    .negativeColor(getResources().getColor(R.color.button_red))
                    .onPositive(this::onDeleteConfirmed)
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Detaches the back callback from the activity's dispatcher before the view goes away.
        if (backCallback != null) backCallback.remove();
        super.onDestroyView();
    }

    private void onDeleteConfirmed(MaterialDialog dialog, DialogAction action) {
        // The screen is left only when the delete succeeds. The short Handler delay posts the
        // navigation to the current thread's looper instead of running it right away.
        if (note.delete(tableName, context, false)) {
            // navigate back after a short delay
            new Handler().postDelayed(this::navigateBack, 50);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.notes, menu);
    }

    private void saveNote() {
        ReaderUtils.hideKeyboard(requireActivity());
        // The line id, color and text are copied into the note just before saving, so edits made
        // anywhere on screen are included.
        note.lineId = bookLine.lineId;
        note.colorId = bookLine.colorId;
        note.description = String.valueOf(noteEditText.getText());
        // On success the screen is left. On failure an error toast is shown and the edits stay in
        // place.
        if (note.save(context, tableName)) {
            Navigation.findNavController(rootView).navigateUp();
        } else {
            Toasty.error(context, "Error!").show();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshColors() {
        // A fresh list is loaded on each call, so the swap below never builds on an earlier one.
        highlightColors = LiteratureDatabase.getInstance().getHighlightColors();
        ColorPickerAdapter itemsAdapter = new ColorPickerAdapter(context, highlightColors, note.colorId);
        itemsAdapter.setListener(this);
        colorRecyclerView.setAdapter(itemsAdapter);
        // move the selected color to the front of the list
        if (note.colorId > 0) {
            // The code treats colorId - 1 as that color's index in the loaded list, e.g. color id
            // 4 at index 3 is swapped with index 0.
            Collections.swap(highlightColors, note.colorId - 1, 0);
            Objects.requireNonNull(colorRecyclerView.getAdapter()).notifyItemMoved(note.colorId - 1, 0);
            colorRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void setupToolbar() {
        TextView toolbarTextView = rootView.findViewById(R.id.textViewTitleToolBarLight);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar's own title is blanked because the title is shown in a separate TextView.
        toolbar.setTitle("");
        ((MainActivity) requireActivity()).setSupportActionBar(toolbar);
        // setDisplayHomeAsUpEnabled(true) is called on the just-set action bar before the toolbar's
        // navigation icon is read.
        Objects.requireNonNull(((MainActivity) requireActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Mode 1 with noteId 0 gives "New Note". Any other mode with an existing record gives
        // "Bookmark".
        String title = "Bookmark";
        if (mode == 1) title = "Note";
        if (noteId == 0) title = "New " + title;
        toolbarTextView.setText(title);
        // The navigation icon is read only after home-as-up has been enabled, and it is then
        // tinted.
        Drawable navigationIcon = toolbar.getNavigationIcon();
        Objects.requireNonNull(navigationIcon);
        navigationIcon.setColorFilter(getResources().getColor(R.color.iconTintInverse), PorterDuff.Mode.SRC_ATOP);
        // The toolbar's up arrow goes through the same unsaved-change check as the system back
        // button.
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
    }
}
