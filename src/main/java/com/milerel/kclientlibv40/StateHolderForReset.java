package com.milerel.kclientlibv40;

/* The values CMyFormDlg.resetState puts back into the form's static state. */
public class StateHolderForReset
{
    public int id;
    public String text;
    public Object data;
}
