/*
 * Robolectric tests of BitmapPrinter, with native graphics so real pixels are drawn. A layout file
 * is exported to numbered BMP page files whose pixels are then checked. A missing image must make
 * the export fail, and a replacement whose new text holds its own marker must still finish.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPrinterTest
{
    @Test
    public void exportFileRendersALayoutIntoABmpFile() throws Exception
    {
        KClientDlg form = Robolectric.buildActivity(KClientDlg.class).setup().get();
        File dir = form.getFilesDir();
        File layout = new File(dir, "line.lay");
        try (FileWriter writer = new FileWriter(layout)) {
            // scale 4 pixels a unit, a 50 x 30 page without margins, a line 2 units thick from (5,10) to (45,10)
            writer.write("<PR 4>\r\n<PP 50 30 0 0 0 0>\r\n<LN 5 10 45 10 2>\r\n<EF>\r\n");
        }
        CDadosCarregados.printerType = -11;
        StringHolder output = new StringHolder(new File(dir, "page.bmp").getPath());

        BitmapPrinter printer = new BitmapPrinter(dir.getPath(), true, null, form);
        // errorLog is the failure message, so a failed export shows the printer's own reason.
        assertTrue(printer.errorLog, printer.exportFile(layout.getPath(), "", "", "", "", output, false, false, "", ""));

        Bitmap page;
        // The output name page.bmp becomes page_001.bmp for the first page.
        try (FileInputStream in = new FileInputStream(new File(dir, "page_001.bmp"))) {
            page = BitmapFactory.decodeStream(in);
        }
        // A 50 x 30 page at 4 pixels a unit is 200 x 120 pixels. The line runs from x 20 to 180 at
        // about row 40 and is 8 pixels thick, so it covers rows 41 and 44. Rows 30 and 60 lie
        // outside it, and x 8 lies left of its start.
        assertEquals(200, page.getWidth());
        assertEquals(120, page.getHeight());
        assertTrue(CUtil.IsDarkPixel(page.getPixel(100, 44)));
        assertTrue(CUtil.IsDarkPixel(page.getPixel(25, 41)));
        assertTrue(!CUtil.IsDarkPixel(page.getPixel(100, 30)));
        assertTrue(!CUtil.IsDarkPixel(page.getPixel(100, 60)));
        assertTrue(!CUtil.IsDarkPixel(page.getPixel(8, 44)));
    }

    /** Rows of the page between x0 and x1 that hold a dark pixel, as '#', the others as '.'. */
    static String darkRows(Bitmap page, int x0, int x1)
    {
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < page.getHeight(); y++) {
            boolean dark = false;
            // A row counts as dark when any pixel from x0 up to x1 (exclusive) is dark.
            for (int x = x0; x < x1; x++) dark |= CUtil.IsDarkPixel(page.getPixel(x, y));
            rows.append(dark ? '#' : '.');
        }
        return rows.toString();
    }

    @Test
    public void aPageBreakKeepsTheTextSizeAndAMissingImageIsReported() throws Exception
    {
        KClientDlg form = Robolectric.buildActivity(KClientDlg.class).setup().get();
        File dir = form.getFilesDir();
        File layout = new File(dir, "size.lay");
        // the page header is in a large size, the lines below it in a small one; they run onto a second page
        StringBuilder text = new StringBuilder("<PR 4>\r\n<PP 50 30 0 0 0 0>\r\n<PH>\r\n<FS 20>\r\n<CT L 0 0 10>H</CT>\r\n</PH>\r\n<FS 8>\r\n");
        // Ten small lines are enough to run past the 120-pixel page onto a second one.
        for (int i = 0; i < 10; i++) text.append("<CT L 20 -2 30>WWW</CT>\r\n");
        try (FileWriter writer = new FileWriter(layout)) { writer.write(text + "<EF>\r\n"); }
        CDadosCarregados.printerType = -11;
        BitmapPrinter printer = new BitmapPrinter(dir.getPath(), false, null, form);
        assertTrue(printer.errorLog, printer.exportFile(layout.getPath(), "", "", "", "", new StringHolder(new File(dir, "size.bmp").getPath()), false, false, "", ""));
        // Columns 80 to 199 leave out the header H, which stands at x 0 to 40, so only the small
        // lines are measured.
        String first = darkRows(BitmapFactory.decodeFile(new File(dir, "size_001.bmp").getPath()), 80, 200);
        String second = darkRows(BitmapFactory.decodeFile(new File(dir, "size_002.bmp").getPath()), 80, 200);
        // A seven-row dark run with light rows on both sides, and no run of eight, means the small
        // size held. The second page must hold text within the same limit, so the break did not
        // bring back the header's size.
        assertTrue(first, first.contains(".#######.") && !first.contains("########"));
        assertTrue(second, second.contains("#") && !second.contains("########"));

        // The layout is rewritten to hold only an image whose file does not exist.
        try (FileWriter writer = new FileWriter(layout)) { writer.write("<PR 4>\r\n<PP 50 30 0 0 0 0>\r\n<IM 5 5 10 10 0>missing.bmp</IM>\r\n<EF>\r\n"); }
        printer = new BitmapPrinter(dir.getPath(), false, null, form);
        // The export must fail, and the log must begin with the code 581.
        assertTrue(!printer.exportFile(layout.getPath(), "", "", "", "", new StringHolder(new File(dir, "im.bmp").getPath()), false, false, "", "") && printer.errorLog.startsWith("581:"));
    }

    @Test
    public void replacingAMarkerWithTextThatHoldsItReplacesEachOnce() throws Exception
    {
        KClientDlg form = Robolectric.buildActivity(KClientDlg.class).setup().get();
        BitmapPrinter printer = new BitmapPrinter(form.getFilesDir().getPath(), false, null, form);
        printer.appendText("A[PAPEL]B[PAPEL]");
        // The call is run through PrintFilesTest.ends. The expected buffer shows each of the two
        // markers replaced once, with the marker inside the new text left alone.
        PrintFilesTest.ends(() -> { printer.replaceText("[PAPEL]", "x[PAPEL]"); return null; });
        // Only the first bufferLength bytes are filled, and they are read as ISO-8859-1.
        assertEquals("Ax[PAPEL]Bx[PAPEL]", new String(printer.buffer, 0, printer.bufferLength, "ISO-8859-1"));
    }
}
