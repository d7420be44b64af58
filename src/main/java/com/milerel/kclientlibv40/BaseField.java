package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/*
  BaseField.java

  A control of a form (CMyFormDlg, appState): its design fields and what the form calls on it. The form
  creates the control by its type, sets the design fields, attaches it to its AbsoluteLayout with
  attachView, lays it out again with refreshLayout when its layout index changes, and lets it go with unbind.
  Positions and sizes are in design units, one LayoutBounds a layout (bounds[appState.layoutIndex]).
*/
public abstract class BaseField
{
    public int fieldType;                   // 3 check box/toggle/switch, 5 button, 7 drawing, 13 list
    public int index;
    public LayoutBounds[] bounds;
    public String text = "";
    public String initialText;
    public String value = "";
    public String caption = "";
    public CMyFormDlg appState;
    public int appearance;
    public int alignment;                   // 1 left, 2 centre, 3 right
    public String textColor = "000000000";  // colour texts: see CUtil.parseColor
    public String backgroundColor = "-2";
    public String defaultBackground = "-2";
    public boolean enabled = true;
    public ActionHandler actionHandler = ActionHandler.STANDARD;
    public String fontName = "";
    public int[] fontSizes = {10, 10};
    public int fontStyle;
    public int viewId;
    public long recordId;                   // the control's id in the events it raises
    public int globalVariableIndex = -1;    // bound global variable (0..999), -1 none
    public int formVariableIndex = -1;      // bound form variable (0..99), -1 none
    public String content;
    public int contentType;
    public String tag = "";
    public String description = "";
    public String hint = "";
    public String subtitle = "";
    public boolean firstPass;               // a list runs the form's first pass for each row it makes
    public boolean altMode;                 // the first pass's mode: 1 (true) or 2

    public abstract boolean attachView(AbsoluteLayout layout, int viewId, Context context, View reuse);
    public abstract boolean unbind();
    public abstract void refreshLayout();
    public abstract View getView();
    public abstract void setVisible(boolean visible);
    public abstract void setEnabled(boolean enabled);
    public abstract void setBackgroundColor(String color);
    public abstract void setActionHandler(ActionHandler handler);
    public abstract void setEvents(String events);
    public abstract void setLeft(int left);
    public abstract void setTop(int top);
    public abstract void setWidth(int width);
    public abstract void setHeight(int height);
    public abstract int getLeft();
    public abstract int getTop();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getKind();

    /** Called before the control is laid out again. */
    public void prepareLayout() { }

    /** The base draws no frame or look of its own. */
    public void applyAppearance(int appearance) { }

    public void applyFont() { }

    public void setCaption(String caption) { this.caption = caption; }

    public String getCaption() { return caption; }

    public void setValue(String value) { this.value = value; }

    public String getValue() { return value; }

    public void setAlignment(int alignment) { this.alignment = alignment; }

    public void setTextColor(String color) { this.textColor = color; }

    public void setContent(String content) { this.content = content; }

    public void setContentType(int contentType) { this.contentType = contentType; }

    public void setTag(String tag) { this.tag = tag; }

    public String getTag() { return tag; }

    public void setDescription(String description) { this.description = description; }

    public String getDescription() { return description; }

    public void setHint(String hint) { this.hint = hint; }

    public String getHint() { return hint; }

    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

    public String getSubtitle() { return subtitle; }
}
