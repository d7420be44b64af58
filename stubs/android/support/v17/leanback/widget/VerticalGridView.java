package android.support.v17.leanback.widget;

import android.content.Context;

/*
  Stand-in for the leanback library's VerticalGridView (outside code, not served by a
  registry): a vertical grid of numColumns columns of columnWidth pixels.
*/
public class VerticalGridView extends BaseGridView
{
    public VerticalGridView(Context context)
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
