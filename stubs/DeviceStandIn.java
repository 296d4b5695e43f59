/*
 * Stand-in for a device: a real device can't be had here. Plain JDK, no project code.
 * It answers the discovery frame (command 11) on UDP 61898 and identify frames (command 16)
 * on its TCP port, frame after frame until the connection closes; bad frames get no answer.
 * A device with an encrypted link on line 2 listens on TCP 61898 whatever port it advertises.
 *
 * java stubs/DeviceStandIn.java name=Alpha model=KS-100 firmware=1.4.2 version=1.1.0.7 port=3000 [bind=0.0.0.0]
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DeviceStandIn {

    static final int DISCOVERY = 11, IDENTIFY = 16, DISCOVERY_PORT = 61898;

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>(Map.of("name", "Device", "model", "Model",
                "firmware", "1.0", "version", "1.1.0.7", "port", "3000", "bind", "0.0.0.0"));
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            settings.put(kv[0], kv[1]);
        }
        String[] v = settings.get("version").split("\\.");
        byte[] version = new byte[4];
        for (int i = 0; i < 4; i++) {
            version[i] = (byte) Integer.parseInt(v[i]);
        }
        int advertised = Integer.parseInt(settings.get("port"));
        int tcpPort = ((version[2] & 1) != 0 && version[1] == 2) ? DISCOVERY_PORT : advertised;
        InetAddress bind = InetAddress.getByName(settings.get("bind"));
        byte[] identity = (settings.get("model") + "\0" + settings.get("firmware")).getBytes(StandardCharsets.US_ASCII);

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, tcpPort));
        Thread udp = new Thread(() -> answerDiscovery(bind, version, advertised, settings.get("model"), settings.get("name")));
        udp.setDaemon(true);
        udp.start();
        System.out.println("device stand-in " + settings + " on TCP " + tcpPort);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> answerIdentify(client, identity)).start();
        }
    }

    static void answerIdentify(Socket client, byte[] identity) {
        try (client; DataInputStream in = new DataInputStream(client.getInputStream())) {
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] frame = readFrame(in);
                if (frame != null && frame[1] == IDENTIFY) {
                    out.write(frame(IDENTIFY, identity));
                    out.flush();
                }
            }
        } catch (IOException closed) {
        }
    }

    static void answerDiscovery(InetAddress bind, byte[] version, int port, String model, String name) {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(bind, DISCOVERY_PORT))) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] request = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                if (!valid(request) || request[1] != DISCOVERY || request.length < 6) {
                    continue;
                }
                // Offsets in the whole reply frame: 4 structure, 12..15 version, 16..19 address,
                // 20..21 TCP port, 22..37 model, 38..70 name (only from version byte 3 = 7 on).
                byte[] data = new byte[(version[3] >= 7 ? 71 : 38) - 4];
                data[0] = request[4];
                System.arraycopy(version, 0, data, 8, 4);
                byte[] own = socket.getLocalAddress().getAddress();
                System.arraycopy(own, 0, data, 12, Math.min(4, own.length));
                data[16] = (byte) (port >> 8);
                data[17] = (byte) port;
                put(model, data, 18, 16);
                if (version[3] >= 7) {
                    put(name, data, 34, 33);
                }
                byte[] reply = frame(DISCOVERY, data);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static void put(String text, byte[] data, int offset, int length) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, data, offset, Math.min(bytes.length, length));
    }

    /** One whole frame from the stream, or null when its start byte or checksum is wrong. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        int length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        byte[] frame = new byte[length + 5];
        System.arraycopy(head, 0, frame, 0, 4);
        in.readFully(frame, 4, length + 1);
        return valid(frame) ? frame : null;
    }

    static boolean valid(byte[] frame) {
        return frame.length >= 5 && frame[0] == 0x02
                && ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) == frame.length - 5
                && frame[frame.length - 1] == sum(frame, frame.length - 1);
    }

    static byte[] frame(int command, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) command;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        return frame;
    }

    static byte sum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i];
        }
        return (byte) sum;
    }
}
