// Stand-in for Google Play services: the detected activities carried by an activity recognition
// broadcast (extractResult(intent) reads it from the intent, getProbableActivities() lists them).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";
    private final ArrayList<DetectedActivity> activities;

    public ActivityRecognitionResult(List<DetectedActivity> activities) {
        this.activities = new ArrayList<>(activities);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        ActivityRecognitionResult result = (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA);
        return result != null ? result : new ActivityRecognitionResult(new ArrayList<DetectedActivity>());
    }

    public List<DetectedActivity> getProbableActivities() {
        return activities;
    }
}
