// Stand-in for the ads SDK's AdListener, which no registry serves: onAdLoaded() is called for a
// loaded ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
