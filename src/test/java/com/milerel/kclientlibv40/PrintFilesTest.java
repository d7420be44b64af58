package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.FileWriter;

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
    }

    /** Writes the layout, runs exportFile with the printer type as a caller does; answers its result. */
    boolean run(String layout, int type, StringHolder out, boolean pdf, String custom) throws Exception {
        File f = new File(dir, "t.lay");
        try (FileWriter w = new FileWriter(f)) { w.write(layout); }
        CDadosCarregados.printerType = type;
        printer = new BitmapPrinter(dir.getPath(), false, null, form);
        return printer.exportFile(f.getPath(), "E1", "T1", "S1", "N1", out, pdf, false, "", custom);
    }

    void ok(boolean result) { assertTrue(printer.pendingText, result); }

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
}
