/*
 * Renders Code 128 barcodes into a bitmap through LinearBarcodeRenderer's shared drawing.
 */
package com.milerel.kclientlibv40;

import com.google.zxing.oned.Code128Writer;

/* Draws a Code 128 barcode (zxing's Code128Writer). */
public class Code128Renderer extends LinearBarcodeRenderer
{
    public void render(String data, int moduleWidth, int height, Object options, BitmapHolder out, int imageFormat,
                       int x, int y, int rotation, int barHeight, boolean gs1, char fnc1)
    {
        // When the encoder rejects data, out.bitmap is left as it was and getWidth gives 0.
        draw(new Code128Writer(), data, moduleWidth, height, out);
    }
}
