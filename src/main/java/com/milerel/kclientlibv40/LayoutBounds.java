package com.milerel.kclientlibv40;

/* A rectangle in device pixels: left, top, right, bottom. */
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

    public int getLeft()
    {
        return (int) left;
    }

    public int getTop()
    {
        return (int) top;
    }

    public int getRight()
    {
        return (int) right;
    }

    public int getBottom()
    {
        return (int) bottom;
    }

    public int getWidth()
    {
        return (int) (right - left);
    }

    public int getHeight()
    {
        return (int) (bottom - top);
    }
}
