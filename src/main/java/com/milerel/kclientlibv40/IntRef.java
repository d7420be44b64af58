package com.milerel.kclientlibv40;

/*
  IntRef.java

  An int passed by reference: the callee writes value.
*/
public class IntRef
{
    public int value;

    public IntRef(int value)
    {
        this.value = value;
    }
}
