package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/*
  DrawingView.java

  The view of a CanvasGraphic: it shows a bitmap that the graphic draws on through canvas and paint.
*/
public class DrawingView extends View
{
    public Bitmap bitmap;
    public Canvas canvas;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int canvasWidth;
    public int canvasHeight;
    // Set when the drawing was changed by its user; cleared by a full clear of the graphic
    public boolean modified;
    private Paint savedPaint;

    public DrawingView(CanvasGraphic owner, Context context)
    {
        super(context);
    }

    /** A new, empty bitmap of this size in pixels to draw on. */
    public void setBitmapSize(int width, int height)
    {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvasWidth = width;
        canvasHeight = height;
    }

    public void savePaint()
    {
        savedPaint = new Paint(paint);
    }

    public void restorePaint()
    {
        paint.set(savedPaint);
    }

    @Override
    protected void onDraw(Canvas screen)
    {
        if (bitmap != null) {
            screen.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
