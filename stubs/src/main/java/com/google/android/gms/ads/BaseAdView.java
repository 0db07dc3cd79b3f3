// Stand-in for Google Mobile Ads (not served here): no network, every ad loads at once.
// The view shows a plain "Ad" placeholder and reports onAdLoaded on the main thread after loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseAdView extends FrameLayout {
    private AdSize adSize = new AdSize(320, 50);
    private AdListener adListener;

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Every unit shows the same placeholder.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, which requires the ad size and unit id to be set before loadAd, this skips
     * that check. It also ignores request and never fails, so the listener always gets onAdLoaded.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null)
                adListener.onAdLoaded();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (adSize.height * density), MeasureSpec.EXACTLY));
    }
}
