package com.milerel.kclientlibv40;

import android.os.Handler;
import android.view.View;

/*
  TableAdapter.java

  Gives a list's grid (TableView.listView) its rows: as many as the list has told the grid of (adapterCount), each
  row's view. Tapping a row selects it (X6 when the selection changes) and raises X1; a long press raises X18.
*/
public class TableAdapter extends android.support.v7.widget.RecyclerView.Adapter
{
    private final TableView owner;

    public TableAdapter(TableView owner)
    {
        this.owner = owner;
    }

    @Override
    public int getItemCount()
    {
        return owner.adapterCount.get();
    }

    @Override
    public View getItemView(int position)
    {
        final LooperRow row = owner.rows[position];
        row.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.selectRowObject(row, false);
                if (owner.hasX1) {
                    new ActionDispatcher(new Handler(), owner.appState).dispatch(owner.appState.currentScreen, owner.recordId, "X1");
                }
            }
        });
        row.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (owner.hasX18) {
                    new ActionDispatcher(new Handler(), owner.appState).dispatch(owner.appState.currentScreen, owner.recordId, "X18");
                }
                return true;
            }
        });
        return row.view;
    }

    /** The rows take the list's background again; in selection mode 3 the selected row takes the selection colour. */
    public void refreshColors()
    {
        for (int i = 0; i < getItemCount(); i++) {
            owner.rows[i].view.setBackgroundColor(i == owner.selectedIndex && owner.selectionMode == 3
                    ? owner.selectedColor : owner.backgroundColor);
        }
    }

    public void notifyRowsInserted(int from, int count)
    {
        if (count > 0) {
            notifyItemRangeInserted(from, count);
        }
    }

    public void notifyRowRemoved(int position)
    {
        notifyItemRemoved(position);
    }
}
