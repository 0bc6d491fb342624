/*
 * Shows an add-device form with an id field and a name field inside MainActivity, and pressing
 * submit only asks the activity to show its not-yet-implemented toast. The title is set to "Add
 * Device" from both onCreate and onCreateView. A listener is captured in onAttach when the host
 * activity implements the nested interface and cleared in onDetach, and onButtonPressed forwards a
 * URI string through it.
 */
package net.norneto.ble_wifibridge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.norneto.ble_wifibridge.models.BleWifiBridgeDevice;

public class DeviceCreateFragment extends Fragment
{

    /**
     * Set only in onAttach when the host implements the interface, so it stays null for any other
     * host.
     */
    private OnFragmentInteractionListener mListener;
    private EditText mDeviceIdEditText;
    private EditText mDeviceNameEditText;
    private BleWifiBridgeDevice mDevice;
    public String mFailureMessage;
    /**
     * Application context, which outlives the activity; it stays null if no activity is available
     * in onCreate.
     */
    private Context mContext;

    /**
     * Neither argument is stored; the fragment is created without an arguments bundle.
     */
    public static DeviceCreateFragment newInstance(String param1, String param2)
    {
        DeviceCreateFragment fragment = new DeviceCreateFragment();
        return fragment;
    }

    public void setDevice(BleWifiBridgeDevice device)
    {
        mDevice = device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if(activity != null)
          mContext  = activity.getApplicationContext();
        // updateTitle casts the host to MainActivity, so this fragment must live in a
        // MainActivity.
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =  inflater.inflate(R.layout.fragment_device_add, container, false);
        mDeviceIdEditText = (EditText)view.findViewById(R.id.device_id_editText);
        mDeviceNameEditText = (EditText)view.findViewById(R.id.device_name_editText);


        Button submitButton = (Button)view.findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).displayNotYetImplementedToast();
            }
        });



        // Setting the title again here restores it whenever the view is rebuilt, for example on
        // returning from the back stack.
        updateTitle();

        return view;
    }

    private void updateTitle()
    {
        ((MainActivity)getActivity()).setMainTitle("Add Device");
    }

    private void sendDeviceCreateRequest()
    {
        BleWifiBridgeDevice deviceWithNewValues = new BleWifiBridgeDevice();
        // Trimming and lower-casing make an entry of " AbC " become "abc".
        String deviceId = mDeviceIdEditText.getText().toString().trim().toLowerCase();
        if(deviceId.length() > 0)
        {

        }

        String deviceName = mDeviceNameEditText.getText().toString().trim();
        // A name of only spaces trims to length 0 and leaves the new device's name unset.
        if(deviceName.length() > 0)
        {
            deviceWithNewValues.setDeviceName(deviceName);
        }
    }



    public void onButtonPressed(Uri uri)
    {
        // Without a registered listener the press is dropped silently.
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri.toString());
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The instanceof check leaves the listener null instead of throwing ClassCastException for
        // a host that does not implement it.
        if(activity instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener)activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the reference keeps the detached fragment from holding on to the old activity.
        mListener = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show)
    {
        // TODO: Implement
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener
    {
        public void onFragmentInteraction(String id);
    }

}
