package com.milerel.kclientlibv40;

/* A String[] passed by reference (see CDadosCarregados.getVariableArrays). */
public class StringArrayRef
{
    public String[] value;

    public StringArrayRef(String[] value)
    {
        this.value = value;
    }
}
