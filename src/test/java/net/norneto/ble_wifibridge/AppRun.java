/*
 * Loops until the deadline, pumping the main looper every 100 ms. Each pass rebuilds a text
 * picture of the screen from AppScreen: the title, the MQTT state and one line per list row. The
 * picture is printed only when it differs from the last one, and any new toast is printed too.
 */
package net.norneto.ble_wifibridge;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, not a test: mvn -q test -Dtest=AppRun [-Dapp.seconds=N]. Runs the app under
 * Robolectric for N seconds (60 by default) and prints its screen each time it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun
{
    @Test
    public void run() throws InterruptedException
    {
        // A non-numeric value throws NumberFormatException before the app starts.
        long seconds = Long.parseLong(System.getProperty("app.seconds", "60"));
        long end = System.currentTimeMillis() + seconds * 1000;
        MainActivity activity = AppScreen.start();
        String lastScreen = "";
        Object lastToast = null;
        while(System.currentTimeMillis() < end)
        {
            // The condition is never true, so this call only pumps the looper for 100 ms.
            AppScreen.waitFor(() -> false, 100);
            StringBuilder screen = new StringBuilder(AppScreen.title(activity));
            TextView state = AppScreen.connectionState(activity);
            if(state != null)
            {
                screen.append("\nMQTT: ").append(state.getText());
            }
            for(android.view.View row : AppScreen.rows(activity))
            {
                screen.append("\n  ").append(AppScreen.describeRow(row));
            }
            if(!screen.toString().equals(lastScreen))
            {
                lastScreen = screen.toString();
                System.out.println("\n" + lastScreen);
            }
            // Toasts are compared by identity, so a new toast with the same text as the last one
            // is still printed.
            if(ShadowToast.getLatestToast() != lastToast)
            {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
