/*
 * Renders Code 39 barcodes into a bitmap through LinearBarcodeRenderer's shared drawing.
 */
package com.milerel.kclientlibv40;

import com.google.zxing.oned.Code39Writer;

/* Draws a Code 39 barcode (zxing's Code39Writer). */
public class Code39Renderer extends LinearBarcodeRenderer
{
    public void render(String data, int moduleWidth, int height, Object options, BitmapHolder out, int imageFormat,
                       int x, int y, int rotation, int barHeight, int checkDigit, double ratio)
    {
        // A moduleWidth or height under 1 is drawn as 1 pixel.
        draw(new Code39Writer(), data, moduleWidth, height, out);
    }
}
