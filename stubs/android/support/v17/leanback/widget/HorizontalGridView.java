package android.support.v17.leanback.widget;

import android.content.Context;

/*
  Stand-in for the leanback library's HorizontalGridView (outside code, not served by a
  registry): a horizontal grid of numRows rows of rowHeight pixels.
*/
public class HorizontalGridView extends BaseGridView
{
    public HorizontalGridView(Context context)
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
