package android.support.v7.widget;

import android.content.Context;

/*
  Stand-in for the support library's GridLayoutManager (outside code, not served by a registry): the grid's number of
  spans and its orientation (0 horizontal: the spans are rows; 1 vertical: the spans are columns), read by RecyclerView.
*/
public class GridLayoutManager
{
    final int spanCount;
    final int orientation;

    public GridLayoutManager(Context context, int spanCount)
    {
        this(context, spanCount, 1, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout)
    {
        this.spanCount = spanCount;
        this.orientation = orientation;
    }
}
