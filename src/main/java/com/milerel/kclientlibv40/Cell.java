package com.milerel.kclientlibv40;

/* A StackItem passed by reference: ObjectStack writes value. */
public class Cell
{
    public StackItem value;
}
