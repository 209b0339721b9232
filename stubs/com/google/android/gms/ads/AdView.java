// Stand-in for the AdMob banner (Google Mobile Ads), which no registry serves: it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden at once, unlike the real banner, which stays visible.
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
    }
}
