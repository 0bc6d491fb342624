/*
 * Activity that owns one fragment container. On first creation it adds the bridge list, and the
 * options menu puts the add-device or MQTT-info screen on top of it through showAboveList.
 * Fragments call back into it to set the action-bar title and to show toasts.
 * displayStatusUpdateReceivedToast can be called from any thread because it posts its work to the
 * UI thread.
 */
package net.norneto.ble_wifibridge;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import net.norneto.ble_wifibridge.models.BleWifiBridgeDevice;

/**
 * Hosts the screens in one container: the list of bridges, with "Add Device" or "MQTT Info" put
 * above it from the options menu.
 */
public class MainActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs only on first creation. After recreation the fragment manager restores the list
        // itself, and adding it here as well would put a second list in the container.
        if(savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, DevicesFragment.newInstance(null, null))
                    .commit();
        }
    }

    public void setMainTitle(String title)
    {
        // Uses the framework action bar from Activity, which is null when the theme has none.
        getActionBar().setTitle(title);
    }

    public void displayNotYetImplementedToast()
    {
        Toast.makeText(this, R.string.not_yet_implemented, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called off the main thread, so the toast is shown on the UI thread.
     */
    public void displayStatusUpdateReceivedToast(final BleWifiBridgeDevice device)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String text = getString(R.string.status_update_received, device.getDeviceNameOrId());
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_add_device:
                showAboveList(DeviceCreateFragment.newInstance(null, null));
                return true;
            case R.id.action_mqtt_info:
                showAboveList(MqttInfoFragment.newInstance(null, null));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Puts the screen above the list on the back stack. A screen already there is taken off
     * first, so Back always lands on the list.
     */
    private void showAboveList(Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops synchronously, so the replace below works on the list state; with an empty stack it
        // does nothing. Example: Add Device then MQTT Info leaves a stack holding only MQTT Info,
        // so one Back shows the list.
        fragmentManager.popBackStackImmediate();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
