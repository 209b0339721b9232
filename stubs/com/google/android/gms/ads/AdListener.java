// Stand-in for the AdMob ad listener (Google Mobile Ads), which no registry serves.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
