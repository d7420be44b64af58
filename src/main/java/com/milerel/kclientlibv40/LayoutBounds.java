package com.milerel.kclientlibv40;

/*
  LayoutBounds.java

  A control's box for one layout of its form, in design units: left, top, width and height.
*/
public class LayoutBounds
{
    private int left;
    private int top;
    private int width;
    private int height;

    public int getLeft() { return left; }
    public int getTop() { return top; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setLeft(int left) { this.left = left; }
    public void setTop(int top) { this.top = top; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
}
