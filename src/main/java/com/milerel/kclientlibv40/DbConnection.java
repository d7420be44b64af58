package com.milerel.kclientlibv40;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/*
  DbConnection.java

  A connection to an SQLite database file.
*/
public class DbConnection
{
    public SQLiteDatabase database;
    public String errorMessage = "";

    /**
     * Opens the file; create makes it when it is missing, readOnly opens it for reading only.
     * The platform's SQLite has no encryption, so a key is not applied; the busy timeout is the platform's.
     */
    public boolean open(String fileName, String key, int timeoutMs, boolean create, boolean readOnly)
    {
        close();
        int flags = readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE;
        if (create) {
            flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
        }
        try {
            database = SQLiteDatabase.openDatabase(fileName, null, flags);
            return true;
        } catch (Exception e) {
            errorMessage = CUtil.exceptionToString(e);
            return false;
        }
    }

    public void close()
    {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /** Runs the SQL with the values of its ? parameters: a SELECT gives its rows, other statements null. */
    public Cursor run(String sql, String... args)
    {
        if (DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_SELECT) {
            return database.rawQuery(sql, args);
        }
        database.execSQL(sql, args);
        return null;
    }
}
