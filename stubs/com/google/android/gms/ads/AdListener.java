// Stand-in for the ads SDK's AdListener, which no registry serves: a() is called for a loaded ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
