/*
 * Lists and finds serial ports through jSerialComm, numbering each port by the digits that end its
 * system name. The lookup registration makes it available as a SerialPortServiceInterface.
 */
package org.ldautomation.ksenia.serial.library.service;

import java.util.HashSet;

import com.fazecast.jSerialComm.SerialPort;

import org.openide.util.lookup.ServiceProvider;

/**
 * The serial-port service on jSerialComm. A port's number is the number that ends its system
 * name: COM3 and ttyUSB3 are both port 3.
 */
@ServiceProvider(service = SerialPortServiceInterface.class)
public class JSerialCommPortService implements SerialPortServiceInterface {

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public HashSet<Integer> getAvailableSerialPorts() {
        HashSet<Integer> ports = new HashSet<>();
        for (SerialPort sp : SerialPort.getCommPorts()) {
            int number = portNumber(sp);
            // A port with no trailing digits is skipped, and ports sharing a number collapse into
            // one entry.
            if (number >= 0) {
                ports.add(number);
            }
        }
        return ports;
    }

    /**
     * The listed port with the given number, or null.
     */
    public static SerialPort findPort(int number) {
        // When numbers repeat, the first port in jSerialComm's listing order wins.
        for (SerialPort sp : SerialPort.getCommPorts()) {
            if (portNumber(sp) == number) {
                return sp;
            }
        }
        return null;
    }

    private static int portNumber(SerialPort sp) {
        String name = sp.getSystemPortName();
        int start = name.length();
        // Walks back over the trailing digits: ttyUSB12 gives 12 and ttyS gives -1. A digit run
        // beyond int range makes parseInt throw.
        while (start > 0 && Character.isDigit(name.charAt(start - 1))) {
            start--;
        }
        return start == name.length() ? -1 : Integer.parseInt(name.substring(start));
    }
}
