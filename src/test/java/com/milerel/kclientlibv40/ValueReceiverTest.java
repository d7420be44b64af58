/*
 * Tests ValueReceiver: a broadcast value goes to the receiver's target and raises an event, unless
 * a caller is blocked in waitForReply, which then takes it instead.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueReceiverTest
{
    @Test
    public void appliesABroadcastValueToItsTargetOrHandsItToTheWaitingCaller() throws Exception
    {
        CMyFormDlg form = ScannerConnectionTest.start();
        final ValueReceiver receiver = new ValueReceiver();
        receiver.key = "V_(1)";
        receiver.label = "G12";
        receiver.register(form, "com.visacar.VALUE");
        form.sendBroadcast(new Intent("com.visacar.VALUE").putExtra("value", "42"));
        shadowOf(Looper.getMainLooper()).idle();
        // Label G12 sends the value to global string 12, and the key is named in the raised event.
        assertEquals("42", CDadosCarregados.defaultStrings[12]);
        assertEquals("0,-2,V_(1)", form.raisedEvents.get(0));

        FutureTask<String> caller = new FutureTask<String>(() -> receiver.waitForReply(2000));
        new Thread(caller).start();
        // Gives the caller time to start waiting before the broadcast.
        Thread.sleep(100);
        form.sendBroadcast(new Intent("com.visacar.VALUE").putExtra("value", "reply"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reply", caller.get());
        assertEquals("42", CDadosCarregados.defaultStrings[12]);
        // With no broadcast, the wait times out with an empty string.
        assertEquals("", receiver.waitForReply(50));
    }
}
