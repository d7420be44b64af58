package com.milerel.kclientlibv40;

/* A byte passed by reference: the callee writes value. */
public class ByteCell
{
    public byte value;

    public ByteCell(byte value)
    {
        this.value = value;
    }
}
