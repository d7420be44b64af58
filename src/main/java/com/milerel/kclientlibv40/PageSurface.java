package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/* The surface a page is drawn on: a canvas over a bitmap (bitmap null on a PDF page) and its paint. */
public class PageSurface
{
    public Bitmap bitmap;
    public Canvas canvas;
    public Paint paint;
}
