package android.support.v17.leanback.widget;

import android.content.Context;
import android.view.MotionEvent;

/*
  Stand-in for the leanback library's BaseGridView (outside code, not served by a registry): a grid
  (android.support.v7.widget.RecyclerView) with a selected position it scrolls to, and a touch interceptor
  (OnTouchInterceptListener) that can swallow touches.
*/
public class BaseGridView extends android.support.v7.widget.RecyclerView
{
    /** Sees each touch first: true swallows it. */
    public interface OnTouchInterceptListener
    {
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    private OnTouchInterceptListener touchInterceptor;

    public BaseGridView(Context context)
    {
        super(context);
    }

    /** Every shown item view is kept here, with its state. */
    public void setSaveChildrenPolicy(int policy)
    {
    }

    /** Key focus moves are not modelled: the grid moves by touch and setSelectedPosition. */
    public void setFocusScrollStrategy(int strategy)
    {
    }

    public void setFocusSearchDisabled(boolean disabled)
    {
    }

    public void setOnTouchInterceptListener(OnTouchInterceptListener listener)
    {
        touchInterceptor = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (touchInterceptor != null && touchInterceptor.onInterceptTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setSelectedPosition(int position)
    {
        scrollToPosition(position);
    }

    /** Smooth scroll to the position: here the scroll is made at once. */
    public void setSelectedPositionSmooth(int position)
    {
        scrollToPosition(position);
    }
}
