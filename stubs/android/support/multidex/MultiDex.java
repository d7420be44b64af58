// Stand-in for the support library's MultiDex (not served as a jar). On the hosts this runs on every
// class is in one class path, so there is no secondary dex to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
