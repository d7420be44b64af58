package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes the "value" extra from a broadcast and either hands it to a waiting caller or applies it
 * directly.
 */
public class ValueReceiver extends BroadcastReceiver {
    public String key = "";
    public String label = "";
    public String tag = "";
    private boolean awaitingReply = false;
    private boolean registered = false;
    private Context context = null;
    private Object lock = null;
    private AtomicBoolean replyFlag = null;
    private String replyValue = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens while context is null. A missing or empty extra is dropped.
        if (this.context != null) {
            String s = intent.getStringExtra("value");
            if (s != null && s.length() > 0) {
                if (awaitingReply) {
                    replyValue = s;
                    // Set the flag before notify so a woken waiter sees the reply. Calling notify
                    // requires holding the lock's monitor.
                    replyFlag.set(true);
                    synchronized (this.lock) {
                        this.lock.notify();
                    }
                } else {
                    CDadosCarregados.instance.applyValue(key, s, label, "0");
                }
            }
        }
    }
}
