/*
 * Holds the app's two server URL strings as shared static constants.
 */
package net.norneto.ble_wifibridge;

/**
 * Defines app-wide constants.
 */
public final class Constants
{
    // Server URLs.
    public static final String SILICON_ENGINES_URL = "http://www.vendor-site.example";
    public static final String IOTAG_URL = "http://www.partner-group.example/";
}
