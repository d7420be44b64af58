/*
 * Robolectric tests for TableView. The setup opens a KClientDlg form, writes a design for record
 * 30 with two shown columns and two join columns, and fills CARS and OWNERS. Each test builds a
 * list, attaches it to the form, and loads its columns and rows. It then lays the grid out by hand
 * to read each row's position and its two texts, so the assertions cover both the data and the
 * grid arrangement.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.visacar.visacar.KClientDlg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The database list (TableView) on a form: columns from <prefix>MFPTD, rows from a data table of the data database. */
@RunWith(RobolectricTestRunner.class)
public class TableViewTest
{
    private CMyFormDlg form;
    private SQLiteDatabase db;

    @Before
    public void bringUpFormAndTables()
    {
        form = Robolectric.buildActivity(KClientDlg.class).setup().get();
        form.currentScreen = 2;
        form.subProjectPrefix = "P1";
        db = CDadosCarregados.dataDb.database;
        db.execSQL("Create Table P1MFPTD (PTDIDC Integer, PTDTCT Text, PTDTPR Integer, PTDIND Integer, PTDPAR Integer, PTDORD Integer, PTDIDP Text, PTDSCI Text)");
        db.execSQL("Create Table CARS (PLATE Text, MODEL Text, OWNER Integer, YEAR Integer)");
        db.execSQL("Create Table OWNERS (ID Integer, NAME Text)");
        // The two rows without a control pair CARS.OWNER with OWNERS.ID and give the join clause
        // Where OWNERS.ID = CARS.OWNER seen in the built query.
        String[][] design = {{"CTRL(31)", "0", "2", "0", "1", "CARS", "PLATE"}, {"CTRL(32)", "4", "1", "0", "2", "OWNERS", "NAME"},
                {"", "0", "0", "1", "1", "CARS", "OWNER"}, {"", "0", "0", "1", "2", "OWNERS", "ID"}};
        for (String[] column : design) {
            db.execSQL("Insert Into P1MFPTD Values (30, ?, ?, ?, ?, ?, ?, ?)", column);
        }
        addCar("AB-12", "Polo", 1, 2015);
        addCar("CD-34", "Golf", 2, 2009);
        addCar("EF-56", "Uno", 1, 2020);
        db.execSQL("Insert Into OWNERS Values (1, 'Ana Maria'), (2, 'Bruno')");
    }

    private void addCar(String plate, String model, int owner, int year)
    {
        db.execSQL("Insert Into CARS Values (?, ?, ?, ?)", new Object[] {plate, model, owner, year});
    }

    /**
     * Layout 0 comes out as a vertical grid of one column with 40-pixel rows; layout 1 comes out
     * as a horizontal grid of two rows, each cell 150 wide and 60 high.
     */
    private TableView list(int sourceType)
    {
        TableView list = new TableView();
        list.appState = form;
        list.recordId = 30;
        list.dataSourceType = sourceType;
        list.bounds[0].setLeft(10);
        list.bounds[0].setWidth(300);
        list.bounds[0].setHeight(200);
        list.bounds[1].setWidth(400);
        list.bounds[1].setHeight(120);
        list.viewKinds = new int[] {1, 2};
        list.spanCounts = new int[] {1, 2};
        list.cellSizes[0].width = 300;
        list.cellSizes[0].height = 40;
        list.cellSizes[1].width = 150;
        list.cellSizes[1].height = 60;
        return list;
    }

    private static List<String> shown(TableView list)
    {
        // Drains the main looper first so posted updates reach the grid, then measures and lays it
        // out at its LayoutParams size, since nothing else runs a layout pass here.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        android.support.v7.widget.RecyclerView grid = list.listView;
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
        for (int i = 0; i < grid.getChildCount(); i++) {
            RowLayout row = (RowLayout) grid.getChildAt(i);
            rows.add(row.getLeft() + "," + row.getTop() + ":" + ((TextView) row.getChildAt(0)).getText() + "|"
                    + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    @Test
    public void listShowsItsRowsTakesSelectionAndEditsReloadsAndSwitchesLayout()
    {
        TableView list = list(2);
        list.setEvents("X6");
        list.attachView(form.layout, form.layout.getChildCount(), form, null);
        assertTrue(list.loadColumns());
        assertEquals("", list.reloadRows(0));
        // In the vertical grid, row i sits at y = 40 * i; the second column's text shows only its
        // first four characters here.
        assertEquals(Arrays.asList("0,0:AB-12|Ana ", "0,40:CD-34|Brun", "0,80:EF-56|Ana "), shown(list));
        list.listView.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a row raises one event for the list.
        assertEquals(Arrays.asList("2,30,X6"), form.raisedEvents);

        IntRef at = new IntRef(0);
        // insertRow puts the new row's index, 1, in at; the rows after it move down by 40.
        list.insertRow(1, at);
        list.setCell(at.value, 0, "NEW");
        list.setCell(at.value, 1, "Carla");
        list.setCell(0, 0, "AB-99");
        assertEquals(Arrays.asList("0,0:AB-99|Ana ", "0,40:NEW|Carl", "0,80:CD-34|Brun", "0,120:EF-56|Ana "), shown(list));
        list.removeRow(0);
        assertEquals(Arrays.asList("0,0:NEW|Carl", "0,40:CD-34|Brun", "0,80:EF-56|Ana "), shown(list));
        // Index 1 is where CD-34, the clicked row, now stands after one insert and one removal.
        assertEquals(1, list.getSelectedIndex());

        addCar("GH-78", "Fiat", 2, 2021);
        // Reload re-reads the tables: the local edits are gone and GH-78 appears.
        assertEquals("", list.reloadRows(0));
        form.layoutIndex = 1;
        list.refreshLayout();
        assertTrue(list.listView instanceof android.support.v17.leanback.widget.HorizontalGridView);
        // In the horizontal grid of two rows, item i goes to column i / 2 and row i % 2, so item 2
        // sits at x 150, y 0.
        assertEquals(Arrays.asList("0,0:AB-12|Ana ", "0,60:CD-34|Brun", "150,0:EF-56|Ana ", "150,60:GH-78|Brun"), shown(list));
        list.selectRow(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("2,30,X6", "2,30,X6"), form.raisedEvents);
    }

    @Test
    public void queryBuildingRules()
    {
        // VAR(3) takes this form variable as it is, and GVAR(5) takes global string 5 quoted, as
        // the built query shows.
        form.variables[3] = "2010";
        CDadosCarregados.setVariable(null, null, 5, "Bruno", true, true, "");
        TableView list = list(2);
        list.filterClause = "CARS.YEAR >= VAR(3) And OWNERS.NAME <> GVAR(5)";
        list.sortClause = "CARS.PLATE Desc";
        list.attachView(form.layout, 0, form, null);
        list.loadColumns();
        // The join clause comes first, the filter follows with And, then the sort; CD-34 from 2009
        // and Bruno's cars drop out, and EF-56 precedes AB-12 by plate descending.
        assertEquals("", list.reloadRows(0));
        assertEquals("Select CARS.PLATE, OWNERS.NAME From CARS, OWNERS Where OWNERS.ID = CARS.OWNER"
                + " And CARS.YEAR >= 2010 And OWNERS.NAME <> 'Bruno' Order By CARS.PLATE Desc", list.baseQuery);
        assertEquals(Arrays.asList("0,0:EF-56|Ana ", "0,40:AB-12|Ana "), shown(list));

        list.dbVersion = "2.4";
        // With dbVersion 2.4 and a filter starting with Group By, the filter follows the join
        // clause with no And.
        list.filterClause = " Group By CARS.OWNER";
        list.sortClause = "";
        list.reloadRows(0);
        assertTrue(list.baseQuery.endsWith("Where OWNERS.ID = CARS.OWNER Group By CARS.OWNER"));

        TableView query = list(3);
        query.sourceQuery = "Select MODEL, PLATE From CARS Where YEAR < VAR(3)";
        query.attachView(form.layout, 1, form, null);
        query.loadColumns();
        // Source type 3 runs sourceQuery after VAR substitution: YEAR < 2010 leaves only CD-34.
        assertEquals("", query.reloadRows(0));
        assertEquals(Arrays.asList("0,0:CD-34|Golf"), shown(query));
        query.sourceQuery = "Select PLATE From NOCARS";
        // A failing query is not thrown; reloadRows returns the error text followed by SQLite's
        // message.
        assertTrue(query.reloadRows(0).startsWith("Error executing query!\r\nno such table: NOCARS"));
    }
}
