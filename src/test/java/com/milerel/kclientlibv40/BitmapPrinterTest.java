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
        assertTrue(printer.pendingText, printer.exportFile(layout.getPath(), "", "", "", "", output, false, false, "", ""));

        Bitmap page;
        try (FileInputStream in = new FileInputStream(new File(dir, "page_001.bmp"))) {
            page = BitmapFactory.decodeStream(in);
        }
        assertEquals(200, page.getWidth());
        assertEquals(120, page.getHeight());
        assertTrue(CUtil.IsDarkPixel(page.getPixel(100, 44)));
        assertTrue(CUtil.IsDarkPixel(page.getPixel(25, 41)));
        assertTrue(!CUtil.IsDarkPixel(page.getPixel(100, 30)));
        assertTrue(!CUtil.IsDarkPixel(page.getPixel(100, 60)));
        assertTrue(!CUtil.IsDarkPixel(page.getPixel(8, 44)));
    }
}
