/*
 * End-to-end MQTT tests. Each test starts MainActivity, waits for the app's connection, and
 * connects a blocking Paho client that publishes status and alert messages the way a bridge would
 * and listens for the app's commands. Assertions poll the screen through AppScreen.waitFor,
 * because messages reach the UI from Paho's threads. Random values in payloads keep a test from
 * passing on data left by an earlier run.
 */
package net.norneto.ble_wifibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.norneto.ble_wifibridge.models.BleWifiBridgeDevice;
import net.norneto.ble_wifibridge.models.DeviceManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Needs the broker of the setting mqtt_broker_uri (localhost:1883, started by .ci/run); a second
 * MQTT client here plays the bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTest
{
    /**
     * Id of the kitchen bridge in devices.json, in the form its row shows it.
     */
    private static final String KITCHEN = "a4c138f06e12";

    private MainActivity mActivity;
    private MqttClient mBridge;

    @Before
    public void setUp() throws Exception
    {
        mActivity = AppScreen.start();
        // Publishing before the app is connected would lose messages, since nothing is retained.
        assertTrue("not connected", AppScreen.waitFor(() -> "Connected".equals(AppScreen.connectionState(mActivity).getText().toString()), 10000));
        mBridge = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        mBridge.connect();
    }

    @After
    public void tearDown() throws Exception
    {
        mBridge.disconnect();
        // disconnect must come before close, which releases the client.
        mBridge.close();
    }

    private View row(String id)
    {
        for(View row : AppScreen.rows(mActivity))
        {
            if(AppScreen.text(row, R.id.bridgeIdValueLabel).equals(id))
            {
                return row;
            }
        }
        throw new AssertionError("no row for " + id);
    }

    private void publish(String topic, String payload) throws Exception
    {
        // With QoS 1 on the blocking client, publish returns only once the broker has acknowledged
        // the message.
        mBridge.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Test
    public void connectedStateIsShownInBlack()
    {
        TextView state = AppScreen.connectionState(mActivity);
        assertEquals("Connected", state.getText().toString());
        assertEquals(Color.BLACK, state.getCurrentTextColor());
    }

    @Test
    public void statusMessageUpdatesItsRowAndToastsTheBridge() throws Exception
    {
        // Example: if nanoTime % 90 is 37, rssi is "-47", so the values range from -10 to -99.
        String rssi = "-" + (System.nanoTime() % 90 + 10);
        publish("/" + KITCHEN + "/status", "{\"rssi\": \"" + rssi + "\", \"uptime\": \"5400\"}");

        assertTrue(AppScreen.waitFor(() -> AppScreen.text(row(KITCHEN), R.id.signalStrengthValue).equals(rssi + " dB"), 10000));
        // Both fields arrive in one message, so once rssi shows, uptime is already set.
        assertEquals("5400 ms", AppScreen.text(row(KITCHEN), R.id.uptimeTextView));
        // The toast uses the bridge's name from devices.json.
        assertTrue(AppScreen.waitFor(() -> "Status update received from Kitchen Bridge".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void statusMessageAfterTheListIsClosedKeepsTheConnection() throws Exception
    {
        // A second activity goes through its whole lifecycle and is destroyed, and the singleton
        // manager and its connection must survive that.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        String uptime = "" + System.nanoTime();
        publish("/" + KITCHEN + "/status", "{\"uptime\": \"" + uptime + "\"}");
        // devices.json lists the kitchen bridge first.
        BleWifiBridgeDevice kitchen = DeviceManager.getInstance(mActivity).getDevicesListForClass(BleWifiBridgeDevice.class).get(0);
        // Checked on the model because the closed activity has no row to read.
        assertTrue(AppScreen.waitFor(() -> kitchen.getUptimeWithUnits().equals(uptime + " ms"), 10000));

        // The fresh activity registers its list with the manager, which must then route messages
        // to it.
        mActivity = AppScreen.start();
        String rssi = "-" + (System.nanoTime() % 90 + 10);
        publish("/" + KITCHEN + "/status", "{\"rssi\": \"" + rssi + "\"}");

        assertTrue(AppScreen.waitFor(() -> AppScreen.text(row(KITCHEN), R.id.signalStrengthValue).equals(rssi + " dB"), 10000));
    }

    @Test
    public void alertShowsTheButtonImageThenClearsIt() throws Exception
    {
        // An upper-case id in the topic still finds the bridge, because the manager lowercases
        // that level.
        publish("/" + KITCHEN.toUpperCase() + "/alerts", "{\"PID\": \"1\", \"PIDValue\": \"1\"}");

        assertTrue(AppScreen.waitFor(() -> AppScreen.shown(row(KITCHEN), R.id.buttonFG), 10000));
        // The image must clear by itself within 5 s, with no further message.
        assertTrue(AppScreen.waitFor(() -> !AppScreen.shown(row(KITCHEN), R.id.buttonFG), 5000));
    }

    @Test
    public void ledTogglePublishesTheCommand() throws Exception
    {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // The lambda runs on Paho's thread, so results are passed back through a thread-safe
        // queue.
        mBridge.subscribe("/+/updates/pids", (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        View toggle = row(KITCHEN).findViewById(R.id.ledToggleButton);
        // Puts the LED in the off state first, so that the click below always turns it on.
        if(AppScreen.shown(row(KITCHEN), R.id.ledFG))
        {
            toggle.performClick();
        }

        toggle.performClick();

        assertTrue(AppScreen.shown(row(KITCHEN), R.id.ledFG));
        String message;
        // Skips the off command the first click may have sent. poll returns null after 10 s of
        // silence, which ends the loop and makes the assertion fail.
        do
        {
            message = received.poll(10, TimeUnit.SECONDS);
        }
        while(message != null && !message.endsWith("\"1\"}"));
        assertEquals("/" + KITCHEN + "/updates/pids {\"0\": \"1\"}", message);
    }

    @Test
    public void messageForAnUnknownBridgeChangesNoRow() throws Exception
    {
        // The id is unknown, so the manager drops this message without touching any row.
        publish("/nosuchbridge/status", "{\"rssi\": \"-5\", \"uptime\": \"5\"}");
        String rssi = "-" + (System.nanoTime() % 90 + 10);
        // Messages arrive in order, so once this one shows the first has been handled.
        publish("/" + KITCHEN + "/status", "{\"rssi\": \"" + rssi + "\"}");

        assertTrue(AppScreen.waitFor(() -> AppScreen.text(row(KITCHEN), R.id.signalStrengthValue).equals(rssi + " dB"), 10000));
        for(View row : AppScreen.rows(mActivity))
        {
            // The row description doubles as the failure message.
            assertFalse(AppScreen.describeRow(row), AppScreen.describeRow(row).contains("-5 dB"));
        }
    }
}
