// Stand-in for Google Play services: holds the activity recognition API under the name the code uses.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class a_2 {
    public static final Api a = new Api("ActivityRecognition.API");

    private a_2() {
    }
}
