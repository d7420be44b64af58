/*
 * Renders Codabar barcodes into a bitmap through LinearBarcodeRenderer's shared one-dimensional
 * drawing.
 */
package com.milerel.kclientlibv40;

import com.google.zxing.oned.CodaBarWriter;

/* Draws a Codabar barcode (zxing's CodaBarWriter). */
public class CodabarRenderer extends LinearBarcodeRenderer
{
    public void render(String data, int moduleWidth, int height, int startStop, Object options, BitmapHolder out,
                       int imageFormat, int x, int y, int rotation, int barHeight, int checkDigit, double ratio)
    {
        // With moduleWidth 2 and a 40-module code, out.bitmap comes out 80 pixels wide.
        draw(new CodaBarWriter(), data, moduleWidth, height, out);
    }
}
