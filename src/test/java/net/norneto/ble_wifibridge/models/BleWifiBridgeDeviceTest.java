/*
 * Unit tests of the JSON rules that DeviceManager and the list rely on. Ids are stored lower-case
 * to match topic lookups, and status messages update only the keys they carry. Malformed payloads
 * are ignored, the name falls back to the id, and the connection status comes from
 * data.connectionStatus.
 */
package net.norneto.ble_wifibridge.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleWifiBridgeDeviceTest
{
    private static BleWifiBridgeDevice device(String json) throws Exception
    {
        // Uses the Robolectric application as the context.
        return new BleWifiBridgeDevice(RuntimeEnvironment.getApplication(), new JSONObject(json));
    }

    @Test
    public void jsonRulesThatCallersRelyOn() throws Exception
    {
        BleWifiBridgeDevice device = device("{\"id\": \"AB12\", \"name\": \"Hall\"}");
        assertEquals("ab12", device.getId());
        assertEquals("Hall", device.getDeviceNameOrId());

        // A missing key keeps the old value; malformed JSON changes nothing.
        device.onStatusMessageReceived("{\"rssi\": \"-61\", \"uptime\": \"5400\"}");
        device.onStatusMessageReceived("{\"rssi\": \"-70\"}");
        device.onStatusMessageReceived("{rssi: -80");
        // The -70 from the second message wins, and the malformed third message is dropped.
        assertEquals("-70 dB", device.getRssiWithUnits());
        assertEquals("5400 ms", device.getUptimeWithUnits());
        device.onAlertMessageReceived("not json");
        assertFalse(device.isButtonOnBleDevicePressed());

        // The name falls back to the id when missing or the text "null".
        assertEquals("AB12", device("{\"id\": \"AB12\"}").getDeviceNameOrId());
        assertEquals("AB12", device("{\"id\": \"AB12\", \"name\": null}").getDeviceNameOrId());

        device.setConnectionStatusJSON(new JSONObject("{\"data\": {\"connectionStatus\": \"connected\"}}"));
        assertTrue(device.getConnectionStatus());
        device.setConnectionStatusJSON(new JSONObject("{\"data\": {\"connectionStatus\": \"DISCONNECTED\"}}"));
        assertFalse(device.getConnectionStatus());
        // A null data object leaves the status unknown, and an unknown status reads as false.
        device.setConnectionStatusJSON(new JSONObject("{\"data\": null}"));
        assertFalse(device.isConnectionStatusKnown());
        assertFalse(device.getConnectionStatus());
    }
}
