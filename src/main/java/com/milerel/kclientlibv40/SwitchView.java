package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.Switch;

/* The switch of a ControlField; it stands in a SwitchContainer. */
public class SwitchView extends Switch
{
    public SwitchView(Context context)
    {
        super(context);
    }
}
