package com.milerel.kclientlibv40;

/* An error record: set by CDadosCarregados.setErrorInfo, reset by clearErrorInfo. */
public class ErrorInfo
{
    public int code;
    public String message = "";
    public String detail = "";
    public int subCode;
}
