/*
 * Loads and shows a single app open ad each time the app process comes to the foreground, for
 * users who are not premium. The constructor registers the instance for activity callbacks, which
 * keep currentActivity pointing at the latest started or resumed activity. It also registers for
 * process lifecycle events, whose ON_START schedules showAdIfAvailable 200 ms later.
 * showAdIfAvailable either shows the cached ad on currentActivity or, when a gate fails, calls
 * loadAd to fetch one. A cached ad stays usable for four hours after loading, and a dismissal
 * drops it and loads the next.
 */
package app.cynovia.reader.extras;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private final MyApplication application;
    private AppOpenAd appOpenAd = null;
    /**
     * Epoch milliseconds of the last show request; the starting 0 lets the first show pass the
     * 20-second gap check.
     */
    public long lastShownTime = 0;
    private Activity currentActivity;
    private long loadTime = 0;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Allows one delayed retry after a failed load; onStart sets it back to true on every
     * foreground.
     */
    private boolean shouldRetryLoad = true;
    /**
     * Static, so the flag is shared by all instances; it is set when the ad appears and cleared on
     * dismissal.
     */
    private static boolean isShowingAd = false;

    /** Constructor. */
    public AppOpenManager(MyApplication application) {
        this.application = application;

        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get()
                .getLifecycle()
                .addObserver(this);
    }

    /** Create the ad request to use when loading ads. */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Four hours is 4 × 3,600,000 = 14,400,000 ms: an ad loaded 14,399,999 ms ago is fresh, one
     * loaded 14,400,000 ms ago is not, and a loadTime of 0 is never fresh.
     */
    private boolean isAdFresh() {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * 4));
    }

    /** Request an ad. */
    public void loadAd() {
        // Skips the request while a fresh ad is cached, so the repeated calls from
        // showAdIfAvailable do not reload it.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();

                        ReaderUtils.logDebug("AppOpenManager", "Ad Loaded: XXXXXXX");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);

                        ReaderUtils.logDebug("AppOpenManager", "Load Error :(");

                        // A failure waits 5 seconds and retries once: retryLoad clears the flag
                        // before calling loadAd, so a second failure schedules nothing until
                        // onStart resets it.
                        if (shouldRetryLoad) {
                            Handler handler = new Handler();
                            handler.postDelayed(this::retryLoad, 5000);
                        }
                    }

                    private void retryLoad() {
                        shouldRetryLoad = false;
                        loadAd();
                    }
                };

        AdRequest request = this.createAdRequest();
        List<String> test = new ArrayList<>();
        test.add("B3EEABB8EE11C2BE770B684D95219ECB");
        test.add("0F2D201D583BFDE259E5C5A0EB44B570");
        test.add("5D50B64F290FE49EB6339496F1DEB0CC");

        // The listed ids are set as test device ids in the global MobileAds configuration before
        // every load.
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder()
                .setTestDeviceIds(test);
        MobileAds.setRequestConfiguration(builder.build());
        AppOpenAd.load(
                this.application, "ca-app-pub-0000000000000000/0000000000", request,
                1, this.loadCallback);
    }

    public boolean isAdAvailable() {
        return this.appOpenAd != null && isAdFresh() ;
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Premium status is checked on every foreground, so a user who becomes premium stops
        // seeing ads without a restart.
        if (!ReaderUtils.isPremiumUser(this.currentActivity)) {
            Handler handler = new Handler();
            handler.postDelayed(this::showAdIfAvailable, 200);
            shouldRetryLoad = true;
            ReaderUtils.logDebug("AppOpenManager", "NOT Subscribed - Will Show");
        } else {
            ReaderUtils.logDebug("AppOpenManager", "Subscribed - Will NOT Show");
        }
        ReaderUtils.logDebug("AppOpenManager", "onStart");
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        long now = System.currentTimeMillis();

        // Any one of these blocks the show: an ad already on screen, no fresh cached ad, the
        // onboarding or subscribing preference set, or a gap of 20 seconds or less since the last
        // show. For example, lastShownTime 100,000 and now 115,000 give 15,000 ms, which blocks
        // it. A blocked call still requests an ad for next time.
        if (isShowingAd || !isAdAvailable()
                || ReaderUtils.getBooleanPref(application.getApplicationContext(),"isAppOnBoarding")
                || ReaderUtils.getBooleanPref(application.getApplicationContext(),"isSubscribing")
                || (now - this.lastShownTime <= 20000)) {
            ReaderUtils.logDebug("AppOpenManager", "Can not show ad. isAdAvailable = " + isAdAvailable() + " / isShowingAd = " + isShowingAd + " / TIME_CONSTRAINT = " + (now - this.lastShownTime > 20000) + " = " + (now - this.lastShownTime)/1000);
            loadAd();
            return;
        } else
            ReaderUtils.logDebug("AppOpenManager", "Will show ad.");

        // now is captured before showing, so lastShownTime records the request time, not the
        // moment the ad appeared.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Dropping the shown ad before loadAd makes isAdAvailable false, so a new
                        // ad is requested.
                        appOpenAd = null;
                        isShowingAd = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {}

                    @Override
                    public void onAdShowedFullScreenContent() {
                        ReaderUtils.logDebug("AppOpenManager", "Ad Showed Up :)");
                        isShowingAd = true;
                        lastShownTime = now;
                    }
                };
        this.appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        this.appOpenAd.show(this.currentActivity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    /**
     * Both start and resume update the reference, so the ad is shown on whichever activity reached
     * the foreground last.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity's destruction clears the reference. The next start or resume
        // sets it again.
        if (currentActivity == activity) currentActivity = null;
    }
}
