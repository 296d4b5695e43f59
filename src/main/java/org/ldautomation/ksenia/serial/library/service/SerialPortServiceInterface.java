package org.ldautomation.ksenia.serial.library.service;

import java.util.HashSet;

/**
 * A serial-port service, looked up in the default Lookup.
 */
public interface SerialPortServiceInterface {

    /**
     * True for a service on a native driver; the NativeRS232 preference chooses between them.
     */
    boolean isNative();

    /**
     * The numbers of the serial ports the system lists now.
     */
    HashSet<Integer> getAvailableSerialPorts();
}
