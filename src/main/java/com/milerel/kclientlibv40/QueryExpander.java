package com.milerel.kclientlibv40;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
  QueryExpander.java

  Expands a form's expressions inside SQL and text (the form's script): VAR(n) is the form's variable n, GVAR(n) the
  project's (global) variable n of the run's TempVars. A variable flagged as a string stands as an SQL text literal,
  others stand as they are (numbers). This build has no script engine for the form: other text is left as it is.
*/
public class QueryExpander
{
    private static final Pattern VARIABLE = Pattern.compile("\\b(G?)VAR\\((\\d+)\\)", Pattern.CASE_INSENSITIVE);
    private final CMyFormDlg form;

    public QueryExpander(CMyFormDlg form)
    {
        this.form = form;
    }

    public String expandExpressions(String text, TempVars vars, int pass, int mode, StringHolder fromOut, boolean quoteNames,
                                    boolean noLock, String tablePrefix, Object context, int flags, String[] memoryVars,
                                    int memoryCount)
    {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            boolean global = m.group(1).length() > 0;
            String[] values = global ? vars.variaveisProject : form.variables;
            boolean[] strings = global ? vars.variaveisStringProject : form.variablesString;
            int n = Integer.parseInt(m.group(2));
            String value = n < values.length && values[n] != null ? values[n] : "";
            if (n < strings.length && strings[n]) {
                value = "'" + value.replace("'", "''") + "'";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The same expansion for a clause alone (no Select/From text to rewrite). */
    public String expandSimple(String text, Object context, boolean quoteNames, boolean noLock, String tablePrefix, TempVars vars)
    {
        return expandExpressions(text, vars, 1, 1, null, quoteNames, noLock, tablePrefix, context, 0, null, 0);
    }
}
