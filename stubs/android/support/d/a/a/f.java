package android.support.d.a.a;

import android.content.Context;

/*
  Stand-in for the leanback library's HorizontalGridView under its obfuscated name (outside code, not served by a
  registry): a horizontal grid of numRows rows of rowHeight pixels.
*/
public class f extends a_2
{
    public f(Context context)
    {
        super(context);
        horizontal = true;
    }

    public void setNumRows(int rows)
    {
        spanCount = rows;
        requestLayout();
    }

    public void setRowHeight(int height)
    {
        itemSize = height;
        requestLayout();
    }

    /** Fading edges on or off. */
    public void a(boolean fade)
    {
        setHorizontalFadingEdgeEnabled(fade);
    }
}
