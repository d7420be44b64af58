package com.milerel.kclientlibv40;

/* A node of ObjectStack's list: its value and the nodes above (next) and below (prev) it. */
public class ListNode
{
    public StackItem value;
    public ListNode next;
    public ListNode prev;
}
