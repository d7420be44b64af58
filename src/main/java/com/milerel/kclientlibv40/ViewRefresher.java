package com.milerel.kclientlibv40;

/* Asks the current form to draw its window again. */
public class ViewRefresher
{
    public static void refresh()
    {
        CMyFormDlg form = CDadosCarregados.formDialog;
        if (form != null && form.layout != null) {
            form.layout.postInvalidate();
        }
    }
}
