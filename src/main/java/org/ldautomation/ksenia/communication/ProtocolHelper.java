/*
 * Encodes and decodes the device's framed protocol and prints bytes as hex to an output window.
 * buildPacket and readPacket share one checksum helper, so a frame built here passes readPacket's
 * check. readPacket reads the four-byte header first to learn how much more to read. Callers use
 * the single instance from getDefault.
 */
package org.ldautomation.ksenia.communication;

import java.io.IOException;
import java.io.InputStream;

import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;

/**
 * Builds and reads the frames of the device protocol: 0x02, command, data length (two bytes,
 * big-endian), data, checksum (the sum of all earlier bytes, mod 256).
 */
public class ProtocolHelper {

    private static final ProtocolHelper DEFAULT = new ProtocolHelper();
    private static volatile boolean one_shot_message;

    public static ProtocolHelper getDefault() {
        return DEFAULT;
    }

    /**
     * The data of a discovery frame: the number of the structure the devices are to send.
     */
    public byte[] buildDiscoveryHeader(int structure) {
        return new byte[]{(byte) structure};
    }

    /**
     * @param options not used by the frames of this module; its callers pass null
     */
    public byte[] buildPacket(int command, byte[] data, Object options) {
        // Puts five bytes of framing around the data, and the length field keeps only the low 16
        // bits of data.length. Example: IDENTIFY with no data gives 02 10 00 00 12, since 2 + 16 =
        // 18.
        byte[] packet = new byte[data.length + 5];
        packet[0] = 0x02;
        packet[1] = (byte) command;
        packet[2] = (byte) (data.length >> 8);
        packet[3] = (byte) data.length;
        System.arraycopy(data, 0, packet, 4, data.length);
        packet[packet.length - 1] = checksum(packet, packet.length - 1);
        return packet;
    }

    /**
     * Reads one frame and returns its data, or null when the frame is not a valid one of the given
     * command.
     */
    public byte[] readPacket(InputStream in, int command) throws IOException {
        byte[] packet = new byte[4];
        readFully(in, packet, 0, 4);
        int length = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        byte[] whole = new byte[length + 5];
        System.arraycopy(packet, 0, whole, 0, 4);
        // Reads the data and the checksum byte. The whole frame is consumed even when it proves
        // invalid, so the stream stays aligned on the next frame.
        readFully(in, whole, 4, length + 1);
        if (whole[0] != 0x02 || whole[1] != (byte) command || whole[whole.length - 1] != checksum(whole, whole.length - 1)) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(whole, 4, data, 0, length);
        return data;
    }

    private static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            // read may return fewer bytes than asked, hence the loop. A closed stream throws here,
            // and a socket read timeout arrives as SocketTimeoutException, which is an
            // IOException.
            int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new IOException("Connection closed");
            }
            offset += read;
            length -= read;
        }
    }

    private static byte checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            // Each byte is masked to 0..255 and the cast keeps the sum mod 256: 02 0B 00 01 21
            // sums to 47, giving checksum 2F.
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * Writes the caption, if any, then the bytes in hexadecimal, sixteen a line.
     */
    public static void WriteToOutput(InputOutput io, byte[] bytes, String caption) {
        OutputWriter out = io.getOut();
        if (caption != null && !caption.isEmpty()) {
            out.println(caption);
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Formatter prints a negative byte unsigned, so 0xFF shows as FF. A line ends after
            // every sixteenth byte and after the last one, and an empty array prints only the
            // caption.
            line.append(String.format("%02X ", bytes[i]));
            if (i % 16 == 15 || i == bytes.length - 1) {
                out.println(line.toString().trim());
                line.setLength(0);
            }
        }
    }

    public static void setOne_shot_message(boolean oneShot) {
        one_shot_message = oneShot;
    }
}
