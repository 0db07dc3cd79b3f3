// Stand-in for Google Mobile Ads (not served here): no network, every ad loads at once.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
