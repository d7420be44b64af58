/*
 * Prints one layout file through BitmapPrinter for each printer type code, with static
 * CDadosCarregados settings choosing printer type and connection before each export. The bytes are
 * taken back from a DevicePages.Listener socket server, a piped Bluetooth socket or a file used as
 * the serial port. They are then decoded by the DevicePages helper for that language into a grid
 * of dark dots. assertPage checks every grid for the same page at that language's resolution and
 * margin.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.StarMicronics.jasura.JAPrinter;
import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.FileWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/* Printing to devices: each printer language as its bytes arrive at a printer on 127.0.0.1 (or over Bluetooth or a
   serial port), decoded back to the page; the page is 30 x 35 mm with a box 1 mm thick from (1,3) to (20,15) and "HI"
   at (4,20). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintDevicesTest
{
    private KClientDlg form;
    private File layout;
    /**
     * Receives what a network print sends; tests that print twice over the network open a new
     * Listener and point printerPort at its port.
     */
    private DevicePages.Listener printer;

    @Before
    public void setUp() throws Exception
    {
        form = Robolectric.buildActivity(KClientDlg.class).setup().get();
        layout = new File(form.getFilesDir(), "page.lay");
        try (FileWriter writer = new FileWriter(layout)) {
            writer.write("<PP 30 35 0 0 0 0>\r\n<CX 1 3 20 15 1>\r\n<CT L 4 20 24>HI</CT>\r\n<EF>\r\n");
        }
        printer = new DevicePages.Listener();
        // Connection type 4 prints over the network to the address and port below; the Bluetooth
        // and serial tests switch to 5 and 0.
        CDadosCarregados.connectionType = 4;
        CDadosCarregados.printerAddress = "127.0.0.1";
        CDadosCarregados.printerPort = String.valueOf(printer.server.getLocalPort());
        CDadosCarregados.sendDelay = 1;
    }

    private BitmapPrinter export(int type, boolean done)
    {
        // printerType is a static setting, so it is set before the job is built.
        CDadosCarregados.printerType = type;
        BitmapPrinter job = new BitmapPrinter(form.getFilesDir().getPath(), false, null, form);
        job.maxRetries = 0;
        // The job's errorLog is the failure message when exportFile's result differs from the
        // expected outcome.
        assertEquals(job.errorLog, done, job.exportFile(layout.getPath(), "", "", "", "", null, false, false, "", ""));
        return job;
    }

    private byte[] print(int type) throws Exception
    {
        export(type, true);
        // Returns the bytes the listener received from this print.
        return printer.take();
    }

    /** The page at s dots a mm, its left edge ox dots in: size w x h, the box's edges, the text, blank elsewhere. */
    private static void assertPage(boolean[][] page, double s, int ox, int w, int h)
    {
        // The grid is indexed [row][column]. Dark samples sit mid-way through the box's left, top
        // and bottom edges; light ones inside the box, far right and low at (25,30) mm, and left
        // of the box. At 8 dots a mm the left-edge sample is page[72][12].
        assertEquals(w, page[0].length);
        assertEquals(h, page.length);
        assertTrue(page[(int) (9 * s)][ox + (int) (1.5 * s)] && page[(int) (3.5 * s)][ox + (int) (11 * s)] && page[(int) (14.5 * s)][ox + (int) (11 * s)]);
        assertFalse(page[(int) (9 * s)][ox + (int) (11 * s)] || page[(int) (30 * s)][ox + (int) (25 * s)] || page[(int) (9 * s)][ox + (int) (0.5 * s)]);
        int text = 0, stray = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The text area spans 4 to 10 mm across and 20 to 23 mm down; the box area is
                // widened by one dot on each side to allow for rounding, and any dark dot outside
                // both counts as stray.
                boolean inText = y >= 20 * s && y < 23 * s && x >= ox + 4 * s && x < ox + 10 * s;
                boolean inBox = y >= 3 * s - 1 && y < 15 * s + 1 && x >= ox + s - 1 && x < ox + 20 * s + 1;
                text += inText && page[y][x] ? 1 : 0;
                stray += !inText && !inBox && page[y][x] ? 1 : 0;
            }
        }
        assertTrue(text > 10);
        assertEquals(0, stray);
    }

    @Test
    public void cpclLabel() throws Exception
    {
        byte[] b = print(-15);
        // 280 rows is 35 mm at 8 dots a mm; the PCX image starts right after this header.
        String head = "! 0 200 200 280 1\r\nPCX 0 0\r\n";
        assertPage(DevicePages.pcx(b, DevicePages.find(b, head, 0) + head.length()), 8, 0, 240, 280);
    }

    @Test
    public void zplLabel() throws Exception
    {
        assertPage(DevicePages.zpl(print(-16)), 8, 0, 240, 280);
    }

    @Test
    public void eplLabel() throws Exception
    {
        byte[] b = print(-17);
        // The image data starts after the newline that ends the MIS_TEMP download line; the
        // following find looks for the commands that print the stored image.
        assertPage(DevicePages.pcx(b, DevicePages.find(b, "\n", DevicePages.find(b, "GM\"MIS_TEMP\"", 0)) + 1), 8, 0, 240, 280);
        DevicePages.find(b, "q240\nQ1,0\nR0,0\nGG0,0,\"MIS_TEMP\"\nP1\n", 0);
    }

    @Test
    public void tsplImage() throws Exception
    {
        byte[] b = print(-20);
        // The download header is 26 characters, so the search for the next comma starts past it;
        // the image begins after the comma that ends the size field.
        assertPage(DevicePages.pcx(b, DevicePages.find(b, ",", DevicePages.find(b, "DOWNLOAD F,\"KalipsoT.PCX\",", 0) + 26) + 1), 8, 0, 240, 280);
        DevicePages.find(b, "SIZE 30 mm,35 mm\r\nCLS\r\nPUTPCX 0,0,\"KalipsoT.PCX\"\r\nPRINT 1,1\r\n", 0);
    }

    @Test
    public void pclRaster() throws Exception
    {
        // At 150 dpi, 150 / 25.4 ≈ 5.906 dots a mm: 30 mm gives 177 dots and 35 mm gives 206 rows.
        assertPage(DevicePages.pcl(print(-23)), 150 / 25.4, 0, 177, 206);
    }

    @Test
    public void escPosBitImage() throws Exception
    {
        // 280 rows rounded up to whole 24-dot bands is 12 × 24 = 288.
        assertPage(DevicePages.escBands(print(-24)), 8, 0, 240, 288);
    }

    @Test
    public void escPosRaster() throws Exception
    {
        assertPage(DevicePages.gsv0(print(-25)), 8, 0, 240, 280);
        // A second print needs a fresh listener.
        printer = new DevicePages.Listener();
        CDadosCarregados.printerPort = String.valueOf(printer.server.getLocalPort());
        assertPage(DevicePages.escX(print(-29)), 8, 0, 240, 280);
    }

    @Test
    public void rasterWithPackBitsRows() throws Exception
    {
        // the page is widened to the printer's 72 mm, the difference split into the left margin
        assertPage(DevicePages.rasterG(print(-27), 72), 8, 168, 576, 280);
        // at 5 dots a mm a row is 45 bytes, kept in the page image with 3 bytes of padding
        try (FileWriter writer = new FileWriter(layout)) {
            writer.write("<PR 5>\r\n<PP 30 35 0 0 0 0>\r\n<CX 1 3 20 15 1>\r\n<CT L 4 20 24>HI</CT>\r\n<EF>\r\n");
        }
        printer = new DevicePages.Listener();
        CDadosCarregados.printerPort = String.valueOf(printer.server.getLocalPort());
        // At 5 dots a mm the page is 150 x 175 dots; the printer's 45-byte rows are 360 dots,
        // leaving 210, half of it 105 on the left, just as 576 − 240 = 336 leaves 168 at 8 dots a
        // mm.
        assertPage(DevicePages.rasterG(print(-27), 45), 5, 105, 360, 175);
    }

    @Test
    public void escVPages() throws Exception
    {
        assertPage(DevicePages.escV(print(-31)), 8, 0, 240, 280);
    }

    @Test
    public void builtInPrinter() throws Exception
    {
        // pages is a static list, so it is cleared to make get(0) this job's first page.
        JAPrinter.pages.clear();
        export(-26, true);
        Bitmap sheet = JAPrinter.pages.get(0).get(0);
        boolean[][] page = new boolean[sheet.getHeight()][sheet.getWidth()];
        // CUtil.IsDarkPixel turns the bitmap into the same grid of dark dots the other tests
        // decode.
        for (int y = 0; y < page.length; y++) for (int x = 0; x < page[0].length; x++) page[y][x] = CUtil.IsDarkPixel(sheet.getPixel(x, y));
        assertPage(page, 8, 0, 240, 280);
    }

    private PipedInputStream bluetoothPrinter() throws Exception
    {
        // Permission and an enabled adapter let the job open the socket.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(CDadosCarregados.bluetoothAdapter).setEnabled(true);
        CDadosCarregados.connectionType = 5;
        CDadosCarregados.printerAddress = "00:11:22:aa:bb:cc";
        BluetoothSocket socket = CDadosCarregados.bluetoothAdapter.getRemoteDevice("00:11:22:AA:BB:CC").createRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
        // A 64 KiB pipe buffer holds the whole job, since nothing reads the pipe until export
        // returns and a full buffer would block the writer.
        PipedInputStream in = new PipedInputStream(1 << 16);
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setOutputStream(new PipedOutputStream(in));
        return in;
    }

    @Test
    public void bluetoothAndSerialTransports() throws Exception
    {
        PipedInputStream in = bluetoothPrinter();
        export(-16, true);
        assertPage(DevicePages.zpl(in.readAllBytes()), 8, 0, 240, 280);

        // A plain file stands as the serial port, and the job's bytes are read back from it.
        File port = new File(form.getFilesDir(), "ttyS1");
        port.createNewFile();
        CDadosCarregados.connectionType = 0;
        CDadosCarregados.serialPortName = port.getPath();
        export(-16, true);
        assertPage(DevicePages.zpl(Files.readAllBytes(port.toPath())), 8, 0, 240, 280);
    }

    @Test
    public void connectionErrorsAreLogged() throws Exception
    {
        printer.take();
        // The network export now fails, and the error log names the socket connection.
        assertTrue(export(-16, false).errorLog.contains("Error connecting the socket!"));
        bluetoothPrinter();
        // Five groups make an invalid MAC address; then a disabled adapter gives its own message.
        CDadosCarregados.printerAddress = "00:11:22:33:44";
        assertTrue(export(-16, false).errorLog.contains("Invalid Bluetooth MAC address!"));
        shadowOf(CDadosCarregados.bluetoothAdapter).setEnabled(false);
        assertTrue(export(-16, false).errorLog.contains("Bluetooth Adapter is disabled!"));
    }
}
