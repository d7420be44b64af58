package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/* A form's on-screen keyboard: the system's soft input, shown or hidden on the form's window. */
public class SoftKeyboard
{
    public void show(CMyFormDlg form, boolean visible)
    {
        InputMethodManager input = (InputMethodManager) form.getSystemService(Context.INPUT_METHOD_SERVICE);
        View window = form.getWindow().getDecorView();
        if (visible) {
            input.showSoftInput(window, 0);
        } else {
            input.hideSoftInputFromWindow(window.getWindowToken(), 0);
        }
    }
}
