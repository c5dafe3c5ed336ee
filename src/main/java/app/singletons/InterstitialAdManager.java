/*
 * Loads and shows full-screen interstitial ads from two networks, AdMob and Audience Network,
 * keeping at most one preloaded ad from each. initAds skips everything for premium users;
 * otherwise it initializes both SDKs and starts loading. Once AdMob finishes initializing, the
 * test device list is set and an AdMob ad is loaded. showInterstitial reads the ads_network
 * preference to pick the network to try first, and each show method falls back to the other
 * network or to handleShowError. Every path that ends an ad posts an ADMOB FINISHED event 200 ms
 * later, and a dismissed ad triggers loading the next one.
 */
package app.singletons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.android.gms.ads.initialization.InitializationStatus;

public class InterstitialAdManager implements AudienceNetworkAds.InitListener {

    private static InterstitialAdManager instance;

    private com.google.android.gms.ads.interstitial.InterstitialAd admobInterstitial;
    private InterstitialAd fbInterstitial;
    /**
     * Set from preferences by showInterstitial and read by both show methods to choose a fallback;
     * it is 1 until the first showInterstitial call.
     */
    private int adNetwork = 1;

    private InterstitialAdManager() {}

    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /**
     * The test device configuration is applied before the first load, so that request already uses
     * it.
     */
    private void onMobileAdsInitialized(Activity activity, InitializationStatus initializationStatus) {
        configureTestDevices();
        loadAdMobInterstitial(activity);
    }

    private void retryLoadAdMob(Activity activity) {
        loadAdMobInterstitial(activity);
    }

    private static void notifyAdFinished() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new AnalyticsEvent("ADMOB", "FINISHED", new Bundle()));
    }

    /**
     * A new ad object replaces the old one on each call. After a dismissal the listener reloads
     * that same object so the next show has an ad ready; load errors are only logged.
     */
    private void loadFbInterstitial(Activity activity) {
        fbInterstitial = new InterstitialAd(activity, "YOUR_FB_PLACEMENT_ID");

        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override public void onInterstitialDisplayed(Ad ad) {}
            @Override public void onAdClicked(Ad ad) {}
            @Override public void onLoggingImpression(Ad ad) {}
            @Override public void onAdLoaded(Ad ad) {
                ReaderUtils.logDebug("AdsSingleton", "onAdLoaded FB");
            }
            @Override public void onError(Ad ad, AdError adError) {
                ReaderUtils.logDebug("AdsSingleton", "error loadFBInterstitialAd = " + adError);
            }
            @Override public void onInterstitialDismissed(Ad ad) {
                notifyAdFinishedDelayed();
                fbInterstitial.loadAd();
            }
        };

        fbInterstitial.loadAd(fbInterstitial.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * The callback stores the loaded ad, or null on failure. On success the full-screen callback
     * is attached at once, since that callback is what posts FINISHED and reloads after the ad is
     * closed.
     */
    private void loadAdMobInterstitial(Activity activity) {
        try {
            com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, "YOUR_ADMOB_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        ReaderUtils.logDebug("AdsSingleton", "AdMob onAdFailedToLoad: " + loadAdError.getMessage());
                        admobInterstitial = null;
                    }
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        admobInterstitial = interstitialAd;
                        setAdMobCallback(activity);
                        ReaderUtils.logDebug("AdsSingleton", "onAdLoaded Admob");
                    }
                });
        } catch (NullPointerException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("loadInterstitialAd() - " + e);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Clearing the field when the ad is shown keeps the same ad from being shown twice. Dismissal
     * or a failed show posts FINISHED and requests a fresh ad.
     */
    private void setAdMobCallback(Activity activity) {
        admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                notifyAdFinishedDelayed();
                loadAdMobInterstitial(activity);
            }
            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                notifyAdFinishedDelayed();
                loadAdMobInterstitial(activity);
            }
            @Override
            public void onAdShowedFullScreenContent() {
                admobInterstitial = null;
            }
        });
    }

    /**
     * Uses a new Handler bound to the calling thread's looper, so FINISHED is delivered 200 ms
     * later on that thread.
     */
    private void notifyAdFinishedDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(() -> notifyAdFinished(), 200L);
    }

    /**
     * Premium users return before any SDK work, so no ad is ever loaded for them and
     * admobInterstitial stays null.
     */
    public void initAds(Activity activity) {
        ReaderUtils.logDebug("AdsSingleton", "initAds");
        Context applicationContext = activity.getApplicationContext();

        if (ReaderUtils.isPremiumUser(applicationContext))
            return;

        MobileAds.initialize(activity, initializationStatus -> onMobileAdsInitialized(activity, initializationStatus));

        if (!AudienceNetworkAds.isInitialized(applicationContext)) {
            AudienceNetworkAds.buildInitSettings(applicationContext)
                    .withInitListener(this)
                    .initialize();
        }
        AdSettings.addTestDevice("b73245e6-2d73-481c-8bd5-ed936a7bd23a");

        loadFbInterstitial(activity);
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
        ReaderUtils.logDebug("AdsSingleton", initResult.getMessage());
    }

    /**
     * FINISHED is still posted so subscribers get the same event as after a shown ad. The
     * exception goes to Crashlytics, and 20 s later another AdMob load is attempted.
     */
    public void handleShowError(Activity activity, Exception e) {
        ReaderUtils.logDebug("AdsSingleton", "logIntersitialError" + e);
        notifyAdFinishedDelayed();

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .log("AdsSingleton -showInterstitial - \n\n" + e);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

        Handler retryHandler = new Handler();
        retryHandler.postDelayed(() -> retryLoadAdMob(activity), 20000L);
    }

    public void configureTestDevices() {
        if (instance == null) return;

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("0FB0C760D3EF01BD1D272D365710DC96");
        testDeviceIds.add("5DDD939392492A89BDF897A13F338482");
        testDeviceIds.add("E441D7550E7A797A4A168517AB809370");
        testDeviceIds.add("70498B420E8603A0394AC67938953D3B");
        testDeviceIds.add("C2E4F67EA2C57006BFC51F249F83C129");

        RequestConfiguration configuration =
            new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Trace with adNetwork 1 and no AdMob ad: the Audience Network ad is tried next. If that one
     * is not loaded either, showFbInterstitial finds adNetwork is 1, not 2, and calls
     * handleShowError, so the two show methods cannot call each other endlessly.
     */
    public void showAdMobInterstitial(Activity activity) {
        try {
            if (admobInterstitial != null) {
                admobInterstitial.show(activity);
            } else if (adNetwork == 1) {
                showFbInterstitial(activity);
            } else {
                handleShowError(activity, new RuntimeException());
            }
        } catch (Exception e) {
            if (adNetwork == 1) {
                showFbInterstitial(activity);
            } else {
                handleShowError(activity, e);
            }
        }
    }

    /**
     * Only an ad that is loaded and not invalidated is shown. With adNetwork 2 the fallback is
     * AdMob, which in turn ends in handleShowError if it has no ad, because adNetwork is not 1
     * there.
     */
    public void showFbInterstitial(Activity activity) {
        ReaderUtils.logDebug("AdsSingleton", "Show FB Advert");
        try {
            ReaderUtils.logDebug( "AdsSingleton",
                "showFBInterstitial / fbIntAd.isAdLoaded() = " +
                fbInterstitial.isAdLoaded() +
                    " /  !fbIntAd.isAdInvalidated() = " + (!fbInterstitial.isAdInvalidated())
            );

            if (fbInterstitial.isAdLoaded() && !fbInterstitial.isAdInvalidated()) {
                fbInterstitial.show();
            } else if (adNetwork == 2) {
                showAdMobInterstitial(activity);
            } else {
                handleShowError(activity, new RuntimeException());
            }
        } catch (Exception e) {
            if (adNetwork == 2) {
                showAdMobInterstitial(activity);
            } else {
                handleShowError(activity, e);
            }
        }
    }

    /**
     * Example: a preference of 0 becomes 1, which tries AdMob first when it has an ad. A
     * preference of 2 goes straight to Audience Network. Any other value shows nothing and posts
     * no FINISHED event.
     */
    public void showInterstitial(Activity activity) {
        Context applicationContext = activity.getApplicationContext();

        // 1: AdMob first, 2: Facebook first; 0 means not set
        adNetwork = ReaderUtils.getIntPref(applicationContext, "ads_network");
        if (adNetwork == 0) adNetwork = 1;

        if (adNetwork == 1) {
            if (admobInterstitial != null) {
                showAdMobInterstitial(activity);
            } else {
                showFbInterstitial(activity);
            }
        } else if (adNetwork == 2) {
            showFbInterstitial(activity);
        }
    }
}
