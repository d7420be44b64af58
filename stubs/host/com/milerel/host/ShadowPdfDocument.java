// Host stand-in (Robolectric only, registered in src/test/resources/robolectric.properties): Android's PdfDocument writer,
// which Robolectric lacks. Each page's canvas records what is drawn on it (text, lines, rectangles, ovals, bitmaps,
// translations); writeTo replays the pages into a real PDF through Apache PDFBox, text as PDF text in the standard fonts.
package com.milerel.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Unlike Android's PdfDocument, this shadow never checks the order of calls: startPage does not
 * fail while a page is unfinished or after close, and finishPage and close do nothing.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
    /** One drawing call, in page points with the origin at the top left. */
    interface Op { void play(PDDocument doc, PDPageContentStream out, float h) throws IOException; }

    /** The canvas a page hands out: keeps its draw calls for the PDF. */
    static class RecordingCanvas extends Canvas
    {
        final List<Op> ops = new ArrayList<Op>();
        float dx, dy;

        /**
         * Only an offset is kept here, so a restore on this canvas does not undo a translation the
         * way it would on a real Canvas.
         */
        @Override public void translate(float x, float y) { dx += x; dy += y; }

        /**
         * Ignored here, while a real Canvas fills the whole page with the colour.
         */
        @Override public void drawColor(int color) { }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            final String s = text; final float px = x + dx, py = y + dy;
            final Paint.Align align = paint.getTextAlign();
            final float size = paint.getTextSize();
            final int color = paint.getColor();
            final Typeface tf = paint.getTypeface();
            ops.add((doc, out, h) -> {
                // Every typeface comes out as a Helvetica variant, and characters without a glyph
                // print as '?', whereas Android's PdfDocument draws with the paint's own typeface.
                PDType1Font font = new PDType1Font(tf != null && tf.isBold()
                        ? (tf.isItalic() ? Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE : Standard14Fonts.FontName.HELVETICA_BOLD)
                        : (tf != null && tf.isItalic() ? Standard14Fonts.FontName.HELVETICA_OBLIQUE : Standard14Fonts.FontName.HELVETICA));
                StringBuilder b = new StringBuilder();
                for (char c : s.toCharArray()) b.append(font.hasGlyph(Character.toString(c).codePointAt(0)) || c == ' ' ? c : '?');
                float w = font.getStringWidth(b.toString()) / 1000 * size;
                float x0 = align == Paint.Align.RIGHT ? px - w : align == Paint.Align.CENTER ? px - w / 2 : px;
                setColor(out, color, true);
                out.beginText();
                out.setFont(font, size);
                out.newLineAtOffset(x0, h - py);
                out.showText(b.toString());
                out.endText();
            });
        }

        @Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
            final float ax = x1 + dx, ay = y1 + dy, bx = x2 + dx, by = y2 + dy;
            final float width = paint.getStrokeWidth();
            final int color = paint.getColor();
            ops.add((doc, out, h) -> {
                setColor(out, color, false);
                out.setLineWidth(width);
                out.moveTo(ax, h - ay);
                out.lineTo(bx, h - by);
                out.stroke();
            });
        }

        @Override public void drawRect(Rect r, Paint paint) { shape(new RectF(r), paint, false); }

        @Override public void drawRect(RectF r, Paint paint) { shape(r, paint, false); }

        @Override public void drawOval(RectF r, Paint paint) { shape(r, paint, true); }

        void shape(RectF r, Paint paint, final boolean oval) {
            final float l = r.left + dx, t = r.top + dy, w = r.width(), hh = r.height();
            final boolean fill = paint.getStyle() != Paint.Style.STROKE;
            final float width = paint.getStrokeWidth();
            final int color = paint.getColor();
            ops.add((doc, out, h) -> {
                setColor(out, color, fill);
                out.setLineWidth(width);
                if (oval) {
                    float k = 0.5523f, cx = l + w / 2, cy = h - t - hh / 2, rx = w / 2, ry = hh / 2;
                    out.moveTo(cx + rx, cy);
                    out.curveTo(cx + rx, cy + k * ry, cx + k * rx, cy + ry, cx, cy + ry);
                    out.curveTo(cx - k * rx, cy + ry, cx - rx, cy + k * ry, cx - rx, cy);
                    out.curveTo(cx - rx, cy - k * ry, cx - k * rx, cy - ry, cx, cy - ry);
                    out.curveTo(cx + k * rx, cy - ry, cx + rx, cy - k * ry, cx + rx, cy);
                    out.closePath();
                } else {
                    out.addRect(l, h - t - hh, w, hh);
                }
                if (fill) out.fill(); else out.stroke();
            });
        }

        @Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            final Rect s = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final BufferedImage img = new BufferedImage(s.width(), s.height(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < s.height(); y++)
                for (int x = 0; x < s.width(); x++)
                    img.setRGB(x, y, bitmap.getPixel(s.left + x, s.top + y));
            final float l = dst.left + dx, t = dst.top + dy, w = dst.width(), hh = dst.height();
            ops.add((doc, out, h) -> out.drawImage(LosslessFactory.createFromImage(doc, img), l, h - t - hh, w, hh));
        }

        static void setColor(PDPageContentStream out, int c, boolean fill) throws IOException {
            float r = ((c >> 16) & 255) / 255f, g = ((c >> 8) & 255) / 255f, b = (c & 255) / 255f;
            if (fill) out.setNonStrokingColor(r, g, b); else out.setStrokingColor(r, g, b);
        }
    }

    private final List<PdfDocument.PageInfo> infos = new ArrayList<PdfDocument.PageInfo>();
    private final List<RecordingCanvas> canvases = new ArrayList<RecordingCanvas>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        RecordingCanvas canvas = new RecordingCanvas();
        infos.add(info);
        canvases.add(canvas);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) { }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() { return new ArrayList<PdfDocument.PageInfo>(infos); }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < infos.size(); i++) {
                float h = infos.get(i).getPageHeight();
                PDPage p = new PDPage(new PDRectangle(infos.get(i).getPageWidth(), h));
                doc.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                    for (Op op : canvases.get(i).ops) op.play(doc, cs, h);
                }
            }
            doc.save(out);
        }
    }

    @Implementation
    protected void close() { }
}
