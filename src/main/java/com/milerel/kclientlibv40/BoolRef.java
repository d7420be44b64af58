package com.milerel.kclientlibv40;

/*
  BoolRef.java

  A boolean passed by reference: the callee writes value.
*/
public class BoolRef
{
    public boolean value;

    public BoolRef(boolean value)
    {
        this.value = value;
    }
}
