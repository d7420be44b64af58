package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;

/*
  CMyFormDlg.java

  A form: the activity that holds a screen's controls, its variables and the events raised on it.
*/
public class CMyFormDlg extends Activity
{
    // Static state of the forms, put back by resetState
    static int stateId;
    static String stateText = "";
    static Object stateData;

    public String[] variables = new String[100];
    public boolean[] variablesString = new boolean[100];
    public int currentScreen;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    // Events raised on this form, in order, as "screen,control,event"; the form's scripts run from here
    public final List<String> raisedEvents = new ArrayList<String>();
    // The form's window: its controls (BaseField) stand on this layout
    public AbsoluteLayout layout;
    // The active layout of the form (0 the first, 1 the second): picks the controls' bounds and font sizes
    public int layoutIndex;
    // True while the form runs a script or an event: its buttons ignore clicks
    public boolean busy;
    // True while the form's check boxes swallow touches
    public boolean touchBlocked;
    // File name of the variable table that the controls' bound global variables are in ("": the default one)
    public String variableTableFile = "";
    public SoftKeyboard keyboard = new SoftKeyboard();
    // the form's expression expander
    public QueryExpander script = new QueryExpander(this);
    // Prefix of the project's table names (<prefix>MFPTD)
    public String subProjectPrefix = "";
    // True while the rows of the form's lists are activated: a row is deactivated before it is dropped
    public boolean rowsActivated;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CDadosCarregados.formDialog = this;
        layout = new AbsoluteLayout(this);
        setContentView(layout);
    }

    @Override
    protected void onDestroy()
    {
        if (CDadosCarregados.formDialog == this) {
            CDadosCarregados.formDialog = null;
        }
        super.onDestroy();
    }

    /** The open form that handles the event, or null. */
    public static CMyFormDlg getFormFor(String eventCode)
    {
        return CDadosCarregados.formDialog;
    }

    public static void resetState(StateHolderForReset state)
    {
        stateId = state.id;
        stateText = state.text;
        stateData = state.data;
    }

    /** Design units to screen pixels: axis 1 horizontal (left, width), 2 vertical (top, height). */
    public int toPixels(int value, int axis)
    {
        return (int) Math.round(value * CDadosCarregados.scaleFactors[axis - 1]);
    }

    /** A font size in design units to a text size in pixels. */
    public float toScreenTextSize(int size)
    {
        return (float) (size * CDadosCarregados.scaleFactors[1] * CDadosCarregados.fontScale);
    }

    /** A horizontal value given for the first layout in units of the second: the screen's long side over its short. */
    public int adjustHorizontal(int value)
    {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        return value * Math.max(screen.widthPixels, screen.heightPixels) / Math.min(screen.widthPixels, screen.heightPixels);
    }

    /** A vertical value given for the first layout in units of the second: the screen's short side over its long. */
    public int adjustVertical(int value)
    {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        return value * Math.min(screen.widthPixels, screen.heightPixels) / Math.max(screen.widthPixels, screen.heightPixels);
    }

    /** An event raised on the form by one of its controls (control -2: the form itself). */
    void onAction(int screen, long control, String eventCode)
    {
        raisedEvents.add(screen + "," + control + "," + eventCode);
    }

    /** Shows a list row again with its values. */
    public void refreshRow(Object target, int pass, int mode, LooperRow row)
    {
        row.refresh();
    }

    /** Runs a pass over a list row: raises the event of that code on each of the row's controls that has it. */
    public void runPass(boolean wait, int eventCode, int flags, int mode, LooperRow row)
    {
        for (int i = 0; i < row.mainCount; i++) {
            if (row.mainControls[i].eventCode == eventCode) {
                onAction(currentScreen, row.mainControls[i].controlId, "X" + eventCode);
            }
        }
    }

    /**
     * Writes a value into the variable a target names: "G<n>" a global variable, "<n>" a variable of
     * this form. An empty target is ignored.
     */
    public void SetTarget(String target, String value, boolean setStringFlag, boolean isString, TempVars vars)
    {
        if (target == null || target.equals("")) {
            return;
        }
        if (target.startsWith("G")) {
            CDadosCarregados.setVariable(null, null, CUtil.StringToInt(target.substring(1)), value,
                    setStringFlag, isString, "");
        } else {
            CDadosCarregados.setVariable(vars == null ? this : null, vars, CUtil.StringToInt(target), value,
                    setStringFlag, isString, "");
        }
    }

    /** The tags that NFC foreground dispatch sends to this form come back here. */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (CDadosCarregados.nfcController != null) {
            CDadosCarregados.nfcController.handleIntent(intent);
        }
    }
}
