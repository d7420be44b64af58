package com.milerel.kclientlibv40;

/*
  SqlQuery.java

  A query on the data database (CDadosCarregados.dataDb); a SELECT keeps its rows in cursor.
*/
public class SqlQuery
{
    public String errorMessage = "";
    // the rows' cursor is closed, not only released, when the holder lets it go
    public boolean closeOnRelease = true;
    public QueryCursor cursor;
    private DbConnection connection;

    /** Takes the data database; false when it is not open. */
    public boolean open(String tablePrefix, String connectionIndex, String key, boolean readOnly)
    {
        connection = CDadosCarregados.dataDb;
        return connection != null && connection.database != null;
    }

    public boolean execute(String sql)
    {
        close();
        errorMessage = "";
        try {
            android.database.Cursor rows = connection.run(sql);
            cursor = rows == null ? null : new QueryCursor(rows);
            return true;
        } catch (Exception e) {
            errorMessage = CUtil.exceptionToString(e);
            return false;
        }
    }

    public int getRowCount()
    {
        return cursor == null ? 0 : cursor.rows.getCount();
    }

    public int getColumnCount()
    {
        return cursor == null ? 0 : cursor.rows.getColumnCount();
    }

    public QueryCursor getCursor()
    {
        return cursor;
    }

    public void close()
    {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
