/*
 * Runs MainActivity once from system properties and prints the shown texts and the last toast;
 * type and press also serve MainActivityTest, and press idles the main looper until the progress
 * bar is hidden.
 */
package com.lorvezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: attaches the stand-in drive on -Ddrive=IMAGE, starts MainActivity, types
 * -Denter, -Dnew and -Dconfirm, presses -Dpress=lock|unlock and prints what the screen shows.
 * mvn -q test -Dtest=Start -Ddrive=IMAGE [-Denter=…] [-Dnew=… -Dconfirm=…] [-Dpress=lock|unlock]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ShadowUsbDrive.attach(new File(System.getProperty("drive")), true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        type(activity, R.id.editEnter, System.getProperty("enter", ""));
        type(activity, R.id.editNew, System.getProperty("new", ""));
        type(activity, R.id.editConfirm, System.getProperty("confirm", ""));
        String press = System.getProperty("press", "");
        if (!press.isEmpty())
            press(activity, press.equals("lock") ? R.id.buttonLock : R.id.buttonUnlock);

        StringBuilder screen = new StringBuilder();
        for (int id : new int[] {R.id.textLocked, R.id.textUnlocked, R.id.textEnter, R.id.textNew, R.id.textConfirm, R.id.buttonLock, R.id.buttonUnlock})
            if (activity.findViewById(id).isShown())
                screen.append(((TextView) activity.findViewById(id)).getText()).append('\n');
        System.out.print(screen.append("Message: ").append(ShadowToast.getTextOfLatestToast()).append('\n'));
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses the button, where it shows, and waits until the work it started has ended. */
    static void press(MainActivity activity, int id) {
        if (activity.findViewById(id).isShown())
            activity.findViewById(id).performClick();
        while (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
