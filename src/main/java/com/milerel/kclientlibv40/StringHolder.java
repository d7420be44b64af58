package com.milerel.kclientlibv40;

/*
  StringHolder.java

  A String passed by reference: the callee writes value.
*/
public class StringHolder
{
    public String value;

    public StringHolder(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
