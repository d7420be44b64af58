package com.milerel.kclientlibv40;

/*
  PrinterLink.java

  A printer device a caller hands to BitmapPrinter: the page is drawn on it in device pixels.
  Each method returns 0 when done; otherwise the reason is in err.value.
  Text flags: 0x20 single line, 0x10 word wrapped in the box; 1 centred, 2 right aligned; 0x400 measure only.
*/
public interface PrinterLink
{
    /** Starts a document; the name "K_DETERMINE_HEIGHT_K" is a measuring pass that prints nothing. */
    int beginDocument(String docName, StringHolder err);

    /** The device's resolution and its unprintable offsets, in pixels. */
    int getPageMetrics(IntRef dpiX, IntRef dpiY, IntRef offsetX, IntRef offsetY, StringHolder err);

    int endDocument(StringHolder err);

    /** Ends the page and starts the next. */
    int endPage(StringHolder err);

    int setFont(double pixelHeight, boolean bold, boolean italic, boolean underline, String fontName, StringHolder err);

    /** Colour as nine digits, three a channel: "255128000". */
    int setTextColor(String rrrgggbbb, StringHolder err);

    /** The height in pixels of the text on one line. */
    int measureText(String text, int flags, IntRef height, StringHolder err);

    /** The width in pixels of the text on one line. */
    int measureTextWidth(String text, int flags, IntRef width, StringHolder err);

    int drawText(String text, LayoutBounds box, int flags, StringHolder err);

    /** Draws the image file scaled into the rectangle. */
    int drawImage(String fileName, int x, int y, int width, int height, StringHolder err);

    /** A one pixel outline of the box. */
    int drawRectangle(LayoutBounds box, StringHolder err);

    /** A one pixel outline of the ellipse in the box. */
    int drawEllipse(LayoutBounds box, StringHolder err);

    int drawLine(int x1, int y1, int x2, int y2, int width, StringHolder err);
}
