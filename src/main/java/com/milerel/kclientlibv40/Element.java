package com.milerel.kclientlibv40;

/*
  Element.java

  A record cursor of a layout block: the rows of its query (data, a QueryCursor; null when empty) and the row it is on.
*/
public class Element
{
    public int recordCount;
    // -1: no row fetched yet
    public int currentRow = -1;
    // set once the cursor is past its last row
    public boolean done;
    public Object data;
    public int columnCount;
    // the cursor is only released, not closed, when the next query replaces it
    public boolean keepOpen;
}
