/*
 * Robolectric tests for small helpers: an object stack read through a Cell, GS1 element-string
 * formatting with a separator flag, and an NMEA reader waiting for a fix. The fix tests run
 * waitForFix on its own thread. Meanwhile the test thread keeps feeding sentences and draining the
 * main looper until the wait returns, so delivery and waiting overlap as on a device. Another test
 * has two threads append at once, to check that the shared sentence buffer loses nothing.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest
{
    @Test
    public void stackPushesPopsAndPeeks()
    {
        ObjectStack stack = new ObjectStack();
        Cell cell = new Cell();
        assertFalse(stack.pop(cell));
        assertFalse(stack.peek(cell));
        StackItem first = new StackItem();
        StackItem second = new StackItem();
        stack.push(first);
        stack.push(second);
        // peekAt counts down from the top: with second on top, index 1 is first, and index 2 is
        // past the bottom, so it gives false.
        assertTrue(stack.peekAt(cell, 1));
        assertSame(first, cell.value);
        assertFalse(stack.peekAt(cell, 2));
        assertTrue(stack.peek(cell));
        assertSame(second, cell.value);
        assertTrue(stack.pop(cell));
        assertSame(second, cell.value);
        assertTrue(stack.pop(cell));
        assertSame(first, cell.value);
        assertTrue(stack.isEmpty());
    }

    @Test
    public void formatsGs1ElementStrings()
    {
        FieldSpecTable table = new FieldSpecTable((char) 0);
        BoolRef needsSep = new BoolRef(true);
        // The GTIN (AI 01) is fixed length, so 123 is zero-padded to 14 digits and needsSep is
        // cleared; the variable-length AI 10 sets it, since a separator must follow.
        assertEquals("0100000000000123", table.formatValue("01", "123", 0, needsSep));
        assertFalse(needsSep.value);
        assertEquals("10ABC", table.formatValue("10", "ABC", 0, needsSep));
        assertTrue(needsSep.value);
        // 310y takes the decimal count 3 as y, and 1.5 becomes 001500, six digits with three
        // implied decimals; an unknown AI such as 999 gives an empty string.
        assertEquals("3103001500", table.formatValue("310y", "1.5", 3, needsSep));
        assertFalse(needsSep.value);
        assertEquals("", table.formatValue("999", "1", 0, needsSep));
    }

    static final String RMC = "$GPRMC,104512.00,A,3843.500,S,00908.400,W,10.0,084.4,150624,,,A*63\r\n";
    static final String GGA = "$GPGGA,104512.00,3843.500,S,00908.400,W,1,07,1.1,95.3,M,50.1,M,,*50\r\n";

    private static void send(GpsNmeaReader reader, String rmc)
    {
        reader.onNmeaReceived(0, rmc);
        reader.onNmeaReceived(0, GGA);
    }

    /** Waits for a fix on another thread while the sentences come, as the platform sends them. */
    private static int waitForFix(final GpsNmeaReader reader, final int timeout, final StringHolder[] fix,
            final GpsListener network, Runnable feed) throws Exception
    {
        for (int i = 0; i < 12; i++) {
            fix[i] = new StringHolder("");
        }
        FutureTask<Integer> wait = new FutureTask<Integer>(() -> reader.waitForFix(timeout,
                fix[0], fix[1], fix[2], fix[3], fix[4], fix[5], fix[6], fix[7], fix[8], fix[9], fix[10], fix[11], network));
        new Thread(wait).start();
        while (!wait.isDone()) {
            feed.run();
            // Runs anything posted to the paused main looper, such as simulated location
            // callbacks, between feeds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return wait.get();
    }

    @Test
    public void nmeaSentencesGiveAFix() throws Exception
    {
        GpsNmeaReader reader = new GpsNmeaReader();
        StringHolder[] fix = new StringHolder[12];
        assertEquals(1, waitForFix(reader, 5000, fix, null, () -> send(reader, RMC)));
        // 3843.500 S is 38 degrees plus 43.5/60, 38.725, negated for south and written with ten
        // decimals; the longitude is derived the same way.
        assertEquals("-38.7250000000", fix[0].value);
        assertEquals("-9.1400000000", fix[1].value);
        assertEquals("95.3", fix[2].value);
        assertEquals("19", fix[3].value);
        assertEquals("084.4", fix[4].value);
        // The ddmmyy date 150624 becomes yyyymmdd and the time drops its fraction; fix[8] holds
        // the RMC sentence without its CR LF.
        assertEquals("20240615", fix[5].value);
        assertEquals("104512", fix[6].value);
        assertEquals("07", fix[7].value);
        assertEquals(RMC.trim(), fix[8].value);
    }

    @Test
    public void sentencesFromTwoThreadsAreAllKept() throws Exception
    {
        for (int round = 0; round < 100; round++) {
            final GpsNmeaReader reader = new GpsNmeaReader();
            // The barrier releases both feeders at once so their appends overlap as much as
            // possible; 100 rounds make a lost append likely to show.
            final CyclicBarrier together = new CyclicBarrier(2);
            Callable<Void> feed = () -> {
                together.await();
                for (int i = 0; i < 200; i++) {
                    reader.onNmeaReceived(0, GGA);
                }
                return null;
            };
            FutureTask<Void> other = new FutureTask<Void>(feed);
            new Thread(other).start();
            feed.call();
            other.get();
            // Two feeders of 200 sentences each: the buffer must hold all 400 whole, so any lost
            // append shortens it.
            assertEquals(400 * GGA.length(), reader.nmeaBuffer.length());
        }
    }

    @Test
    public void badChecksumIsIgnoredUntilTimeoutOrANetworkLocation() throws Exception
    {
        GpsNmeaReader reader = new GpsNmeaReader();
        StringHolder[] fix = new StringHolder[12];
        // Only the checksum changes, so the RMC fails its check and waitForFix times out with 0
        // and no position, though the valid GGA still gives the satellite count and the raw RMC
        // text is still stored.
        String bad = RMC.replace("*63", "*64");
        assertEquals(0, waitForFix(reader, 600, fix, null, () -> send(reader, bad)));
        assertEquals("", fix[0].value);
        assertEquals("07", fix[7].value);
        assertEquals(bad.trim(), fix[8].value);

        GpsListener network = new GpsListener(RuntimeEnvironment.getApplication(), LocationManager.NETWORK_PROVIDER);
        assertEquals(0, waitForFix(reader, 300, fix, network, () -> { }));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(38.5);
        location.setLongitude(-9.25);
        location.setAccuracy(40);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A network location ends the wait with 2, and its accuracy lands in fix[11].
        assertEquals(2, waitForFix(reader, 5000, fix, network, () -> shadowOf(manager).simulateLocation(location)));
        assertEquals("38.5000000000", fix[0].value);
        assertEquals("-9.2500000000", fix[1].value);
        assertEquals("40", fix[11].value);
    }
}
