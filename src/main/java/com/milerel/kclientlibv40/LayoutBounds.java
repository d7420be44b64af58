package com.milerel.kclientlibv40;

/*
  LayoutBounds.java

  A box: a control's box for one layout of its form (design units), or an area of a page (pixels).
  Moving its left or top keeps its width and height.
*/
public class LayoutBounds
{
    private double left;
    private double top;
    private double right;
    private double bottom;

    public LayoutBounds()
    {
    }

    public LayoutBounds(double left, double top, double right, double bottom)
    {
        set(left, top, right, bottom);
    }

    public void set(double left, double top, double right, double bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Moves each side inwards by its amount. */
    public void deflate(int dl, int dt, int dr, int db)
    {
        left += dl;
        top += dt;
        right -= dr;
        bottom -= db;
    }

    public int getLeft() { return (int) left; }
    public int getTop() { return (int) top; }
    public int getRight() { return (int) right; }
    public int getBottom() { return (int) bottom; }
    public int getWidth() { return (int) (right - left); }
    public int getHeight() { return (int) (bottom - top); }
    public void setLeft(int left) { right += left - this.left; this.left = left; }
    public void setTop(int top) { bottom += top - this.top; this.top = top; }
    public void setWidth(int width) { right = left + width; }
    public void setHeight(int height) { bottom = top + height; }
}
