/*
 * Stand-in for the Google Mobile Ads AdView (ads are not rebuilt here). It is an empty view
 * group that keeps its listener and serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mAdListener = null;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mAdListener = null;
    }
}
