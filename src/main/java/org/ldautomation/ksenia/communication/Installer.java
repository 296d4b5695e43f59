/*
 * Shares the latest discovery result across the process. setCurrentIPs replaces the whole set, and
 * the volatile field makes the new set visible to other threads.
 */
package org.ldautomation.ksenia.communication;

import java.util.HashSet;

/**
 * Holds the devices that answered the last discovery broadcast.
 */
public class Installer {

    private static volatile HashSet<UDPDiscoveryData> currentIPs = new HashSet<>();

    public static HashSet<UDPDiscoveryData> getCurrentIPs() {
        return currentIPs;
    }

    public static void setCurrentIPs(HashSet<UDPDiscoveryData> ips) {
        currentIPs = ips;
    }
}
