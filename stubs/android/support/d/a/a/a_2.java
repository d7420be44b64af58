package android.support.d.a.a;

import android.content.Context;
import android.view.MotionEvent;

/*
  Stand-in for the leanback library's BaseGridView under its obfuscated name (outside code, not served by a
  registry): a grid (android.support.v7.widget.j) with a selected position it scrolls to, and a touch interceptor
  (c_2) that can swallow touches.
*/
public class a_2 extends android.support.v7.widget.j
{
    /** Sees each touch first: true swallows it. */
    public interface c_2
    {
        boolean a(MotionEvent event);
    }

    private c_2 touchInterceptor;

    public a_2(Context context)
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

    public void setOnTouchInterceptListener(c_2 listener)
    {
        touchInterceptor = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (touchInterceptor != null && touchInterceptor.a(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setSelectedPosition(int position)
    {
        scrollToPosition(position);
    }

    /** Smooth scroll to the position: here the scroll is made at once. */
    public void a(int position)
    {
        scrollToPosition(position);
    }
}
