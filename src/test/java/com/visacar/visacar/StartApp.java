/*
 * Checks that a launch through the manifest's launcher intent leaves Kalipso.KDB in the files
 * directory and makes CDadosCarregados.clientDialog the started activity.
 */
package com.visacar.visacar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.milerel.kclientlibv40.CDadosCarregados;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Starts the app as the launcher does: the manifest's launcher intent brings up its activity. */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void launcherStartsTheTerminal() throws Exception
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.visacar.visacar");
        // The launcher class is read from the intent's component rather than named, so the test
        // follows whatever the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        File kdb = new File(activity.getFilesDir(), "Kalipso.KDB");
        // Reports the terminal number and the database size in the test output; the assertions
        // follow.
        System.out.println("Started " + activity.getClass().getName() + " as terminal " + CDadosCarregados.terminalNumber
                + "; configuration database " + kdb + " (" + kdb.length() + " bytes)");
        assertTrue(kdb.isFile());
        assertTrue(CDadosCarregados.clientDialog == activity);
    }
}
