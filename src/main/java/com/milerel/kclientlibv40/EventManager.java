package com.milerel.kclientlibv40;

/*
  EventManager.java

  Hands an input (a barcode, a scan, a value received by broadcast) to the open form from any thread:
  on the form's thread the data becomes the last scan, goes into the target named by field, and the
  event named by tag is raised on the form.
*/
public class EventManager
{
    public void postEvent(final String tag, final String data, final String field, final String type)
    {
        final CMyFormDlg form = CMyFormDlg.getFormFor(tag);
        if (form == null) {
            return;
        }
        form.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                CDadosCarregados.lastScanData = data;
                CDadosCarregados.lastScanType = type;
                form.SetTarget(field, data, true, true, null);
                form.onAction(form.currentScreen, -2, tag);
            }
        });
    }
}
