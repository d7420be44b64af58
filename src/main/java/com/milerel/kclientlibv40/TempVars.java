package com.milerel.kclientlibv40;

/* The temporary variables of a script run (100 values and their "is string" flags). */
public class TempVars
{
    public String[] m_variaveis = new String[100];
    public boolean[] m_variaveisString = new boolean[100];
    public ErrorInfo errorState;
    public IntRef recordCount;
    public IntRef popup;
    public String subProjectPrefix;
    public String[] variaveisProject;
    public boolean[] variaveisStringProject;
}
