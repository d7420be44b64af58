package com.milerel.kclientlibv40;

/* A char passed by reference: the callee writes value. */
public class CharHolder
{
    public char value;

    public CharHolder(char value)
    {
        this.value = value;
    }
}
