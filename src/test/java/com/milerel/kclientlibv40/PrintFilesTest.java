package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintFilesTest
{
    KClientDlg form;
    File dir;
    BitmapPrinter printer;

    @Before
    public void setUp() {
        form = Robolectric.buildActivity(KClientDlg.class).setup().get();
        dir = form.getFilesDir();
        CDadosCarregados.dataDb.database.execSQL("CREATE TABLE IF NOT EXISTS items (id INTEGER, name TEXT, price REAL)");
        CDadosCarregados.dataDb.database.execSQL("DELETE FROM items");
        CDadosCarregados.dataDb.database.execSQL("INSERT INTO items VALUES (1, 'tea', 12345.678), (2, 'cake', 1234.25), (3, 'bun', 0.8)");
    }

    /** Writes the layout, runs exportFile with the printer type as a caller does; answers its result. */
    boolean run(String layout, int type, StringHolder out, boolean pdf, String custom) throws Exception {
        return run(layout, type, out, pdf, custom, null);
    }

    boolean run(String layout, int type, StringHolder out, boolean pdf, String custom, PrinterLink link) throws Exception {
        File f = new File(dir, "t.lay");
        try (FileWriter w = new FileWriter(f)) { w.write(layout); }
        CDadosCarregados.printerType = type;
        printer = new BitmapPrinter(dir.getPath(), false, link, form);
        return printer.exportFile(f.getPath(), "E1", "T1", "S1", "N1", out, pdf, false, "", custom);
    }

    void ok(boolean result) { assertTrue(printer.errorLog, result); }

    /** Runs the layout with the printer type and answers the text of the output file (custom name). */
    String text(String layout, int type) throws Exception {
        File out = new File(dir, "out.prn");
        out.delete();
        ok(run(layout, type, null, false, out.getPath()));
        return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
    }

    /** Runs the job on a thread of its own; fails when it has not ended within a minute. */
    static <T> T ends(java.util.concurrent.Callable<T> job) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(job);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void pdfModeWritesTheDrawnTextIntoAPdfFile() throws Exception {
        StringHolder out = new StringHolder(new File(dir, "doc_[<NUM>].pdf").getPath());
        ok(run("<PP 100 50 5 5 5 5>\r\n<CT L 0 0 80>Hello PDF</CT>\r\n<CT R 0 10 80>Second line</CT>\r\n<EF>\r\n", 0, out, true, ""));
        assertEquals(new File(dir, "doc_N1.pdf").getPath(), out.value);
        try (PDDocument doc = Loader.loadPDF(new File(out.value))) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("Hello PDF") && text.contains("Second line"));
        }
    }

    @Test
    public void androidPrintServiceGetsThePdfOfTheLayoutAsAJob() throws Exception {
        ok(run("<PP 100 50 5 5 5 5>\r\n<CT L 0 0 80>Printed here</CT>\r\n<EF>\r\n", -18, null, false, ""));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        com.milerel.host.ShadowPrintManager.Job job = ((com.milerel.host.ShadowPrintManager) org.robolectric.shadow.api.Shadow.extract(form.getSystemService("print"))).jobs.get(0);
        assertEquals("t Document", job.name);
        try (PDDocument doc = Loader.loadPDF(job.file)) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Printed here"));
        }
    }

    @Test
    public void imageTypesWriteOneFilePerPageUnderTheCallersName() throws Exception {
        String layout = "<PR 4>\r\n<PP 50 30 0 0 0 0>\r\n<CX 5 5 45 20 1>\r\n<EP>\r\n<CT L 2 2 40>WWWW</CT>\r\n<EF>\r\n";
        for (int type = -12; type >= -14; type--) {
            StringHolder out = new StringHolder(new File(dir, "p[<NUM>]_[<PRINTER_TYPE>].img").getPath());
            ok(run(layout, type, out, false, ""));
            assertEquals(new File(dir, "pN1_" + type + ".img").getPath(), out.value);
            File page1 = new File(dir, "pN1_" + type + "_001.img"), page2 = new File(dir, "pN1_" + type + "_002.img");
            assertTrue(page1.exists() && page2.exists() && !new File(dir, "pN1_" + type + "_003.img").exists());
            if (type == -14) {
                byte[] head = java.nio.file.Files.readAllBytes(page1.toPath());
                assertEquals(10, head[0]);
                assertEquals(199, (head[8] & 255) + (head[9] & 255) * 256);
                continue;
            }
            Bitmap box = BitmapFactory.decodeFile(page1.getPath()), text = BitmapFactory.decodeFile(page2.getPath());
            assertEquals(200, box.getWidth());
            assertTrue(CUtil.IsDarkPixel(box.getPixel(20, 20)) && CUtil.IsDarkPixel(box.getPixel(100, 80)));
            assertTrue(!CUtil.IsDarkPixel(box.getPixel(100, 50)) && !CUtil.IsDarkPixel(box.getPixel(100, 100)));
            int dark = 0;
            for (int x = 0; x < 100; x++) for (int y = 0; y < 40; y++) if (CUtil.IsDarkPixel(text.getPixel(x, y))) dark++;
            assertTrue(dark > 100);
        }
    }

    @Test
    public void printerLinkReceivesTextBoxesImagesAndPageEnds() throws Exception {
        Bitmap dot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        dot.eraseColor(0xFF000000);
        CUtil.saveBitmap(dot, 1, false, new File(dir, "dot.bmp").getPath(), false);
        BitmapPrinterLink link = new BitmapPrinterLink(200, 120, 100);
        ok(run("<PR 4>\r\n<PP 50 30 0 0 0 0>\r\n<CX 5 5 45 20 1>\r\n<EP>\r\n<CT L 2 2 40>WWWW</CT>\r\n<IM 30 15 5 5 1>dot.bmp</IM>\r\n<EF>\r\n", -11, null, false, "", link));
        assertEquals(2, link.pages.size());
        Bitmap box = link.pages.get(0), text = link.pages.get(1);
        assertTrue(CUtil.IsDarkPixel(box.getPixel(20, 20)) && !CUtil.IsDarkPixel(box.getPixel(100, 50)));
        assertTrue(CUtil.IsDarkPixel(text.getPixel(130, 70)) && !CUtil.IsDarkPixel(text.getPixel(150, 100)));
        int dark = 0;
        for (int x = 0; x < 100; x++) for (int y = 0; y < 40; y++) if (CUtil.IsDarkPixel(text.getPixel(x, y))) dark++;
        assertTrue(dark > 100);
    }

    /** The first row from the top with a dark pixel in the columns x0..x1, from row y0 on. */
    static int firstDarkRow(Bitmap page, int x0, int x1, int y0) {
        for (int y = y0; y < page.getHeight(); y++) for (int x = x0; x < x1; x++) if (CUtil.IsDarkPixel(page.getPixel(x, y))) return y;
        return -1;
    }

    @Test
    public void printerLinkBreaksByTheTextRowPitch() throws Exception {
        BitmapPrinterLink link = new BitmapPrinterLink(200, 120, 100);
        ok(run("<PR 4>\r\n<PP 50 30 0 0 0 0>\r\n<CT L 25 2 20>H</CT>\r\n<CT L 25 -2 20>H</CT>\r\n<CT L 25 -2 20>H</CT>\r\n"
                + "<CT L 2 2 20>H</CT>\r\n<BR>\r\n<BR>\r\n<CT L 2 -1 20>H</CT>\r\n<EF>\r\n", -11, null, false, "", link));
        Bitmap page = link.pages.get(0);
        // a bare BR after a BR moves by one text row, as a -2 position does
        int third = firstDarkRow(page, 80, 160, firstDarkRow(page, 80, 160, firstDarkRow(page, 80, 160, 0) + 12) + 12);
        int afterBreaks = firstDarkRow(page, 0, 60, firstDarkRow(page, 0, 60, 0) + 12);
        assertTrue(third > 40);
        assertEquals(third, afterBreaks);
    }

    @Test
    public void textPrinterPositionPastThePageEndEndsThePage() throws Exception {
        // TP 1 lies below the bottom margin: the page ends
        String out = ends(() -> text("<PP 20 10 0 1 0 1>\r\n<CT L 0 0 8>a</CT>\r\n<TP 1>\r\n<CT L 0 -2 8>b</CT>\r\n<EF>\r\n", -1));
        assertTrue(out, out.startsWith(" \r\na       \r\n\r\n"));
        // b follows on the next page, below its top margin line
        assertTrue(out, out.indexOf("b       ") > out.indexOf("\r\n \r\n"));
    }

    static final String PAGED = "<PP 20 10 2 1 0 1>\r\n<PH>\r\n<CT L 0 0 10>HEAD</CT>\r\n<PN R 0 0 6>\r\n</PH>\r\n"
            + "<CT R 0 -2 8>ab</CT>\r\n<CT C 0 -2 8>mid</CT>\r\n<CT L 0 -2 8>line3</CT>\r\n<CT L 0 -2 8>line4</CT>\r\n"
            + "<CT L 0 -2 8>line5</CT>\r\n<CT L 0 -2 8>line6</CT>\r\n<PF 6>\r\n<CT C 0 -2 16>foot</CT>\r\n</PF>\r\n<EF>\r\n";

    @Test
    public void lineIndicatorPrintsPagesWithMarginsHeadersAndFooters() throws Exception {
        String[] lines = text(PAGED, -21).split("\r\n", -1);
        assertEquals(" |  HEAD     1|        ab|     mid  |  line3|  line4|  line5|  |        foot      ", String.join("|", java.util.Arrays.copyOfRange(lines, 0, 9)));
        assertEquals(" |  HEAD     2|  line6|  |  |  |  |        foot      ", String.join("|", java.util.Arrays.copyOfRange(lines, 10, 18)));
        assertEquals(20, lines.length);
        assertTrue(text(PAGED, -1).contains("  HEAD           1\r\n        ab\r\n     mid  \r\n  line3   \r\n"));
    }

    @Test
    public void labelsWriteCpclAndZplCommandsWithBarcodes() throws Exception {
        String layout = "<PR 8>\r\n<PP 50 30 2 1 0 0>\r\n<SQ 1>SELECT name FROM items WHERE id = 2</SQ>\r\n<CT L 0 0 30>ITEM</CT>\r\n"
                + "<CT R 0 -2 30>12.50</CT>\r\n<CT C 0 -2 30>mid</CT>\r\n<BC 1 0 128 5 20 1 1 6 N>\r\n<IB 1 0 1 5 20 30 8 Y 2 2.5 0 N 0 Y>\r\n<EF>\r\n";
        assertEquals("! 16.000 200 200 240.000 1\r\nTEXT 0 3 0.000 8.000 ITEM\r\nRIGHT 256\r\nTEXT 0 3 0.000 34.000 12.50\r\nLEFT\r\n"
                + "CENTER 256\r\nTEXT 0 3 0.000 60.000 mid\r\nLEFT\r\nB 128 1 1 6 40.000 168.000 cake\r\nB 128 2 2 64 40 168 cake\r\nPRINT\r\n", text(layout, -3));
        assertTrue(text(layout, -5).contains("RIGHT 256\r\nTEXT 0 3 0.000 26.000 12.50\r\nLEFT\r\nCENTER 256\r\nTEXT 0 3 0.000 52.000 mid\r\nLEFT\r\n"));
        // the line pitch follows the resolution given by PR
        assertTrue(text("<PR 12>\r\n<PP 50 30 2 1 0 0>\r\n<CT L 0 0 30>A</CT>\r\n<CT L 0 -2 30>B</CT>\r\n<EF>\r\n", -3).contains("TEXT 0 3 0.000 12.000 A\r\nTEXT 0 3 0.000 38.004 B\r\n"));
        String zpl = text(layout, -4);
        assertTrue(zpl, zpl.startsWith("^XA^MNN^MUD^PON^LL240^LH16,8^CFD,,10^FO0.000,0^FB240.000,1,0,L^FDITEM^FS^FO0.000,20^FB240.000,1,0,R^FD12.50^FS"
                + "^FO0.000,40^FB240.000,1,0,C^FDmid^FS") && zpl.endsWith("^FO40,160^BY2,2,64^BCN,64,N,N,N,A^FDcake^FS^XZ"));
    }

    @Test
    public void escPosLayoutPlacesBoldAlignedTextAndBarcodeFromTheMargin() throws Exception {
        String out = text("<PR 8>\r\n<PP 58 0 4 0 0 0>\r\n<SQ 1>SELECT name FROM items WHERE id = 2</SQ>\r\n<BD 1>\r\n<CT L 0 0 40>TITLE</CT>\r\n<BD 0>\r\n<CT R 0 -2 40>9.99</CT>\r\n<CT C 0 -2 40>thanks</CT>\r\n"
                + "<IB 1 0 1 0 -2 30 8 Y 2 2.5 0 N 0 Y>\r\n<EF>\r\n", -30);
        // a left margin of 4 mm is 32 dots: for the text and, once, for the barcode sent as a command
        assertEquals("\u001b@\u001b!\u0008\u001b$ \u0000TITLE\u001b!\u0000\n\u001b$0\u00019.99\n\u001b$\u009c\u0000thanks"
                + "\u001b$ \u0000\u001dh@\u001dw\u0002\u001dkI\u0004cake\n", out);
    }

    @Test
    public void queryFillsAListWithConditionsAndFormats() throws Exception {
        String out = text("<PP 30 0 0 0 0 0>\r\n<DS ,>\r\n<TS .>\r\n<SQ 1>SELECT name, price FROM items ORDER BY id</SQ>\r\n<LP 1 1>\r\n"
                + "<IF 1 1 A 1>\r\n<CA 1 0 N L 0 -2 8 -1>\r\n<CA 1 1 N R 0 -1 10 2>\r\n</IF>\r\n</LP>\r\n<EF>\r\n", -1);
        assertEquals("\r\ntea      12.345,68\r\ncake      1.234,25", out);
    }

    @Test
    public void barcodeImageIsReadBackAndAMissingLayoutIsReported() throws Exception {
        StringHolder out = new StringHolder(new File(dir, "bc.bmp").getPath());
        ok(run("<PR 4>\r\n<PP 80 40 0 0 0 0>\r\n<SQ 1>SELECT 'AB-' || id FROM items WHERE id = 3</SQ>\r\n<IB 1 0 1 5 5 70 20 N 2 2 0 N 0 N>\r\n<EF>\r\n", -11, out, false, ""));
        Bitmap page;
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(dir, "bc_001.bmp"))) { page = BitmapFactory.decodeStream(in); }
        int[] px = new int[page.getWidth() * page.getHeight()];
        page.getPixels(px, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        com.google.zxing.Result read = new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(page.getWidth(), page.getHeight(), px))));
        assertEquals("AB-3", read.getText());
        CDadosCarregados.printerType = -1;
        printer = new BitmapPrinter(dir.getPath(), false, null, form);
        assertTrue(!printer.exportFile(new File(dir, "none.lay").getPath(), "", "", "", "", null, false, false, "", "") && printer.errorLog.startsWith("697:"));
    }

    @Test
    public void pdfPagesBreakWithTheSameMargins() throws Exception {
        StringHolder out = new StringHolder(new File(dir, "two.pdf").getPath());
        ok(run("<PP 100 40 5 5 20 5>\r\n<CT L 0 0 60>one</CT>\r\n<CT L 0 25 60>two</CT>\r\n<EF>\r\n", -7, out, false, ""));
        final java.util.List<Float> ys = new java.util.ArrayList<Float>();
        try (PDDocument doc = Loader.loadPDF(new File(out.value))) {
            assertEquals(2, doc.getNumberOfPages());
            new PDFTextStripper() {
                @Override protected void writeString(String t, java.util.List<org.apache.pdfbox.text.TextPosition> p) { ys.add(p.get(0).getYDirAdj()); }
            }.getText(doc);
        }
        assertEquals(25 * 2.8346f, ys.get(1) - ys.get(0), 1f);
    }

    @Test
    public void aPlaceholderClosedTwiceEndsTheJob() throws Exception {
        final String layout = "<PP 100 50 5 5 5 5>\r\n<PD 1>abc</PD>\r\n</PD>\r\n<CT L 0 0 60>end</CT>\r\n<EF>\r\n";
        assertTrue(ends(() -> text(layout, -1)).contains("end"));
        final StringHolder out = new StringHolder(new File(dir, "pd.pdf").getPath());
        ok(ends(() -> run(layout, -7, out, false, "")));
        try (PDDocument doc = Loader.loadPDF(new File(out.value))) {
            assertTrue(new PDFTextStripper().getText(doc).contains("end"));
        }
    }

    @Test
    public void formulasWithALeadingSignOrInBlockZeroAndBracketedSqlNames() throws Exception {
        String out = ends(() -> text("<PP 30 0 0 0 0 0>\r\n<SQ 1>SELECT [name], price FROM items WHERE id = 3</SQ>\r\n<CA 1 0 N L 0 0 8 -1>\r\n"
                + "<CA 1 -1 C R 0 -2 10 2>\r\n<CA 0 [2]*[3] C R 0 -2 10 2>\r\n<EF>\r\n", -1));
        // "-1" is minus field 1 and [2]*[3] multiplies the two numbers, in block 0 as well
        assertEquals("bun     \r\n     -0.80\r\n      6.00", out);
    }

    @Test
    public void labelsPlaceRowsAfterAnEmptyListCirclesAndImageBarcodes() throws Exception {
        String head = "<PR 8>\r\n<PP 50 30 2 1 0 0>\r\n<SQ 1>SELECT name FROM items WHERE id = 2</SQ>\r\n<SQ 2>SELECT name FROM items WHERE id = 9</SQ>\r\n";
        assertTrue(text(head + "<LP 2 5>\r\n<CA 2 0 N L 0 0 30 -1>\r\n</LP>\r\n<CT L 0 10 30>END</CT>\r\n<EF>\r\n", -3).contains("TEXT 0 3 0.000 88.000 END\r\n"));
        // the image of a barcode 4 units high goes one text line below ITEM
        assertTrue(text(head + "<CT L 0 0 30>ITEM</CT>\r\n<IB 1 0 1 5 -2 20 4 N 2 2.5 0 N 0 N>\r\n<EF>\r\n", -3).contains("CG 19 32 40.000 34.000 "));
        assertTrue(text(head + "<CF 20 10 5 1>\r\n<EF>\r\n", -4).contains("^GC80,8,B^FS"));
    }

    @Test
    public void aFailedMeasuringPassLeavesTheNextJobPrinting() throws Exception {
        File out = new File(dir, "out.prn");
        out.delete();
        assertTrue(!run("<PP 30 0 0 0 0 0>\r\n<PT L 0 0 4>\r\n<SQ 1>SELECT x FROM none</SQ>\r\n<EF>\r\n", -1, null, false, out.getPath()));
        File again = new File(dir, "again.lay");
        try (FileWriter w = new FileWriter(again)) { w.write("<PP 30 0 0 0 0 0>\r\n<CT L 0 0 10>again</CT>\r\n<EF>\r\n"); }
        ok(printer.exportFile(again.getPath(), "", "", "", "", null, false, false, "", out.getPath()));
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("again"));
    }
}
