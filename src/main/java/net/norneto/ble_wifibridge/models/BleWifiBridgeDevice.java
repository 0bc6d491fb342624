/*
 * Keeps the state of one bridge device, starting from a JSON dictionary holding its id and name
 * and updated by incoming alert and status messages. It also sends LED commands as MQTT publishes
 * through DeviceManager. An alert marks the device button as pressed and starts a one-second,
 * one-shot Timer. That timer's task posts back through mHandler to clear the flag, notify the
 * DevicesFragment and discard the timer. Connection state is read from a separately supplied JSON
 * object whose "data" object carries a "connectionStatus" string.
 */
package net.norneto.ble_wifibridge.models;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.norneto.ble_wifibridge.DevicesFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class BleWifiBridgeDevice {

    private final String TAG = BleWifiBridgeDevice.class.getSimpleName();
    public static final String NAME = "name";
    public static final String RSSI = "rssi";
    public static final String UPTIME = "uptime";
    public static final String PID = "PID";
    public static final String PID_VALUE = "PIDValue";
    public static final String ID = "id";
    private String mId = "";
    private String mName = "";
    private String mRssi = "";
    private String mUptime = "";
    private String mPid = "";
    private String mPid1Value = "";
    private boolean mLedIsOn = false;
    private boolean mButtonOnBleDevicePressed = false;
    private Context mContext;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Handler() binds to the Looper of the thread that builds the device, so the unpress work runs
     * there and not on the Timer's own thread; building it on a thread without a Looper throws.
     */
    final Handler mHandler = new Handler();
    private JSONObject mConnectionStatusJSONObject;

    /** constructors */
    public BleWifiBridgeDevice() {}
    public BleWifiBridgeDevice(Context context, JSONObject dictionary) {
        mContext = context;
        // A missing key leaves the field at its empty-string default instead of failing
        // construction.
        try {mId = dictionary.getString(ID);} catch (JSONException error) {}
        try {mName = dictionary.getString(NAME);} catch (JSONException error) {}
    }

    /** functions to get device info */
    public boolean isLedOn() {
        return mLedIsOn;
    }
    public boolean isButtonOnBleDevicePressed() { return mButtonOnBleDevicePressed; }
    public void updateLastMessageReceivedTime() {}

    /** functions to handle incoming messages */
    public void onAlertMessageReceived(String message) {
        JSONObject dictionary;
        try { dictionary = new JSONObject(message); }
        catch(JSONException error) {
            System.err.println(error);
            return;
        }
        // The flag is set before the PID fields are read, so an alert lacking them still counts as
        // a press; only unparseable text is ignored.
        mButtonOnBleDevicePressed = true;
        setTimerToUnpressButton();
        try { mPid = dictionary.getString(PID); } catch (JSONException error) {}
        try { mPid1Value = dictionary.getString(PID_VALUE); } catch (JSONException error) {}
    }
    public void onStatusMessageReceived(String message) {
        JSONObject dictionary;
        try { dictionary = new JSONObject(message); }
        catch(JSONException error) {
            System.err.println(error);
            return;
        }
        try { mRssi = dictionary.getString(RSSI); } catch (JSONException error) {}
        try { mUptime = dictionary.getString(UPTIME); } catch (JSONException error) {}
    }
    public void sendLedButtonPressedCommand(boolean ledOn) {
        mLedIsOn = ledOn;
        String ledValue = (ledOn) ? "1" : "0";
        // For id "AB12" and ledOn true, the topic is "/ab12/updates/pids" and the payload is {"0":
        // "1"}.
        String pubTopic = "/" + getId().toLowerCase() + "/updates/pids";
        String payloadString = "{\"0\": \"" + ledValue + "\"}";
        DeviceManager.getInstance(mContext).publishMqtt(pubTopic, payloadString);
    }

    /** functions to get data from device */
    public String getId() {
        return mId.toLowerCase();
    }
    public String getName() {
        return mName;
    }
    public String getDeviceNameOrId() {
        // A name that is null, empty or the literal text "null" falls back to the id, so lists
        // always show some label.
        if (mName == null || mName.length() == 0 || mName.equalsIgnoreCase("null")) {
            return mId;
        } else {
            return mName;
        }
    }
    public String getRssi() {
        // The literal text "null" is shown as empty; any other value, including "", is returned as
        // received.
        return (mRssi.equals("null")) ? "" : mRssi;
    }
    public String getUptime() {
        return (mUptime == null || mUptime.equals("null")) ? "" : mUptime;
    }

    /** functions to set data in device */
    public void setId(String id) { mId = id; }
    public void setDeviceName(String name) { mName = name; }

    /** computed properties */
    public String getRssiWithUnits() { return getRssi() + " dB"; }
    public String getUptimeWithUnits() { return getUptime() + " ms"; }

    public void setConnectionStatusJSON(JSONObject connectionStatusJSONObject) {
        mConnectionStatusJSONObject = connectionStatusJSONObject;
    }

    public boolean isConnectionStatusKnown() {
        if (mConnectionStatusJSONObject == null) { return false; }
        try {
            String data = mConnectionStatusJSONObject.getString("data");
            // Status counts as known only when the object exists and has a "data" entry whose text
            // is not "null"; a missing key lands in the catch and gives false.
            return (data == null || data.equalsIgnoreCase("null")) ? false : true;
        } catch (JSONException error) {
            return false;
        }
    }

    public boolean getConnectionStatus() {
        if (!isConnectionStatusKnown()) { return false; }
        try {
            // Only a case-insensitive "CONNECTED" yields true; "DISCONNECTED", empty text, any
            // other word, or a "data" entry that is not an object all give false.
            String connectionStatus = mConnectionStatusJSONObject.getJSONObject("data").getString("connectionStatus");
            if (connectionStatus == null || connectionStatus.length() <= 0 || connectionStatus.equalsIgnoreCase("DISCONNECTED")) {
                return false;
            } else {
                return (connectionStatus.equalsIgnoreCase("CONNECTED")) ? true : false;
            }
        } catch (JSONException exc) {
            return false;
        }
    }

    private void setTimerToUnpressButton() {
        startTimer();
    }

    private void startTimer() {
        //set a new Timer
        if (mTimer == null) {
            Log.i(TAG, "Starting new timer");
            mTimer = new Timer("button pressed timer");
            initializeTimerTask();
            final long TASK_DELAY_MSECS = 1000;
            mTimer.schedule(mTimerTask, TASK_DELAY_MSECS);
        }
    }

    private void stoptimertask() {
        if (mTimer != null) {
            Log.i(TAG, "Stopping timer");
            // A cancelled Timer cannot schedule again, so it is dropped to null and startTimer
            // creates a fresh one next time.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    private void initializeTimerTask() {
        // Keeps a reference to the outer device so the fragment is told which device to refresh.
        final BleWifiBridgeDevice device = this;
        mTimerTask = new TimerTask() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        DevicesFragment df = DeviceManager.getInstance(mContext).getDevicesFragment();
                        if (df != null) {
                            // Without a fragment the flag stays set, yet the timer is still
                            // released below.
                            mButtonOnBleDevicePressed = false;
                            df.updateWhenBleDeviceButtonIsUnpressed(device);
                        }
                        // release the one-shot timer so the next alert can start a new one
                        stoptimertask();
                    }
                });
            }
        };
    }
}
