// Stand-in for com.startapp.sdk.ads.banner.Banner (StartApp banner view, not served): an empty view;
// there is no network, so loadAd() answers that no ad is available.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {

    private final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void loadAd() {
        Log.d("Banner", "banner load: no network, no ad available");
        listener.onFailedToReceiveAd(this);
    }
}
