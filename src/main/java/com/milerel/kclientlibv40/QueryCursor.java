/*
 * Holds an Android Cursor of query rows; close releases that cursor.
 */
package com.milerel.kclientlibv40;

import android.database.Cursor;

/* The rows a SqlQuery read. */
public class QueryCursor
{
    public Cursor rows;

    public QueryCursor(Cursor rows)
    {
        this.rows = rows;
    }

    public void close()
    {
        rows.close();
    }
}
