package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.oned.OneDimensionalCodeWriter;

/*
  LinearBarcodeRenderer.java

  Draws a one-dimensional barcode that a zxing writer encodes: each module moduleWidth pixels wide, black on white.
  zxing draws wide elements at twice the narrow width.
*/
public abstract class LinearBarcodeRenderer
{
    private int width;

    /** Fills out.bitmap with the barcode of data, height pixels high; out.bitmap stays null when data cannot be encoded. */
    protected void draw(OneDimensionalCodeWriter writer, String data, int moduleWidth, int height, BitmapHolder out)
    {
        boolean[] modules;
        try {
            modules = writer.encode(data);
        } catch (IllegalArgumentException e) {
            width = 0;
            return;
        }
        moduleWidth = Math.max(moduleWidth, 1);
        width = modules.length * moduleWidth;
        int[] row = new int[width];
        for (int x = 0; x < width; x++) {
            row[x] = modules[x / moduleWidth] ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        out.bitmap = bitmap;
    }

    /** The width in pixels of the barcode drawn last. */
    public int getWidth()
    {
        return width;
    }

    public void dispose()
    {
        width = 0;
    }
}
