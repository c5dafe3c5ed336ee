/*
 * Displays a bundled HTML asset in a WebView, with a title from the fragment arguments, a banner
 * ad for non-premium users and a font size dialog. onCreateView reads the filename and title
 * arguments, and loadContent either opens the daily reflections web page in an outside viewer when
 * the filename is "reflections" or loads the asset with a text zoom computed from the saved
 * "htmlsize" preference. Each font choice saves a new size level and calls loadContent again. In
 * dark mode, when the WebView supports force dark, a page-finished hook sets the body text colour
 * after each load.
 */
package app.cynovia.reader;

import static app.cynovia.reader.extras.ReaderUtils.isDarkMode;
import static app.cynovia.reader.extras.ReaderUtils.isPremiumUser;
import static app.cynovia.reader.extras.ReaderUtils.saveIntPref;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ShowHtmlFragment extends Fragment {

    private Context context;
    private View rootView;
    private WebView webView;
    private String fileName;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_show_html, container, false);
        context = rootView.getContext();
        webView = rootView.findViewById(R.id.wvHTML);
        // The arguments must carry "filename" and "title"; fileName is kept because loadContent
        // reads it on every reload.
        fileName = getArguments().getString("filename");
        String title = getArguments().getString("title");
        setToolbarTitle(title);

        // The banner container is set up only for non-premium users; premium users get no banner
        // setup at all.
        if (!isPremiumUser(context)) {
            LinearLayout bannerLayout = rootView.findViewById(R.id.banner_container);
            ReaderUtils.setupBannerAd(rootView, webView, context, bannerLayout);
        }

        final ImageView imageViewSizeButton = rootView.findViewById(R.id.imageViewSize);
        imageViewSizeButton.setVisibility(View.VISIBLE);
        imageViewSizeButton.setOnClickListener(this::showFontSizeDialog);
        loadContent();

        // Check if the force-dark feature is available.
        if (androidx.webkit.WebViewFeature.isFeatureSupported("FORCE_DARK") && isDarkMode(context)) {
            // Enable javascript
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs inside the loaded page after every finished load, including reloads
                    // from font changes, setting the body text colour to lightgrey.
                    String javascript = "javascript:document.body.style.setProperty(\"color\", \"lightgrey\");";
                    view.loadUrl(javascript);
                }
            });
        }
        try {
            ReaderUtils.maybeShowTooltip(context, imageViewSizeButton, "Change font size from here");
        } catch (NullPointerException npe){
            npe.printStackTrace();
        }
        return rootView;
    }

    private void showFontSizeDialog(View view) {
        // The three buttons map to size levels: Normal to 0, Larger to 3, Largest to 6.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder = builder.title( "Font Size")
                .content("Choose your preferred font size")
                .backgroundColor(Color.WHITE)
                .contentColor(getResources().getColor(R.color.coal))
                .positiveColor(getResources().getColor(R.color.PastelRed))
                .negativeColor(getResources().getColor(R.color.PastelRed))
                .neutralColor(getResources().getColor(R.color.PastelRed))
                .positiveText("Normal Size")
                .negativeText("Larger Size")
                .neutralText("Largest Size")
                .onPositive(this::setFontSmall)
                .onNegative(this::setFontMedium)
                .onNeutral(this::setFontLarge);
        Drawable drawable = ResourcesCompat.getDrawable(requireActivity().getResources(),R.drawable.v_font_size, null);
        // Throws before the dialog is shown if the icon drawable cannot be loaded.
        Objects.requireNonNull(drawable);
        builder.icon(drawable)
                .maxIconSize(50)
                .show();
    }

    private void setFontSmall(MaterialDialog dialog, DialogAction which) {
        saveIntPref(context, "htmlsize", 0);
        loadContent();
    }

    private void setFontMedium(MaterialDialog dialog, DialogAction which) {
        saveIntPref(context, "htmlsize", 3);
        loadContent();
    }

    private void setFontLarge(MaterialDialog dialog, DialogAction which) {
        saveIntPref(context, "htmlsize", 6);
        loadContent();
    }

    private void loadContent(){
        // Because every font setter calls loadContent, choosing a size while fileName is
        // "reflections" opens the external page again.
        if(fileName.equals("reflections")){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aa.org/pages/en_US/daily-reflection")));
        }else {
            // Each level adds 10 percent to 100: level 0 gives 100, level 3 gives 130, level 6
            // gives 160.
            int fontPercentSize = 100 + ReaderUtils.getIntPref(context, "htmlsize") * 10;
            webView.getSettings().setTextZoom(fontPercentSize);
            // A transparent WebView background lets the layout behind it show through the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl("file:///android_asset/" + fileName);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setToolbarTitle(String title){
        TextView toolbarTitle = rootView.findViewById(R.id.textViewTitleToolBarLight);
        // Posts a BOTTOM_NAV_HIDE event on the bus each time the title is set.
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_HIDE", "", new Bundle()));
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((MainActivity) requireActivity()).setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        ((MainActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarTitle.setText(title);
        // The navigation icon is read after the up button is enabled; requireNonNull throws if the
        // toolbar has none, before the tint is applied.
        Drawable upArrow = toolbar.getNavigationIcon();
        Objects.requireNonNull(upArrow).setColorFilter(getResources().getColor(R.color.iconTintInverse), PorterDuff.Mode.SRC_ATOP);
    }
}
