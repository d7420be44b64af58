package com.milerel.kclientlibv40;

/* A double passed by reference: the callee writes value. */
public class DoubleHolder
{
    public double value;

    public DoubleHolder(double value)
    {
        this.value = value;
    }
}
