package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/*
  Stand-in for the support library's RecyclerView (outside code, not served by a registry).
  It shows every item view of its Adapter in a grid: horizontal (spans are rows, items fill a column then the next) or
  vertical (spans are columns, items fill a row then the next). Cells are itemSize high (horizontal) or wide
  (vertical); the other side is the item view's own LayoutParams size. Scrolling moves the grid's content.
*/
public class RecyclerView extends ViewGroup
{
    /** The items of a grid: their number and the view of each. */
    public abstract static class Adapter
    {
        RecyclerView grid;

        public abstract int getItemCount();

        public abstract View getItemView(int position);

        public void notifyItemRangeInserted(int from, int count)
        {
            if (grid != null) {
                grid.showItems();
            }
        }

        public void notifyItemRemoved(int position)
        {
            if (grid != null) {
                grid.showItems();
            }
        }
    }

    Adapter adapter;
    protected int spanCount = 1;
    protected boolean horizontal;
    protected int itemSize;

    public RecyclerView(Context context)
    {
        super(context);
    }

    public void setLayoutManager(GridLayoutManager layout)
    {
        spanCount = layout.spanCount;
        horizontal = layout.orientation == 0;
        requestLayout();
    }

    /** Every item view is kept while it is shown: there is nothing to cache and no size to fix. */
    public void setHasFixedSize(boolean fixed)
    {
    }

    public void setItemViewCacheSize(int size)
    {
    }

    public void setAdapter(Adapter adapter)
    {
        if (this.adapter != null) {
            this.adapter.grid = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.grid = this;
        }
        showItems();
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    void showItems()
    {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getItemView(i);
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            addView(item);
        }
        requestLayout();
        invalidate();
    }

    private int cellWidth(View item)
    {
        return horizontal ? Math.max(item.getLayoutParams().width, 0) : itemSize;
    }

    private int cellHeight(View item)
    {
        return horizontal ? itemSize : Math.max(item.getLayoutParams().height, 0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            item.measure(MeasureSpec.makeMeasureSpec(cellWidth(item), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight(item), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            int line = i / spanCount;
            int span = i % spanCount;
            int x = horizontal ? line * cellWidth(item) : span * cellWidth(item);
            int y = horizontal ? span * cellHeight(item) : line * cellHeight(item);
            item.layout(x, y, x + cellWidth(item), y + cellHeight(item));
        }
    }

    /** Scrolls the least that shows the item at position whole. */
    public void scrollToPosition(int position)
    {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        View item = getChildAt(position);
        int line = position / spanCount;
        if (horizontal) {
            int start = line * cellWidth(item);
            int end = start + cellWidth(item);
            scrollTo(start < getScrollX() ? start : Math.max(getScrollX(), end - getWidth()), 0);
        } else {
            int start = line * cellHeight(item);
            int end = start + cellHeight(item);
            scrollTo(0, start < getScrollY() ? start : Math.max(getScrollY(), end - getHeight()));
        }
    }
}
