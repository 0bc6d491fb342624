/*
 * Robolectric tests that drive MainActivity through AppScreen. They check the list built from
 * devices.json, pull-to-refresh, the two menu screens and the back stack between them. Fragment
 * transactions run on the main looper, so each menu click is followed by idle before the screen is
 * read. Only the last test needs the MQTT broker, because it waits for the Connected state.
 */
package net.norneto.ble_wifibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Runs every task queued on the main looper, such as committed fragment transactions.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsEachBridgeOfTheSettingsAndCountsThemInTheTitle()
    {
        MainActivity activity = AppScreen.start();

        View[] rows = AppScreen.rows(activity);
        // devices.json lists two bridges, with the kitchen bridge first.
        assertEquals(2, rows.length);
        assertEquals("Kitchen Bridge", AppScreen.text(rows[0], R.id.bridgeNameValue));
        assertEquals("a4c138f06e12", AppScreen.text(rows[0], R.id.bridgeIdValueLabel));
        assertEquals("Garage Bridge", AppScreen.text(rows[1], R.id.bridgeNameValue));
        assertEquals("a4c138f06e34", AppScreen.text(rows[1], R.id.bridgeIdValueLabel));
        // The list screen puts the number of bridges in the title.
        assertEquals("BLE-WiFi Bridges (2)", AppScreen.title(activity));
    }

    @Test
    public void pullToRefreshRebuildsTheList()
    {
        MainActivity activity = AppScreen.start();
        ListView list = (ListView)activity.findViewById(android.R.id.list);
        // The adapter is saved so the test can prove the refresh replaced it; onRefresh below is
        // called directly rather than through a swipe gesture.
        ListAdapter before = list.getAdapter();

        ((DevicesFragment)activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        idle();

        // A new adapter instance shows the list was rebuilt, not just redrawn, and the refresh
        // spinner must stop afterwards.
        assertNotSame(before, list.getAdapter());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, AppScreen.rows(activity).length);
        assertFalse(((SwipeRefreshLayout)activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void addDeviceShowsTheFormAndSubmitIsNotYetImplemented()
    {
        MainActivity activity = AppScreen.start();

        shadowOf(activity).clickMenuItem(R.id.action_add_device);
        idle();

        assertEquals("Add Device", AppScreen.title(activity));
        assertNotNull(activity.findViewById(R.id.device_id_editText));
        assertNotNull(activity.findViewById(R.id.device_name_editText));
        activity.findViewById(R.id.btn_submit).performClick();
        // The text comes from the not_yet_implemented string.
        assertEquals("Not yet implemented", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mqttInfoShowsTheBundledPage() throws Exception
    {
        MainActivity activity = AppScreen.start();

        shadowOf(activity).clickMenuItem(R.id.action_mqtt_info);
        idle();

        assertEquals("MQTT Info", AppScreen.title(activity));
        WebView webView = (WebView)activity.findViewById(R.id.mqtt_info_webview);
        // The test checks the URL the WebView was asked to load, then opens the asset, which
        // throws if the page is not bundled.
        assertEquals("file:///android_asset/mqtt_info.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("mqtt_info.html").close();
    }

    @Test
    public void backFromMenuScreensShowsTheListTitleAndConnectionStateAgain() throws Exception
    {
        MainActivity activity = AppScreen.start();
        // Waits up to 10 s for the real broker connection, so this test fails when no broker is
        // running.
        assertTrue(AppScreen.waitFor(() -> "Connected".equals(AppScreen.connectionState(activity).getText().toString()), 10000));

        // A second menu screen replaces the first, so one Back lands on the list.
        shadowOf(activity).clickMenuItem(R.id.action_add_device);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_mqtt_info);
        idle();
        activity.onBackPressed();
        idle();

        // The title and the connection state are read from the list screen that Back brought back.
        assertEquals("BLE-WiFi Bridges (2)", AppScreen.title(activity));
        assertEquals("Connected", AppScreen.connectionState(activity).getText().toString());
        assertEquals(2, AppScreen.rows(activity).length);
    }
}
