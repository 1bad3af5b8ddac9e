// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which is not served here:
// a TextView that shows a plain "Ad banner" placeholder when an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Ad banner");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }
}
