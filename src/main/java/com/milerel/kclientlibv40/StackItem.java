package com.milerel.kclientlibv40;

/* A value kept on an ObjectStack. */
public class StackItem
{
}
