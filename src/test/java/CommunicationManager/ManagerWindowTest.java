/*
 * Drives the manager window's Scan and Simple buttons and checks the table rows they produce, read
 * back through rows(). TestDialogs answers the channel, port and address dialogs and collects the
 * messages shown. During a scan, the exchange log is captured from System.out. setUp builds a
 * fresh window on the event dispatch thread for each test.
 */
package CommunicationManager;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.ldautomation.ksenia.customers.manager.CustomerManager;
import org.ldautomation.ksenia.devices.general.Authenticable;
import org.netbeans.junit.NbTestCase;

/**
 * The manager window's Scan and Simple buttons against the device stand-ins of
 * stubs/devices-netns.sh: Alpha at 10.77.0.2:3000 (also on /dev/ttyUSB5), Beta at
 * 10.77.0.3:3001 (no name in its discovery reply), Gamma at 10.77.0.4 (encrypted link on line 2).
 */
public class ManagerWindowTest extends NbTestCase {

    private ManagerWindowTopComponent window;
    private JTable table;

    public ManagerWindowTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        EventQueue.invokeAndWait(() -> window = new ManagerWindowTopComponent());
        table = TestDialogs.find(window, JTable.class);
    }

    /**
     * Joins each row's four cells with spaces, reading on the event dispatch thread; the panel
     * tests use it too.
     */
    public static List<String> rows(JTable table) throws Exception {
        List<String> rows = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                rows.add(table.getValueAt(r, 0) + " " + table.getValueAt(r, 1) + " " + table.getValueAt(r, 2) + " " + table.getValueAt(r, 3));
            }
        });
        return rows;
    }

    private JButton button(String text) {
        for (java.awt.Component c : window.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                return (JButton) c;
            }
        }
        throw new AssertionError("no button " + text);
    }

    public void testScanListsEveryDeviceLogsTheExchangeAndClearsAuthentication() throws Exception {
        boolean[] authenticated = {true};
        // A loaded device that is Authenticable; the lambda records the last value it is given.
        CustomerManager.setLoadedDevice((Authenticable) value -> authenticated[0] = value);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(output, true));
        JButton scan = button("Scan");
        try {
            // Authentication must already be cleared when the click returns, before the scan
            // itself ends.
            EventQueue.invokeAndWait(scan::doClick);
            assertFalse(authenticated[0]);
            // Waits up to 5 s for the button to be disabled with its busy text, then up to 30 s
            // for the scan to end.
            for (int i = 0; i < 50 && scan.isEnabled(); i++) {
                Thread.sleep(100);
            }
            assertEquals("Scanning...", scan.getText());
            for (int i = 0; i < 300 && !scan.isEnabled(); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(scan.isEnabled());
        assertEquals("Scan", scan.getText());
        List<String> rows = rows(table);
        assertTrue(rows.toString(), rows.contains("USB COM5 KS-100 1.4.2"));
        assertTrue(rows.toString(), rows.contains("Ethernet 10.77.0.2:3000 KS-100 1.4.2"));
        assertTrue(rows.toString(), rows.contains("Ethernet 10.77.0.3:3001 KS-50 0.9.1"));
        // The encrypted device is expected on port 61898, the discovery port.
        assertTrue(rows.toString(), rows.contains("Ethernet 10.77.0.4:61898 KS-200 2.0.3"));
        String log = output.toString();
        // This is the discovery request: 02, command 0B (11), length 1, structure 21, and checksum
        // 2 + 11 + 1 + 33 = 47 = 2F.
        assertTrue(log, log.contains("02 0B 00 01 21 2F"));
        // This is the start of a reply: 0x43 = 67 data bytes, beginning with the echoed structure
        // 21.
        assertTrue(log, log.contains("02 0B 00 43 21 00"));
        // the frames sent and received, not the whole 1024-byte receive buffer
        assertTrue(log, log.split("(00 ){15}00").length < 10);
    }

    public void testSimpleUsbListsTheDeviceOnTheChosenPort() throws Exception {
        // The port list names the port COM 5 with a space, while the row's port name is COM5.
        TestDialogs.install("USB", "COM 5", null);
        button("Simple").doClick();
        assertEquals("[USB COM5 KS-100 1.4.2]", rows(table).toString());
    }

    public void testSimpleEthernetListsTheDeviceAndOffersTheAddressAgain() throws Exception {
        TestDialogs.install("Ethernet", null, "10.77.0.3:3001");
        button("Simple").doClick();
        assertEquals("[Ethernet 10.77.0.3:3001 KS-50 0.9.1]", rows(table).toString());
        TestDialogs.address = "10.77.0.3:3999";
        button("Simple").doClick();
        assertEquals("[]", rows(table).toString());
        // The message uses InetAddress.toString(), hence the leading slash; the failed search also
        // empties the table.
        assertEquals("[No device found on /10.77.0.3:3999]", TestDialogs.messages.toString());
        // The second dialog opened with the first address entered.
        assertEquals("10.77.0.3:3001", TestDialogs.offered.get(1));
        TestDialogs.install("Ethernet", null, "no-such-host.invalid:3000");
        button("Simple").doClick();
        assertEquals("[Unknown host]", TestDialogs.messages.toString());
        assertEquals("[10.77.0.3:3999]", TestDialogs.offered.toString());
    }

    public void testReplyWithBadChecksumCountsAsNoDevice() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[5]);
                    // The data is K, zero, 1, and its true checksum is 2 + 16 + 3 + 75 + 49 = 145
                    // = 0x91, not 0x5C. The sleep keeps the socket open while the client reads the
                    // reply.
                    s.getOutputStream().write(new byte[]{2, 16, 0, 3, 'K', 0, '1', 0x5C});
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
            });
            peer.start();
            TestDialogs.install("Ethernet", null, "127.0.0.1:" + server.getLocalPort());
            // doClick runs on the test thread and rows are read right after it, so the Simple
            // action is expected to finish before doClick returns.
            button("Simple").doClick();
            peer.join();
        }
        assertEquals("[]", rows(table).toString());
        assertEquals(1, TestDialogs.messages.size());
    }
}
