package com.milerel.kclientlibv40;

/* The style a control is drawn in: STANDARD is the platform's own look (null: the form's style). */
public enum ActionHandler
{
    STANDARD
}
