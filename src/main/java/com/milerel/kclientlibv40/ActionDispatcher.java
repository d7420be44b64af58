package com.milerel.kclientlibv40;

import android.os.Handler;

/*
  ActionDispatcher.java

  Hands an event (screen, control, event code) to a form on the thread of a handler.
  Control -2 is an event of the form itself.
*/
public class ActionDispatcher
{
    private final Handler handler;
    private final CMyFormDlg form;

    public ActionDispatcher(Handler handler, CMyFormDlg form)
    {
        this.handler = handler;
        this.form = form;
    }

    public void dispatch(final int screen, final long control, final String eventCode)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                form.onAction(screen, control, eventCode);
            }
        });
    }

    /** Hands the event to the form at once, on the calling thread. */
    public void runEvent(int screen, long control, String eventCode, boolean wait, TempVars vars)
    {
        form.onAction(screen, control, eventCode);
    }
}
