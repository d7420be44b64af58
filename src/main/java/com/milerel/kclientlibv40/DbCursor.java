/*
 * Keeps the rows of one SQL statement run on a DbConnection and reads them forward: execute
 * replaces any earlier rows and stands on the first, then callers read with getString and step
 * with moveNext until isEof.
 */
package com.milerel.kclientlibv40;

import android.database.Cursor;

/*
  DbCursor.java

  Runs SQL on a DbConnection; a SELECT keeps its rows for reading.
*/
public class DbCursor
{
    final DbConnection connection;
    private Cursor cursor;
    public String errorMessage = "";

    public DbCursor(DbConnection connection)
    {
        this.connection = connection;
    }

    /** args are the values of the SQL's ? parameters. */
    public boolean execute(String sql, String... args)
    {
        // Old rows are closed first, so a failed execute leaves no rows and rowCount 0.
        closeCursor();
        errorMessage = "";
        try {
            cursor = connection.run(sql, args);
            if (cursor != null) {
                // Statements other than SELECT give null, which every reader treats as no rows.
                cursor.moveToFirst();
            }
            return true;
        } catch (Exception e) {
            errorMessage = CUtil.exceptionToString(e);
            return false;
        }
    }

    public int rowCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void moveFirst()
    {
        if (cursor != null) {
            cursor.moveToFirst();
        }
    }

    public boolean isEof()
    {
        return cursor == null || cursor.isAfterLast() || cursor.getCount() == 0;
    }

    public void moveNext()
    {
        if (cursor != null) {
            cursor.moveToNext();
        }
    }

    public String getString(int column)
    {
        if (isEof()) {
            return "";
        }
        String value = cursor.getString(column);
        // A SQL NULL column reads as an empty string, like a read past the end.
        return value == null ? "" : value;
    }

    private void closeCursor()
    {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    public void close()
    {
        closeCursor();
    }
}
