package com.milerel.kclientlibv40;

/* The size of a list's cell (one row) in one layout, in design units. */
public class CellSize
{
    public int width;
    public int height;
}
