package com.milerel.kclientlibv40;

/*
  SymbologyList.java

  A list of internal symbology ids passed by reference: the callee writes values.
*/
public class SymbologyList
{
    public int[] values;
}
