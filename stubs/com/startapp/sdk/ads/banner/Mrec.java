// Stand-in for com.startapp.sdk.ads.banner.Mrec (StartApp medium rectangle view, not served): an
// empty view placed from layout XML; with no network it never holds an ad.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Mrec extends FrameLayout {

    public Mrec(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
