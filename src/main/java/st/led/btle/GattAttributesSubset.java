/*
 * Holds the UUID strings this package works with and a table of readable names for some of them.
 * The table is filled once in the static initializer and read through lookup. lookup matches the
 * exact string, so case matters: the control UUIDs are registered in lower case, and the mesh
 * UUIDs are not registered at all.
 */
package st.led.btle;

import java.util.HashMap;

public class GattAttributesSubset {
    /**
     * Keys are UUID strings exactly as written below; values are display names.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    /**
     * These fields are not final, but assigning one later does not change the keys already placed
     * in the table.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String MESH_SERVICE = "283C1F30-43C3-11E4-916C-0800200C9A66";
    public static String STMESH_CHARACTERISTIC1 = "283C1F31-43C3-11E4-916C-0800200C9A66";
    public static String STMESH_CHARACTERISTIC2 = "283C1F32-43C3-11E4-916C-0800200C9A66";
    public static String CONTROL_SERVICE = "03366e80-cf3a-11e1-9ab4-0002a5d5c51b";
    public static String DONGLE_SERVICE = "d973f2e0-b19e-11e2-9e96-0800200c9a66";
    public static String STDONGLE_TX_CHARACTERISTIC = "d973f2e1-b19e-11e2-9e96-0800200c9a66";
    public static String STDONGLE_RX_CHARACTERISTIC = "d973f2e2-b19e-11e2-9e96-0800200c9a66";
    public static String STATUS_CHARACTERISTIC = "d973f2e3-b19e-11e2-9e96-0800200c9a66";
    public static String BATTERY_CHARACTERISTIC = "350a1b80-cf4b-11e1-ac36-0002a5d5c51b";
    public static String CONTROL_CHARACTERISTIC = "360a1b80-cf4b-11e1-ac36-0002a5d5c51b";

    static {
        // Services.
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Attribute profile");
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic access profile");
        attributes.put(CONTROL_SERVICE, "Control Service");
        attributes.put(DONGLE_SERVICE, "Dongle Service");

        // Characteristics.
        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device name (bluenrg)");
        attributes.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        attributes.put("00002a02-0000-1000-8000-00805f9b34fb", "Reserved");
        attributes.put("00002a03-0000-1000-8000-00805f9b34fb", "Reserved");
        attributes.put("00002a04-0000-1000-8000-00805f9b34fb", "Reserved");
        attributes.put("00002a05-0000-1000-8000-00805f9b34fb", "Reserved");

        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
        attributes.put(STDONGLE_TX_CHARACTERISTIC, "Transmit data");
        attributes.put(STDONGLE_RX_CHARACTERISTIC, "Receive data");
        attributes.put(STATUS_CHARACTERISTIC, "Device status");
        attributes.put(BATTERY_CHARACTERISTIC, "Battery");
        attributes.put(CONTROL_CHARACTERISTIC, "Control");

    }
    // Returns the known name for a UUID, or defaultName if it is unknown.
    public static String lookup(String uuid, String defaultName) {
        // Example: looking up the upper-case form of CONTROL_SERVICE finds no key and returns
        // defaultName, because HashMap compares the strings exactly.
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
