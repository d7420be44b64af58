package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.CheckBox;

/* The check box of a ControlField. */
public class CheckBoxView extends CheckBox
{
    public boolean standardStyle;

    public CheckBoxView(Context context)
    {
        super(context);
    }
}
