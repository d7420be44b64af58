/*
 * Renders EAN-13 barcodes into a bitmap through LinearBarcodeRenderer's shared drawing.
 */
package com.milerel.kclientlibv40;

import com.google.zxing.oned.EAN13Writer;

/* Draws a EAN-13 barcode (zxing's EAN13Writer). */
public class Ean13Renderer extends LinearBarcodeRenderer
{
    public void render(String data, int moduleWidth, int height, Object options, BitmapHolder out, int imageFormat,
                       int x, int y, int rotation, int barHeight, int checkDigit, double ratio)
    {
        // Data the EAN-13 encoder rejects leaves out.bitmap unset and getWidth 0.
        draw(new EAN13Writer(), data, moduleWidth, height, out);
    }
}
