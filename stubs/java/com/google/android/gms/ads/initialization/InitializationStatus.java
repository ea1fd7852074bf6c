// Stand-in for the Mobile Ads SDK (not served here): only the members AdManager calls.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
