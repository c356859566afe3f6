/*
 * Loads a banner ad into the activity's adView, forwards lifecycle calls to it, and records a free
 * period when the user opens an ad. create looks the view up by id, so it must run after the
 * activity's layout is set. resume, pause and destroy do nothing before create or after destroy.
 * When an ad is opened, the time one week ahead is stored under prefAdViewTouchTime, and then
 * onMyAdOpened runs.
 */
package com.lanvivel.smscollectcall2;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The hosting activity must contain R.id.adView, and subclasses react to an opened ad through
 * onMyAdOpened.
 */
public abstract class MyAdView {

    private final String TAG = "MyAdView";

    /**
     * One week in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000, all in long arithmetic
     * because of the 1000L.
     */
    private final long FREE_AD_DAY_MSEC = 1000L * 60 * 60 * 24 * 7;

    private AppCompatActivity mActivity = null;

    public MyAdView(AppCompatActivity activity) {
        mActivity = activity;
    }

    private AdView mAdView = null;
    public void create() {
        Log.d(TAG, "create() ...");

        mAdView = mActivity.findViewById(R.id.adView);
        // Devices listed as test devices are served test ads instead of live ones.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("7EB4AB9DA9A71B64E00F512A198486F3")
                .build();
        mAdView.loadAd(request);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e(TAG,"onAdLoaded() ...");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e(TAG,"onAdFailedToLoad() errorCode=" + i);
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG,"onAdClicked() ...");
            }

            @Override
            public void onAdImpression() {
                Log.d(TAG,"onAdImpression() ...");
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG,"onAdOpened() ...");

                long now = System.currentTimeMillis();
                long future = now + FREE_AD_DAY_MSEC;
                // Saves the end of the free period, not the open time. For example, an open at t
                // ms saves t + 604,800,000, and a later open overwrites it with a fresh week.
                L.Pref.putLong(mActivity, Str.prefAdViewTouchTime, future);

                Log.d(TAG, "onAdOpened(): currentTime " + L.Time.dateTime4Display(now));
                Log.d(TAG, "onAdOpened(): freeAdDayTime " + L.Time.dateTime4Display(future));

                onMyAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG,"onAdLeftApplication() ...");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG,"onAdClosed() ...");
            }
        });
    }

    public abstract void onMyAdOpened();

    public void resume() {
        if (mAdView == null) return ;

        mAdView.resume();
    }

    public void pause() {
        if (mAdView == null) return ;

        mAdView.pause();
    }

    public void destroy() {
        if (mAdView == null) return ;

        // Child views are removed before destroy, and the field is cleared so later resume or
        // pause calls return early.
        mAdView.removeAllViews();
        mAdView.destroy();
        mAdView = null;
    }
}
