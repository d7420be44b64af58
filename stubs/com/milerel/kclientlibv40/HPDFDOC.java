// Stand-in for the PDF library that the PDF output uses below API 19: writes a PDF file with the standard fonts,
// text, lines, rectangles, circles and JPEG images. Coordinates are points, origin at the bottom left.
package com.milerel.kclientlibv40;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HPDFDOC
{
    private final List<double[]> pageSizes = new ArrayList<double[]>();
    private final List<StringBuilder> pages = new ArrayList<StringBuilder>();
    private final List<String> fonts = new ArrayList<String>();
    private final List<String> images = new ArrayList<String>();
    private String fontName = "Helvetica";
    private double fontSize = 10;

    public boolean Init()
    {
        Free();
        return true;
    }

    public void Free()
    {
        pageSizes.clear();
        pages.clear();
        fonts.clear();
        images.clear();
    }

    public boolean CreateFirstPage()
    {
        return NewPDFPage(595, 842, fontSize);
    }

    public boolean NewPDFPage(double width, double height, double size)
    {
        pageSizes.add(new double[] {width, height});
        pages.add(new StringBuilder());
        fontSize = size;
        return true;
    }

    public void SetPageSize(double width, double height)
    {
        pageSizes.set(pageSizes.size() - 1, new double[] {width, height});
    }

    /** Selects a standard font; the encoding is the library's default either way. */
    public void SetPDFFont(String encoding, String name, double size)
    {
        fontName = name;
        fontSize = size;
    }

    public double GetTextWidth(String text)
    {
        Paint paint = new Paint();
        paint.setTextSize((float) fontSize);
        String name = fontName.toLowerCase(Locale.US);
        paint.setTypeface(Typeface.create(name.startsWith("courier") ? Typeface.MONOSPACE
                : name.startsWith("times") ? Typeface.SERIF : Typeface.SANS_SERIF,
                (name.contains("bold") ? Typeface.BOLD : 0) | (name.contains("italic") || name.contains("oblique") ? Typeface.ITALIC : 0)));
        return paint.measureText(text);
    }

    public void SetForeColor(int r, int g, int b)
    {
        String c = num(r / 255.0) + " " + num(g / 255.0) + " " + num(b / 255.0);
        page().append(c).append(" rg ").append(c).append(" RG\n");
    }

    public void DrawLine(double lineWidth, double x1, double y1, double x2, double y2)
    {
        page().append(num(lineWidth)).append(" w ").append(num(x1)).append(' ').append(num(y1)).append(" m ")
                .append(num(x2)).append(' ').append(num(y2)).append(" l S\n");
    }

    public void DrawRectangle(double lineWidth, double x, double y, double width, double height)
    {
        page().append(num(lineWidth)).append(" w ").append(num(x)).append(' ').append(num(y)).append(' ')
                .append(num(width)).append(' ').append(num(height)).append(" re S\n");
    }

    public void DrawCircle(double lineWidth, double cx, double cy, double r)
    {
        double k = r * 0.5523;
        page().append(num(lineWidth)).append(" w ").append(num(cx + r)).append(' ').append(num(cy)).append(" m\n");
        double[][] q = {{1, 0, 0, 1}, {0, 1, -1, 0}, {-1, 0, 0, -1}, {0, -1, 1, 0}};
        for (int i = 0; i < 4; i++) {
            double[] a = q[i];
            double[] b = q[(i + 1) % 4];
            page().append(num(cx + a[0] * r + a[2] * k)).append(' ').append(num(cy + a[1] * r + a[3] * k)).append(' ')
                    .append(num(cx + b[0] * r - b[2] * k)).append(' ').append(num(cy + b[1] * r - b[3] * k)).append(' ')
                    .append(num(cx + b[0] * r)).append(' ').append(num(cy + b[1] * r)).append(" c\n");
        }
        page().append("S\n");
    }

    /** Draws the JPEG file with its lower left corner at (x, y). */
    public void DrawImage(String jpegPath, double x, double y, double width, double height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpegPath, options);
        if (options.outWidth <= 0) {
            throw new IllegalArgumentException("Cannot read image " + jpegPath);
        }
        images.add(jpegPath + "\n" + options.outWidth + "\n" + options.outHeight);
        page().append("q ").append(num(width)).append(" 0 0 ").append(num(height)).append(' ').append(num(x)).append(' ')
                .append(num(y)).append(" cm /Im").append(images.size()).append(" Do Q\n");
    }

    /** Draws the text's bytes (up to a 0) with the baseline at (x, y). */
    public void DrawText(String text, byte[] bytes, double x, double y)
    {
        page().append("BT /F").append(font()).append(' ').append(num(fontSize)).append(" Tf ").append(num(x)).append(' ')
                .append(num(y)).append(" Td (").append(escape(bytes)).append(") Tj ET\n");
    }

    /** Draws the text word wrapped between left and right, lines going down from top to bottom; align "R", "C" or left. */
    public void DrawText2(String text, byte[] bytes, double left, double top, double right, double bottom, String align)
    {
        String all = new String(bytes, 0, length(bytes), java.nio.charset.StandardCharsets.ISO_8859_1);
        List<String> lines = new ArrayList<String>();
        for (String paragraph : all.split("\r?\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String next = line.equals("") ? word : line + " " + word;
                if (!line.equals("") && GetTextWidth(next) > right - left) {
                    lines.add(line);
                    line = word;
                } else {
                    line = next;
                }
            }
            lines.add(line);
        }
        double y = top;
        for (String line : lines) {
            if (y < Math.min(top, bottom)) {
                break;
            }
            double x = left;
            if ("R".equalsIgnoreCase(align)) {
                x = right - GetTextWidth(line);
            } else if ("C".equalsIgnoreCase(align)) {
                x = left + (right - left - GetTextWidth(line)) / 2;
            }
            DrawText(line, line.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), x, y);
            y -= fontSize * 1.15;
        }
    }

    public boolean Save(String path)
    {
        try {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<Integer>();
            int fontBase = 3 + 2 * pages.size();
            int imageBase = fontBase + fonts.size();
            write(pdf, "%PDF-1.4\n");
            offsets.add(pdf.size());
            write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) {
                kids.append(3 + 2 * i).append(" 0 R ");
            }
            StringBuilder resources = new StringBuilder("<< /Font <<");
            for (int i = 0; i < fonts.size(); i++) {
                resources.append(" /F").append(i + 1).append(' ').append(fontBase + i).append(" 0 R");
            }
            resources.append(" >> /XObject <<");
            for (int i = 0; i < images.size(); i++) {
                resources.append(" /Im").append(i + 1).append(' ').append(imageBase + i).append(" 0 R");
            }
            resources.append(" >> >>");
            offsets.add(pdf.size());
            write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
            for (int i = 0; i < pages.size(); i++) {
                byte[] content = pages.get(i).toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
                offsets.add(pdf.size());
                write(pdf, (3 + 2 * i) + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + num(pageSizes.get(i)[0]) + " "
                        + num(pageSizes.get(i)[1]) + "] /Resources " + resources + " /Contents " + (4 + 2 * i) + " 0 R >> endobj\n");
                offsets.add(pdf.size());
                write(pdf, (4 + 2 * i) + " 0 obj << /Length " + content.length + " >> stream\n");
                pdf.write(content);
                write(pdf, "\nendstream endobj\n");
            }
            for (int i = 0; i < fonts.size(); i++) {
                offsets.add(pdf.size());
                write(pdf, (fontBase + i) + " 0 obj << /Type /Font /Subtype /Type1 /BaseFont /" + fonts.get(i)
                        + " /Encoding /WinAnsiEncoding >> endobj\n");
            }
            for (int i = 0; i < images.size(); i++) {
                String[] image = images.get(i).split("\n");
                byte[] jpeg = Files.readAllBytes(Paths.get(image[0]));
                offsets.add(pdf.size());
                write(pdf, (imageBase + i) + " 0 obj << /Type /XObject /Subtype /Image /Width " + image[1] + " /Height " + image[2]
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >> stream\n");
                pdf.write(jpeg);
                write(pdf, "\nendstream endobj\n");
            }
            int xref = pdf.size();
            write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                write(pdf, String.format(Locale.US, "%010d 00000 n \n", offset));
            }
            write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            FileOutputStream out = new FileOutputStream(path);
            try {
                pdf.writeTo(out);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private StringBuilder page()
    {
        return pages.get(pages.size() - 1);
    }

    private int font()
    {
        if (!fonts.contains(fontName)) {
            fonts.add(fontName);
        }
        return fonts.indexOf(fontName) + 1;
    }

    private static int length(byte[] bytes)
    {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return n;
    }

    private static String escape(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length(bytes); i++) {
            char c = (char) (bytes[i] & 0xFF);
            if (c == '(' || c == ')' || c == '\\') {
                text.append('\\');
            }
            text.append(c);
        }
        return text.toString();
    }

    private static String num(double value)
    {
        return String.format(Locale.US, "%.2f", value);
    }

    private static void write(ByteArrayOutputStream out, String text) throws java.io.IOException
    {
        out.write(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
