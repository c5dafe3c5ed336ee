/*
 * Static Android helpers for preference storage under suffixed keys, date and duration text,
 * banner and interstitial ad pacing, one-time hints and tooltips, and small system tasks such as
 * clipboard, sharing, keyboard and sound. Most state lives in the default SharedPreferences, and
 * each save/get pair builds the same key, so a value must be read with the getter of the type it
 * was saved with. Several methods share keys: showHintOnce and markHintShownOnce use the SHOWONCE
 * flag, shouldShowInterstitial reads the count kept by incrementLaunchCount, and the sober-date
 * methods read day, month and year ints. Delayed UI work is posted through new Handler() on the
 * calling thread, which therefore needs a Looper.
 */
package app.cynovia.reader.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.cynovia.reader.R;

import app.singletons.BillingManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.cynovia.data.SkuProduct;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.RequestConfiguration;
import it.sephiroth.android.library.xtooltip.ClosePolicy;
import it.sephiroth.android.library.xtooltip.Tooltip;

public class ReaderUtils {

    /**
     * When true, isPremiumUser returns true before it looks at any billing product.
     */
    public static final Boolean debugEnabled = false;
    public static final Boolean debugEnabledAlias = debugEnabled;


    public static boolean isValidEmail(final String email) {
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN =
                "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * A NameNotFoundException from the package manager means the Facebook app's package is absent,
     * which returns false.
     */
    public static boolean isFacebookInstalled(Context context)
    {
        try
        {
            context.getApplicationContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0 );
            return true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return false;
        }
    }

    /**
     * Writes the flag that showHintOnce checks, and only when dialog.isPromptCheckBoxChecked()
     * returns true.
     */
    private static void markHintShownOnce(Context context, int hintNumber, MaterialDialog dialog, DialogAction action) {
        if (dialog.isPromptCheckBoxChecked()) {
            SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The key is the hint number followed by "SHOWONCE_cynovia.app", so hint 2 writes
            // "2SHOWONCE_cynovia.app", the same name showHintOnce reads.
            pref.putBoolean(hintNumber + "SHOWONCE_cynovia.app", true);
            pref.apply();
        }
    }

    /**
     * Builds and shows a tooltip beside anchorView for 4000 ms with a 100 ms fade, closing by the
     * given policy; any exception while building or showing is printed and swallowed, so the
     * caller gets no failure signal.
     */
    private static void showTooltip(Context context, View anchorView, String text, ClosePolicy config) {

        // Caps the bubble at half the screen width, e.g. 540 px on a 1080 px-wide display.
        int bubbleMaxWidth = context.getResources().getDisplayMetrics().widthPixels / 2;

        final Tooltip tooltip;

        try {
            tooltip = new Tooltip.Builder(context)
                    .anchor(anchorView, 0, 0, false)
                    .overlay(false)
                    .text(text)
                    .styleId(R.style.ToolTipAltStyle2)
                    .floatingAnimation(Tooltip.Animation.Companion.getDEFAULT())
                    .closePolicy(config)
                    .maxWidth(bubbleMaxWidth)
                    .showDuration(4000)
                    .fadeDuration(100)
                    .create();

            tooltip.show(anchorView, Tooltip.Gravity.LEFT, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when the connectivity service reports any active network; it does not test
     * whether that network reaches the internet, and any exception yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            return manager.getActiveNetworkInfo() != null;
        } catch (Exception e) {
            logDebug("_Functions", "isNetworkAvailable = " + e.getMessage());
            return false;
        }
    }

    @SuppressLint("LogNotTimber")
    public static void logDebug(String TAG, String message) {
    }


    /**
     * True only for text Integer.parseInt accepts, an optional sign and decimal digits within int
     * range: "42" and "-7" pass, while "4.2", "" and "3000000000" fail; null also fails because
     * parseInt throws NumberFormatException for it.
     */
    public static boolean isNumeric(String string) {
        try {
            Integer.parseInt(string);
            logDebug("_Functions", "isNumeric>>" + string + "<<");
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    @SuppressLint("LogNotTimber")
    public static void playNotificationSound(Context context, int toneNumber) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {

            String fileName = "notification_" + toneNumber + ".mp3";
            // The asset must be named notification_<toneNumber>.mp3. A missing file or a failed
            // prepare is printed and the player released. A played sound releases it at its end.
            AssetFileDescriptor descriptor = context.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            descriptor.close();
            // prepare() is synchronous, so the calling thread waits until the asset is ready to
            // play.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            // Releasing on completion ties the player's lifetime to playback; no reference is
            // kept, so nothing else can stop it early.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();

        } catch(Exception e) {
            mediaPlayer.release();
            logDebug("_Functions", "playAssetSound: " + e);
            e.printStackTrace();
        }
    }

    public static String toTitleCase(String givenString) {
        StringBuilder sb = new StringBuilder();
        // Upper-case the first character and every character following a space, apostrophe, hyphen or slash
        boolean capitalizeNext = true;

        // A null string throws NullPointerException here; an empty one returns "".
        for (char c : givenString.toCharArray()) {
            char converted = capitalizeNext ? Character.toUpperCase(c) : Character.toLowerCase(c);
            sb.append(converted);
            // The test uses the converted character, so "o'NEIL-smith" becomes "O'Neil-Smith".
            capitalizeNext = " '-/".indexOf(converted) >= 0;
        }
        return sb.toString();
    }


    public static void saveBooleanPref(Context context, String key, Boolean value) {
        // Boolean prefs add only the "_cynovia.app" suffix, with no "mKeyStepData" prefix. A
        // boolean and an int saved under the same key never collide, and getIntPref cannot see a
        // value saved here.
        key = key + "_cynovia.app";
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A null value throws NullPointerException when it is unboxed for putBoolean.
        ed.putBoolean(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        ed.apply();
    }

    /**
     * String, int and long prefs share the key form "mKeyStepData" + key + "_cynovia.app".
     * Saving two types under one key keeps only the last write, and reading it back as the other
     * type throws ClassCastException.
     */
    public static void saveStringPref(Context context, String key, String value) {
        SharedPreferences.Editor kd = PreferenceManager.getDefaultSharedPreferences(context).edit();
        kd.putString("mKeyStepData" + key + "_cynovia.app", value);
        kd.apply();
    }

    public static void saveIntPref(Context context, String key, int value) {
        SharedPreferences.Editor kd = PreferenceManager.getDefaultSharedPreferences(context).edit();
        kd.putInt("mKeyStepData" + key + "_cynovia.app", value);
        kd.apply();
        logDebug("_Functions","setKeyDataInt: mKeyStepData" + key + "_cynovia.app - " + value);
    }

    public static void saveLongPref(Context context, String key, long value) {
        SharedPreferences.Editor kd = PreferenceManager.getDefaultSharedPreferences(context).edit();
        kd.putLong("mKeyStepData" + key + "_cynovia.app", value);
        kd.apply();
        logDebug("_Functions","setKeyDataInt: mKeyStepData" + key + "_cynovia.app - " + value);
    }

    public static boolean getBooleanPref(Context context, String key) {
        key = key + "_cynovia.app";
        SharedPreferences kd = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key reads as false.
        return kd.getBoolean(key, false);
    }

    public static String getStringPref(Context context, String key) {
        SharedPreferences kd = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent string reads as "0", not null; getTracksBaseUrl relies on that to detect an
        // unset URL.
        return kd.getString("mKeyStepData" + key + "_cynovia.app", "0");
    }

    public static int getIntPref(Context context, String key) {
        SharedPreferences kd = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent int reads as 0, which the sober-date and launch-count callers treat as unset
        // or a zero count.
        return kd.getInt("mKeyStepData" + key + "_cynovia.app", 0);
    }

    public static long getLongPref(Context context, String key) {
        SharedPreferences kd = PreferenceManager.getDefaultSharedPreferences(context);
        return kd.getLong("mKeyStepData" + key + "_cynovia.app", 0);
    }

    /**
     * Formats the stored sober date as month name, day with ordinal suffix, and year, e.g. day 22
     * and month 3 give "March 22nd, " followed by the year. The suffix table is indexed by the day
     * itself, so days 0 to 31 are valid, and sober_month must be 1 to 12 because it is reduced by
     * 1 to index month[]; with nothing stored the month reads 0, the index becomes -1, and
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getSoberDateText(Context mContext) {
        String[] month = {
                "January", "February", "March", "April", "May", "June", "July", "August", "September", "October",
                "November", "December"};
        String[] suffix= { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
                "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
                "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
                "th", "st"};
        String mm, dd, yy;
        int day = ReaderUtils.getIntPref(mContext,"sober_day");
        int monthChosen = ReaderUtils.getIntPref(mContext,"sober_month") - 1;
        int year = ReaderUtils.getIntPref(mContext,"sober_year");

        mm = month[monthChosen];
        dd = day + suffix[day];
        yy = year + "";

        return mm + " " + dd + ", " + yy;
    }

    /**
     * Builds the stored date and today as midnight strings in one format and parses both, so the
     * time of day never counts toward the result.
     */
    public static String getSoberDurationText(Context mContext) {
        int soberdd = getIntPref(mContext, "sober_day");
        int soberMM = getIntPref(mContext, "sober_month") - 1;
        int soberYYYY = getIntPref(mContext, "sober_year");
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String sobernow = soberMM+1 + "-" + soberdd + "-" + soberYYYY + " 00:00:00";
        String currentMidnight = month+1 + "-" + day + "-" + year + " 00:00:00";
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        ParsePosition pos1 = new ParsePosition(0);
        ParsePosition pos2 = new ParsePosition(0);
        Date d1 = sdf.parse(sobernow, pos1);
        Date d2 = sdf.parse(currentMidnight, pos2);
        long difference = 0;
        if (d2 != null && d1 != null) {
            // Rounding the millisecond gap to whole days absorbs a daylight-saving hour; from the
            // 1st to the 3rd of a month is 2 × 86,400,000 ms, giving 2. A failed parse leaves 0,
            // and a sober date after today gives a negative count.
            difference = Math.round((d2.getTime() - d1.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        }
        String soberForPrefix = "Sober For: ";
        // Only an exact 1 takes the singular "day"; zero, negative and larger counts all read
        // "days".
        if (difference == 0) {
            return soberForPrefix + "0 days";
        } else if (difference == 1) {
            return soberForPrefix + "1 day";
        } else {
            return soberForPrefix + difference + " days";
        }
    }

    /**
     * Wrapping the plain-text send intent in a chooser makes the system list matching apps on each
     * call instead of going straight to a default.
     */
    public static void shareText(Context context, String subject, String message) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.setType("text/plain");
        context.startActivity(Intent.createChooser(share, "Choose an app"));
    }

    /**
     * Picks the ad network from the ads_network int pref: 0 (unset) and 1 both mean the Google
     * banner found in rootView as R.id.adView, and any other value builds a Facebook banner added
     * to adPlaceHolder. In each branch contentView first gets a provisional bottom margin, then a
     * final one of ad height plus 10 px one second after the ad loads. contentView's layout params
     * must be MarginLayoutParams or the cast throws.
     */
    public static void setupBannerAd(View rootView, final View contentView, final Context context,
                                     LinearLayout adPlaceHolder) {
        int ads_network = ReaderUtils.getIntPref(context,"ads_network");
        if (ads_network == 0) { ads_network = 1; }
        if (ads_network == 1) {
            AdView mAdView = rootView.findViewById(R.id.adView);
            // Requests from the listed device ids are served as test ads by the Mobile Ads SDK.
            List<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDeviceIds.add("0FB0C760D3EF01BD1D272D365710DC96");
            testDeviceIds.add("5DDD939392492A89BDF897A13F338482");
            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build();
            // The request configuration is global to the SDK and is set again on each call, before
            // the load.
            MobileAds.setRequestConfiguration(requestConfiguration);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Before layout getHeight() returns 0, so this first pass gives contentView only a 30
            // px bottom margin. The load callback later resets it to the ad height plus 10.
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,
                    marginLayoutParams.topMargin,
                    marginLayoutParams.rightMargin,
                    mAdView.getHeight() + 30);
            contentView.requestLayout();
            mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Posting the adjustment a second later gives the loaded banner time to be
                    // laid out, so getHeight() reflects its size rather than 0.
                    new Handler().postDelayed(() -> adjustMargins(contentView, mAdView), 1000);
                }
            });
        } else {

            // The banner is created in code with the 50 dp height preset and placed into
            // adPlaceHolder.
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            // Add the ad view to your activity layout
            adPlaceHolder.addView(adView);

            // Initiate a request to load an ad.
            adView.loadAd();

            // The view was only just created and has not been laid out, so getHeight() is 0 and
            // the first bottom margin is 30 px.
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,
                    marginLayoutParams.topMargin,
                    marginLayoutParams.rightMargin,
                    adView.getHeight() + 30);
            contentView.requestLayout();

        // Create an ad listener to get notified when the ad is loaded.
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The only callback with a body repeats the delayed margin fix, through the
                // Facebook overload of adjustMargins.
                new Handler().postDelayed(() -> adjustMargins(contentView, adView), 1000);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

// Request an ad
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
        }
    }
    /**
     * Shows a dialog for hint 1, 2 or 3 unless its SHOWONCE flag is already true; any other number
     * returns without showing anything.
     */
    public static void showHintOnce(Context context, int hintNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showOnce;

        String hint = "";
        showOnce = prefs.getBoolean(hintNumber + "SHOWONCE_cynovia.app", false);

        if (showOnce) return;

        switch (hintNumber) {
            case 1:
                hint = "You can mark / unmark this box as many times as you like, but your sponsee will only be notified once " +
                        "every hour per inventory when it is marked as reviewed.";
                break;
            case 2:
                hint = "To scroll back multiple years, tap the year number in the top-left corner.";
                break;
            case 3:
                hint = "You can toggle the views at any time from Settings.";
                break;
            default:
                return;
        }

        // markHintShownOnce is the callback given to onPositive. It writes the same SHOWONCE key
        // read above, but only when dialog.isPromptCheckBoxChecked() returns true; otherwise the
        // hint appears again on a later call.
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);
        dialogBuilder.iconRes(R.drawable.ic_information)
                .limitIconToDefaultSize()
                .title("Hint")
                .content(hint)
                .positiveText("Got It")
                .onPositive((dialog, which) -> markHintShownOnce(context, hintNumber, dialog, which))
                .checkBoxPromptRes(R.string.dont_show_again, false, null)
                .show();

    }

    /**
     * Per anchor view id, a tooltip is shown at most twice and never within three minutes of the
     * previous one, then appears after a 2-second delay. The count and timestamp are saved before
     * the delay, so a tooltip that fails to show still counts. Views without an id share the "-1"
     * keys and so share one budget.
     */
    public static void maybeShowTooltip(Context context, View anchorView, String text) {

        int totalTipCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(anchorView.getId()
                + "COUNT_TIPPED_cynovia.app", 0);
        long lastShow = PreferenceManager.getDefaultSharedPreferences(context).getLong(anchorView.getId()
                + "LAST_TIPPED_cynovia.app", 0);
        long now = System.currentTimeMillis();

        // Example: the first call finds count 0 and time 0 and shows; a call one minute later is
        // skipped; one after three minutes shows and stores count 2, after which every call
        // returns here.
        if (totalTipCount > 1 || now - lastShow < 3 * 60 * 1000) return;

        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putInt(anchorView.getId() + "COUNT_TIPPED_cynovia.app", totalTipCount + 1);
        pref.putLong(anchorView.getId() + "LAST_TIPPED_cynovia.app", now);
        pref.apply();

        // The policy closes the tooltip on a touch inside or outside it and consumes that touch.
        ClosePolicy config = new ClosePolicy.Builder()
                .inside(true).outside(true).consume(true).build();

        new Handler().postDelayed(() -> showTooltip(context, anchorView, text, config), 2000);

    }

    /**
     * Sets contentView's bottom margin to the Google banner's current height plus 10 px, keeping
     * the other three margins, then requests a new layout.
     */
    private static void adjustMargins(View contentView, AdView adView) {
        ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin,
                adView.getHeight() + 10);
        contentView.requestLayout();
    }

    /**
     * Same margin rule for the Facebook banner; the overload is chosen by the listener that posts
     * it.
     */
    private static void adjustMargins(View contentView, com.facebook.ads.AdView adView) {
        ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin,
                adView.getHeight() + 10);
        contentView.requestLayout();
    }

    /**
     * Splits whole seconds into hours, two-digit minutes and two-digit seconds, using "Length - "
     * in place of hours when under an hour; longValue drops any fraction. Example: 3725.9 gives
     * "1:02:05" and 65 gives "Length - 01:05".
     */
    public static String formatDurationSeconds(BigDecimal duration) {

        String result = "";
        int totalSeconds = (int) duration.longValue();
        int hours = totalSeconds/3600;

        int mins = (totalSeconds-(hours*3600))/60;
        int secs = (totalSeconds-(hours*3600)-(mins*60));


        if(hours > 0) {
            result = hours+":";
        } else {
            result += "Length - ";
        }

        if(mins > 0) {
            if(String.valueOf(mins).length() == 1) {
                result += "0"+mins+":";
            } else {
                result += mins+":";
            }
        } else {
            result += "00"+":";
        }

        if(secs > 0) {
            if(String.valueOf(secs).length() == 1) {
                result += "0"+secs;
            } else {
                result += secs;
            }
        } else {
            result += "00";
        }


        return result;
    }

    /**
     * Reads, increments and rewrites the launchCount int that shouldShowInterstitial uses to
     * choose its interval.
     */
    public static void incrementLaunchCount(Context context) {
        int launches = getIntPref(context, "launchCount");
        saveIntPref(context, "launchCount", ++launches);
    }

    /**
     * Premium users never see an interstitial and do not advance its counter. Every other call
     * counts as an opportunity and returns true on each 5th call, on each 4th once launches exceed
     * 20, and on each 3rd once they exceed 40.
     */
    public static boolean shouldShowInterstitial(Context context) {
        if (isPremiumUser(context)) return false;
        // The key already ends in "_cynovia.app" and saveIntPref wraps it again, so the stored
        // name is "mKeyStepDatatimeShownLiterature_cynovia.app_cynovia.app". getIntPref builds
        // the same name, so reads and writes still match.
        int interstitialCount = getIntPref(context,
                "timeShownLiterature_cynovia.app");
        saveIntPref(context,
                "timeShownLiterature_cynovia.app", ++interstitialCount);


        int totalLaunches = getIntPref(context, "launchCount");
        int modulo = 5;
        if (totalLaunches > 20) modulo = 4;
        if (totalLaunches > 40) modulo = 3;

        // Example: with 25 launches the modulo is 4, so the 8th opportunity returns true since 8 %
        // 4 == 0, while the 9th returns false.
        return (interstitialCount % modulo == 0);

    }

    public static boolean isDarkMode(Context context) {
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_YES counts; UNDEFINED and NO both give false.
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density rather than a Context's and truncates, so 10 dp at
        // density 2.625 gives 26 px.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void copyToClipboard(Context mContext, String pasteString) {

        ClipboardManager mClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", pasteString);
        mClipboard.setPrimaryClip(clip);
        // Confirms the copy with a short toast after the text is placed on the clipboard under the
        // label "Copied Text".
        Toasty.normal(mContext, "Copied to clipboard",
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Debounces taps app-wide through one shared pref. A call within 300 ms of the last accepted
     * one returns true without updating the time, so the window counts from the last accepted tap;
     * taps at 0, 200 and 350 ms return false, true and false.
     */
    public static boolean isClickTooSoon(Context context) {

        long lastClickTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("mLastClickTime_cynovia.app",0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 300){
            return true;
        }

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putLong("mLastClickTime_cynovia.app", currentTime);
        ed.apply();
        return false;
    }

    /**
     * Whole Unix seconds, truncated; formatRelativeTime and formatDateFromSeconds take timestamps
     * in this unit.
     */
    public static long currentTimeSeconds() { return System.currentTimeMillis() / 1000; }

    /**
     * Returns true when debugEnabled is set, otherwise when any product held by the BillingManager
     * singleton is marked purchased; a null product list gives false.
     */
    public static Boolean isPremiumUser(Context mContext, String...mSkus) {

        if (debugEnabled) {
            return true;
        }

        if(BillingManager.getInstance().getProducts() == null) {
            return false;
        }

        Boolean result = false;

        for (SkuProduct product : BillingManager.getInstance().getProducts()) {
            if (product.purchased) {
                result = true;
            }
        }

        return result;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        if(imm != null)
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getAccountId(Context context) {
        // Returns the int stored under "account_id", or 0 when none has been saved.
        return getIntPref(context, "account_id");
    }

    public static boolean isOne(int i) {
        return i == 1;
    }

    public static int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }

    public static String getTracksBaseUrl(Context context) {
        String base = getStringPref(context, "server_url");
        // "0" is getStringPref's value for an unset key, which selects the built-in URL; a stored
        // base has "/tracks/" appended to it.
        if (!base.equals("0")) return base + "/tracks/";
        return "https://media.example/tracks/";
    }

    /**
     * Takes Unix seconds. Anything at most 60 seconds old, future times included, gives "Now"; on
     * the same calendar day it gives minutes below an hour, else whole hours, e.g. 5400 seconds
     * ago gives "1h". Earlier days fall into buckets built from differences of the date, month and
     * year fields rather than elapsed time.
     */
    public static String formatRelativeTime(long posted_date) {
        String since;
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(posted_date * 1000);
        Calendar todayDate = Calendar.getInstance();
        long difference = todayDate.getTimeInMillis() / 1000 - posted_date;
        logDebug("_Functions", "getConvertedTimeStamp: "+posted_date+" / difference = "+difference);
        if (difference <= 60) {
            since = "Now";
        } else if(todayDate.get(Calendar.DATE) == newDate.get(Calendar.DATE)
                && todayDate.get(Calendar.YEAR) == newDate.get(Calendar.YEAR)
                && todayDate.get(Calendar.MONTH) == newDate.get(Calendar.MONTH)) {
            if (difference <= 3599){
                long min = difference / 60;
                since = min + "m";
            } else {
                long hrs = difference / 3600;
                since = hrs + "h";
            }
        } else {
            // These are field differences, not spans: from the 31st of one month to the 2nd of the
            // next, days is -29 and months is 1, giving "1 Month", while the 31st of December to
            // the 1st of January gives "Last Year".
            long days = todayDate.get(Calendar.DATE) - newDate.get(Calendar.DATE);
            long months = todayDate.get(Calendar.MONTH) - newDate.get(Calendar.MONTH);
            long years = todayDate.get(Calendar.YEAR) - newDate.get(Calendar.YEAR);
            // "Yesterday", "N days" and the week buckets require the same month and year.
            if (days == 1
                    && todayDate.get(Calendar.YEAR) == newDate.get(Calendar.YEAR)
                    && todayDate.get(Calendar.MONTH) == newDate.get(Calendar.MONTH)) {
                since = "Yesterday";
            } else if (days < 7
                    && todayDate.get(Calendar.YEAR) == newDate.get(Calendar.YEAR)
                    && todayDate.get(Calendar.MONTH) == newDate.get(Calendar.MONTH)) {
                since = (todayDate.get(Calendar.DATE) - newDate.get(Calendar.DATE)) + " days";
            } else if (days >= 7 && days < 14 && months == 0 && years == 0) {
                since = "1 Week";
            } else if (days >= 14 && days < 21 && months == 0 && years == 0) {
                since = "2 Weeks";
            } else if (days >= 21 && days < 28 && months == 0 && years == 0) {
                since = "3 Weeks";
            } else if (days >= 28 && days < 30 && months == 0 && years == 0) {
                since = "4 Weeks";
            } else if (months >= 1 && months < 12 && years == 0) {
                if (months == 1) {
                    since = "1 Month";
                } else {
                    since = months + " Months";
                }
            } else if (years == 1) {
                since = "Last Year";
            } else if (years > 1) {
                since = years + " Years";
            } else {
                // Reached when no bucket matches, such as the 1st to the 31st of one month, where
                // 30 days exceeds the last week bucket.
                since = DateFormat.format("MMMM dd, yyyy", newDate).toString();
            }
        }
        return since;
    }

    /**
     * Parses Unix seconds from text and formats them as the full month name, two-digit day and
     * year in the default locale and time zone; non-numeric text throws NumberFormatException.
     */
    public static String formatDateFromSeconds(String dateSeconds) {
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(Long.parseLong(dateSeconds) * 1000);

        SimpleDateFormat format1 = new SimpleDateFormat("MMMM dd, yyyy");
        return format1.format(newDate.getTime());
    }



    public static File getStorageDirectory(Context context) {

        File downloads = Environment.getExternalStorageDirectory();
        // From Android 11 (API level R) onward, the app's private files directory replaces the
        // shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            downloads = context.getFilesDir();
        }
        return downloads;
    }

    /**
     * Chooses a link form by the installed Facebook app's versionCode: at or above 3002850 a
     * facewebmodal deep link wrapping the web URL, below it a page-id deep link, and the plain web
     * URL when the app is not installed.
     */
    public static String getFacebookPageUrl(Context context) {
        final String FACEBOOK_URL = "https://www.facebook.com/examplepage";
        String FACEBOOK_PAGE_ID = "examplepage";
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }
}
