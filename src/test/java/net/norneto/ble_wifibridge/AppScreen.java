/*
 * Test helpers shared by AppRun and the tests. start builds and shows MainActivity, and waitFor
 * pumps its main looper while other threads deliver work. The other helpers read the title, the
 * MQTT state view and the list rows by view id.
 */
package net.norneto.ble_wifibridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Starts MainActivity under Robolectric as the launcher would, and reads its screen.
 */
final class AppScreen
{
    private AppScreen()
    {
    }

    static MainActivity start()
    {
        // setup takes the activity through create, start, resume and becoming visible, so the list
        // fragment is added and laid out before this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the main looper until the condition holds (true) or the time is up (false). MQTT
     * messages reach the looper from Paho's threads, so idling alone does not wait for them.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + millis;
        while(true)
        {
            // The condition is checked after each pump and before the deadline test, so even a
            // wait of zero checks it once.
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
            {
                return true;
            }
            if(System.currentTimeMillis() > deadline)
            {
                return false;
            }
            // The short sleep lets other threads post to the looper between pumps.
            Thread.sleep(10);
        }
    }

    static String title(MainActivity activity)
    {
        return String.valueOf(activity.getActionBar().getTitle());
    }

    static TextView connectionState(MainActivity activity)
    {
        // Returns null when no view with this id is in the activity's current layout.
        return (TextView)activity.findViewById(R.id.conn_status_value);
    }

    /** The list's row views, or none while another screen is shown. */
    static View[] rows(MainActivity activity)
    {
        ListView list = (ListView)activity.findViewById(android.R.id.list);
        if(list == null)
        {
            return new View[0];
        }
        // Covers only the row views the ListView currently holds as children, not every item of
        // its adapter.
        View[] rows = new View[list.getChildCount()];
        for(int i = 0; i < rows.length; i++)
        {
            rows[i] = list.getChildAt(i);
        }
        return rows;
    }

    static String text(View row, int id)
    {
        // Throws if the row has no view with this id or if that view is not a TextView.
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    static boolean shown(View row, int id)
    {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** One line a row: name, id, signal, uptime, LED and button image. */
    static String describeRow(View row)
    {
        // Example output: "Kitchen Bridge | a4c138f06e12 | signal -47 dB | uptime 5400 ms | LED on
        // (lit) | button -".
        return text(row, R.id.bridgeNameValue) + " | " + text(row, R.id.bridgeIdValueLabel)
                + " | signal " + text(row, R.id.signalStrengthValue)
                + " | uptime " + text(row, R.id.uptimeTextView)
                + " | LED " + (((ToggleButton)row.findViewById(R.id.ledToggleButton)).isChecked() ? "on" : "off")
                + (shown(row, R.id.ledFG) ? " (lit)" : "")
                + " | button " + (shown(row, R.id.buttonFG) ? "pressed" : "-");
    }
}
