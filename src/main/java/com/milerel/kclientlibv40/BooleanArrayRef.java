package com.milerel.kclientlibv40;

/* A boolean[] passed by reference (see CDadosCarregados.getVariableArrays). */
public class BooleanArrayRef
{
    public boolean[] value;

    public BooleanArrayRef(boolean[] value)
    {
        this.value = value;
    }
}
