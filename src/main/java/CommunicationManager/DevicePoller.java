/*
 * Scans for devices over serial ports and over UDP broadcast in two parallel threads, then refills
 * a shared table model from the point-to-point, serial and IP device maps. run disables the
 * triggering button and saves its caption on the event thread, then starts both scans. Each scan
 * fires a property change to one shared synchronized listener, which restores the caption and
 * re-enables the button once two reports have arrived. Each scan rebuilds the table on the event
 * thread from all three maps, so the scan that finishes last sets the final view. The device maps
 * and the current-IP set belong to other classes; this code clears and refills them.
 */
package CommunicationManager;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;
import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.ldautomation.ksenia.communication.UDPDiscoveryData;
import org.ldautomation.ksenia.serial.library.service.SerialPortServiceInterface;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;

public class DevicePoller extends Thread {

    /**
     * Set by the ethernet scan to the size of the point-to-point map when that scan starts. It is
     * public and volatile so other threads can read the latest value.
     */
    public static volatile int PointToPointCounter = 0;
    
    /**
     * Table model that both scans clear and refill on the event thread.
     */
    private SerialTableModel tab = null;
    private final JButton sender;
    /**
     * Button caption saved before scanning and restored by the listener; it is also passed to
     * WriteToOutput while the ethernet scan logs.
     */
    private String prevCaption = "";
    private static final String SerialCommunication = NbBundle.getMessage(ProtocolHelper.class, "ProtocolHelper.SerialCommunication");
    /**
     * Output tab named by the localized serial-communication string, fetched once when the class
     * loads and shared by every poller.
     */
    private static final InputOutput io = IOProvider.getDefault().getIO(SerialCommunication, false);

    /**
     * Counts finished scans; the button is restored once it reaches 2. Both scan threads report
     * through the synchronized listener below, so no increment is lost.
     */
    private int taskCounter = 0;
    /**
     * Rebuilt on every call to run, each with its own PropertyChangeSupport.
     */
    private Runnable serialRunner, ethernetRunner;
    /**
     * Property name that both runners fire and the listener counts.
     */
    private static final String PROP_BUBBLE_UP = "Bubble";
    // Restores the button once both the serial and the ethernet scans have reported back
    private final PropertyChangeListener innerListener = new PropertyChangeListener() {
        @Override
        public synchronized void propertyChange(PropertyChangeEvent evt) {
            if (PROP_BUBBLE_UP.equals(evt.getPropertyName())) {
                taskCounter++;
            }
            // Each runner fires from 0 to 1; because the two values differ, PropertyChangeSupport
            // always delivers the event. The counter is reset to 0 in run before the threads
            // start.
            if (taskCounter >= 2) {

                // Swing components must be changed on the event thread, and this listener runs on
                // a scan thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        sender.setText(prevCaption);
                        sender.setEnabled(true);
                    }
                });
            }
        }
    };
    
    /**
     * Only stores the model and the button; nothing is scanned until the thread is started.
     */
    public DevicePoller(SerialTableModel theModel, JButton theSender) {
        tab = theModel;
        sender = theSender;
    }

    @Override
    public void run() {
        serialRunner = new Runnable() {

            private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

            @Override
            public void run() {
                // The shared listener is attached for the duration of this scan and removed right
                // after the completion event is fired.
                pcs.addPropertyChangeListener(innerListener);

                try {
                    // Thread.interrupted clears the flag; here it is only logged, and the scan
                    // continues.
                    if (Thread.interrupted()) {
                        System.out.println("INTERRUPTING PLUG&PLAY THREAD");
                    }

                    SerialPortServiceInterface spsi = null;

                    Collection<? extends SerialPortServiceInterface> services = Lookup.getDefault().lookupAll(SerialPortServiceInterface.class);
                    // The NativeRS232 preference defaults to false when it has never been set.
                    boolean useNative = NbPreferences.forModule(ProtocolHelper.class).getBoolean("NativeRS232", false);
                    // The last service whose native flag matches the preference wins; if none
                    // matches, spsi stays null, the exception is reported below and the scan
                    // still reports done.
                    for (SerialPortServiceInterface sp : services) {

                        if (sp.isNative() == useNative) {
                            spsi = sp;
                        }
                    }

                    ConnectedSerialDevices.getSerialMap().clear();
                    HashSet<Integer> ports = spsi.getAvailableSerialPorts();
                    
                    ConnectedSerialDevices.getSerialMap().clear();
                    // Map keys are "COM" plus the port number, so port 3 becomes "COM3". A new
                    // wrapper is kept only if its search found a linked device.
                    for (Integer cpi : ports) {
                        
                        if (ConnectedSerialDevices.getSerialMap().get("COM" + cpi) != null) {
                            ConnectedSerialDevices.getSerialMap().get("COM" + cpi).findLinkedDevice();
                        } else {
                            SerialPortWrapper spw = new SerialPortWrapper(cpi);
                            spw.findLinkedDevice();
                            if (!spw.isEmpty()) {
                                ConnectedSerialDevices.getSerialMap().put("COM" + cpi, spw);
                            }
                        }
                    }
                    
                    // The table is rebuilt in a fixed order: point-to-point devices, then serial
                    // devices, then IP devices.
                    SwingUtilities.invokeLater(new Runnable() {
                     @Override
                     public void run() {
                           if (!EventQueue.isDispatchThread()) {
                               System.out.println("ATTENZIONE!!!");
                           }
                          
                           tab.getData().clear();
                           tab.getData().addAll(ConnectedSerialDevices.getPointToPointMap().values());
                           tab.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                           tab.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                         
                           
                           tab.fireTableDataChanged();
                       }
                     });
                    
                } catch (Exception e) {
                    // Any failure is only reported, and execution continues to the completion
                    // event below, so the listener still reaches its count of two.
                    Exceptions.printStackTrace(e);
                }

                pcs.firePropertyChange(PROP_BUBBLE_UP, 0, 1);
                pcs.removePropertyChangeListener(innerListener);
            }
        };

        ethernetRunner = new Runnable() {

            private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

            @Override
            public void run() {
                pcs.addPropertyChangeListener(innerListener);
                                
                PointToPointCounter = ConnectedSerialDevices.getPointToPointMap().size();
                DatagramSocket dsocket = null;
                // The discovery header is built from this fixed value; because it is never -1, the
                // broadcast branch below always runs.
                int discoveryStruct = 33;
                try {
                        // Used as both the local bind port and the broadcast destination. It is
                        // also the port forced onto encrypted devices whose version byte 1 equals
                        // 2.
                        int port = 61898;
                        final byte[] buffer = new byte[1024];
                        
                        // A single packet over the 1024-byte buffer is reused for every receive on
                        // every interface.
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        
                        // The current-IP set is replaced with an empty set so this scan collects
                        // only fresh replies.
                        org.ldautomation.ksenia.communication.Installer.setCurrentIPs(new HashSet<>());
                        if (discoveryStruct != -1) {

                            byte[] data = ProtocolHelper.getDefault().buildDiscoveryHeader(discoveryStruct);
                            data = ProtocolHelper.getDefault().buildPacket(11, data, null);
                            io.getOut().println("*** BROADCAST TO DEVICE ***");
                            ProtocolHelper.WriteToOutput(io, data, prevCaption);

                            try {

                                // Loopback interfaces are skipped, as are addresses without a
                                // broadcast address (IPv6 addresses have none), so each usable
                                // IPv4 address gets its own broadcast.
                                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                while (interfaces.hasMoreElements()) {
                                    NetworkInterface networkInterface = interfaces.nextElement();
                                    if (networkInterface.isLoopback()) {
                                        continue;
                                    }
                                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                                        dsocket = null;
                                        try {
                                            InetAddress broadcast = interfaceAddress.getBroadcast();

                                            if (broadcast == null) {
                                                continue;
                                            }
                                            // One socket per interface address, bound to the fixed
                                            // port; the finally block closes it before the next
                                            // address is tried.
                                            dsocket = new DatagramSocket(port, interfaceAddress.getAddress());
                                            // The 5000 ms timeout applies to each receive. The
                                            // loop therefore keeps listening until 5 seconds pass
                                            // with no reply; then SocketTimeoutException, an
                                            // IOException, exits through the outer catch.
                                            dsocket.setSoTimeout(5000);

                                            DatagramPacket sendPacket = new DatagramPacket(data, data.length, broadcast, port);
                                            try {
                                                // A failed send is only logged; the socket still
                                                // waits for replies.
                                                dsocket.send(sendPacket);
                                            } catch (IOException ioex) {
                                                System.out.println(ioex.getLocalizedMessage());

                                            }
                                            // Collect replies until the receive timeout ends the loop
                                            try {
                                                while (true) {

                                                    dsocket.receive(packet);
                                                    try {

                                                        byte[] response;

                                                        response = new byte[packet.getLength()];
                                                        System.arraycopy(packet.getData(), 0, response, 0, response.length);
                                                        // Restores the full length before the reply is
                                                        // parsed, so a short reply that throws below does not
                                                        // leave its own length set for the next receive.
                                                        packet.setLength(buffer.length);
                                                        // The server port is read big-endian from bytes 20
                                                        // and 21; for example, 0xF1, 0xCA gives 241*256 +
                                                        // 202 = 61898. A reply shorter than 22 bytes throws
                                                        // here and is dropped by the empty catch.
                                                        int serverPort = ((response[20] & 0xFF) * 256) + (response[21] & 0xFF);
                                                        InetSocketAddress isa = (InetSocketAddress) packet.getSocketAddress();
                                                        InetAddress add = isa.getAddress();
                                                        UDPDiscoveryData discoveryData;
                                                        // Bytes 12 to 15 hold the protocol version; index 3
                                                        // is the one compared below.
                                                        byte[] protocolVersion = Arrays.copyOfRange(response, 12, 16);
                                                        io.getOut().println(String.format("*** BROADCAST FROM DEVICE: %s ***", add.toString()));
                                                        ProtocolHelper.WriteToOutput(IOProvider.getDefault().getIO(NbBundle.getMessage(ProtocolHelper.class, "ProtocolHelper.SerialCommunication"), false), response, prevCaption);
                                                        if (protocolVersion[3] >= 7) { // replies from these protocol versions carry an extra string at bytes 38..70

                                                            // The 33 bytes are decoded with the platform default
                                                            // charset and trimmed.
                                                            discoveryData = new UDPDiscoveryData(add, protocolVersion, serverPort, new String(ArrayUtils.subarray(response, 38, 71)).trim());
                                                        } else {
                                                            discoveryData = new UDPDiscoveryData(add, protocolVersion, serverPort, null);
                                                        }
                                                        org.ldautomation.ksenia.communication.Installer.getCurrentIPs().add(discoveryData);
                                                        
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            } catch (IOException ex) {
                                            }

                                        } finally {
                                            if (null != dsocket) {
                                                dsocket.close();
                                            }
                                        }
                                    }
                                }

                            } catch (SocketException e) {
                                System.out.println(e);
                            }
                        }
                } catch (Exception ex) {
                   ex.printStackTrace();
                }
                // Every discovered address is now probed. The IP map is cleared first, so within
                // this loop an existing wrapper can only come from an earlier entry with the same
                // IP string.
                HashSet<UDPDiscoveryData> ips = org.ldautomation.ksenia.communication.Installer.getCurrentIPs();
                ConnectedSerialDevices.getIPMap().clear();
                ProtocolHelper.setOne_shot_message(true);
                for (UDPDiscoveryData udd : ips) {

                    SerialPortWrapper spw = ConnectedSerialDevices.getIPMap().get(udd.getIP().toString());
                    if (spw != null) {
                        spw.findLinkedDevice();
                        // For an encrypted device whose version byte 1 is 2, both the discovery
                        // data and the wrapper are switched to port 61898.
                        if (udd.isEncrypted() && (udd.getProtocolVersion()[1] == 2)) {
                            udd.setServerPort(61898);
                            spw.setIPParams(spw.getLocalIP(), 61898);
                        }
                    } else {
                        spw = new SerialPortWrapper(udd.getIP(), (udd.isEncrypted() && (udd.getProtocolVersion()[1] == 2)) ? 61898 : udd.getServerPort());
                        spw.findLinkedDevice();
                        if (!spw.isEmpty()) {
                            if (udd.isEncrypted() && (udd.getProtocolVersion()[1] == 2)) {
                                udd.setServerPort(61898);
                                spw.setIPParams(spw.getLocalIP(), 61898);
                            }
                            ConnectedSerialDevices.getIPMap().put(udd.getIP().toString(), spw);
                        }
                    }
                }

                ProtocolHelper.setOne_shot_message(true);
                // Same table rebuild as in the serial scan, so the table reflects whichever scan
                // finished last.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                     public void run() {
                           if (!EventQueue.isDispatchThread()) {
                               System.out.println("ATTENZIONE!!!");
                           }
                          
                           tab.getData().clear();
                           tab.getData().addAll(ConnectedSerialDevices.getPointToPointMap().values());
                           tab.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                           tab.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                           
                           tab.fireTableDataChanged();
                       }
                     });
               
                // The completion event is fired after the broadcast work, whose exceptions are
                // caught above.
                pcs.firePropertyChange(PROP_BUBBLE_UP, 0, 1);
                pcs.removePropertyChangeListener(innerListener);
            }
        };

        Thread t1 = new Thread(this.serialRunner);
        Thread t2 = new Thread(this.ethernetRunner);

        // The caption is saved later on the event thread, so the button is disabled shortly after
        // the threads start rather than strictly before.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                prevCaption = sender.getText();
                sender.setText(NbBundle.getMessage(DevicePoller.class, "PAP_SCANNING"));
                sender.setEnabled(false);
            }
        });
        // Resetting the counter before starting the threads makes the listener wait for two
        // reports from this run.
        taskCounter = 0;
        t1.start();
        t2.start();
    }
}
