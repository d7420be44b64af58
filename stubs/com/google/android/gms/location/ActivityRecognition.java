// Stand-in for Google Play services' activity recognition (a services stand-in, no detector behind it):
// API is what a GoogleApiClient is built with; ActivityRecognitionApi.requestActivityUpdates(client,
// interval, intent) registers the PendingIntent that detections are sent to, removeActivityUpdates(client,
// intent) removes it. Detections reach the caller only as broadcasts somebody sends with an
// ActivityRecognitionResult extra (see ActivityRecognitionResult.extractResult).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");
    public static final Updates ActivityRecognitionApi = new Updates();

    private ActivityRecognition() {
    }

    public static final class Updates {
        public final Map<PendingIntent, Long> requests = new HashMap<>();

        public void requestActivityUpdates(GoogleApiClient client, long intervalMs, PendingIntent intent) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            requests.put(intent, intervalMs);
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent intent) {
            requests.remove(intent);
        }
    }
}
