/*
 * Shows database rows as items of a leanback grid, horizontal or vertical, chosen separately for
 * each of two layout modes. loadColumns maps result columns to row controls. reloadRows then
 * builds the SQL with buildQuery and a QueryExpander, runs it through a PageBuilder, sizes the
 * `rows` array and fills it with fillRows, on the caller's thread or a background thread, 200 rows
 * per page when paging. loadedCount counts filled slots of `rows`; adapterCount, changed only
 * inside UiAction callbacks, counts rows the adapter has been told about, and notifyInserted moves
 * rows from the first count to the second in batches. The loading, cancelled and busy flags
 * coordinate a background load with other callers, which sleep in a loop until loading clears.
 * Selection lives in selectedIndex, is drawn as an overlay or a background color, and fires X6
 * when it changes.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v17.leanback.widget.BaseGridView;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class TableView extends BaseField
{
	/**
	 * The event flags start true; setEvents clears all four and sets only those named in its token
	 * list.
	 */
	boolean hasX1 = true;
	boolean hasX6 = true; // row selection changed
	boolean hasX18 = true;
	boolean hasX20 = true; // runs for each loaded row

    // ListView specifics
    int lastLayoutMode;
    /**
     * Resolved color int painted on the grid; it hides the base class's backgroundColor text,
     * which is reached through super.
     */
    int backgroundColor;
    int rowCapacity; // allocated length of rows
    /**
     * Indexed by appState.layoutIndex (0 or 1); value 2 builds a HorizontalGridView, and any other
     * value builds a VerticalGridView.
     */
    int[] viewKinds = new int[2];
    /**
     * Horizontal grids use the height of the current mode's entry as row height, and vertical
     * grids use its width as column width.
     */
    CellSize[] cellSizes = new CellSize[2]; // per-mode column width and row height
    /**
     * Also passed to GridLayoutManager as the span; refreshLayout rebuilds the grid when the two
     * modes' values differ.
     */
    int[] spanCounts = new int[2]; // # of columns (if vertical) or rows
    // (if horizontal)
    int cacheSize = 10; // this needs to be adapted to number of columns

    /**
     * When this equals "2.4", reloadRows expands filter and sort with expandSimple; otherwise it
     * uses expandExpressions.
     */
    String dbVersion = "";
    /**
     * Expanded by reloadRows and appended to the WHERE part, or appended bare when it starts with
     * ORDER BY or GROUP BY on the 2.4 path.
     */
    String filterClause = "";
    String sortClause = "";

    /**
     * Values 0 and 1 make reloadRows return at once; 2 builds the query from the MFPTD column
     * records; any other value runs sourceQuery, and 3 also maps display columns through
     * columnPositions.
     */
    int dataSourceType = 0;

    /**
     * Both table names are passed to queryBuilder.setup only when the source is not 2.
     */
    String parentTable = "";
    String recordTable = "";
    /**
     * Expanded into baseQuery for every source other than 2.
     */
    String sourceQuery = "";

    // scrolling data stuff
    AtomicInteger loadedCount = new AtomicInteger(0); // number of rows loaded
    /**
     * Can lag loadedCount, because it only advances when a queued UI callback runs, so adapter
     * notifications use positions the adapter already knows.
     */
    AtomicInteger adapterCount = new AtomicInteger(0); // number of rows in the
    // adapter

    int selectedIndex = -1; // -1 indicates no row is selected
    int previousSelectedIndex = -1; // -1 indicates no row is selected

    /**
     * Slots 0 to loadedCount-1 hold loaded rows; the array is null until allocateRows runs, and
     * growRows fills its spare slots with empty owned rows.
     */
    LooperRow[] rows = null;

    /**
     * Number of MFPTD records with PTDPAR = 0, read by loadColumns; controlIds, controlSizes and
     * columnPositions are parallel arrays of this length.
     */
    int columnCount = 0;
    /**
     * controlIds holds the numbers found between "CTRL(" and ")", a controlSizes entry above 0
     * selects setSizedValue, and columnPositions holds the zero-based result column for each
     * display column.
     */
    int[] controlIds = null;
    int[] controlSizes = null;
    int[] columnPositions = null;

    volatile boolean loading = false; // true while rows are loading in the background
    volatile boolean cancelled = false; // set to cancel a running load
    volatile boolean busy = false; // busy while rows are being reloaded
    /**
     * Replaced by buildQuery, then connected and executed by reloadRows; fillRows closes it when a
     * load ends.
     */
    PageBuilder queryBuilder = null;
    boolean queryBuilt = false; // true once the query parts are built
    String builtForVersion = ""; // For which DB version was the scan done?
    /**
     * OFFSET of the page being read; reloadRows sets it to 0 and fillRows adds 200 for each
     * further page.
     */
    int rowOffset = 0;
    String baseQuery = ""; // placeholder for base query, without LIMIT
    // clause
    String whereClause = "";
    /**
     * Comma-separated table list for the FROM part, each table listed once.
     */
    String fromClause = "";
    /**
     * Comma-separated select list, one entry per column record in PTDORD order.
     */
    String selectColumns = "";
    String pagedQuery = ""; // placeholder for paged query (with LIMIT clause)

    /**
     * fillRows adds a literal 200 to rowOffset and stops paging when a page returns fewer than 200
     * rows, so this text must stay in step with those numbers.
     */
    String pageSizeText = CUtil.LongToString(200);

	public RecyclerView listView = null; // either a
	// horizontal or a vertical grid view
    public int selectedColor = CUtil.parseColor("041164204"); // default blue color
	/**
	 * In selectRow, 2 draws an overlay around the selected row, 3 repaints that row's background,
	 * and other values only scroll to it.
	 */
	public int selectionMode = 1;

	// overlay drawn around the selected row
	RowLayout selectionOverlay = null;

	/**
	 * Opened by loadColumns, prepared by LooperRow.prepare, and passed to every LooperRow.load in
	 * createRow, so all rows share both cursors.
	 */
	DbCursor controlsQuery = null;
	DbCursor childrenQuery = null;


    /**
     * Creates one bounds entry and one cell-size entry for each of the two layout modes, 0 and 1.
     */
    public TableView()
    {
        fieldType = 13;
        index = 0;
        bounds = new LayoutBounds[2];
        bounds[0] = new LayoutBounds();
        bounds[1] = new LayoutBounds();
        cellSizes[0] = new CellSize();
        cellSizes[1] = new CellSize();
        value = "";

    }

    /**
     * Builds a grid for the current layout mode, or casts the given reuse view to the class
     * viewKinds picks; a reuse view of the other class throws ClassCastException. It then sets
     * focus and background, assigns the id and adds the grid to the container at the current
     * mode's bounds converted to pixels.
     */
    @Override
    public boolean attachView(AbsoluteLayout container, int controlId,
                              final Context context, View reuse)
    {
        // refreshLayout compares this against the current mode to detect a mode switch.
        lastLayoutMode = appState.layoutIndex;
        // Keeps ten cached item views per span line; with a span of 3 the cache holds 30.
        cacheSize = spanCounts[appState.layoutIndex] * 10; // N screens


        if (viewKinds[appState.layoutIndex] == 2) // horizontal (gridview)
        {
            if (reuse == null)
            {
                HorizontalGridView gridView = new HorizontalGridView(context);
                // GridLayoutManager orientation 0 is RecyclerView.HORIZONTAL, so the span count
                // here is the number of rows.
                gridView.setLayoutManager(new GridLayoutManager(context, spanCounts[appState.layoutIndex], 0, false));
                gridView.setNumRows(spanCounts[appState.layoutIndex]);
                // The second toPixels argument is 1 for horizontal measures and 2 for vertical
                // ones, as used throughout this class.
                gridView.setRowHeight(appState.toPixels(cellSizes[appState.layoutIndex].height, 2));
                gridView.a(false);

                // Fixed size lets RecyclerView skip measuring itself again when items change; the
                // grid's size comes from the bounds, not from its content.
                gridView.setHasFixedSize(true);

                gridView.setSaveChildrenPolicy(1);
                gridView.setItemViewCacheSize(cacheSize);

                gridView.setFocusSearchDisabled(true);
                gridView.setFocusScrollStrategy(2);
                // With FOCUS_AFTER_DESCENDANTS the grid takes focus itself only when none of its
                // children wants it.
                gridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                this.listView = gridView;
            }
            else
            {
                // A reuse view that is not a HorizontalGridView throws ClassCastException here.
                this.listView = (HorizontalGridView) reuse;
            }
        }
        else // vertical (listview)
        {
            if (reuse == null)
            {
                VerticalGridView listView = new VerticalGridView(context);

                listView.setLayoutManager(new GridLayoutManager(context, spanCounts[appState.layoutIndex]));
                listView.setNumColumns(spanCounts[appState.layoutIndex]);

                listView.setColumnWidth(appState.toPixels(cellSizes[appState.layoutIndex].width, 1));

                listView.b(false);

                listView.setHasFixedSize(true);

				listView.setSaveChildrenPolicy(1);
                listView.setItemViewCacheSize(cacheSize);

				listView.setFocusSearchDisabled(true);
                listView.setFocusScrollStrategy(2);
                listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                this.listView = listView;
            }
            else
            {
                this.listView = (VerticalGridView) reuse;
            }
        }

		// Set default attributes
		listView.setFocusable(true);
		// Lets the grid take focus from touch as well as from key navigation.
		listView.setFocusableInTouchMode(true);

        // The second call wins. backgroundColor and the base's backgroundColor text end up from defaultBackground.
        setBackgroundColor(super.backgroundColor);
        setBackgroundColor(defaultBackground);

		// attach the controlId
        setControlId(controlId);

		// add the control to the page
        container.addView(getView(), controlId, new AbsoluteLayout.LayoutParams(
                appState.toPixels(bounds[appState.layoutIndex].getWidth(), 1),
                appState.toPixels(bounds[appState.layoutIndex].getHeight(), 2),
                appState.toPixels(bounds[appState.layoutIndex].getLeft(), 1),
                appState.toPixels(bounds[appState.layoutIndex].getTop(), 2)));
        // Always reports success; failures surface as exceptions from the cast or from addView.
        return true;

    }

	/**
	 * Clears only the reference; the grid stays in its parent, so refreshLayout removes it from
	 * the parent itself after calling this.
	 */
	@Override
	public boolean unbind()
	{
		listView = null;
		return true;

	}

	@Override
	public void setVisible(boolean visible)
	{
		if (listView != null)
		{
			// INVISIBLE keeps the grid's space in the layout, where GONE would give it up.
			listView.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
		}

	}

	@Override
	public void setCaption(String newCaption)
	{
		// Only stored; the grid shows no caption.
		caption = newCaption;

	}

	@Override
	public void setAlignment(int align)
	{
		alignment = align;

	}

	/**
	 * Stores the color text in the base class, resolves it to an int, paints the grid and asks the
	 * adapter to repaint its rows. Any exception, for example an adapter that is not a
	 * TableAdapter, is swallowed, leaving the color only partly applied.
	 */
	@Override
	public void setBackgroundColor(String color)
	{
		super.backgroundColor = color;

		// A text that reads as a negative int becomes 0, which as an ARGB int is fully
		// transparent.
		if (CUtil.StringToInt(color) < 0)
		{
			backgroundColor = 0;
		}
		else
		{
			backgroundColor = CUtil.parseColor(color);
		}
		try
		{
			if (listView != null)
			{
				listView.setBackgroundColor(backgroundColor);
				TableAdapter adapter = (TableAdapter)listView.getAdapter();

				if (adapter != null)
				{
					adapter.refreshColors();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void setActionHandler(ActionHandler listener)
	{
		this.actionHandler = listener;

	}

	/**
	 * A disabled grid gets a touch intercept listener that consumes every touch, so rows cannot be
	 * tapped; enabling removes it. The cast follows the current mode's viewKinds, so the grid must
	 * match that mode.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;

        if (listView != null)
        {
            if (viewKinds[appState.layoutIndex] == 2) // horizontal (gridview)
            {
                HorizontalGridView gridView = (HorizontalGridView) listView;
                gridView.setEnabled(enabled);

                if (enabled)
                {
                    gridView.setOnTouchInterceptListener(null);
                }
                else
                {
                    gridView.setOnTouchInterceptListener(new BaseGridView.OnTouchInterceptListener()
                    {
                        @Override
                        public boolean onInterceptTouchEvent(MotionEvent event)
                        {
                            // Returning true consumes the touch before it reaches any row.
                            return true;
                        }
                    });
                }
            }
            else // vertical (listview)
            {
                VerticalGridView gridView = (VerticalGridView) listView;
                gridView.setEnabled(enabled);

                if (enabled)
                {
                    gridView.setOnTouchInterceptListener(null);
                }
                else
                {
                    gridView.setOnTouchInterceptListener(new BaseGridView.OnTouchInterceptListener()
                    {
                        @Override
                        public boolean onInterceptTouchEvent(MotionEvent event)
                        {
                            return true;
                        }
                    });
                }
            }
        }
	}

	/**
	 * An empty string leaves all four events off. Tokens are split on
	 * CDadosCarregados.tokenSeparator and matched ignoring case, so a list holding X6 and x20
	 * turns on only hasX6 and hasX20. Unknown tokens are ignored, and duplicates do no harm.
	 */
	@Override
	public void setEvents(String flags)
	{
		hasX1 = false;
		hasX6 = false;
		hasX18 = false;
		hasX20 = false;

		if (flags.equals(""))
		{
			return;
		}
		CMyToken token = new CMyToken(flags, CDadosCarregados.tokenSeparator);

		while (token.HasTokens())
		{
			String flagToken = token.GetNextToken();
			if (flagToken.equalsIgnoreCase("X1"))
			{
				hasX1 = true;
			}
			else if (flagToken.equalsIgnoreCase("X6"))
			{
				hasX6 = true;
			}
			else if (flagToken.equalsIgnoreCase("X18"))
			{
				hasX18 = true;
			}
			else if (flagToken.equalsIgnoreCase("X20"))
			{
				hasX20 = true;
			}
		}
	}

	@Override
	public View getView()
	{
		// null before attachView and after unbind.
		return listView;

	}

	/**
	 * Applies a layout-mode switch to the grid and then refreshes every loaded row. If the modes
	 * differ in view kind or span, the grid is rebuilt. Otherwise only the cell size changes and
	 * the adapter is replaced. In both cases the bounds for the new mode are applied. With no grid
	 * attached, only lastLayoutMode and the rows are updated.
	 */
	@Override
	public void refreshLayout()
	{
		boolean recreated = false;

        if (listView != null)
        {
            // Step 1. Checks for conditions to refresh the view (may require re-creation)
            if (lastLayoutMode != appState.layoutIndex)
            {
                // Step 1.1 If kind has changed (regeneration only)
                if ((viewKinds[0] != viewKinds[1])
                        || (spanCounts[0] != spanCounts[1]))
                {
                    // recreates the view only if view types changes
                    View view = this.getView();
                    // The view and its parent are captured before unbind() clears listView.
                    AbsoluteLayout parent = (AbsoluteLayout) view.getParent();

                    // The id is kept so the rebuilt grid takes the same id and child index in the
                    // parent.
                    int controlId = this.viewId;

                    this.unbind();
                    parent.removeView(view);

                    // Passing null as reuse forces a new grid built for the new mode; appState
                    // serves as the Context.
                    attachView(parent, controlId, appState, null);

                    // A freshly built grid has no adapter, so the rows only appear again once this
                    // one is set.
                    TableAdapter adapter = new TableAdapter(this);
                    listView.setAdapter(adapter);

                    recreated = true;

                }
                // Step 1.2 keeps the view
                else
                {
                    // Step 1.2.1: updates the row height or column width
                    if (viewKinds[appState.layoutIndex] == 2) // horizontal (gridview)
                    {
						HorizontalGridView gridView = (HorizontalGridView) listView;
						gridView.setRowHeight(appState.toPixels(cellSizes[appState.layoutIndex].height, 2));

					}
                    else // vertical (listview)
                    {
						VerticalGridView listView = (VerticalGridView) this.listView;
                        listView.setColumnWidth(appState.toPixels(cellSizes[appState.layoutIndex].width, 1));

					}

                    // 1.2.2: Resets adapter to force re-layout
                    TableAdapter adapter = new TableAdapter(this);
                    listView.setAdapter(adapter);

                }
            }

            // Step 2. Updates the layout (if not re-created)
            if (!recreated)
            {
                // prepareLayout has an empty body in this class.
                prepareLayout();
                int mode = appState.layoutIndex;
                listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        appState.toPixels(bounds[mode].getWidth(), 1),
                        appState.toPixels(bounds[mode].getHeight(), 2),
                        appState.toPixels(bounds[mode].getLeft(), 1),
                        appState.toPixels(bounds[mode].getTop(), 2)));
            }
		}

		// at the end, assign the member with lastLayoutMode
		lastLayoutMode = appState.layoutIndex;

		// Runs after the grid work, so rows refresh against the grid of the new mode.
		for (int x = 0; x < this.getLoadedCount(); x++)
		{
			LooperRow row = rows[x];
			row.refresh();

		}
	}

	@Override
	public void setHint(String hint)
	{
		this.hint = hint;

	}

	@Override
	public String getHint()
	{
		return hint;

	}

	@Override
	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;

	}

	@Override
	public String getSubtitle()
	{
		return subtitle;

	}

	/**
	 * In layout mode 1 on deviceType 2 the value is scaled by adjustHorizontal first. The bounds
	 * keep layout units while the live view gets pixels, and the cast relies on the
	 * AbsoluteLayout.LayoutParams that attachView installed.
	 */
	@Override
	public void setLeft(int x)
	{
		// Step 1: if possible, scales value
		if (appState.layoutIndex == 1)
		{
			if (CDadosCarregados.deviceType == 2)
			{
				x = appState.adjustHorizontal(x);

			}
		}

		// Step 2. Stores new x
		bounds[appState.layoutIndex].setLeft(x);

		// Step 3. Updates the view's layout
		if (listView != null)
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
			params.x = appState.toPixels(x, 1);
			listView.setLayoutParams(params);
		}

	}

	@Override
	public void setTop(int y)
	{
        // Same scaling rule as setLeft, using adjustVertical and the vertical pixel axis.
        if (appState.layoutIndex == 1 && CDadosCarregados.deviceType == 2)
        {
            y = appState.adjustVertical(y);
        }

		// Step 2. Stores new y
		bounds[appState.layoutIndex].setTop(y);

		// Step 3. Updates the view's layout
		if (listView != null)
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
			params.y = appState.toPixels(y, 2);
			listView.setLayoutParams(params);
		}

	}

	/**
	 * Same steps as setLeft, applied to the width.
	 */
	@Override
	public void setWidth(int width)
	{
        // Step 1: if possible, scales value
        if (appState.layoutIndex == 1 && CDadosCarregados.deviceType == 2)
        {
            width = appState.adjustHorizontal(width);
        }

		// Step 2. Stores new width
		bounds[appState.layoutIndex].setWidth(width);

		// Step 3. Updates the view's layout
		if (listView != null)
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
			params.width = appState.toPixels(width, 1);
			listView.setLayoutParams(params);
		}

	}

	@Override
	public void setHeight(int height)
	{
        // Same scaling rule as setTop, applied to the height.
        if (appState.layoutIndex == 1 && CDadosCarregados.deviceType == 2)
        {
            height = appState.adjustVertical(height);
        }

		// Step 2. Stores new height
		bounds[appState.layoutIndex].setHeight(height);

		// Step 3. Updates the view's layout
		if (listView != null)
		{
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
			params.height = appState.toPixels(height, 2);
			listView.setLayoutParams(params);
		}

	}

	/**
	 * The size and position getters read the current mode's bounds in layout units, not pixels.
	 */
	@Override
	public int getWidth()
	{
		return bounds[appState.layoutIndex].getWidth();

	}

	@Override
	public int getHeight()
	{
		return bounds[appState.layoutIndex].getHeight();

	}

	@Override
	public int getLeft()
	{
		return bounds[appState.layoutIndex].getLeft();

	}

	@Override
	public int getTop()
	{
		return bounds[appState.layoutIndex].getTop();

	}

	/**
	 * Returns the loaded row count, blocking while a background load runs.
	 */
	@Override
	public int getKind()
	{
        return awaitLoadedCount();
	}

    /**
     * Gets the number of loaded rows.
     *
     * The function will hang execution and wait for the ListView's load
     * operation to complete.
     */
    int awaitLoadedCount()
    {
        // There is no timeout: this returns only after the loader thread clears loading once
        // fillRows returns.
        while (loading)
        {
            CUtil.sleep(250);
        }
        return loadedCount.get();
    }

	/**
	 * Snapshot that does not block; it may still grow while a background load runs.
	 */
	public int getLoadedCount()
	{
		return loadedCount.get();

	}

	/**
	 * Blocks until more than rows + 10 rows are loaded or the load ends; for rows = 50 it waits
	 * for 61 rows. It returns nothing, so callers must still check the count, because a load can
	 * end with fewer rows.
	 */
	public void ensureLoaded(int rows)
	{
		// Intended to make sure we got the needed rows, but we'll even get a
		// little more just in case
		int minRowsNeeded = rows + 10;

        if (minRowsNeeded >= loadedCount.get())
        {
            while (loading && minRowsNeeded >= loadedCount.get())
            {
                // waits while the background load catches up
                CUtil.sleep(250);
            }
        }
	}

	int getSelectedIndex()
	{
		return selectedIndex;

	}

	/**
	 * Returns null when nothing is selected or rows is unallocated. Only when the index lies past
	 * the current count does it wait for the load to finish and check again.
	 */
	LooperRow getSelectedRow()
	{
		int selectedIndex = getSelectedIndex();
		if (selectedIndex < 0)
		{
			return null;
		}
		else if (selectedIndex >= loadedCount.get() && selectedIndex >= awaitLoadedCount())
		{
			return null;
		}
		else if (rows == null)
		{
			return null;
		}
		else
		{
			return rows[selectedIndex];
		}
	}

    /**
     * Indexes inside the current count are served without waiting; only larger ones wait for the
     * load to end before the check is repeated. Negative numbers, and a null rows array, give
     * null.
     */
    LooperRow getRow(int number)
    {
        if (rows == null)
        {
            return null;
        }
        else if (number >= 0 && number < loadedCount.get())
        {
            return rows[number];
        }
        else if (number >= 0 && number < awaitLoadedCount())
        {
            return rows[number];
        }
        else
        {
            return null;
        }
    }

	public void setControlId(int controlId)
	{
		viewId = controlId;
        // listView must already exist; attachView builds the grid before calling this.
        listView.setId(controlId);

	}

	/**
	 * Prepares the shared row cursors through LooperRow.prepare, then reads the column records in
	 * PTDORD order into the parallel column arrays. On a prepare error both cursors are closed and
	 * cleared, the error is shown, and false is returned.
	 */
	public boolean loadColumns()
	{
		controlsQuery = new DbCursor(CDadosCarregados.dataDb);

		childrenQuery = new DbCursor(CDadosCarregados.dataDb);

		String error = LooperRow.prepare(appState, recordId, controlsQuery,
				childrenQuery);

		if (error.length() != 0)
		{
			controlsQuery.close();
			controlsQuery = null;
			childrenQuery.close();
			childrenQuery = null;
			CUtil.showError(error, appState);
			return false;
		}

		// Step 1: reads the column controls, sizes and positions
		String query = "Select PTDTCT, PTDTPR, PTDIND From "
				+ appState.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.LongToString(recordId)
				+ " And PTDPAR = 0 Order By PTDORD Asc";
		DbCursor data = new DbCursor(CDadosCarregados.dataDb);

		if (!data.execute(query))
		{
			CUtil.showError("Error reading the columns from the Looper!", appState);
			data.close();
			return false;
		}
		columnCount = data.rowCount();

		// Step 2: allocates
		if (columnCount > 0)
		{
			// With zero columns the arrays keep their previous contents, and the loop below does
			// not run.
			controlIds = new int[columnCount];
			controlSizes = new int[columnCount];
			columnPositions = new int[columnCount];
		}

		data.moveFirst();
		int n = 0;
		while (!data.isEof())
		{
			// Gets the control
			String ctrlName = CUtil.between("CTRL(", data.getString(0), ")", false);

			// The number written inside CTRL( and ) in the first field becomes the control id.
			controlIds[n] = CUtil.StringToInt(ctrlName);

			// Gets the column size
			controlSizes[n] = CUtil.StringToInt(data.getString(1));

			// Gets the column position
			if (dataSourceType == 3)
			{
				// PTDIND counts from 1 for source 3, so 1 maps to result column 0.
				columnPositions[n] = CUtil.StringToInt(data.getString(2)) - 1;
			}
			else
			{
				// Other sources select columns in display order, so display column n reads result
				// column n.
				columnPositions[n] = n;
			}
			n++;
			data.moveNext();
		}
		data.close();
		return true;

	}

    /**
     * Builds the select list, FROM list and join conditions once per database version and returns
     * "" on success or when cached, otherwise an error text. For source 1 it returns "" without
     * building anything, and sources other than 2 only set up the builder from recordTable and
     * parentTable. Every error path leaves queryBuilt false and queryBuilder null.
     */
    String buildQuery()
	{
		if (queryBuilt)
		{
			// Check if this was built in the same DB instance
			if (!builtForVersion.equals(CDadosCarregados.databaseVersion))
			{
				queryBuilt = false;
			}
		}
		if (queryBuilt)
		{
			return "";
		}

		// Helper object for misc. queries
		DbCursor miscQuery;

		if (dataSourceType == 1)
		{
			// Not done here!
			return "";
		}
		if (queryBuilder != null)
		{
			// The previous builder is closed before a new one replaces it.
			queryBuilder.close();
		}
		queryBuilder = new PageBuilder();
		whereClause = "";
		fromClause = "";
		selectColumns = "";
		miscQuery = new DbCursor(CDadosCarregados.dataDb);

		boolean ok;
        if (dataSourceType == 2) // table
		{
			// The first column record's table is used to set up the builder for a table source.
			String query = "Select PTDIDP From " + appState.subProjectPrefix
					+ "MFPTD Where PTDIDC = " + CUtil.LongToString(recordId)
					+ " And PTDPAR=0";

			if (!miscQuery.execute(query))
			{
				String errorText = "Error reading the columns from the Looper!\r\n" +
                        miscQuery.errorMessage;
                miscQuery.close();
                queryBuilder = null;
                return errorText;
			}
			miscQuery.moveFirst();

			// Exit if no table was found
			if (miscQuery.isEof())
			{
				String errorText = "Error reading the columns from the " +
						"Looper!\r\nNo table to use was found!";
				miscQuery.close();
                queryBuilder = null;
                return errorText;
			}
			ok = queryBuilder
					.setup(appState.subProjectPrefix, "",
							miscQuery.getString(0), false);
		}
		else
		{
			ok = queryBuilder.setup(recordTable, parentTable,
                    "", false);
		}
		// A failed setup leaves the clause fields empty and queryBuilder null.
		if (!ok)
		{
            String errorText = queryBuilder.errorMessage;
            miscQuery.close();
            queryBuilder = null;
            return errorText;
        }
		if (dataSourceType == 2)
		{
			// Step 1: gets the columns
			String query = "Select PTDIDP, PTDSCI From "
					+ appState.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.LongToString(recordId)
					+ " And PTDPAR = 0 Order By PTDORD Asc";

			if (!miscQuery.execute(query))
			{
				String errorText = "Error reading the columns from the Looper!\r\n" +
                        miscQuery.errorMessage;
                miscQuery.close();
                queryBuilder.close();
                queryBuilder = null;
				return errorText;
            }
			miscQuery.moveFirst();
			int n = 0;
			// An empty PTDSCI becomes the literal '' so result positions stay aligned with
			// controlIds; with no prefix or quoting, records (T1, C1), (T1, empty), (T2, C2) give
			// "T1.C1, '', T2.C2".
			while (!miscQuery.isEof())
			{
				if (n != 0)
				{
					selectColumns += ", ";
				}
				String colSource = miscQuery.getString(1);
				if (colSource.equals(""))
				{
					selectColumns += "''";
				}
				else if (queryBuilder.quoteNames)
				{
					selectColumns += queryBuilder.tablePrefix + "\""
							+ miscQuery.getString(0) + "\".\""
							+ miscQuery.getString(1) + "\"";
				}
				else
				{
					selectColumns += queryBuilder.tablePrefix
							+ miscQuery.getString(0) + "."
							+ miscQuery.getString(1);
				}
				n++;
				miscQuery.moveNext();
			}
			// Step 2: gets the involved table names
			query = "Select PTDIDP From " + appState.subProjectPrefix
					+ "MFPTD Where PTDIDC = " + CUtil.LongToString(recordId)
					+ " And PTDIDP<>'' Group By PTDIDP";

			if (!miscQuery.execute(query))
			{
				String errorText = "Error reading the columns from the Looper!\r\n" +
						miscQuery.errorMessage;
				miscQuery.close();
                queryBuilder.close();
                queryBuilder = null;
                return errorText;
            }
			miscQuery.moveFirst();
			n = 0;
			while (!miscQuery.isEof())
			{
				if (n != 0)
				{
					fromClause += ", ";
				}
				if (queryBuilder.quoteNames)
				{
					// noLock puts "(nolock)" right after each table name.
					if (queryBuilder.noLock)
					{
						fromClause += queryBuilder.tablePrefix
								+ "\"" + miscQuery.getString(0)
								+ "\"(nolock)";
					}
					else
					{
						fromClause += queryBuilder.tablePrefix
								+ "\"" + miscQuery.getString(0)
								+ "\"";
					}
				}
				else
				{
					if (queryBuilder.noLock)
					{
						fromClause += queryBuilder.tablePrefix
								+ miscQuery.getString(0)
								+ "(nolock)";
					}
					else
					{
						fromClause += queryBuilder.tablePrefix
								+ miscQuery.getString(0);
					}
				}
				n++;
				miscQuery.moveNext();
			}
			// Step 3: gets the involved relationships
			query = "Select PTDIDP, PTDSCI, PTDPAR, PTDORD From "
					+ appState.subProjectPrefix + "MFPTD Where PTDIDC = "
					+ CUtil.LongToString(recordId) + " And PTDPAR > 0 Order By PTDPAR, PTDORD";

			if (!miscQuery.execute(query))
			{
				String errorText = "Error reading the columns from the Looper!\r\n" +
						miscQuery.errorMessage;
                miscQuery.close();
                queryBuilder.close();
                queryBuilder = null;
                return errorText;
            }
			miscQuery.moveFirst();
			String lastValue = "";
			n = 0;
			int level = 0;
			// A record whose PTDPAR equals the previous record's is set equal to that record's
			// column; the first record of a new level only becomes lastValue. Records (A.id, 1),
			// (B.aid, 1), (C.bid, 2), (D.x, 2) give "B.aid = A.id And D.x = C.bid".
			while (!miscQuery.isEof())
			{
				if (level == CUtil.StringToInt(miscQuery.getString(2)))
				{
					if (n != 0)
					{
						whereClause += " And ";
					}
					if (queryBuilder.quoteNames)
					{
						whereClause += queryBuilder.tablePrefix
								+ "\"" + miscQuery.getString(0)
								+ "\".\"" + miscQuery.getString(1)
								+ "\" = " + lastValue;
					}
					else
					{
						whereClause += queryBuilder.tablePrefix
								+ miscQuery.getString(0) + "."
								+ miscQuery.getString(1) + " = "
								+ lastValue;
					}
					n++;
				}
				level = CUtil.StringToInt(miscQuery.getString(2));

				if (queryBuilder.quoteNames)
				{
					lastValue = queryBuilder.tablePrefix
							+ "\"" + miscQuery.getString(0) + "\".\""
							+ miscQuery.getString(1) + "\"";
				}
				else
				{
					lastValue = queryBuilder.tablePrefix
							+ miscQuery.getString(0) + "."
							+ miscQuery.getString(1);
				}
				miscQuery.moveNext();
			}
		}
		// Marked as built only after every step has succeeded.
		queryBuilt = true;
		builtForVersion = CDadosCarregados.databaseVersion;
		miscQuery.close();

		return "";

	}

	/**
	 * Rebuilds the table content and returns "" or an error text; callers are serialized by
	 * waiting on busy. It cancels and awaits any running load, resets rows and adapter, expands
	 * filter and sort into baseQuery, runs the first page, sizes rows from it and fills them.
	 * scrollMode 1 fills on a new thread, and mode 3 defers adapter notification until the end.
	 */
	String reloadRows(int scrollMode)
	{
		// Checks if we're busy
		while (busy)
		{
			CUtil.sleep(100);
		}
		busy = true;

		// Sources 0 and 1 are not loaded here.
		if (dataSourceType == 1 || dataSourceType == 0)
		{
			busy = false;
			return "";
		}
		// Clears the previous query
		baseQuery = "";

		// 1. Cancels a running load and waits for it to stop
		if (loading)
		{
			// The loader checks cancelled between rows and stops; the wait below ensures no thread
			// still writes to rows.
			cancelled = true;
		}
		while (loading)
		{
			CUtil.sleep(100);
		}
		// Rows are deactivated and activated while rows and loadedCount still describe the old
		// content.
		if (appState.rowsActivated)
		{
			deactivateRows();
		}
		activateRows();

		// 2. Sets variables and clear controls
		cancelled = false;
		// The count is cleared before the adapter is dropped on the UI side, so adapterCount and
		// loadedCount both restart from 0.
		loadedCount.set(0);
		CUtil.runOnUiThread(true, appState.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				adapterCount.set(0);
				listView.setAdapter(null);
			}
		});
		previousSelectedIndex = -1;
		selectedIndex = -1;
		rows = null;

		// Common step: processes filter & sort clauses
		TempVars vars = new TempVars();
		vars.errorState = new ErrorInfo();
		vars.errorState.code = 0;
		vars.errorState.subCode = 0;
		vars.errorState.message = "";
		vars.errorState.detail = "";
		vars.recordCount = new IntRef(0);
		vars.popup = new IntRef(0);
		vars.subProjectPrefix = appState.subProjectPrefix;

		StringArrayRef projectStrings = new StringArrayRef(null);
		BooleanArrayRef projectFlags = new BooleanArrayRef(null);
		CDadosCarregados.getVariableArrays(appState.subProjectPrefix, projectStrings, projectFlags);

		vars.variaveisProject = projectStrings.value;
		vars.variaveisStringProject = projectFlags.value;

		// Step 2: sets up the table query

		// Step 2.1: builds the query and tests the filter clauses
		String error = buildQuery();
		if (!error.equals(""))
		{
			busy = false;
			return error;
		}

		QueryExpander expander = new QueryExpander(appState);
		StringHolder fromOut = new StringHolder("");

		if (dataSourceType == 2) // table
		{
			String query = "Select " + selectColumns + " From " + fromClause;
			if (!whereClause.equals(""))
			{
				// On the 2.4 path the join conditions open the WHERE, and the filter is appended
				// with And.
				if (dbVersion.equals("2.4"))
				{
					query += " Where " + whereClause;
					String sortCl = expander.expandSimple(sortClause, null,
							queryBuilder.quoteNames, false, queryBuilder.tablePrefix, vars);
					String filter = expander.expandSimple(filterClause, null,
							queryBuilder.quoteNames, false, queryBuilder.tablePrefix,
							vars);
					if (!filter.equals(""))
					{
						String rule = filter.trim();
						// A filter that starts with ORDER BY or GROUP BY, with one or two spaces
						// and in any case, is appended bare: "group by T1.C1" adds " group by
						// T1.C1", while "T1.C1 > 5" adds " And T1.C1 > 5".
						if (!CUtil.left(rule, 8).equalsIgnoreCase(
								"ORDER BY")
								&& !CUtil.left(rule, 8)
										.equalsIgnoreCase("GROUP BY")
								&& !CUtil.left(rule, 9)
										.equalsIgnoreCase("ORDER  BY")
								&& !CUtil.left(rule, 9)
										.equalsIgnoreCase("GROUP  BY"))
						{
							query += " And " + rule;
						}
						else
						{
							query += " " + rule;
						}
					}
					if (!sortCl.equals(""))
					{
						query += " Order By " + sortCl.trim();
					}
				}
				else
				{
					// expandExpressions receives the query through fromOut and may change it, so
					// the query is read back before the WHERE is appended.
					fromOut.value = query;
					String filter = expander.expandExpressions(filterClause, vars,
							1, 1, fromOut, queryBuilder.quoteNames,
							queryBuilder.noLock, queryBuilder.tablePrefix,
							null, 0, null, 0);
					query = fromOut.value;
					String rule = filter.trim();
					query += " Where " + whereClause;
					if (!rule.equals(""))
					{
						query += " And " + rule;
					}
					rule = expander.expandExpressions(sortClause, vars, 1, 1,
							null, true, false, "", null, 0,
							null, 0).trim();
					if (!rule.equals(""))
					{
						query += " Order By " + rule;
					}
				}
			}
			else
			// Same as above but doesn't include where clause between columns
			{
				if (dbVersion.equals("2.4"))
				{
					String sortCl = expander.expandSimple(sortClause, null,
							queryBuilder.quoteNames, false, queryBuilder.tablePrefix, vars);
					String filter = expander.expandSimple(filterClause, null,
							queryBuilder.quoteNames, false, queryBuilder.tablePrefix,
							vars);
					if (!filter.equals(""))
					{
						String rule = filter.trim();
						if (!CUtil.left(rule, 8).equalsIgnoreCase(
								"ORDER BY")
								&& !CUtil.left(rule, 8)
										.equalsIgnoreCase("GROUP BY")
								&& !CUtil.left(rule, 9)
										.equalsIgnoreCase("ORDER  BY")
								&& !CUtil.left(rule, 9)
										.equalsIgnoreCase("GROUP  BY"))
						{
							// Without join conditions the first filter condition opens the WHERE.
							query += " Where " + rule;
						}
						else
						{
							query += " " + rule;
						}
					}
					if (!sortCl.equals(""))
					{
						query += " Order By " + sortCl.trim();
					}
				}
				else
				{
					fromOut.value = query;
					String filter = expander.expandExpressions(filterClause, vars,
							1, 1, fromOut, queryBuilder.quoteNames,
							queryBuilder.noLock, queryBuilder.tablePrefix,
							null, 0, null, 0);
					query = fromOut.value;
					String rule = filter.trim();
					if (!rule.equals(""))
					{
						query += " Where " + rule;
					}
					rule = expander.expandExpressions(sortClause, vars, 1, 1,
							null, true, false, "", null, 0,
							null, 0).trim();
					if (!rule.equals(""))
					{
						query += " Order By " + rule;
					}
				}
			}
			baseQuery = query;
		}
		else
		// Other sources use the source query
		{
			// For non-table sources the expanded source query is used as it stands, with no filter
			// or sort added.
			baseQuery = expander.expandExpressions(sourceQuery, vars, 1,
					1, null, true, false, "", null, 0, null,
					0);
		}
		// Reset so allocateRows can size the array from the first result.
		rowCapacity = 0;

		if (queryBuilder.paged)
		{
			// Reset to position 0
			rowOffset = 0;
			// PRAGMA statements are not paged
			if (CUtil.left(baseQuery, 6).equalsIgnoreCase("pragma"))
			{
				pagedQuery = baseQuery;
			}
			else
			{
				// Adds LIMIT and OFFSET
				pagedQuery = baseQuery + " LIMIT " + pageSizeText + " OFFSET "
						+ CUtil.LongToString(rowOffset);
			}
		}
		// Only busy is cleared on failure; rows stays null and the adapter stays empty.
		if (!queryBuilder.connect())
		{
			String errorText = "Error connecting to database!\r\n" +
                    queryBuilder.errorMessage;
			busy = false;
			return errorText;
		}
		if (!queryBuilder
				.execute(queryBuilder.paged ? pagedQuery : baseQuery))
		{
			String errorText = "Error executing query!\r\n" +
                    queryBuilder.errorMessage;
            busy = false;
			queryBuilder.close();
			return errorText;
		}
		// Needs the executed result, because its row count sizes the array.
		allocateRows();

		// Fills the rows on a background thread in scroll mode 1,
		// otherwise fills them directly
		if (scrollMode == 1)
		{
			// Set before the thread starts, so callers that check loading right after this method
			// returns already see the load.
			loading = true;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					cancelled = false;
					fillRows(scrollMode);
					loading = false;
				}
			}).start();
			// Returns after a short pause while the thread keeps filling; busy clears even though
			// loading may still be true, so a later reload stops this one through cancelled and
			// loading.
			CUtil.sleep(50);

		}
		else
		{
			// Other scroll modes fill on the caller's thread before returning.
			if (!fillRows(scrollMode))
			{
				busy = false;
				return "Error adding records to table control!";
			}
		}
		busy = false;
		return "";

	}

	/**
	 * Capacity is the first result's row count plus 25, so a 200-row page gives 225 slots; a new
	 * adapter is then installed in a UiAction.
	 */
	void allocateRows()
	{
		rowCapacity = queryBuilder.rowCount() + 25;

		rows = new LooperRow[rowCapacity];

		CUtil.runOnUiThread(true, appState.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				TableAdapter adapter = new TableAdapter(TableView.this);
				listView.setAdapter(adapter);
			}
		});

	}

	/**
	 * Reads each result page, creates a row per record, copies the mapped columns into it, runs
	 * X20 and notifies the adapter in batches. It stops early when cancelled, fetches the next
	 * page while full pages keep coming, closes the builder and returns false only when a later
	 * page fails to run.
	 */
	boolean fillRows(final int scrollMode)
	{
		// Step 2.2: checks & adds rows

		int rowsExpected = queryBuilder.rowCount();
		int insertCount = 0;
		// Copied from the global setting; the first row can switch it off for the rest of the
		// load.
		boolean first = CDadosCarregados.firstPassEnabled;
		int currentRow = 0;

		while (rowsExpected > 0 && !cancelled)
		{
			queryBuilder.moveFirst();
			while (!queryBuilder.isEof() && !cancelled)
			{
				// Pending insertions are flushed before createRow grows the array at this index.
				if (currentRow >= rowCapacity)
				{
					// Notifies pending rows before the array grows
					notifyInserted(insertCount);
					insertCount = 0;
				}
				// Adds the row
				LooperRow newRow = createRow(
						currentRow, first, true);
				// The first row decides for the whole load: if it has no controls, or none of its
				// main, extra or child controls has event code 1, later rows are created without
				// the first pass. Row 0 itself is already created with the initial value.
				if (first && currentRow == 0)
				{
					// Disables the first pass if the first row has no
					// control with event code 1
					if (newRow.mainCount + newRow.extraCount + newRow.childCount != 0)
					{
						boolean hasFirstPassEvent = false;
						for (int x = 0; x < newRow.mainCount; x++)
						{
							if (newRow.mainControls[x].eventCode == 1)
							{
								hasFirstPassEvent = true;
							}
						}
						if (!hasFirstPassEvent)
						{
							for (int x = 0; x < newRow.extraCount; x++)
							{
								if (newRow.extraControls[x].eventCode == 1)
								{
									hasFirstPassEvent = true;
								}
							}
						}
						if (!hasFirstPassEvent)
						{
							for (int x = 0; x < newRow.childCount; x++)
							{
								if (newRow.childControls[x].eventCode == 1)
								{
									hasFirstPassEvent = true;
								}
							}
						}
						if (!hasFirstPassEvent)
						{
							first = false;
						}
					}
					else
					{
						first = false;
					}
				}
				// Adds the columns
				for (int column = 0; column < columnCount; column++)
				{
					int sourceColumn;
					if (dataSourceType == 3)
					{
						sourceColumn = columnPositions[column];
					}
					else
					{
						sourceColumn = column;
					}
					// A size above 0 stores the value through setSizedValue with that size.
					if (controlSizes[column] > 0)
					{
						newRow.setSizedValue(controlIds[column],
								controlSizes[column], queryBuilder.getString(sourceColumn));
					}
					else
					{
						newRow.setValue(controlIds[column],
								queryBuilder.getString(sourceColumn));
					}

					// Increases insert count
					if (column == 0)
					{
						insertCount++;
					}
				}
				// Runs the X20 event for this row
				if (hasX20)
				{
					runRowEvent(currentRow);
				}
				if (cancelled)
				{
					break;
				}
				// Notifies the adapter for each of the first 10 rows, then
				// every 10 rows
				currentRow++;
				// Rows 1 to 9 are sent one by one, then every tenth row sends a batch; 25 rows
				// send nine single rows, then 1 at row 10, 10 at row 20, and 5 after the loop.
				// Mode 3 holds everything until the end.
				if (currentRow < 10 || (currentRow % 10 == 0))
				{
					if (scrollMode != 3)
					{
						notifyInserted(insertCount);
						insertCount = 0;
					}
				}
				queryBuilder.moveNext();
			}
			if (cancelled)
			{
				break;
			}
			// Checks if requires another query to continue
			if (queryBuilder.paged
					&& rowsExpected >= 200)
			{
				rowOffset += 200;
				// PRAGMA statements are not paged
				if (CUtil.left(baseQuery, 6).equalsIgnoreCase("pragma"))
				{
					pagedQuery = baseQuery;
				}
				else
				{
					// Adds LIMIT and OFFSET
					pagedQuery = baseQuery
							+ " LIMIT "
							+ pageSizeText
							+ " OFFSET " + CUtil.LongToString(rowOffset);
				}
				if (!queryBuilder.execute(pagedQuery))
				{
					CUtil.showError("Error filling a ListView!", appState);
					queryBuilder.close();
					return false;
				}
				// A page with no rows sets rowsExpected to 0 and ends the outer loop.
				rowsExpected = queryBuilder.rowCount();
			}
			else
			{
				rowsExpected = 0;
			}
		}

		// In mode 3 this is skipped, and the call after close sends every pending row at once;
		// otherwise that later call gets 0 and returns at once.
		if (scrollMode != 3)
		{
			notifyInserted(insertCount);
			insertCount = 0;
		}

		// Final step: clears the query
		queryBuilder.close();
		notifyInserted(insertCount);
		insertCount = 0;
		return true;

	}

	/**
	 * Grows the array when it is full and shifts later rows to open slot number. It loads a new
	 * row with the shared cursors and raises loadedCount. When the view or the first pass asks for
	 * it, the row's events run. Returns null if growing fails.
	 */
	LooperRow createRow(int number,
								   boolean first, boolean addToView)
	{
		// Step 1: grows the table, if needed
		if (loadedCount.get() >= rowCapacity)
		{
			String errorText = growRows(true);
			if (!errorText.equals(""))
			{
				CUtil.showError("Error filling a Looper!\r\n" +
                        errorText, appState);
                return null;
			}
		}
		// Step 2: makes space for the row if it isn't added at the end
		if (number < loadedCount.get())
		{
			// With 5 rows loaded, inserting at 2 moves rows 4 to 2 up one slot before slot 2 is
			// filled.
			for (int i = loadedCount.get(); i > number; i--)
			{
				rows[i] = rows[i - 1];
			}
		}
		// Step 3: creates the row
		rows[number] = new LooperRow();
		rows[number].owner = this;
		rows[number].load(appState, recordId, false,
				controlsQuery, childrenQuery);
		// Raised only after the row is loaded, so count-bounded readers such as getRow find filled
		// slots.
		loadedCount.incrementAndGet();

		// Step 4: runs the row events if required
		if (addToView || first)
		{
			// firstPass turns off for good when row 0 has no main, extra, child or nested
			// controls.
			if (this.firstPass && number == 0
					&& rows[0].mainCount + rows[0].extraCount
							+ rows[0].childCount + rows[0].nestedCount == 0)
			{
				this.firstPass = false;
			}

			if (!this.firstPass && CDadosCarregados.firstPassEnabled)
			{
				appState.refreshRow(null, 0, 0, rows[number]);
			}

			// Sends the first pass
			if (this.firstPass)
			{
				// Selects the current row
				int currentSelection = selectedIndex;
				// The pass runs against the selected row, so the selection points at the new row
				// until runPass and refreshRow return, and is restored after.
				selectedIndex = number;
				// First pass
				appState.runPass(false,
						1, 0,
						(altMode) ? 1
								: 2,
						rows[number]);
				appState.refreshRow(null, 0, 0, rows[number]);
				// Restores previous selection
				selectedIndex = currentSelection;
			}
		}
		return rows[number];

	}

	/**
	 * Runs X20 for one row with that row temporarily selected, restoring the previous selection
	 * when runEvent returns.
	 */
	void runRowEvent(int number)
	{
		if (hasX20)
		{
			// The current row must be selected while the event runs
			int currentSelection = selectedIndex;
			selectedIndex = number;

			// Runs the X20 event for the row
			ActionDispatcher dispatcher = new ActionDispatcher(
					appState.uiHandler, appState
			);
			dispatcher.runEvent(appState.currentScreen, recordId, "X20", false,
					null);
			selectedIndex = currentSelection;
		}
	}

	/**
	 * Capacity becomes twice the old value plus 100, so 225 becomes 550. keepElements false waits
	 * for the load to end before counting rows to copy. Slots past the copied rows get empty owned
	 * rows. Exceptions and Errors such as OutOfMemoryError are returned as text, leaving rows and
	 * rowCapacity unchanged.
	 */
	String growRows(boolean keepElements)
	{
		try
		{
			int newCapacity = rowCapacity * 2 + 100;

			LooperRow[] newRows = new LooperRow[newCapacity];
			int copyCount;
			if (keepElements)
			{
				copyCount = loadedCount.get();
			}
			else
			{
				copyCount = awaitLoadedCount();
			}
			for (int x = 0; x < copyCount; x++)
			{
				newRows[x] = rows[x];
			}

			for (int x = copyCount; x < newCapacity; x++)
			{
				newRows[x] = new LooperRow();
				newRows[x].owner = this;
			}
			rows = newRows;
			rowCapacity = newCapacity;
		}
		catch (Exception e)
		{
			return e.toString();
		}
        catch (Error e){
            return e.toString();
        }
		return "";

	}

	void waitForLoad()
	{
		// Polls every 100 ms with no timeout.
		while (loading)
		{
			CUtil.sleep(100);
		}
	}

    /**
     * An empty batch is ignored. In a UiAction the batch takes the next range of adapter positions
     * with getAndAdd, so back-to-back batches line up: at adapterCount 10 a batch of 5 covers 10
     * to 14 and leaves 15.
     */
    void notifyInserted(final int insertCount)
    {
        if (insertCount == 0)
        {
            return;
        }
        CUtil.runOnUiThread(false, appState.uiHandler, new UiAction()
        {
            @Override
            public void run()
            {
                int insertFrom = adapterCount.getAndAdd(insertCount);
                TableAdapter adapter = (TableAdapter) listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyRowsInserted(insertFrom, insertCount);

                    adapter.notifyRowsInserted(insertFrom-1, 0);
                }
            }
        });
    }

	/**
	 * Puts a new row at number after waiting for any load to finish; a negative or too large
	 * number appends at the end (count 5 and number 9 give 5). A selection at or after the slot
	 * moves down one, from 3 to 4 for an insert at 2. The adapter is created if missing and told
	 * about one row, and insertedPos receives the final position.
	 */
	String insertRow(int number, final IntRef insertedPos)
	{
        int count = awaitLoadedCount();

		// Step 1: sets up the number
		if (number < 0 || number >= count)
		{
			number = count;
		}
		if (selectedIndex >= number)
		{
			selectedIndex++;
		}

		// Step 2: updates the #'s (create row does part of it)
		createRow(number, CDadosCarregados.firstPassEnabled, false);

		// Step 3: inserts row on control
		final int position = number;
		CUtil.runOnUiThread(true, appState.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				adapterCount.incrementAndGet();
				TableAdapter adapter = (TableAdapter) listView.getAdapter();
				if (adapter == null)
				{
                    adapter = new TableAdapter(TableView.this);
                    listView.setAdapter(adapter);
				}
				adapter.notifyRowsInserted(position, 1);

			}
		});
		insertedPos.value = number;
		return "";

	}

	/**
	 * -1 clears everything like the start of reloadRows, also resetting rowCapacity; other
	 * out-of-range numbers do nothing. Otherwise it waits for any load, clears or shifts the
	 * selection, shifts later rows up one slot, lowers loadedCount and tells the adapter. With 5
	 * rows, removing 1 moves rows 2 to 4 down to 1 to 3.
	 */
	void removeRow(final int number)
	{
		if (number == -1)
		{
			// Removes all rows; cancels a running load first
			if (loading)
			{
				cancelled = true;
			}
			while (loading)
			{
				CUtil.sleep(100);
			}
			if (appState.rowsActivated)
			{
				deactivateRows();
			}
			activateRows();

			// Sets variables and clear controls
			loadedCount.set(0);
			CUtil.runOnUiThread(true, appState.uiHandler, new UiAction()
			{
				@Override
				public void run()
				{
					adapterCount.set(0);
					listView.setAdapter(null);
				}
			});
			previousSelectedIndex = -1;
			selectedIndex = -1;

			rows = null;
			rowCapacity = 0;
			return;
		}
		if (number < 0)
		{
			return;
		}
        int count = awaitLoadedCount();
        if (number >= count)
		{
			return;
		}
		// Step 1: sets up the selected row
		if (selectedIndex == number)
		{
			selectedIndex = -1;
		}
		else if (selectedIndex > number)
		{
			selectedIndex--;
		}

		// Step 2: removes the row on the control, if it was active
		if (appState.rowsActivated)
		{
			rows[number].deactivate();
		}
		rows[number].activate();

		// Step 3: moves the following rows up
		for (int i = number; i < count - 1; i++)
		{
			rows[i] = rows[i + 1];
		}
		loadedCount.decrementAndGet();

		CUtil.runOnUiThread(false, appState.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				adapterCount.decrementAndGet();
				TableAdapter adapter = (TableAdapter) listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyRowRemoved(number);
				}

			}
		});

	}

	// Used to modify a cell in a Looper
	boolean setCell(int row, int column, String value)
	{
		// Returns false for a row or column out of range, and waits for the load only when the row
		// lies past the current count. The sized setter is used when that column's size is above
		// 0.
		if (row < 0)
		{
			return false;
		}
		else if (row >= loadedCount.get() && row >= awaitLoadedCount())
        {
            return false;
        }
        else if (column < 0)
        {
            return false;
        }
        else if (column >= columnCount)
        {
            return false;
        }
        else
        {
            LooperRow target = this.rows[row];
            if (controlSizes[column] > 0)
            {
                target.setSizedValue(controlIds[column], controlSizes[column],
                        value);
            }
            else
            {
                target.setValue(controlIds[column], value);
            }
            return true;
        }
	}

    /**
     * Matches by identity among loaded rows; a row not found changes nothing.
     */
    public void selectRowObject(LooperRow row, boolean smoothScroll) {
        for (int position = 0; position < loadedCount.get(); position += 1) {
            if (rows[position] == row) {
				selectRow(position, smoothScroll);
                break;
            }
        }
    }

	/**
	 * Moves the selection to index, or clears it when index is at or past the loaded count. It
	 * detaches the overlay (mode 2) or restores the old row's background (mode 3), scrolls the
	 * grid, draws the new marker when the row has a view, and fires X6 only when the index
	 * changed, including when it was cleared.
	 */
	public void selectRow(int index, boolean smoothScroll)
	{
		if (selectionMode == 2)
		{
			if (selectionOverlay == null)
			{
				// 1. First, creates selection overlay (if selected first time)
				selectionOverlay = new RowLayout(appState, null, appState);

				// 1.3 Sets up the overlay
				selectionOverlay.overlay = true;
				selectionOverlay.setClickable(false);
				selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
				selectionOverlay.setOutlineColor(selectedColor);

				// Later we'll add/remove it's size as we see appropriate
			}
			else
			{
				// Reusing one overlay means it must leave the old row before it is added to the
				// new one.
				RowLayout previousRow = (RowLayout) selectionOverlay.getParent();
				if (previousRow != null)
				{
					previousRow.removeView(selectionOverlay);
				}
			}
		}
		// Restores the background of the previously selected row
		if (this.selectedIndex >= 0)
		{
			// In mode 3 the old row gets the table background back.
			if (selectionMode == 3)
			{
				if (rows[this.selectedIndex].view != null)
				{
					rows[this.selectedIndex].view.setBackgroundColor(backgroundColor);
				}
			}
		}
		int oldSelectedIndex = this.selectedIndex;

		if (index >= loadedCount.get())
		{
			this.selectedIndex = -1;
		}
		else
		{
			this.selectedIndex = index;
		}

        if (this.selectedIndex >= 0)
        {
            try
            {
                if (viewKinds[appState.layoutIndex] == 2)
                {
                    HorizontalGridView listView = (HorizontalGridView) this.listView;
                    if (listView != null)
                    {
                        // Smooth scrolling is tried only with more than one row; the immediate
                        // call after it sets the selected position in every case.
                        if (loadedCount.get() > 1)
                        {
                            if (smoothScroll)
                            {
                                listView.setSelectedPositionSmooth(selectedIndex);
                            }
                            listView.setSelectedPosition(this.selectedIndex);
                        }
                        else
                        {
                            listView.setSelectedPosition(this.selectedIndex);
                        }
                    }
                }
                else
                {
                    VerticalGridView listView = (VerticalGridView) this.listView;
                    if (listView != null)
                    {
                        if (loadedCount.get() > 1)
                        {
                            if (smoothScroll)
                            {
                                listView.setSelectedPositionSmooth(selectedIndex);
                            }
                            listView.setSelectedPosition(selectedIndex);
                        }
                        else
                        {
                            listView.setSelectedPosition(selectedIndex);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

			// 3. Sets the size and position, then adds the view
			if (rows[this.selectedIndex].view != null)
			{
				if (selectionMode == 2)
				{
					// The overlay takes the row's layout size and is added last, so it draws above
					// the row's other children.
					RowLayout parent = (RowLayout) rows[selectedIndex].view;
					selectionOverlay.layoutWidth = parent.layoutWidth;
					selectionOverlay.layoutHeight = parent.layoutHeight;
					parent.addView(selectionOverlay, parent.getChildCount(),
							new AbsoluteLayout.LayoutParams(
									parent.layoutWidth, parent.layoutHeight, 0, 0)
					);
				}
				else if (selectionMode == 3)
				{
					((RowLayout) rows[selectedIndex].view)
							.setBackgroundColor(selectedColor);
				}
			}
		}
		// Runs the code for row changed if the selectedIndex changed
		if (this.selectedIndex != oldSelectedIndex)
		{
			if (hasX6)
			{
				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one.
				ActionDispatcher dispatcher = new ActionDispatcher(new Handler(), appState);
				dispatcher.dispatch(appState.currentScreen, recordId, "X6");
			}
		}
	}

	/**
	 * Empty hook; refreshLayout calls it before applying the bounds.
	 */
	@Override
	public void prepareLayout()
	{

	}

	/**
	 * Deactivates each loaded row, skipping null slots; an unallocated array is a no-op.
	 */
	public void deactivateRows()
	{
		if (rows == null)
		{
			return;
		}

		int count = getLoadedCount();
		for (int x = 0; x < count; x++)
		{
			if (rows[x] != null)
			{
				rows[x].deactivate();
			}
		}
	}

	/**
	 * Same walk as deactivateRows, activating each loaded row.
	 */
	public void activateRows()
	{
		if (rows == null)
		{
			return;
		}

		int count = getLoadedCount();
		for (int x = 0; x < count; x++)
		{
			if (rows[x] != null)
			{
				rows[x].activate();
			}
		}
	}
}
