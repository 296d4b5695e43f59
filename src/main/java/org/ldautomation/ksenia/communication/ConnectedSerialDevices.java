/*
 * Keeps three process-wide maps of discovered channels, one each for serial, Ethernet and
 * point-to-point devices. The maps are handed out as they are, so callers add, remove and clear
 * entries directly. Being ConcurrentHashMaps, they reject null keys and null values.
 */
package org.ldautomation.ksenia.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices found so far, by channel. The scan threads write these maps while the event
 * dispatch thread reads them, so they are concurrent maps.
 */
public class ConnectedSerialDevices {

    private static final Map<String, SerialPortWrapper> serialMap = new ConcurrentHashMap<>();
    private static final Map<String, SerialPortWrapper> ipMap = new ConcurrentHashMap<>();
    private static final Map<String, SerialPortWrapper> pointToPointMap = new ConcurrentHashMap<>();

    /**
     * Serial devices, keyed "COM" plus the port number.
     */
    public static Map<String, SerialPortWrapper> getSerialMap() {
        return serialMap;
    }

    /**
     * Ethernet devices, keyed by InetAddress.toString().
     */
    public static Map<String, SerialPortWrapper> getIPMap() {
        return ipMap;
    }

    public static Map<String, SerialPortWrapper> getPointToPointMap() {
        return pointToPointMap;
    }
}
