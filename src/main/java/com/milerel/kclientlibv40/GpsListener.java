package com.milerel.kclientlibv40;

/* A part of the terminal that CDadosCarregados holds; nothing in this program sets it up. */
public class GpsListener
{
}
