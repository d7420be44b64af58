package com.milerel.kclientlibv40;

/*
  PageBuilder.java

  The query of a list (TableView) on the data database (CDadosCarregados.dataDb). The data database is SQLite: names
  are not quoted, tables take no (nolock), and rows are read in pages with LIMIT/OFFSET.
*/
public class PageBuilder extends DbCursor
{
    public boolean quoteNames;
    public boolean noLock;
    public String tablePrefix = "";
    public boolean paged = true;

    public PageBuilder()
    {
        super(CDadosCarregados.dataDb);
    }

    /** The list's source (the project's prefix and table, or a record and parent table) is on the data database. */
    public boolean setup(String prefix, String parentTable, String table, boolean readOnly)
    {
        return connect();
    }

    public boolean connect()
    {
        if (connection == null || connection.database == null || !connection.database.isOpen()) {
            errorMessage = "The data database is not open!";
            return false;
        }
        return true;
    }
}
