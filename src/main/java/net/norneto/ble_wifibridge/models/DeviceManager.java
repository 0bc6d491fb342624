/*
 * Process-wide singleton that reads the bridge list once from the bundled JSON and opens one
 * asynchronous Paho MQTT connection. It routes each incoming status or alert message to the
 * matching device and then to the DevicesFragment last passed to setDevicesFragment. Paho calls
 * the connect listener and the MqttCallback methods on its own threads while the UI thread reads,
 * which is why the fragment and the connection state are volatile. The last state is kept so that
 * a fragment registered later still shows it. Outgoing commands go through publishMqtt.
 */
package net.norneto.ble_wifibridge.models;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.norneto.ble_wifibridge.DevicesFragment;
import net.norneto.ble_wifibridge.R;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the bridges listed in assets/devices.json and the one MQTT connection they share.
 * Created on the main thread, since each device binds a Handler to the creating thread's looper.
 */
public class DeviceManager implements MqttCallback
{
    private static final String TAG = DeviceManager.class.getSimpleName();
    private static final String DEVICES_FILE = "devices.json";
    /**
     * The + wildcard matches exactly one topic level, so these two filters receive the status and
     * alerts topics of every bridge.
     */
    private static final String[] SUBSCRIBED_TOPICS = {"/+/status", "/+/alerts"};

    /**
     * Created lazily and never released, so the list and the connection outlive any activity.
     */
    private static DeviceManager sInstance;

    private final ArrayList<BleWifiBridgeDevice> mDevices = new ArrayList<BleWifiBridgeDevice>();
    private MqttAsyncClient mMqttClient;
    private volatile DevicesFragment mDevicesFragment;
    private volatile String mMqttConnectionState;

    /**
     * Synchronized so two callers cannot both build an instance. The application context keeps the
     * singleton from holding an activity, and later calls ignore their context.
     */
    public static synchronized DeviceManager getInstance(Context context)
    {
        if(sInstance == null)
        {
            sInstance = new DeviceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private DeviceManager(Context context)
    {
        // Devices load before the connection starts, so the list is complete before any message
        // callback can look a device up.
        loadDevices(context);
        connectMqtt(context.getString(R.string.mqtt_broker_uri));
    }

    private void loadDevices(Context context)
    {
        try
        {
            InputStream in = context.getAssets().open(DEVICES_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for(int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONArray devices = new JSONArray(out.toString("UTF-8"));
            for(int i = 0; i < devices.length(); i++)
            {
                // If a single element fails, the devices added before it stay in the list and the
                // rest are skipped; if the whole file fails, the list stays empty.
                mDevices.add(new BleWifiBridgeDevice(context, devices.getJSONObject(i)));
            }
        }
        catch(IOException | JSONException error)
        {
            Log.e(TAG, "Cannot load " + DEVICES_FILE, error);
        }
    }

    /**
     * Connects in the background; the outcome reaches the fragment as the connection state.
     */
    private void connectMqtt(String brokerUri)
    {
        try
        {
            // Uses in-memory persistence, a clean session and a new random client id, so nothing
            // is carried over between app runs.
            mMqttClient = new MqttAsyncClient(brokerUri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            mMqttClient.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            mMqttClient.connect(options, null, new IMqttActionListener()
            {
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                    try
                    {
                        // Subscribes to both topics at QoS 0. The state still becomes Connected
                        // when this call throws.
                        mMqttClient.subscribe(SUBSCRIBED_TOPICS, new int[] {0, 0});
                    }
                    catch(MqttException error)
                    {
                        Log.e(TAG, "Subscribing failed", error);
                    }
                    setMqttConnectionState("Connected");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable error)
                {
                    Log.e(TAG, "Connection to " + brokerUri + " failed", error);
                    setMqttConnectionState("Connection failed");
                }
            });
        }
        catch(MqttException | IllegalArgumentException error)
        {
            // Thrown synchronously, for example for a malformed broker URI; in that case the
            // listener is never called.
            Log.e(TAG, "Cannot connect to " + brokerUri, error);
            setMqttConnectionState("Connection failed");
        }
    }

    private void setMqttConnectionState(String state)
    {
        mMqttConnectionState = state;
        // Read once into a local so that the null check and the call use the same fragment, even
        // if another thread swaps it in between.
        DevicesFragment fragment = mDevicesFragment;
        if(fragment != null)
        {
            fragment.setMqttConnectionState(state);
        }
    }

    /**
     * Filters with isInstance, so subclasses of the given class are included, and
     * BleWifiBridgeDevice.class returns every device in file order. Each call returns a new list.
     */
    public ArrayList<BleWifiBridgeDevice> getDevicesListForClass(Class<?> deviceClass)
    {
        ArrayList<BleWifiBridgeDevice> devices = new ArrayList<BleWifiBridgeDevice>();
        for(BleWifiBridgeDevice device : mDevices)
        {
            if(deviceClass.isInstance(device))
            {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * The fragment is told the connection state known so far, as it may have been made earlier.
     */
    public void setDevicesFragment(DevicesFragment devicesFragment)
    {
        mDevicesFragment = devicesFragment;
        String state = mMqttConnectionState;
        if(devicesFragment != null && state != null)
        {
            devicesFragment.setMqttConnectionState(state);
        }
    }

    public DevicesFragment getDevicesFragment()
    {
        return mDevicesFragment;
    }

    public void publishMqtt(String topic, String payload)
    {
        // With no connection, the message is dropped with a warning and nothing queues it.
        if(mMqttClient == null || !mMqttClient.isConnected())
        {
            Log.w(TAG, "Not connected: " + topic + " not published");
            return;
        }
        try
        {
            // QoS 0 and not retained: there is no delivery guarantee, and the broker keeps no copy
            // for later subscribers.
            mMqttClient.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
        }
        catch(MqttException error)
        {
            Log.e(TAG, "Publishing to " + topic + " failed", error);
        }
    }

    @Override
    public void connectionLost(Throwable cause)
    {
        Log.w(TAG, "Connection lost", cause);
        // The state shown becomes Disconnected, and this code starts no reconnect.
        setMqttConnectionState("Disconnected");
    }

    /**
     * Topics are "/<id>/status" and "/<id>/alerts"; a message for an unknown id is ignored.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message)
    {
        // Example: "/A4C1/status" splits into "", "A4C1" and "status". The leading slash gives the
        // empty first level, so a valid topic has length 3, and the id is lowercased to match the
        // stored ids.
        String[] levels = topic.split("/");
        BleWifiBridgeDevice device = (levels.length == 3) ? findDevice(levels[1].toLowerCase()) : null;
        if(device == null)
        {
            return;
        }
        // Decoded as UTF-8, the same charset publishMqtt encodes with.
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        DevicesFragment fragment = mDevicesFragment;
        if(levels[2].equals("status"))
        {
            device.onStatusMessageReceived(payload);
            // Only status messages update the last-received time; alert messages do not.
            device.updateLastMessageReceivedTime();
            if(fragment != null)
            {
                fragment.updateWhenMqttStatusUpdateMessageArrives(device);
            }
        }
        else if(levels[2].equals("alerts"))
        {
            device.onAlertMessageReceived(payload);
            if(fragment != null)
            {
                fragment.updateWhenMqttAlertMessageArrives(device);
            }
        }
    }

    private BleWifiBridgeDevice findDevice(String id)
    {
        for(BleWifiBridgeDevice device : mDevices)
        {
            // The match is exact and case-sensitive, which is why messageArrived lowercases the
            // topic id first.
            if(device.getId().equals(id))
            {
                return device;
            }
        }
        return null;
    }

    /**
     * Nothing is done on delivery, since publishes go out at QoS 0.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token)
    {
    }
}
