package com.milerel.kclientlibv40;

import android.graphics.Bitmap;

/* A Bitmap passed by reference: the callee writes bitmap. */
public class BitmapHolder
{
    public Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
}
