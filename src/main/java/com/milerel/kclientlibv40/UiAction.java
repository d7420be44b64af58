package com.milerel.kclientlibv40;

/* Work to run on the UI thread (see CUtil.runOnUiThread). */
public interface UiAction extends Runnable
{
}
