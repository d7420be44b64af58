package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.AbsoluteLayout;

/* The box a ControlField's switch stands in (its child 0): placed on the form and coloured as the control. */
public class SwitchContainer extends AbsoluteLayout
{
    public boolean standardStyle;

    public SwitchContainer(Context context)
    {
        super(context);
    }
}
