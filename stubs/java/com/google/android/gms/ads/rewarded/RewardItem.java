// Stand-in for the Mobile Ads SDK (not served here): only the members AdManager calls.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
