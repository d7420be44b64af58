/*
 * Hands out a text's tokens one at a time: GetNextToken cuts from position to the next separator
 * and steps past it, and HasTokens reports whether text is left.
 */
package com.milerel.kclientlibv40;

/*
  CMyToken.java

  Splits a text on a separator; empty tokens between two separators are returned too.
*/
public class CMyToken
{
    private final String text;
    private final String separator;
    private int position;

    public CMyToken(String text, String separator)
    {
        this.text = text == null ? "" : text;
        this.separator = separator;
    }

    public boolean HasTokens()
    {
        // So "a,b," yields "a" and "b" but no trailing empty token.
        return position < text.length();
    }

    public String GetNextToken()
    {
        if (!HasTokens()) {
            return "";
        }
        int end = separator.length() == 0 ? -1 : text.indexOf(separator, position);
        if (end < 0) {
            end = text.length();
        }
        String token = text.substring(position, end);
        position = end + separator.length();
        return token;
    }
}
