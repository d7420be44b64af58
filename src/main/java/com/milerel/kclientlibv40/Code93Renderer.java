/*
 * Renders Code 93 barcodes into a bitmap through LinearBarcodeRenderer's shared drawing.
 */
package com.milerel.kclientlibv40;

import com.google.zxing.oned.Code93Writer;

/* Draws a Code 93 barcode (zxing's Code93Writer). */
public class Code93Renderer extends LinearBarcodeRenderer
{
    public void render(String data, int moduleWidth, int height, Object options, BitmapHolder out, int imageFormat,
                       int x, int y, int rotation, int barHeight, int checkDigit, double ratio)
    {
        // Each call builds its own writer; draw encodes data and paints the black and white
        // modules.
        draw(new Code93Writer(), data, moduleWidth, height, out);
    }
}
