package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/*
  RowLayout.java

  The view of a list row (LooperRow): its controls stand on it at their places. An overlay row draws only an outline
  around the row it covers (the selection of a list in selection mode 2).
*/
public class RowLayout extends AbsoluteLayout
{
    public boolean overlay;
    public int layoutWidth;
    public int layoutHeight;
    private final Paint outline = new Paint();

    public RowLayout(Context context, AttributeSet attrs, CMyFormDlg form)
    {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(form.toPixels(2, 1));
        setWillNotDraw(false);
    }

    public void setOutlineColor(int color)
    {
        outline.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (overlay) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), outline);
        }
    }
}
