// Stand-in for the ads SDK's AdSize, which no registry serves: only the banner size that Bss asks for.
package com.google.android.gms.ads;

public final class AdSize {

    /** The smart banner: full width, height chosen by the view. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
