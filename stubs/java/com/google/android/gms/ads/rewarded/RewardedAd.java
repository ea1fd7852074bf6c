// Stand-in for the Mobile Ads SDK (not served here): only the members AdManager calls. Nothing creates one.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }
}
