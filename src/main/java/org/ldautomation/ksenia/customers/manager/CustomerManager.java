/*
 * Lets modules share the currently loaded device as a plain Object, and the volatile field makes a
 * new value visible across threads.
 */
package org.ldautomation.ksenia.customers.manager;

/**
 * Holds the device that another module has loaded, if any.
 */
public class CustomerManager {

    private static volatile Object loadedDevice;

    public static Object getLoadedDevice() {
        return loadedDevice;
    }

    public static void setLoadedDevice(Object device) {
        loadedDevice = device;
    }
}
