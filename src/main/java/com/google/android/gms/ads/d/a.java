/*
 * Holds seven int constants in a nested class; they are assigned consecutive values in a static
 * initializer instead of at declaration, so they are not compile-time constants and other classes
 * read them at run time.
 */
package com.google.android.gms.ads.d;

public final class a {
    public static final class a_2 {
        public static final int s1;
        public static final int s2;
        public static final int s3;
        public static final int s4;
        public static final int s5;
        public static final int s6;
        public static final int s7;

        static {
            s1 = 2131427355;
            s2 = 2131427356;
            s3 = 2131427357;
            s4 = 2131427358;
            s5 = 2131427359;
            s6 = 2131427360;
            s7 = 2131427361;
        }
    }
}
