/*
 * Robolectric tests of the terminal's start-up through KClientDlg and of the static
 * CDadosCarregados state it sets up. Each test writes an optional KClient.ini into the app's files
 * directory and starts the activity. It then checks the configuration database, attached
 * databases, variable storage or error texts. The state is static, so a later start replaces what
 * an earlier one built, which the attach test relies on.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.visacar.visacar.KClientDlg;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminalStartTest
{
    private File start(String ini) throws Exception
    {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        dir.mkdirs();
        if (ini != null) {
            // Written before the activity is set up, as start-up reads it.
            try (FileWriter writer = new FileWriter(new File(dir, "KClient.ini"))) {
                writer.write(ini);
            }
        }
        Robolectric.buildActivity(KClientDlg.class).setup();
        return dir;
    }

    @Test
    public void startMakesTheConfigurationDatabaseAndReadsDemoMode() throws Exception
    {
        File dir = start("[KConfig]\r\nDemoMode=Y\r\n");
        File kdb = new File(dir, "Kalipso.KDB");
        assertTrue(kdb.isFile());
        assertEquals("1", CDadosCarregados.terminalNumber);
        assertTrue(new File(dir, "ToPDA").isDirectory());
        assertTrue(new File(dir, "ToPC").isDirectory());
        assertTrue(CDadosCarregados.demoMode);
        // DemoMode=Y sets demoMode; start-up also stores terminal 1 and an encoded value under
        // MIS-SNT in MFTER.
        assertEquals("3385", CDadosCarregados.terminalConfig.demoCode);
        assertEquals(CUtil.encode("3.0.0"), readTerval(kdb, "MIS-SNT"));
        assertEquals("1", readTerval(kdb, "COD"));
        assertEquals("Error in communication!", CDadosCarregados.commMessages[25]);
    }

    private static String readTerval(File kdb, String param)
    {
        // Opened read-only and closed in finally; the cursor closes first through
        // try-with-resources, and a missing parameter row fails the test.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(kdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select TERVAL from MFTER where TERPAR=?", new String[] {param})) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void attachesAndDetachesASecondDatabase() throws Exception
    {
        File dir = start(null);
        File second = new File(dir, "Second.db");
        SQLiteDatabase.openOrCreateDatabase(second, null).close();
        // An empty name and a name already attached give error texts, not exceptions; success
        // gives an empty string.
        assertEquals("No database name specified!", CDadosCarregados.attachDatabase("", second.getPath(), ""));
        assertEquals("", CDadosCarregados.attachDatabase("SEC", second.getPath(), ""));
        assertTrue(CDadosCarregados.isDatabaseAttached("SEC"));
        assertEquals("A DataBase named \"SEC\" is already connected!",
                CDadosCarregados.attachDatabase("SEC", second.getPath(), ""));
        DbCursor query = new DbCursor(CDadosCarregados.dataDb);
        // The attached name works as a schema prefix on the data database.
        assertTrue(query.execute("create table SEC.T1 (A text)"));
        assertEquals("", CDadosCarregados.detachDatabase("SEC"));
        assertEquals("A DataBase named \"SEC\" is not connected!", CDadosCarregados.detachDatabase("SEC"));
        assertEquals("", CDadosCarregados.attachDatabase("SEC", second.getPath(), ""));
        // Starting again drops the attachment, but the table created in Second.db stays on disk
        // and is found after reattaching.
        start(null);
        assertFalse(CDadosCarregados.isDatabaseAttached("SEC"));
        assertEquals("", CDadosCarregados.attachDatabase("SEC", second.getPath(), ""));
        assertTrue(new DbCursor(CDadosCarregados.dataDb).execute("select * from SEC.T1"));
    }

    @Test
    public void setsGlobalTableFileAndFormVariables() throws Exception
    {
        start(null);
        CDadosCarregados.setVariable(null, null, 7, "seven", true, true, "");
        assertEquals("seven", CDadosCarregados.defaultStrings[7]);
        assertTrue(CDadosCarregados.defaultFlags[7]);

        CDadosCarregados.tableFileNames = "ONE;TWO";
        CDadosCarregados.tableStrings = new String[2][1000];
        CDadosCarregados.tableFlags = new boolean[2][1000];
        // The file name's place in the semicolon list, TWO being second, picks row 1 of
        // tableStrings; the list is emptied afterwards, as it is static.
        CDadosCarregados.setVariable(null, null, 3, "two", true, false, "TWO.KDB");
        assertEquals("two", CDadosCarregados.tableStrings[1][3]);
        CDadosCarregados.tableFileNames = "";

        CMyFormDlg form = CDadosCarregados.formDialog;
        // With a form and both flags false, the value goes to the form's own variables; index 100
        // is only required not to throw.
        CDadosCarregados.setVariable(form, null, 99, "form", false, false, "");
        assertEquals("form", form.variables[99]);
        CDadosCarregados.setVariable(form, null, 100, "out", false, false, "");
        CDadosCarregados.releaseResources();
        // releaseResources clears dataDb.
        assertEquals(null, CDadosCarregados.dataDb);
    }

    @Test
    public void formatsErrorTexts() throws Exception
    {
        start(null);
        // The message follows the prefix directly, without a space; the last case expects an empty
        // string.
        assertEquals("Can't open file\"a.lay\"", CDadosCarregados.formatErrorText(0, "a.lay", 1, ""));
        assertEquals("x: Can't open port.", CDadosCarregados.formatErrorText(-1, "x: ", 15, ""));
        assertEquals("", CDadosCarregados.formatErrorText(26, "", -1, ""));
    }
}
