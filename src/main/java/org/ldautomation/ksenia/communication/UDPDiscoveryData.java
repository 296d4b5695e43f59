/*
 * Carries one discovery reply: the sender's address, its four version bytes, the TCP port it
 * advertised and its name. Only serverPort can change after construction.
 */
package org.ldautomation.ksenia.communication;

import java.net.InetAddress;

/**
 * What a device said in its reply to the discovery broadcast.
 */
public class UDPDiscoveryData {

    /**
     * The class has no equals or hashCode of its own, so a HashSet of these tells replies apart by
     * identity, and two replies from one device are two entries.
     */
    private final InetAddress ip;
    private final byte[] protocolVersion;
    private int serverPort;
    private final String name;

    /**
     * @param protocolVersion [0] major, [1] line, [2] bit 0 set for an encrypted link, [3] minor
     * @param name the device name, null when its protocol version sends none
     */
    public UDPDiscoveryData(InetAddress ip, byte[] protocolVersion, int serverPort, String name) {
        this.ip = ip;
        this.protocolVersion = protocolVersion;
        this.serverPort = serverPort;
        this.name = name;
    }

    public InetAddress getIP() {
        return ip;
    }

    public byte[] getProtocolVersion() {
        return protocolVersion;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isEncrypted() {
        // Reads bit 0 of version byte 2; an array shorter than three bytes throws
        // ArrayIndexOutOfBoundsException.
        return (protocolVersion[2] & 1) != 0;
    }
}
