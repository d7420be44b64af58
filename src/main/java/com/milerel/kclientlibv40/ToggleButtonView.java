package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.ToggleButton;

/* The toggle button of a ControlField. */
public class ToggleButtonView extends ToggleButton
{
    public boolean standardStyle;

    public ToggleButtonView(Context context)
    {
        super(context);
    }
}
