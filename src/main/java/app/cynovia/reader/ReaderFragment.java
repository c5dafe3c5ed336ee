/*
 * Shows one chapter as a scrolling column of tappable text runs, and lets the reader highlight,
 * share, copy, annotate or bookmark a tapped line through a bottom sheet. It can also flash a
 * target line passed in the arguments. onCreateView reads the arguments, loads the lines from
 * LiteratureDatabase, and sets up the toolbar and banner. buildPages then turns the lines into
 * TextViews, page dividers and WebViews, writing onto each BookLine its view index and character
 * range. The tap handler, clearUnderlinesOnDismiss, applyHighlight and the search flash all find
 * their spans through those recorded positions, so buildPages must run before any of them. Lines
 * flagged connectedToNext or connectedToPrevious act as one unit, so underlining and highlighting
 * also reach the nearest linked neighbour.
 */
package app.cynovia.reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import app.cynovia.data.BookLine;
import app.cynovia.data.ChapterRef;
import app.cynovia.data.Highlight;
import app.cynovia.data.HighlightColor;

import app.cynovia.ui.ActionPickerAdapter;
import app.cynovia.ui.ColorPickerAdapter;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Implements both picker listener interfaces so the adapters built in showBottomSheet call
 * straight back into onItemClick and onColorSelected for the line stored in selectedLine.
 */
public class ReaderFragment extends Fragment implements ColorPickerAdapter.OnColorSelectedListener, ActionPickerAdapter.OnActionClickListener {
    LinearLayout bannerContainer;
    /**
     * Only assigned for non-premium users in onCreateView, so it stays null for premium users;
     * that is why every use checks it for null first.
     */
    AdView adView;
    private View rootView;
    private Context context;
    private int chapterId;
    /**
     * Target line from the arguments; 0 means there is no target, and buildPages only records a
     * match when this is above 0.
     */
    private int lineId = 0;
    private String searchText;
    /**
     * Index into pageViews of the TextView holding the target line, written by buildPages and read
     * by scrollToSearchMatch and the flash helpers.
     */
    private int matchIndex = -1;
    /**
     * The line last tapped, set by its ClickableSpan before the bottom sheet opens; the sheet
     * callbacks and the dismiss cleanup all act on it.
     */
    private BookLine selectedLine;
    private EditText searchEditText;
    private ScrollView scrollView;
    /**
     * Indexed by the running view count, not by line index; sized to lines.size() because there is
     * at most one TextView per line, so trailing slots stay null and HTML lines take no slot.
     */
    private TextView[] pageViews;
    /**
     * Replaced with a new dialog on every tap, so dismiss calls reach the sheet opened for the
     * current selectedLine.
     */
    private Dialog bottomSheetDialog;
    BookLine searchLine;
    private List<BookLine> lines;
    /**
     * The same lines in reverse order, scanned to find the closest earlier linked line; buildPages
     * refills it after the loop, before any tap can read it.
     */
    private List<BookLine> reversedLines;


    /**
     * The three buttons store a size offset of 0, 3 or 6 under "htmlsize"; buildPages adds it to a
     * base of 18, giving text sizes of 18, 21 and 24.
     */
    private void showFontSizeDialog(View view) {
        MaterialDialog.Builder builder;
        builder = new MaterialDialog.Builder(context)
                .title("Font Size")
                .content("Choose your preferred font size")
                .backgroundColor(Color.WHITE)
                .contentColor(getResources().getColor(R.color.coal))
                .positiveColor(getResources().getColor(R.color.PastelRed))
                .negativeColor(getResources().getColor(R.color.PastelRed))
                .neutralColor(getResources().getColor(R.color.PastelRed))
                .positiveText("Normal Size")
                .negativeText("Larger Size")
                .neutralText("Largest Size")
                .onPositive(this::setFontSizeNormal)
                .onNegative(this::setFontSizeLarger)
                .onNeutral(this::setFontSizeLargest);

        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.v_font_size, null);

        // Throws before show() if the icon resource cannot be loaded, rather than passing null to
        // the builder.
        Objects.requireNonNull(icon);
        builder.icon(icon).maxIconSize(50).show();
    }

    /**
     * Undoes the banner hiding done in showBottomSheet, again only for non-premium users and only
     * when the ad view was found.
     */
    private void onBottomSheetDismissed(DialogInterface dialogInterface) {
        if (adView != null) {
            if (!ReaderUtils.isPremiumUser(context)) {
                adView.setVisibility(View.VISIBLE);
                ReaderUtils.logDebug("adContainer", "VISIBLE");
            }
        }
    }

    private void setDismissListener() {
        // The dialog keeps one dismiss listener, so both steps run from this single lambda: first
        // the underlines are removed from the text, then the banner is shown again.
        bottomSheetDialog.setOnDismissListener(dialog -> { clearUnderlinesOnDismiss(dialog); onBottomSheetDismissed(dialog); });
    }


    private void openNotesList(View view) {
        // Dismissing first fires the dismiss listener, which clears the underlines before the
        // navigation leaves this screen.
        bottomSheetDialog.dismiss();

        Bundle bundle = new Bundle();
        bundle.putInt("MODE", 1);
        bundle.putInt("line_id", selectedLine.lineId);
        Navigation.findNavController(rootView).navigate(R.id.action_reader_to_list, bundle);
    }


    /**
     * Every UnderlineSpan in the affected TextView is removed, not only the ones in the tapped
     * line's range; the only underline spans these views get are the ones added by the tap
     * handler.
     */
    private void clearUnderlinesOnDismiss(DialogInterface dialogInterface) {
        SpannableString spannable;
        //Remove underline for main line that was tapped
        spannable = (SpannableString) pageViews[selectedLine.pageNumber].getText();
        UnderlineSpan[] underlineSpans = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);
        for (UnderlineSpan s : underlineSpans) spannable.removeSpan(s);
        pageViews[selectedLine.pageNumber].setText(spannable, TextView.BufferType.SPANNABLE);
        //Remove underline if below line is the next line
        if (selectedLine.connectedToNext) {
            // The first line after the selected one that has connectedToPrevious counts as its
            // continuation; the break stops after that one neighbour, matching what the tap
            // handler underlined.
            for (BookLine line : lines) {
                if (line.lineId > selectedLine.lineId &&
                        line.connectedToPrevious) {
                    spannable = (SpannableString) pageViews[line.pageNumber].getText();
                    underlineSpans = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);
                    for (UnderlineSpan s : underlineSpans) spannable.removeSpan(s);
                    pageViews[line.pageNumber].setText(spannable, TextView.BufferType.SPANNABLE);
                    break;
                }
            }
        }
        //Remove underline if above line is the prev line
        if (selectedLine.connectedToPrevious) {
            // The reversed list is scanned so the first match is the closest earlier line marked
            // connectedToNext.
            for (BookLine line : reversedLines) {
                if (line.lineId < selectedLine.lineId &&
                        line.connectedToNext) {
                    spannable = (SpannableString) pageViews[line.pageNumber].getText();
                    underlineSpans = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);
                    for (UnderlineSpan s : underlineSpans) spannable.removeSpan(s);
                    pageViews[line.pageNumber].setText(spannable, TextView.BufferType.SPANNABLE);
                    break;
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void buildPages(int chapterId) {
        // Mirrors the text of the current TextView so its length gives each new line's start
        // offset within that view.
        String pageSoFar = "";
        ClickableSpan[] clickableSpans;
        // Starts at -1 so the increment for the first text line lands on index 0.
        int pageViewCount = -1;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("");

        int fontSize;
        LinearLayout.LayoutParams params;
        LinearLayout.LayoutParams paramsNewLine;
        LinearLayout linearLayoutPages = rootView.findViewById(R.id.linearLayoutPages);
        reversedLines = new ArrayList<>();
        linearLayoutPages.removeAllViews();
        // Base size 18 plus the stored offset of 0, 3 or 6 chosen in the font size dialog.
        fontSize = 18 + ReaderUtils.getIntPref(context, "htmlsize");

        // Both arrays are sized to one slot per line; the clickable spans are indexed by line
        // index i and the views by pageViewCount.
        pageViews = new TextView[lines.size()];
        clickableSpans = new ClickableSpan[lines.size()];

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        paramsNewLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Views that start a paragraph or a page get a 50 px top gap, while newLine views get only
        // 4 px so they sit close to the text above.
        params.setMargins(10, 50, 10, 4);
        paramsNewLine.setMargins(10, 4, 10, 4);

        int i = 0;
        for (BookLine line : lines) {
            final BookLine finalLine = line;
            // Each line gets its own span that captures its BookLine, so a tap knows which line it
            // hit without any lookup by position.
            clickableSpans[i] = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    SpannableString ssb;
                    selectedLine = finalLine;
                    //Underline clicked text
                    ssb = (SpannableString) pageViews[selectedLine.pageNumber].getText();
                    // The startPos and endPos used here are written further down in this loop, so
                    // they are already in place by the time any tap occurs.
                    ssb.setSpan(new UnderlineSpan(), selectedLine.startPos, selectedLine.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pageViews[selectedLine.pageNumber].setText(ssb, TextView.BufferType.SPANNABLE);
                    //Underline the next line if it continues this one
                    if (selectedLine.connectedToNext) {
                        for (BookLine linkedLine : lines) {
                            if (linkedLine.lineId > selectedLine.lineId &&
                                    linkedLine.connectedToPrevious) {
                                ssb = (SpannableString) pageViews[linkedLine.pageNumber].getText();
                                ssb.setSpan(new UnderlineSpan(), linkedLine.startPos, linkedLine.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                pageViews[linkedLine.pageNumber].setText(ssb, TextView.BufferType.SPANNABLE);
                                break;
                            }
                        }
                    }
                    //Underline the previous line if this one continues it
                    if (selectedLine.connectedToPrevious) {
                        for (BookLine linkedLine : reversedLines) {
                            if (linkedLine.lineId < selectedLine.lineId &&
                                    linkedLine.connectedToNext) {
                                ssb = (SpannableString) pageViews[linkedLine.pageNumber].getText();
                                ssb.setSpan(new UnderlineSpan(), linkedLine.startPos, linkedLine.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                pageViews[linkedLine.pageNumber].setText(ssb, TextView.BufferType.SPANNABLE);
                                break;
                            }
                        }
                    }
                    // The sheet opens after the underlines are in place; its dismiss listener
                    // removes them again.
                    showBottomSheet();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint textPaint) {
                    // Does not call super, so the ClickableSpan neither underlines nor recolours
                    // the link, and lines look like plain text until tapped.
                    textPaint.setUnderlineText(false);
                }
            };

            // A divider goes before every new page except the first line, showing the previous
            // line's pageId above and this line's pageId below.
            if (line.newPage && i > 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                @SuppressLint("InflateParams") View divider = inflater.inflate(R.layout.view_read_book_page_divider, null);
                TextView textView = divider.findViewById(R.id.tvPageNumberTop);
                textView.setText(lines.get(i - 1).pageId);
                TextView textView2 = divider.findViewById(R.id.tvPageNumberBottom);
                textView2.setText(line.pageId);
                linearLayoutPages.addView(divider);
            }

            // HTML lines go into a WebView, get no TextView slot and no recorded positions, so
            // they cannot be selected; touching one only shows a toast.
            if (line.html) {
                WebView webView = new WebView(context);
                webView.loadData(line.text, "text/html", "UTF-8");
                linearLayoutPages.addView(webView);

                webView.setOnTouchListener(this::onWebViewTouch);
            } else {
                // A new TextView starts for new-paragraph, new-page or new-line entries and for the first
                // text line; every other line is appended to the current view as one flowing run.
                if (line.newParagraph ||
                        line.newPage ||
                        line.newLine ||
                        pageViewCount < 0) {
                    pageViewCount++;
                    spannableStringBuilder = new SpannableStringBuilder("");
                    pageViews[pageViewCount] = new TextView(context);
                    if (line.footer) {
                        pageViews[pageViewCount].setTextSize((float) (fontSize * 0.8));
                    } else {
                        pageViews[pageViewCount].setTextSize(fontSize);
                    }
                    if (line.newLine) {
                        pageViews[pageViewCount].setLayoutParams(paramsNewLine);
                    } else {
                        pageViews[pageViewCount].setLayoutParams(params);
                    }

                    linearLayoutPages.addView(pageViews[pageViewCount]);
                    pageSoFar = "";
                }

                // Alignment 1 centres and 2 aligns to the end; other values leave the default. The
                // setting applies to the whole current TextView, not just this line.
                if (line.alignment == 1) {
                    pageViews[pageViewCount].setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                } else if (line.alignment == 2) {
                    pageViews[pageViewCount].setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                }

                // Worked example: the view already holds "Hello " (6 chars) and this line is
                // "world.", so postStartPos is 6 and postEndPos is 12.
                int postStartPos = pageSoFar.length();
                pageSoFar += line.text;
                int postEndPos = postStartPos + line.text.length();
                spannableStringBuilder.append(line.text);
                // The span covers exactly this line's characters inside the shared view, which is
                // what makes separate lines within one run tappable on their own.
                spannableStringBuilder.setSpan(clickableSpans[i], postStartPos, postEndPos, 0);

                // colorName holds a hex colour without the leading '#'; in dark mode the text is
                // forced to black so it stays readable on the light highlight.
                if (line.colorName != null) {
                    spannableStringBuilder.setSpan(new BackgroundColorSpan(Color.parseColor("#" + line.colorName)), postStartPos, postEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (ReaderUtils.isDarkMode(context))
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), postStartPos, postEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    //Toggle highlighting
                    if (ReaderUtils.debugEnabledAlias) {
                        // Debug mode paints alternate lines in two colours so the line boundaries
                        // inside a merged run can be seen.
                        if (i % 2 == 0) {
                            spannableStringBuilder.setSpan(new BackgroundColorSpan(Color.parseColor("#f1f4e2")), postStartPos, postEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableStringBuilder.setSpan(new BackgroundColorSpan(Color.parseColor("#B0E3F5")), postStartPos, postEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                String italics;
                // textStyle 2 italicises the whole line; otherwise only the phrase given in
                // italics is italicised.
                if (line.textStyle == 2) {
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), postStartPos, postEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    italics = line.italics;
                    if (italics != null) {
                        // indexOf searches from this line's start, so the italic span goes on
                        // this line even when an earlier line of the same view has the phrase.
                        int italicStart = spannableStringBuilder.toString().indexOf(italics, postStartPos);
                        int italicEnd = italicStart + italics.length();
                        spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), italicStart, italicEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // LinkMovementMethod is what routes taps to the ClickableSpans; without it onClick
                // would never run.
                pageViews[pageViewCount].setMovementMethod(LinkMovementMethod.getInstance());
                // The whole builder is set again after each appended line, so the view always
                // shows every line added to it so far.
                pageViews[pageViewCount].setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                pageViews[pageViewCount].setSelected(true);

                // These four fields are how every later method finds this line's text inside
                // pageViews.
                line.pageNumber = pageViewCount;
                line.lineIndex = i;
                line.startPos = postStartPos;
                line.endPos = postEndPos;

                if (lineId > 0 && lineId == line.lineId) {
                    matchIndex = pageViewCount;
                    searchLine = line;
                }
            }
            i++;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View endOfChapter = inflater.inflate(R.layout.view_read_book_end_of_chapter_divider, null);
        linearLayoutPages.addView(endOfChapter);

        if (lineId > 0) {
            // Delayed so the views have been laid out before scrollToSearchMatch reads getTop on
            // the matched view.
            new Handler().postDelayed(this::scrollToSearchMatch, 500);
        }
        // Built only after the loop, so it reflects the full list in reverse order.
        reversedLines = new ArrayList<>(lines);
        Collections.reverse(reversedLines);
    }

    /**
     * Used for the first build and after every font size change; buildPages clears the container
     * first, so nothing is duplicated.
     */
    private void rebuildPages() {
        buildPages(chapterId);
    }

    /**
     * Works by layering new spans over the existing ones: a transparent colour covers an old
     * highlight, and outside dark-highlight mode the view's default text colour covers an earlier
     * forced black.
     */
    private void applyHighlight(BookLine line, int highlightColor, int colorId) {
        SpannableString ssb = (SpannableString) pageViews[line.pageNumber].getText();
        ssb.setSpan(new BackgroundColorSpan(highlightColor), line.startPos, line.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (ReaderUtils.isDarkMode(context) && colorId > 0)
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), line.startPos, line.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else {
            int original = pageViews[line.pageNumber].getTextColors().getDefaultColor();
            ssb.setSpan(new ForegroundColorSpan(original), line.startPos, line.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        pageViews[line.pageNumber].setText(ssb, TextView.BufferType.SPANNABLE);

        // Stores the highlight with colorId 0 when it is being removed; lastEdited is written as
        // 0.
        Highlight hl = new Highlight();
        hl.lineId = line.lineId;
        hl.colorId = colorId;
        hl.lastEdited = 0L;
        hl.save(context, true);
        // The in-memory line is updated too, so a rebuild after a font size change repaints the
        // highlight from colorName, and the next tap shows the right colour selected.
        line.colorId = colorId;
        line.colorName = colorId > 0 ? LiteratureDatabase.getInstance().getHighlightColorName(colorId) : null;
    }


    private void setupToolbar(String title) {
        TextView textView = rootView.findViewById(R.id.textViewTitleToolBarLight);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The Toolbar's own title is blanked so only the custom title TextView shows the chapter
        // title.
        toolbar.setTitle("");
        ((MainActivity) requireActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((MainActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        textView.setText(title);
        Drawable upArrow = toolbar.getNavigationIcon();
        // Throws NullPointerException when there is no navigation icon; onCreateView catches it
        // and reports it.
        upArrow = Objects.requireNonNull(upArrow);
        upArrow.setColorFilter(getResources().getColor(R.color.iconTintInverse), PorterDuff.Mode.SRC_ATOP);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showBottomSheet() {
        View view = this.getLayoutInflater().inflate(R.layout.bottom_sheet_reader, null);


        // The banner is hidden while the sheet is open and shown again by onBottomSheetDismissed.
        if (adView != null) {
            if (!ReaderUtils.isPremiumUser(context)) {
                ReaderUtils.logDebug("adContainer", "GONE");
                adView.setVisibility(View.GONE);
            }
        }

        RecyclerView rvColors = view.findViewById(R.id.rvColors);
        RecyclerView rvActions = view.findViewById(R.id.rvActions);

        LinearLayoutManager layoutManager1 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        rvColors.setLayoutManager(layoutManager1);
        rvActions.setLayoutManager(layoutManager2);

        LiteratureDatabase db = LiteratureDatabase.getInstance();
        List<HighlightColor> colors = db.getHighlightColors();
        List<String> actions = new ArrayList<>();
        // The order of this list sets the positions onItemClick handles: 0 Share, 1 Note, 2
        // Bookmark, 3 Copy.
        actions.add("Share");
        actions.add("Note");
        actions.add("Bookmark");
        actions.add("Copy");

        ActionPickerAdapter adapterActions = new ActionPickerAdapter(context, actions);
        adapterActions.setListener(this);
        rvActions.setAdapter(adapterActions);

        ColorPickerAdapter adapterColors = new ColorPickerAdapter(context, colors, selectedLine.colorId);
        adapterColors.setListener(this);
        rvColors.setAdapter(adapterColors);


        bottomSheetDialog = new BottomSheetDialog(context, R.style.AppTheme_BottomSheetDialog);

        bottomSheetDialog.setContentView(view);
        //Avoid bottom sheet from opening full
        BottomSheetBehavior<?> mBehavior = BottomSheetBehavior.from((View) view.getParent());
        // A 400 dp peek height keeps the sheet partly open instead of expanding to full height.
        mBehavior.setPeekHeight(ReaderUtils.dpToPx(400));

        bottomSheetDialog.show();

        // Colour ids are treated as 1-based positions in the colour list: for colorId 3, the
        // entries at indices 2 and 0 of the list passed to the adapter are swapped.
        if (selectedLine.colorId > 0) {
            //Move the selected color first
            Collections.swap(colors, selectedLine.colorId - 1, 0);
            Objects.requireNonNull(rvColors.getAdapter())
                    .notifyItemMoved(selectedLine.colorId - 1, 0);
            rvColors.getAdapter().notifyDataSetChanged();
        }

        if (selectedLine.noteCount > 0) {
            RelativeLayout rlNotes = view.findViewById(R.id.rlNotesCount);
            rlNotes.setVisibility(View.VISIBLE);
            TextView tvNotesCount = view.findViewById(R.id.tvNotesCount);
            tvNotesCount.setText("Previous Notes ( " + selectedLine.noteCount + " )");
            // The notes row appears only when the line already has notes; tapping it opens the
            // notes list for this line.
            rlNotes.setOnClickListener(this::openNotesList);
        }


        // Dialog keeps a single dismiss listener: it clears the underlines and restores the banner.
        setDismissListener();
    }

    private void scrollToSearchMatch() {
        // Scrolls so the matched view sits 100 px below the top edge.
        scrollView.scrollTo(0, pageViews[matchIndex].getTop() - 100);
        SpannableString ss = (SpannableString) pageViews[matchIndex].getText();

        String fullText = pageViews[matchIndex].getText().toString().toLowerCase(Locale.ROOT);
        String searchLowerCase = searchText.toLowerCase(Locale.ROOT);

        // The match is found case-insensitively. Example: view text "The Road", searchText "road"
        // gives start 4 and end 8.
        int start = fullText.indexOf(searchLowerCase);
        int end = start + searchText.length();

        // With an empty search text, the range becomes the whole target line, found by looking up
        // its text from the database inside the view's text.
        if (searchText.length() <= 0) {
            start = pageViews[matchIndex].getText().toString().indexOf(
                    LiteratureDatabase.getInstance().getLine(lineId).text);
            end = start + LiteratureDatabase.getInstance().getLine(lineId).text.length();
        }

        final int finalStart = start;
        final int finalEnd = end;
        Handler handler = new Handler();
        // Flash sequence: on at 100 ms, off at 400, on at 500, off at 800 and again at 900; each
        // step adds a new span over the same range.
        handler.postDelayed(() -> setSearchHighlight(ss, finalStart, finalEnd), 100);
        handler.postDelayed(() -> clearSearchHighlight(ss, finalStart, finalEnd), 400);
        handler.postDelayed(() -> setSearchHighlight(ss, finalStart, finalEnd), 500);
        handler.postDelayed(() -> clearSearchHighlight(ss, finalStart, finalEnd), 800);
        handler.postDelayed(() -> clearSearchHighlight(ss, finalStart, finalEnd), 900);

        // If the line has a saved highlight, it is painted back at 1000 ms, over the transparent
        // spans the flash left behind.
        if (searchLine.colorId > 0) {
            handler.postDelayed(() -> setSearchHighlightColor(ss, finalStart, finalEnd), 1000);
        }
    }

    private void setSearchHighlight(SpannableString ss, int start, int end) {
        ss.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.PastelRed)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pageViews[matchIndex].setText(ss, TextView.BufferType.SPANNABLE);

    }

    private void clearSearchHighlight(SpannableString ss, int start, int end) {
        // Colour 0 is fully transparent; it covers the red span below it rather than removing it.
        ss.setSpan(new BackgroundColorSpan(0), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pageViews[matchIndex].setText(ss, TextView.BufferType.SPANNABLE);
    }

    private void setSearchHighlightColor(SpannableString ss, int start, int end) {
        ss.setSpan(new BackgroundColorSpan(Color.parseColor("#" + searchLine.colorName)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pageViews[matchIndex].setText(ss, TextView.BufferType.SPANNABLE);
    }


    private boolean onWebViewTouch(View v, MotionEvent event) {
        Toasty.normal(context, "This item cannot be highlighted!", Toast.LENGTH_SHORT).show();
        // Returning false leaves the touch unconsumed, so the WebView still handles it, for
        // example for scrolling.
        return false;
    }




    private void showSearchField(View view) {
        // Only reveals the search field; the search icon that calls this is set to GONE in
        // onCreateView.
        searchEditText = rootView.findViewById(R.id.editTextSearch);
        searchEditText.setVisibility(View.VISIBLE);
    }




    private void setFontSizeNormal(MaterialDialog dialog, DialogAction which) {
        ReaderUtils.saveIntPref(context, "htmlsize", 0);
        // Each size button saves its offset and then rebuilds every view, so the new size applies
        // to the whole chapter at once.
        rebuildPages();
    }

    private void setFontSizeLarger(MaterialDialog dialog, DialogAction which) {
        ReaderUtils.saveIntPref(context, "htmlsize", 3);
        rebuildPages();
    }

    private void setFontSizeLargest(MaterialDialog dialog, DialogAction which) {
        ReaderUtils.saveIntPref(context, "htmlsize", 6);
        rebuildPages();
    }


    @Override
    public void onItemClick(int position) {
        // Dismissing first clears the underlines and restores the banner before the chosen action
        // runs.
        bottomSheetDialog.dismiss();

        if (position == 0) {
            ReaderUtils.shareText(context, "AA Big Book", selectedLine.text + "\n\n" + "https://reader.example");
        } else if (position == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("line_id", selectedLine.lineId);
            bundle.putInt("note_id", 0);
            bundle.putInt("MODE", 1);
            Navigation.findNavController(rootView).navigate(R.id.action_reader_to_add_note, bundle);
        } else if (position == 2) {
            Bundle bundle = new Bundle();
            bundle.putInt("line_id", selectedLine.lineId);
            bundle.putInt("note_id", 0);
            bundle.putInt("MODE", 2);
            Navigation.findNavController(rootView).navigate(R.id.action_reader_to_add_note, bundle);
        } else if (position == 3) {
            ReaderUtils.copyToClipboard(context, selectedLine.text + "\n\n" + "https://reader.example");
        }
    }

    @Override
    public void onColorSelected(HighlightColor color, int position) {
        int highlightColor = 0;
        int colorId;


        // Choosing the colour the line already has clears it. Example: a line with colorId 2 and a
        // tap on colorId 2 gives TRANSPARENT and 0, while a tap on colorId 3 recolours the line.
        if (selectedLine.colorId > 0 &&
                selectedLine.colorId == color.colorId) { //same color selected
            highlightColor = Color.TRANSPARENT;
            colorId = 0;
        } else {
            highlightColor = Color.parseColor("#" + color.colorName);
            colorId = color.colorId;
        }
        // applyHighlight changes selectedLine.colorId, but the choice above was already made from
        // the old value.
        applyHighlight(selectedLine, highlightColor, colorId);

        // The linked neighbours get the same colour and colorId, so a sentence split across lines
        // is highlighted, or cleared, as one unit.
        if (selectedLine.connectedToNext) { // highlight next line
            for (BookLine linkedLine : lines) {
                if (linkedLine.lineId > selectedLine.lineId &&
                        linkedLine.connectedToPrevious) {
                    applyHighlight(linkedLine, highlightColor, colorId);
                    break;
                }
            }
        }
        if (selectedLine.connectedToPrevious) { //highlight previous line
            for (BookLine linkedLine : reversedLines) {
                if (linkedLine.lineId < selectedLine.lineId &&
                        linkedLine.connectedToNext) {
                    applyHighlight(linkedLine, highlightColor, colorId);
                    break;
                }
            }
        }

        // Dismissing also fires the dismiss listener, which removes the underlines from the lines
        // just coloured.
        bottomSheetDialog.dismiss();
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_reader, container, false);
        context = rootView.getContext();
        lines = new ArrayList<>();
        reversedLines = new ArrayList<>();

        try {
            // The NullPointerException caught here comes from calling getInt or getString when the
            // fragment has no arguments.
            chapterId = getArguments().getInt("chapter_id");
            lineId = getArguments().getInt("line_id");
            searchText = getArguments().getString("searchText");
        } catch (NullPointerException e) {
            Toasty.error(context, "Error, developer notified.").show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        int toLine = getArguments().getInt("to_line");
        int fromLine = getArguments().getInt("from_line");

        // Only lines from from_line to to_line of the chapter are loaded; all later positions and
        // spans are worked out from this list.
        lines = LiteratureDatabase.getInstance().getLines(chapterId, fromLine, toLine, getContext());
        Collections.reverse(reversedLines);

        ChapterRef chapter = LiteratureDatabase.getInstance().getChapter(chapterId);
        try {
            // A missing chapter, or a missing up arrow, throws NullPointerException
            // here, which is caught below.
            setupToolbar(chapter.title);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().log("setupToolbar(chapter.title)");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        scrollView = rootView.findViewById(R.id.scrollView);

        // The banner is set up only for non-premium users, which leaves adView null for premium
        // users.
        if (!ReaderUtils.isPremiumUser(context)) {
            bannerContainer = rootView.findViewById(R.id.banner_container);
            adView = rootView.findViewById(R.id.adView);
            ReaderUtils.setupBannerAd(rootView, scrollView, context, bannerContainer);
        }

        ImageView sizeIcon = rootView.findViewById(R.id.imageViewSize);
        ImageView searchIcon = rootView.findViewById(R.id.imageViewSearch);
        sizeIcon.setVisibility(View.VISIBLE);
        // The size icon is shown and the search icon hidden, so only the font size control can be
        // used from this toolbar.
        searchIcon.setVisibility(View.GONE);

        searchIcon.setOnClickListener(this::showSearchField);
        sizeIcon.setOnClickListener(this::showFontSizeDialog);

        // The pages have to exist before any tap, highlight or search flash can use the recorded
        // line positions.
        rebuildPages();

        try {
            // The tooltip points at the size icon; a NullPointerException while showing it is
            // caught and printed so the view is still returned.
            ReaderUtils.maybeShowTooltip(context, sizeIcon, getResources().getString(R.string.change_font_size));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return rootView;
    }

}
