package android.support.d.a.a;

import android.content.Context;

/*
  Stand-in for the leanback library's VerticalGridView under its obfuscated name (outside code, not served by a
  registry): a vertical grid of numColumns columns of columnWidth pixels.
*/
public class p extends a_2
{
    public p(Context context)
    {
        super(context);
    }

    public void setNumColumns(int columns)
    {
        spanCount = columns;
        requestLayout();
    }

    public void setColumnWidth(int width)
    {
        itemSize = width;
        requestLayout();
    }

    /** Fading edges on or off. */
    public void b(boolean fade)
    {
        setVerticalFadingEdgeEnabled(fade);
    }
}
