/*
 * Receives broadcast intents and uses their non-empty "value" extra in one of two ways: as the
 * answer to a pending waitForReply call, or, when no call is waiting, as an event posted with key
 * and label. register must run first, because onReceive ignores intents until a context is set.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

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
        if (this.context != null) {
            String value = intent.getStringExtra("value");
            if (value != null && value.length() > 0) {
                if (awaitingReply) {
                    replyValue = value;
                    replyFlag.set(true);
                    synchronized (this.lock) {
                        this.lock.notify();
                    }
                } else {
                    CDadosCarregados.eventManager.postEvent(key, value, label, "0");
                }
            }
        }
    }

    /** Receives the broadcasts of the action on the context; their values go to key's event and label's target. */
    public void register(Context context, String action) {
        this.context = context;
        // Registers only once per instance; a later call changes the context but not the action.
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(action));
            registered = true;
        }
    }

    /** Waits up to timeoutMs for the next value; "" when none came. */
    public String waitForReply(int timeoutMs) {
        // A new lock and flag are created on each call, so a flag set during an earlier wait
        // cannot count for this one.
        lock = new Object();
        replyFlag = new AtomicBoolean(false);
        awaitingReply = true;
        synchronized (lock) {
            try {
                // Checking the flag under the lock lets a reply that arrived before this point
                // skip the wait instead of waiting out the timeout.
                if (!replyFlag.get()) {
                    // Per Object.wait, a timeout of 0 waits with no limit.
                    lock.wait(timeoutMs);
                }
            } catch (InterruptedException e) {
            }
        }
        awaitingReply = false;
        return replyFlag.get() ? replyValue : "";
    }
}
