package com.milerel.kclientlibv40;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

/*
  LooperRow.java

  One row of a list (TableView): a RowLayout holding one text control for each of the list's column controls
  (CTRL(n) in <prefix>MFPTD), side by side across the cell, each showing its column's value.
*/
public class LooperRow
{
    /** A control of the row: its id (n of CTRL(n)), the event it runs in the first pass (0 none) and its view. */
    static class RowControl
    {
        int controlId;
        int eventCode;
        TextView view;
    }

    public TableView owner;
    public View view;
    public int mainCount;
    public int extraCount;
    public int childCount;
    public int nestedCount;
    public RowControl[] mainControls = new RowControl[0];
    public RowControl[] extraControls = new RowControl[0];
    public RowControl[] childControls = new RowControl[0];

    /** Reads the row's column controls of list recordId into controls, for every row's load; "" or an error text. */
    public static String prepare(CMyFormDlg form, long recordId, DbCursor controls, DbCursor children)
    {
        if (!controls.execute("Select PTDTCT From " + form.subProjectPrefix + "MFPTD Where PTDIDC = ? And PTDPAR = 0 Order By PTDORD Asc",
                String.valueOf(recordId))) {
            return "Error reading the controls of the Looper!\r\n" + controls.errorMessage;
        }
        return "";
    }

    /** Makes the row's view and its controls from the controls prepare read. */
    public void load(CMyFormDlg form, long recordId, boolean active, DbCursor controls, DbCursor children)
    {
        RowLayout row = new RowLayout(form, null, form);
        view = row;
        mainControls = new RowControl[controls.rowCount()];
        mainCount = 0;
        for (controls.moveFirst(); !controls.isEof(); controls.moveNext()) {
            RowControl control = new RowControl();
            control.controlId = CUtil.StringToInt(CUtil.between("CTRL(", controls.getString(0), ")", false));
            control.view = new TextView(form);
            row.addView(control.view);
            mainControls[mainCount++] = control;
        }
        refresh();
    }

    public void setValue(int controlId, final String value)
    {
        for (int i = 0; i < mainCount; i++) {
            final TextView text = mainControls[i].view;
            if (mainControls[i].controlId == controlId) {
                CUtil.runOnUiThread(false, owner.appState.uiHandler, new UiAction() {
                    @Override
                    public void run() {
                        text.setText(value);
                    }
                });
            }
        }
    }

    /** The value cut to size characters. */
    public void setSizedValue(int controlId, int size, String value)
    {
        setValue(controlId, CUtil.left(value, size));
    }

    /** Sizes the row to its list's cell in the current layout, its controls side by side. */
    public void refresh()
    {
        final CMyFormDlg form = owner.appState;
        final RowLayout row = (RowLayout) view;
        CUtil.runOnUiThread(false, form.uiHandler, new UiAction() {
            @Override
            public void run() {
                CellSize cell = owner.cellSizes[form.layoutIndex];
                row.layoutWidth = form.toPixels(cell.width, 1);
                row.layoutHeight = form.toPixels(cell.height, 2);
                row.setLayoutParams(new AbsoluteLayout.LayoutParams(row.layoutWidth, row.layoutHeight, 0, 0));
                for (int i = 0; i < mainCount; i++) {
                    mainControls[i].view.setLayoutParams(new AbsoluteLayout.LayoutParams(row.layoutWidth / mainCount,
                            row.layoutHeight, i * row.layoutWidth / mainCount, 0));
                }
            }
        });
    }

    /** The row's controls take input again. */
    public void activate()
    {
        view.setEnabled(true);
    }

    /** The row's controls take no input. */
    public void deactivate()
    {
        view.setEnabled(false);
    }
}
