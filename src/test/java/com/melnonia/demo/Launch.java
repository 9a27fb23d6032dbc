/*
 * Starts the app the way the Android launcher would, by resolving the package's launch intent to
 * its activity class and running that activity through its whole setup under Robolectric; show
 * then prints the title, the four buttons' text and enabled state, the progress bar, the log text
 * and the latest toast.
 */
package com.melnonia.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The app's start: Robolectric, the app's host here, starts the manifest's launcher activity as Android
// does, and this prints what the screen then shows. mvn -q test -Dtest=Launch -Dprinter.version=ABC_1.01.27
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static Activity start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The intent names the component only by class name, so it is loaded by reflection;
        // asSubclass throws ClassCastException if the launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void show() throws ClassNotFoundException {
        MainActivity activity = (MainActivity) start();
        System.out.println("title: " + activity.getTitle());
        for (int id : new int[] {R.id.btnUSB, R.id.btnSerial, R.id.btnEnablePaper, R.id.btnDisEnablePaper}) {
            Button button = activity.findViewById(id);
            System.out.println("button " + button.getText() + (button.isEnabled() ? ": enabled" : ": disabled"));
        }
        System.out.println("progress: " + activity.progressBar.getProgress() + " of " + activity.progressBar.getMax());
        System.out.println("log: " + activity.log.getText());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
