package com.visacar.visacar;

import android.os.Bundle;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;

/*
  KClientDlg.java

  The launcher activity and the app's first form: sets what the terminal's start reads and starts it.
*/
public class KClientDlg extends CMyFormDlg
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CDadosCarregados.dataDir = getFilesDir().getAbsolutePath();
        CDadosCarregados.mainActivity = this;
        CDadosCarregados.clientDialog = this;
        CDadosCarregados.initialize(this);
    }
}
