// Stand-in for the Google Mobile Ads SDK, which no registry here serves and which is not rebuilt:
// a banner that the layout inflates, loads no ad and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    /**
     * Ignores the ad size and unit attributes the SDK reads.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {}

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
