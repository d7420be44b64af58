package com.milerel.kclientlibv40;

/* One of the ten link slots that CDadosCarregados.initialize prepares. */
public class LinkSlot
{
}
