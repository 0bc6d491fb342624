/*
 * Shows a bundled local HTML page in a WebView and sets the main activity's title to "MQTT Info".
 * The title is set in onCreate, and the page is loaded each time the view is created.
 */
package net.norneto.ble_wifibridge;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MqttInfoFragment extends Fragment
{
    private WebView mWebView;
    private OnFragmentInteractionListener mListener;

    /**
     * Neither argument is stored; the fragment is created without an arguments bundle.
     */
    public static MqttInfoFragment newInstance(String param1, String param2)
    {
        MqttInfoFragment fragment = new MqttInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // updateTitle casts the host to MainActivity, so this fragment must live in a
        // MainActivity.
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mqtt_info, container, false);
        mWebView = (WebView)view.findViewById(R.id.mqtt_info_webview);
        // The page is loaded again whenever the view is rebuilt, because a new WebView starts
        // empty.
        setWebpage();

        return view;
    }

    private void setWebpage()
    {
        mWebView.loadUrl("file:///android_asset/mqtt_info.html");
        mWebView.setHorizontalScrollBarEnabled(false);
    }

    private void updateTitle()
    {
        MainActivity mainActivity = ((MainActivity)getActivity());
        mainActivity.setMainTitle("MQTT Info");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener on detach drops any reference to the old host activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the activity
     * and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(String id);
    }

}
