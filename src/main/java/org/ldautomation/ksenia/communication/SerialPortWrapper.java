/*
 * Holds one channel, either a serial port number or an IP address with a TCP port. It asks the
 * device on that channel for its model and firmware with a single identify frame built and read by
 * ProtocolHelper. The answer is kept in volatile fields, so a scan thread can fill them while the
 * event thread shows them through the table model.
 */
package org.ldautomation.ksenia.communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

import org.ldautomation.ksenia.serial.library.service.JSerialCommPortService;

/**
 * One channel to a device, over a serial port or over TCP, and what the device said it is.
 */
public class SerialPortWrapper {

    /**
     * The identify command; the device answers with its model and firmware, separated by a zero
     * byte.
     */
    static final int IDENTIFY = 16;
    private static final int TIMEOUT = 1500;

    private final int comPort;
    private volatile InetAddress ip;
    private volatile int port;
    private volatile String device;
    private volatile String firmware;

    public SerialPortWrapper(int comPort) {
        this.comPort = comPort;
    }

    public SerialPortWrapper(InetAddress ip, int port) {
        // -1 marks an Ethernet channel. getChannel and getPortName test ip instead, so comPort is
        // used only while ip is null.
        this.comPort = -1;
        this.ip = ip;
        this.port = port;
    }

    /**
     * Asks the device on this channel what it is; without a valid answer in time the wrapper is
     * left empty.
     */
    public void findLinkedDevice() {
        // Cleared first, so a failed query leaves the wrapper empty even if an earlier one
        // succeeded.
        device = null;
        firmware = null;
        byte[] request = ProtocolHelper.getDefault().buildPacket(IDENTIFY, new byte[0], null);
        byte[] answer = null;
        try {
            if (ip != null) {
                try (Socket socket = new Socket()) {
                    // The connect and each read wait at most TIMEOUT, 1500 ms; the socket is
                    // closed when the block is left.
                    socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    socket.getOutputStream().write(request);
                    answer = ProtocolHelper.getDefault().readPacket(socket.getInputStream(), IDENTIFY);
                }
            } else {
                SerialPort sp = JSerialCommPortService.findPort(comPort);
                // If no listed port has that number, or the port won't open, the wrapper is left
                // empty.
                if (sp == null || !sp.openPort()) {
                    return;
                }
                try {
                    sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, TIMEOUT, 0);
                    sp.getOutputStream().write(request);
                    InputStream in = sp.getInputStream();
                    answer = ProtocolHelper.getDefault().readPacket(in, IDENTIFY);
                } finally {
                    sp.closePort();
                }
            }
        } catch (IOException ex) {
            return;
        }
        if (answer != null) {
            // Splits at the first zero byte only. KS-100, zero, 1.4.2 gives device KS-100 and
            // firmware 1.4.2; an answer with no zero byte gives an empty firmware.
            String[] parts = new String(answer, StandardCharsets.US_ASCII).split("\0", 2);
            firmware = parts.length > 1 ? parts[1] : "";
            // device is written last, so once isEmpty() is false the firmware is already set.
            device = parts[0];
        }
    }

    public boolean isEmpty() {
        return device == null;
    }

    /**
     * The device's address on an Ethernet channel.
     */
    public InetAddress getLocalIP() {
        return ip;
    }

    public void setIPParams(InetAddress ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getChannel() {
        return ip == null ? "USB" : "Ethernet";
    }

    public String getPortName() {
        return ip == null ? "COM" + comPort : ip.getHostAddress() + ":" + port;
    }

    public String getDevice() {
        return device;
    }

    public String getFirmware() {
        return firmware;
    }
}
