// Stand-in for Google Play services: the answer of a connection attempt.
package com.google.android.gms.common;

public class ConnectionResult {
    private final boolean success;

    public ConnectionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
