// Stand-in for a printer device handed to BitmapPrinter (a PrinterLink): it prints each page on a white bitmap of
// the given size and resolution and keeps the printed pages in pages. A measuring pass prints nothing.
package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapPrinterLink implements PrinterLink
{
    public final List<Bitmap> pages = new ArrayList<Bitmap>();
    private final int width;
    private final int height;
    private final int dpi;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap page;
    private Canvas canvas;
    private boolean measuring;

    public BitmapPrinterLink(int width, int height, int dpi)
    {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public int beginDocument(String docName, StringHolder err)
    {
        measuring = docName.equals("K_DETERMINE_HEIGHT_K");
        newPage();
        return 0;
    }

    public int getPageMetrics(IntRef dpiX, IntRef dpiY, IntRef offsetX, IntRef offsetY, StringHolder err)
    {
        dpiX.value = dpi;
        dpiY.value = dpi;
        offsetX.value = 0;
        offsetY.value = 0;
        return 0;
    }

    public int endDocument(StringHolder err)
    {
        if (!measuring) {
            pages.add(page);
        }
        return 0;
    }

    public int endPage(StringHolder err)
    {
        if (!measuring) {
            pages.add(page);
        }
        newPage();
        return 0;
    }

    public int setFont(double pixelHeight, boolean bold, boolean italic, boolean underline, String fontName, StringHolder err)
    {
        paint.setTextSize((float) pixelHeight);
        paint.setTypeface(CUtil.getTypeface(fontName, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0)));
        paint.setUnderlineText(underline);
        return 0;
    }

    public int setTextColor(String rrrgggbbb, StringHolder err)
    {
        paint.setColor(Color.rgb(CUtil.StringToInt(CUtil.mid(rrrgggbbb, 0, 3)), CUtil.StringToInt(CUtil.mid(rrrgggbbb, 3, 3)),
                CUtil.StringToInt(CUtil.mid(rrrgggbbb, 6, 3))));
        return 0;
    }

    public int measureText(String text, int flags, IntRef height, StringHolder err)
    {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        height.value = (int) Math.ceil(metrics.descent - metrics.ascent);
        return 0;
    }

    public int measureTextWidth(String text, int flags, IntRef width, StringHolder err)
    {
        width.value = (int) Math.ceil(paint.measureText(text));
        return 0;
    }

    /** Flags 0x20 one line, 0x10 word wrapped in the box; 1 centred, 2 right aligned; 0x400 measures only. */
    public int drawText(String text, LayoutBounds box, int flags, StringHolder err)
    {
        if (measuring || (flags & 0x400) != 0) {
            return 0;
        }
        List<String> lines = new ArrayList<String>();
        if ((flags & 0x10) != 0) {
            for (String paragraph : text.split("\r?\n", -1)) {
                String line = "";
                for (String word : paragraph.split(" ", -1)) {
                    String next = line.equals("") ? word : line + " " + word;
                    if (!line.equals("") && paint.measureText(next) > box.getWidth()) {
                        lines.add(line);
                        line = word;
                    } else {
                        line = next;
                    }
                }
                lines.add(line);
            }
        } else {
            lines.add(text);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float y = box.getTop() - metrics.ascent;
        for (String line : lines) {
            float x = box.getLeft();
            if ((flags & 3) == 1) {
                x += (box.getWidth() - paint.measureText(line)) / 2;
            } else if ((flags & 3) == 2) {
                x = box.getRight() - paint.measureText(line);
            }
            canvas.drawText(line, x, y, paint);
            y += metrics.descent - metrics.ascent;
        }
        return 0;
    }

    public int drawImage(String fileName, int x, int y, int width, int height, StringHolder err)
    {
        Bitmap image;
        try (FileInputStream in = new FileInputStream(fileName)) {
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            image = null;
        }
        if (image == null) {
            err.value = "Cannot read image " + fileName;
            return 1;
        }
        if (!measuring) {
            canvas.drawBitmap(image, null, new Rect(x, y, x + width, y + height), null);
        }
        return 0;
    }

    public int drawRectangle(LayoutBounds box, StringHolder err)
    {
        if (!measuring) {
            canvas.drawRect(box.getLeft(), box.getTop(), box.getRight(), box.getBottom(), stroke(1));
        }
        return 0;
    }

    public int drawEllipse(LayoutBounds box, StringHolder err)
    {
        if (!measuring) {
            canvas.drawOval(new RectF(box.getLeft(), box.getTop(), box.getRight(), box.getBottom()), stroke(1));
        }
        return 0;
    }

    public int drawLine(int x1, int y1, int x2, int y2, int width, StringHolder err)
    {
        if (!measuring) {
            canvas.drawLine(x1, y1, x2, y2, stroke(width));
        }
        return 0;
    }

    private Paint stroke(int width)
    {
        Paint stroke = new Paint(paint);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Math.max(width, 1));
        return stroke;
    }

    private void newPage()
    {
        page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        canvas = new Canvas(page);
    }
}
