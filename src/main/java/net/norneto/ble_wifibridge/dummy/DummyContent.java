/*
 * Keeps one static list shared across the app; it starts empty, and each item holds only a string
 * id.
 */
package net.norneto.ble_wifibridge.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder items for the list's item clicks. Nothing adds to it yet.
 */
public class DummyContent
{
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    public static class DummyItem
    {
        public String id;
    }
}
