/*
 * Tests M3ScannerManager against a local BroadcastReceiver that answers the trigger-down broadcast
 * with a fixed EAN-13 scan. Initialization depends on the reported manufacturer. A blocking scan
 * runs on a worker thread while the main looper delivers broadcasts, and an unsolicited scan
 * broadcast fills a form variable and raises the tagged event. The test also checks the
 * SCANNER_PARAMETER broadcasts sent for a symbology list, a short scan returning -903, and that
 * release leaves no receiver for the data action.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class M3ScannerManagerTest
{
    /** The scanner service of the device: scans when the trigger goes down. */
    static class ScannerService extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each trigger press is answered at once with data and type "EAN-13", which the
            // manager reports as symbology 1.
            context.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast")
                    .putExtra("m3scannerdata", "4006381333931").putExtra("m3scanner_code_type", "EAN-13"));
        }
    }

    /** Runs the call on a worker thread while the main looper delivers the broadcasts. */
    static <T> T offMain(Callable<T> call) throws Exception
    {
        // scan waits for a broadcast delivered on the main looper, so the test thread keeps idling
        // that looper every 5 ms until the worker finishes; get() rethrows a worker failure
        // wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void scansSynchronouslyAndAsynchronouslyAndMapsSymbologies() throws Exception
    {
        CMyFormDlg form = ScannerConnectionTest.start();
        final M3ScannerManager scanner = new M3ScannerManager();
        // -908 until the manufacturer reads "M3 Mobile"; after that a second initialize also
        // returns 0.
        assertEquals(-908, scanner.initialize(form));
        ShadowBuild.setManufacturer("M3 Mobile");
        assertEquals(0, scanner.initialize(form));
        assertEquals(0, scanner.initialize(form));
        form.registerReceiver(new ScannerService(), new IntentFilter("android.intent.action.M3SCANNER_BUTTON_DOWN"),
                Context.RECEIVER_EXPORTED);

        final StringHolder data = new StringHolder("");
        final IntRef symbology = new IntRef(0);
        assertEquals(0, (int) offMain(() -> scanner.scan(2000, true, data, symbology)));
        assertEquals("4006381333931", data.value);
        assertEquals(1, symbology.value);

        // With tag and field set, a scan arriving without a pending call goes to form.variables[4]
        // and raises "0,-2,S_(1)".
        scanner.tag = "S_(1)";
        scanner.field = "4";
        form.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast")
                .putExtra("m3scannerdata", "ABC-1").putExtra("m3scanner_code_type", "code128"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ABC-1", form.variables[4]);
        // The type from the broadcast is kept upper-cased.
        assertEquals("CODE128", CDadosCarregados.lastScanType);
        assertEquals(Arrays.asList("0,-2,S_(1)"), form.raisedEvents);

        // The manager answers with one SCANNER_PARAMETER broadcast per setting; the map keeps the
        // last value sent for each symbology, and the TreeMap sorts the keys so the string
        // compares stably.
        assertEquals(0, scanner.enableSymbologies(new int[] {23, 1, 37}, 3));
        Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
        for (Intent sent : shadowOf(form.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("android.intent.action.SCANNER_PARAMETER")) {
                settings.put(sent.getIntExtra("symbology", 0), sent.getIntExtra("value", -1));
            }
        }
        // Only 3, 8 and 338 end enabled; every other listed setting is 0.
        assertEquals("{0=0, 1=0, 2=0, 3=1, 4=0, 5=0, 6=0, 7=0, 8=1, 9=0, 10=0, 11=0, 12=0, 338=1, 339=0, 340=0, 408=0}",
                new java.util.TreeMap<Integer, Integer>(settings).toString());
        assertEquals(-903, (int) offMain(() -> scanner.scan(100, false, data, symbology)));
        // release unregisters the data receiver, so no receiver matches the data action
        // afterwards.
        assertEquals(0, scanner.release());
        assertTrue(shadowOf(form.getApplication())
                .getReceiversForIntent(new Intent("com.android.server.scannerservice.broadcast")).isEmpty());
    }
}
