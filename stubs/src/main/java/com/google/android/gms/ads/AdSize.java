// Stand-in for Google Mobile Ads (not served here): no network, every ad loads at once.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // A banner as wide as asked (dp), 50 dp high.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // context is ignored and the height is fixed here, while the SDK works the height out from
        // the device screen.
        return new AdSize(width, 50);
    }
}
