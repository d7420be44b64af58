/*
 * Tests ScannerConnection over three links: a loopback server socket, a named pipe opened as a
 * serial device, and Robolectric's Bluetooth shadow. Each test starts the form, connects, starts
 * listening under an event name, and writes bytes whose barcodes end in a carriage return. The
 * barcodes are then read back through the form's raised events and CDadosCarregados.lastScanData.
 * disconnect must leave the worker thread ended. On the serial and Bluetooth links it runs on a
 * second thread while a late write or a close releases the worker's pending read.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerConnectionTest
{
    /**
     * Builds and starts the main activity under Robolectric; the tests use it as the CMyFormDlg
     * that receives scan events.
     */
    static CMyFormDlg start()
    {
        return Robolectric.buildActivity(KClientDlg.class).setup().get();
    }

    /** Runs the form's tasks until count barcodes came; the data of each. */
    static List<String> barcodes(CMyFormDlg form, int count) throws InterruptedException
    {
        List<String> got = new ArrayList<String>();
        // Stops after 250 rounds, so a barcode that never comes makes the caller's comparison fail
        // after about five seconds of 20 ms sleeps rather than hanging.
        for (int i = 0; i < 250 && got.size() < count; i++) {
            int events = form.raisedEvents.size();
            shadowOf(Looper.getMainLooper()).runOneTask();
            // A task that raised events adds lastScanData once, so the list grows by one entry per
            // event-raising task.
            if (form.raisedEvents.size() > events) {
                got.add(CDadosCarregados.lastScanData);
            } else {
                Thread.sleep(20);
            }
        }
        return got;
    }

    @Test
    public void tcpReaderPostsEachBarcodeAndReconnectsAfterThePeerDrops() throws Exception
    {
        CMyFormDlg form = start();
        // Port 0 lets the system choose a free port, which is then handed to connectSocket.
        try (ServerSocket reader = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ScannerConnection scanner = new ScannerConnection();
            assertEquals(0, scanner.connectSocket("127.0.0.1", reader.getLocalPort(), "\r", false));
            assertEquals(0, scanner.startListening("B_(1)"));
            Socket peer = reader.accept();
            // The trailing 78 has no carriage return, so only 123 and 456 are complete and 78
            // stays pending in the scanner.
            peer.getOutputStream().write("123\r456\r78".getBytes());
            assertEquals(Arrays.asList("123", "456"), barcodes(form, 2));
            assertEquals("0,-2,B_(1)", form.raisedEvents.get(0));
            peer.close();
            // This accept succeeds only if the scanner connects again after the peer closed; the 9
            // then completes the kept 78 as 789.
            peer = reader.accept();
            peer.getOutputStream().write("9\r".getBytes());
            assertEquals(Arrays.asList("789"), barcodes(form, 1));
            Thread worker = scanner.workerThread;
            // The worker must already have ended when disconnect returns, since it is checked
            // right after.
            assertEquals(0, scanner.disconnect());
            assertFalse(worker.isAlive());
            peer.close();
        }
    }

    @Test
    public void serialReaderPostsEachBarcode() throws Exception
    {
        CMyFormDlg form = start();
        File device = new File(form.getFilesDir(), "ttyS0");
        // mkfifo makes a named pipe; opening it for reading and writing does not wait for another
        // side to open it.
        new ProcessBuilder("mkfifo", device.getPath()).start().waitFor();
        try (RandomAccessFile line = new RandomAccessFile(device, "rw")) {
            final ScannerConnection scanner = new ScannerConnection();
            assertEquals(0, scanner.openSerial(device.getPath(), 9600, 0, 1, "", false, "\r", false, 1));
            scanner.startListening("B_(2)");
            line.write("111\r222\r".getBytes());
            assertEquals(Arrays.asList("111", "222"), barcodes(form, 2));
            Thread worker = scanner.workerThread;
            // disconnect runs on its own thread while the worker sits in a blocking read; the
            // single byte written 100 ms later wakes that read so both can end.
            Thread stop = new Thread(scanner::disconnect);
            stop.start();
            Thread.sleep(100);
            line.write("3".getBytes());
            stop.join();
            assertFalse(worker.isAlive());
        }
        ScannerConnection missing = new ScannerConnection();
        // A serial path that does not exist answers -602.
        assertEquals(-602, missing.openSerial("/dev/no-such-port", 9600, 0, 1, "", false, "\r", false, 3));
    }

    @Test
    public void bluetoothReaderPostsEachBarcodeAndAnswersWhenBluetoothIsOff() throws Exception
    {
        CMyFormDlg form = start();
        BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
        shadowOf(adapter).setEnabled(true);
        ScannerConnection scanner = new ScannerConnection();
        assertEquals(0, scanner.connectBluetooth("00-11-22-aa-bb-cc", "\r", false, 1));
        scanner.startListening("B_(3)");
        // Bytes written to the shadow socket's feeder reach the scanner's input stream.
        OutputStream peer = shadowOf(scanner.bluetoothSocket).getInputStreamFeeder();
        peer.write("555\r".getBytes());
        assertEquals(Arrays.asList("555"), barcodes(form, 1));
        Thread worker = scanner.workerThread;
        Thread stop = new Thread(scanner::disconnect);
        stop.start();
        Thread.sleep(100);
        // Closing the feeder ends the worker's read, which lets the disconnect started above
        // finish.
        peer.close();
        stop.join();
        assertFalse(worker.isAlive());

        shadowOf(adapter).setEnabled(false);
        // With the adapter disabled, connectBluetooth answers -703 and leaves the reason in
        // errorMessage.
        assertEquals(-703, scanner.connectBluetooth("00:11:22:AA:BB:CC", "\r", false, 1));
        assertEquals("Bluetooth Adapter is disabled!", scanner.errorMessage);
    }
}
