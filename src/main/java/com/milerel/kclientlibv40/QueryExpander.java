package com.milerel.kclientlibv40;

/*
  QueryExpander.java

  Expands a form's expressions inside SQL and text (the form's script). This build has no script engine for the
  form yet: the text is returned without expansion.
*/
public class QueryExpander
{
    public String expandExpressions(String text, TempVars vars, int pass, int mode, StringHolder fromOut, boolean quoteNames,
                                    boolean noLock, String tablePrefix, Object context, int flags, String[] memoryVars,
                                    int memoryCount)
    {
        return text;
    }
}
