package com.milerel.kclientlibv40;

import android.app.Activity;

/* The screen helper made for the main activity at start. */
public class DisplayHelper
{
    public final Activity activity;

    public DisplayHelper(Activity activity)
    {
        this.activity = activity;
    }
}
