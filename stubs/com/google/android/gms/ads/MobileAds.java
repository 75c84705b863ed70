// Stand-in for the ads SDK's MobileAds, which no registry serves: there is no ad service to set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
