/*
 * Renders Interleaved 2 of 5 barcodes into a bitmap through LinearBarcodeRenderer's shared
 * drawing.
 */
package com.milerel.kclientlibv40;

import com.google.zxing.oned.ITFWriter;

/* Draws a Interleaved 2 of 5 barcode (zxing's ITFWriter). */
public class Interleaved2of5Renderer extends LinearBarcodeRenderer
{
    public void render(String data, int moduleWidth, int height, Object options, BitmapHolder out, int imageFormat,
                       int x, int y, int rotation, int barHeight, int checkDigit, double ratio)
    {
        // Each module becomes moduleWidth pixel columns: with 3 and 60 modules the bitmap is 180
        // wide.
        draw(new ITFWriter(), data, moduleWidth, height, out);
    }
}
