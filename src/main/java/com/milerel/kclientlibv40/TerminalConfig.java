package com.milerel.kclientlibv40;

/* The terminal's configuration values read at start. */
public class TerminalConfig
{
    public String demoCode = "";
}
