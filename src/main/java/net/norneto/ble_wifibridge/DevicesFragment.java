/*
 * Lists the bridge devices held by the DeviceManager singleton, one row per device, and shows a
 * status line for the MQTT connection. The fragment registers itself with the manager in onCreate
 * and onAttach, and unregisters in onDetach only if it is still the registered one. Each update
 * method posts notifyDataSetChanged through runOnUiThread, so it can be called from any thread and
 * rows are redrawn from the current device objects. Pull-to-refresh builds a new adapter from a
 * fresh list. Rows reuse their views through a view holder, and each row's LED toggle both mirrors
 * the device's LED state and sends a command to change it.
 */
package net.norneto.ble_wifibridge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import net.norneto.ble_wifibridge.dummy.DummyContent;
import net.norneto.ble_wifibridge.models.BleWifiBridgeDevice;
import net.norneto.ble_wifibridge.models.DeviceManager;

/**
 * A fragment representing a list of BW Bridges.
 */
public class DevicesFragment extends Fragment implements AbsListView.OnItemClickListener,
                                                                                SwipeRefreshLayout.OnRefreshListener

{
    /**
     * This is the list given to the first adapter and counted for the title; after a refresh the
     * adapter reads a newer list while this field keeps the one from onCreate.
     */
    private ArrayList mDevicesList;
    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with Views.
     */
    private DevicesAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Null until onCreateView binds it, which is why setMqttConnectionState checks it before
     * posting.
     */
    private TextView mAppConnectionStatusValue;
    /**
     * The last state received, kept so that onCreateView can replay it.
     */
    private String mMqttConnectionState;


    private Context mContext;


    /**
     * Neither argument is stored; the fragment is created without an arguments bundle.
     */
    public static DevicesFragment newInstance(String param1, String param2)
    {
        DevicesFragment fragment = new DevicesFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Application context, which outlives the activity, used for every DeviceManager lookup.
        mContext = getActivity().getApplicationContext();
        mDevicesList = DeviceManager.getInstance(mContext).getDevicesListForClass(BleWifiBridgeDevice.class);
        mAdapter = new DevicesAdapter(getActivity(), mDevicesList);
        // Registering makes this fragment the target of the manager's update calls.
        DeviceManager.getInstance(mContext).setDevicesFragment(this);

        updateTitle();
    }

    /**
     * The device data is already updated before this call, so only a redraw is needed. The toast
     * call below runs on the caller's thread, not inside the posted runnable.
     */
    public void updateWhenMqttStatusUpdateMessageArrives(final BleWifiBridgeDevice device)
    {

        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {

                mAdapter.notifyDataSetChanged();
            }
        };
        // getActivity() is null once detached; onDetach unregisters the fragment, so the manager no
        // longer calls this method then.
        getActivity().runOnUiThread(run);

        ((MainActivity)getActivity()).displayStatusUpdateReceivedToast(device);
    }

    /**
     * Unlike a status update, an alert only redraws the list and shows no toast.
     */
    public void updateWhenMqttAlertMessageArrives(final BleWifiBridgeDevice device)
    {

        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        };
        getActivity().runOnUiThread(run);
    }

    public void updateWhenBleDeviceButtonIsUnpressed(final BleWifiBridgeDevice device)
    {
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        };
        getActivity().runOnUiThread(run);
    }


    /**
     * The state is kept, so that a state sent before onCreateView has bound the status view is
     * shown when the view is built.
     */
    public void setMqttConnectionState(final String state)
    {
        mMqttConnectionState = state;
        // When the view is not built yet the state is only stored, and onCreateView shows it
        // later.
        if(mAppConnectionStatusValue != null)
        {
            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    mAppConnectionStatusValue.setText(state);
                    // Only the exact string "Connected" is drawn in black; any other value, such
                    // as "Disconnected", is drawn in red.
                    if(state.equals("Connected"))
                    {
                        mAppConnectionStatusValue.setTextColor(Color.BLACK);
                        mAppConnectionStatusValue.setText(state);
                    }
                    else
                    {
                        mAppConnectionStatusValue.setTextColor(Color.RED);
                        mAppConnectionStatusValue.setText(state);
                    }
                }
            };
            // TextView changes must happen on the UI thread, and the caller's thread is not known.
            getActivity().runOnUiThread(run);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_devices_list, container, false);
        mAppConnectionStatusValue = (TextView)view.findViewById(R.id.conn_status_value);
        // Replays a state that arrived before the status view existed.
        if(mMqttConnectionState != null)
            setMqttConnectionState(mMqttConnectionState);
        // Set the adapter
        mListView = (AbsListView)view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);

        // Set up the refresh listener
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Makes sure a freshly built view does not show a spinner.
        mSwipeRefreshLayout.setRefreshing(false);

        updateTitle();

        return view;
    }

    @Override
    public void onRefresh()
    {
        // A new adapter reads the manager's current list, so devices added since onCreate appear.
        mAdapter = new DevicesAdapter(getActivity(), DeviceManager.getInstance(mContext).getDevicesListForClass(BleWifiBridgeDevice.class));
        mListView.setAdapter(mAdapter);

        // The reload above finishes synchronously, so the spinner can stop at once.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void updateTitle()
    {
        // With 3 devices the title becomes "BLE-WiFi Bridges (3)", and a null or empty list gives
        // "(0)".
        String deviceCountString = "0";
        if(mDevicesList != null && mDevicesList.size()> 0)
        {
            deviceCountString = ""+mDevicesList.size();
        }

        MainActivity act = (MainActivity)getActivity();
        act.setMainTitle("BLE-WiFi Bridges (" + deviceCountString + ")");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show)
    {
        // TODO: implement
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // onAttach runs before onCreate, so the context may not have been set yet.
        if(mContext == null)
          mContext = getActivity().getApplicationContext();

        // Registering here as well covers a fragment that is re-attached without a new onCreate.
        DeviceManager.getInstance(mContext).setDevicesFragment(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The identity check stops an old instance that is detaching from unregistering a newer
        // one that has already registered.
        if(DeviceManager.getInstance(mContext).getDevicesFragment() == this)
            DeviceManager.getInstance(mContext).setDevicesFragment(null);
       }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mListener != null)
        {
            // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(DummyContent.ITEMS.get(position).id);
        }
    }

    /**
     * Sets the text of the list's empty view, if that view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText)
    {
        // The empty view is only present if one was set on the list.
        View emptyView = mListView.getEmptyView();

        if(emptyView instanceof TextView)
        {
            ((TextView)emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the activity
     * and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener
    {
        public void onFragmentInteraction(String id);
    }

    /**
     * Adapts a device list to rows and renders each row through a cached view holder.
     */
    public class DevicesAdapter extends BaseAdapter
    {
        public List<BleWifiBridgeDevice> mDeviceList;
        Activity mActivity;

        public DevicesAdapter(Activity activity, List<BleWifiBridgeDevice> list)
        {
            mActivity = activity;
            mDeviceList = list;
        }

        @Override
        public int getCount()
        {
            // A null list shows no rows rather than throwing.
            return mDeviceList == null ? 0 : mDeviceList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null for a null list or a position past the end. loadData ignores null.
            return (mDeviceList == null || position >= mDeviceList.size()) ? null : mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;

            // A row is inflated and its holder is built only once; a recycled convertView already
            // carries its holder as its tag.
            if(rowView == null)
            {
                // Inflating with a null parent means the row layout's own layout params are not
                // applied.
                rowView = mActivity.getLayoutInflater().inflate(R.layout.list_row_devices, null);

                DevicesViewHolder viewHolder = new DevicesViewHolder();
                viewHolder.bindViews(rowView);
                rowView.setTag(viewHolder);
            }

            DevicesViewHolder holder = (DevicesViewHolder)rowView.getTag();
            // Rebinds the reused holder to the device at this position, so one holder shows
            // different devices over time.
            holder.loadData(getItem(position));

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    DevicesViewHolder holder = (DevicesViewHolder)view.getTag();
                    if(holder != null)
                    {
                        BleWifiBridgeDevice device = holder.mDevice;
                    }
                }
            });

            return rowView;
        }

        /**
         * Caches a row's child views and the device the row currently shows.
         */
        public class DevicesViewHolder
        {
            View mRowView;
            /**
             * Replaced on every loadData, so it always names the device the row shows now.
             */
            BleWifiBridgeDevice mDevice;

            TextView deviceNameTextView;
            TextView deviceIdTextView;
            TextView signalStrengthTextView;
            TextView uptimeTextView;

            ImageView ledFGImageView;
            ToggleButton ledToggleButton;

            ImageView buttonPressedFGImageView;

            public void bindViews(View rowView)
            {
                deviceNameTextView = (TextView)rowView.findViewById(R.id.bridgeNameValue);
                deviceIdTextView = (TextView)rowView.findViewById(R.id.bridgeIdValueLabel);
                signalStrengthTextView = (TextView)rowView.findViewById(R.id.signalStrengthValue);
                uptimeTextView = (TextView)rowView.findViewById(R.id.uptimeTextView);

                ledFGImageView = (ImageView)rowView.findViewById(R.id.ledFG);
                ledToggleButton = (ToggleButton)rowView.findViewById(R.id.ledToggleButton);

                buttonPressedFGImageView = (ImageView)rowView.findViewById(R.id.buttonFG);

                // The listener is set once per holder and reads mDevice only when the toggle
                // changes, so it follows the row as it is recycled.
                ledToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The LED image tracks the toggle right away, before any command is sent.
                        if(isChecked)
                        {
                            ledFGImageView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            ledFGImageView.setVisibility(View.INVISIBLE);
                        }

                        // No command is sent before a device has been bound to the row, nor when
                        // the toggle only takes the device's own state, as loadData sets it.
                        if(mDevice != null && isChecked != mDevice.isLedOn())
                        {
                            mDevice.sendLedButtonPressedCommand(isChecked);
                        }
                    }
                });

                mRowView = rowView;
            }

            /**
             * A null argument leaves the row showing whatever it showed before.
             */
            public void loadData(Object obj)
            {
                if(obj != null)
                {
                    // mDevice is set before the toggle is changed below, so the toggle's listener
                    // already compares against the new device.
                    mDevice = (BleWifiBridgeDevice)obj;

                    if(deviceNameTextView != null)
                        deviceNameTextView.setText(mDevice.getName());

                    if(deviceIdTextView != null)
                        deviceIdTextView.setText(mDevice.getId());

                    if(signalStrengthTextView != null)
                    {
                        signalStrengthTextView.setText(mDevice.getRssiWithUnits());
                    }

                    if(uptimeTextView != null)
                    {
                        uptimeTextView.setText(mDevice.getUptimeWithUnits());
                    }

                    // Suppose a recycled row's toggle is off and the new device's LED is on:
                    // setChecked(true) fires the listener with isChecked true and isLedOn() true,
                    // so no command goes out.
                    if(mDevice.isLedOn())
                    {
                        ledFGImageView.setVisibility(View.VISIBLE);
                        ledToggleButton.setChecked(true);
                    }
                    else
                    {
                        ledFGImageView.setVisibility(View.INVISIBLE);
                        ledToggleButton.setChecked(false);
                    }

                    // The button indicator only mirrors the device state and has no control of its
                    // own.
                    if(mDevice.isButtonOnBleDevicePressed())
                    {
                        buttonPressedFGImageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        buttonPressedFGImageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

    }
}
