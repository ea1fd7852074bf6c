// Stand-in for the Mobile Ads SDK (not served here): only the members AdManager calls. No ad is ever loaded.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
