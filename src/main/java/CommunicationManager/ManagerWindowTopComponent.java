/*
 * Shows a window with a table of communication devices, which the user can fill either by a full
 * scan or by probing one chosen COM port or one network address and port. The table is backed by
 * one SerialTableModel, which is passed to the DevicePoller started by the scan button. The simple
 * path clears the static maps of ConnectedSerialDevices, probes one endpoint, and then copies a
 * map's values into the model. A single static instance lets other code refresh the table through
 * fireDataChangedOnDeviceTable. A listener resizes columns to their content while the window is
 * open, and once opened the window refuses to close until setForceClose(true) is called.
 */
package CommunicationManager;

import CommunicationManager.SimplePanel.ComSelectionPanel;
import CommunicationManager.SimplePanel.EthernetSelectionPanel;
import CommunicationManager.SimplePanel.SimpleCommunicationPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.ldautomation.ksenia.customers.manager.CustomerManager;
import org.ldautomation.ksenia.devices.general.Authenticable;
import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Registers the window with the NetBeans window system: explorer mode, not opened at startup,
 * opened from the Window menu, and always persisted, with writeProperties and readProperties used
 * for the stored settings.
 */
@ConvertAsProperties(dtd = "-//CommunicationManager//ManagerWindow//EN", autostore = false)
@TopComponent.Description(
        preferredID = "ManagerWindowTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
@TopComponent.Registration(mode = "explorer", openAtStartup = false, position = 100)
@ActionID(category = "Window", id = "CommunicationManager.ManagerWindowTopComponent")
@ActionReference(path = "Menu/Window", position = 100)
@TopComponent.OpenActionRegistration(displayName = "#CTL_ManagerWindowAction", preferredID = "ManagerWindowTopComponent")
public final class ManagerWindowTopComponent extends TopComponent {

    /**
     * Set either by getDefault or by readProperties, and null until one of them runs;
     * fireDataChangedOnDeviceTable does nothing while it is null.
     */
    private static ManagerWindowTopComponent instance;
    
    private static final String PREFERRED_ID = "ManagerWindowTopComponent";
    /**
     * Shared by the table, the DevicePoller and both simple-dialog handlers, which replace its
     * data list and then fire a change so the table redraws.
     */
    private SerialTableModel model = new SerialTableModel();
    public static volatile int PointToPointCounter = 0;
    /**
     * Starts true so a window that was never opened can close; componentOpened sets it to false.
     */
    private boolean internalCanClose = true;
    /**
     * The same listener object is added in componentOpened and removed in componentClosed, so it
     * must be kept here for the removal to find it.
     */
    private TableModelListener tml = null;
    // GUI data members
    private JButton btnScan;
    private JButton btnSimple;
    private JScrollPane jScrollPane2;
    private JTable tabDevices;
    
    public ManagerWindowTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(ManagerWindowTopComponent.class, "CTL_ManagerWindowTopComponent"));
        setToolTipText(NbBundle.getMessage(ManagerWindowTopComponent.class, "HINT_ManagerWindowTopComponent"));
        // These texts replace the ones initComponents set from other bundle keys, because the
        // later call wins.
        btnScan.setText(NbBundle.getMessage(ManagerWindowTopComponent.class, "DetectedDevicesTopComponent.btnStart.text"));
        btnSimple.setText(NbBundle.getMessage(ManagerWindowTopComponent.class, "CPT_Simple"));
        // Replaces the 4x4 placeholder model built in initComponents; the listener in
        // componentOpened is attached to whatever model is set here.
        tabDevices.setModel(model);
        tabDevices.setDefaultRenderer(Object.class, new ChannelRenderer());
        
        // Resize the columns to their content whenever the table data changes
        tml = new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                ManagerWindowTopComponent.this.resizeColumnWidth(tabDevices);
            }
        };
        
        // With this mode the preferred widths from resizeColumnWidth act as proportions, and the
        // columns are stretched or shrunk to fill the viewport width.
        tabDevices.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
    
    /**
     * Static so code without a reference to the window can request a redraw after changing device
     * data.
     */
    public static void fireDataChangedOnDeviceTable() {
        if (instance != null) {
            instance.model.fireTableDataChanged();
        }
    }
    
    /**
     * For each column, takes the widest preferred width among the rendered cells, with a floor of
     * 50 pixels. For example, cells 30, 80 and 65 wide give 80, while a column with no rows, or
     * with all cells under 50, gets 50. Header widths are not measured.
     */
    private void resizeColumnWidth(JTable table) {
        final TableColumnModel columnModel = table.getColumnModel();
        for (int column = 0; column < table.getColumnCount(); column++) {
            int width = 50; // Min width
            for (int row = 0; row < table.getRowCount(); row++) {
                TableCellRenderer renderer = table.getCellRenderer(row, column);
                Component comp = table.prepareRenderer(renderer, row, column);
                width = Math.max(comp.getPreferredSize().width, width);
            }
            columnModel.getColumn(column).setPreferredWidth(width);
        }
    }
    
    /**
     * Passing true lets the window close; componentOpened resets the flag to false on every
     * opening.
     */
    public void setForceClose(boolean force) {
        internalCanClose = force;
    }
    
    @Override
    public boolean canClose() {
        return internalCanClose;
    }
    
    /**
     * Builds the widgets and layout; the placeholder model and titles set here are replaced in the
     * constructor.
     */
    private void initComponents() {

        jScrollPane2 = new JScrollPane();
        tabDevices = new JTable();
        btnScan = new JButton();
        btnSimple = new JButton();

        tabDevices.setModel(new DefaultTableModel(
                        new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        )
        );
        jScrollPane2.setViewportView(tabDevices);

        // Keeps the current style bits, adds bold, and raises the size by one point.
        btnScan.setFont(btnScan.getFont().deriveFont(btnScan.getFont().getStyle() | Font.BOLD, btnScan.getFont().getSize() + 1));
        org.openide.awt.Mnemonics.setLocalizedText(btnScan, NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.btnScan.text")); // NOI18N
        btnScan.setFocusPainted(false);
        // Not focusable, so clicking a button does not take focus away from the table.
        btnScan.setFocusable(false);
        btnScan.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnScanActionPerformed(evt);
            }
        });

        btnSimple.setFont(btnSimple.getFont().deriveFont(btnSimple.getFont().getStyle() | Font.BOLD, btnSimple.getFont().getSize() + 1));
        org.openide.awt.Mnemonics.setLocalizedText(btnSimple, NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.btnSimple.text")); // NOI18N
        btnSimple.setFocusPainted(false);
        btnSimple.setFocusable(false);
        btnSimple.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSimpleActionPerformed(evt);
            }
        });

        // Places the two buttons side by side in a row, sharing the width, with a fixed height of
        // 48; the scroll pane fills the space below.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(btnScan, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSimple, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnScan, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnSimple, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE))
                );
    }
    
    /**
     * If the loaded device is Authenticable, clears its authentication before polling starts. The
     * poller receives the model to fill and the scan button.
     */
    private void btnScanActionPerformed(ActionEvent evt) {
        if (CustomerManager.getLoadedDevice() != null &&
                CustomerManager.getLoadedDevice() instanceof Authenticable) {
            ((Authenticable) CustomerManager.getLoadedDevice()).setAuthentication(false);
        }
        DevicePoller dp = new DevicePoller(model, btnScan);
        dp.start();
    }
    
    /**
     * Opens a modal dialog whose only options are the USB and Ethernet buttons. Each button opens
     * its own OK/Cancel selection dialog and probes a single endpoint.
     */
    private void btnSimpleActionPerformed(ActionEvent evt) {
        JButton btnUsb = new JButton("USB");
        btnUsb.setFont(btnUsb.getFont().deriveFont(btnUsb.getFont().getStyle() | Font.BOLD, btnUsb.getFont().getSize() + 1));
        btnUsb.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ComSelectionPanel usb = new ComSelectionPanel();
                usb.getPorts();
                NotifyDescriptor nd =
                        new NotifyDescriptor(
                        usb,
                        NbBundle.getMessage(SimpleCommunicationPanel.class, "USB_Choice"),
                        NotifyDescriptor.OK_CANCEL_OPTION,
                        NotifyDescriptor.QUESTION_MESSAGE,
                        null,
                        null);
                // All three maps are cleared before probing, so the table shows only the result of
                // this probe.
                if (DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.OK_OPTION) {
                    ConnectedSerialDevices.getIPMap().clear();
                    ConnectedSerialDevices.getPointToPointMap().clear();
                    ConnectedSerialDevices.getSerialMap().clear();
                    // The selected text must be "COM " followed by digits; any other text skips
                    // probing, and the table then shows the emptied map.
                    String serial = usb.getSelectedPort();
                    // The selected text must be "COM " followed by digits. For example, "COM 3"
                    // gives idx 3 and the map key "COM3". Any other text is not probed, and the
                    // table shows the cleared maps.
                    if (serial.startsWith("COM ")) {
                        int idx = Integer.parseInt(serial.substring(4));
                        
                        SerialPortWrapper spw = new SerialPortWrapper(idx);
                        spw.findLinkedDevice();
                        // Only a wrapper that found a linked device is stored. Otherwise the user
                        // is told which port, for example "COM 3", had no device.
                        if (!spw.isEmpty()) {
                            ConnectedSerialDevices.getSerialMap().put("COM" + idx, spw);
                        } else {
                            nd = new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice", "COM " + idx));
                            DialogDisplayer.getDefault().notify(nd);
                        }
                        
                    }
                    // Replaces the model rows with the serial map values, which is empty when
                    // nothing was found, then fires so both the table and the resize listener
                    // update.
                    model.getData().clear();
                    model.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                    model.fireTableDataChanged();
                }
            }
        });
        JButton btnEthernet = new JButton("Ethernet");
        btnEthernet.setFont(btnEthernet.getFont().deriveFont(btnEthernet.getFont().getStyle() | Font.BOLD, btnEthernet.getFont().getSize() + 1));
        btnEthernet.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                EthernetSelectionPanel eth = new EthernetSelectionPanel();
                NotifyDescriptor nd =
                        new NotifyDescriptor(
                        eth,
                        NbBundle.getMessage(SimpleCommunicationPanel.class,
                        "Ethernet_Choice"),
                        NotifyDescriptor.OK_CANCEL_OPTION,
                        NotifyDescriptor.QUESTION_MESSAGE,
                        null, null);
                if (DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.OK_OPTION) {
                    ConnectedSerialDevices.getIPMap().clear();
                    ConnectedSerialDevices.getPointToPointMap().clear();
                    ConnectedSerialDevices.getSerialMap().clear();
                    // The port is read before the address is resolved; both come from the panel
                    // after OK.
                    String ip = eth.getIP();
                    int port = eth.getPort();
                    InetAddress add;
                    try {
                        // Accepts a host name or a literal address. On failure the maps are
                        // already cleared, but the model is left unchanged before returning.
                        add = Inet4Address.getByName(ip);
                    } catch (UnknownHostException ex) {
                        DialogDisplayer.getDefault().notify(
                                new NotifyDescriptor.Message(NbBundle.getMessage(ManagerWindowTopComponent.class, "UnknownHost")));
                        return;
                    }
                    
                    SerialPortWrapper spw = new SerialPortWrapper(add, port);
                    spw.findLinkedDevice();
                    if (!spw.isEmpty()) {
                        ConnectedSerialDevices.getIPMap().put(add.toString(), spw);
                    } else {
                        nd = new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice", add.toString() + ":" + port));
                        DialogDisplayer.getDefault().notify(nd);
                    }
                    
                    model.getData().clear();
                    // Only IP map values are shown, so any serial entries from an earlier USB
                    // probe disappear from the table.
                    model.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                    
                    model.fireTableDataChanged();
                    
                }
            }
        });
        // Modal and blocks until closed; the two custom buttons replace the standard options, and
        // the message and title come from the bundle.
        DialogDisplayer.getDefault().notify(new DialogDescriptor(NbBundle.getMessage(ManagerWindowTopComponent.class, "MSG_SimpleCommMessage"), NbBundle.getMessage(ManagerWindowTopComponent.class, "CPT_Simple"),
                true, new Object[]{btnUsb, btnEthernet}, null,
                DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null));
    }
    
    /**
     * Gets default instance, creating it if needed.
     * To obtain the instance registered in the window system, use {@link #findInstance}.
     */
    public static synchronized ManagerWindowTopComponent getDefault() {
        // Creates the instance lazily; the method is synchronized so concurrent callers cannot
        // create two.
        if (instance == null) {
            instance = new ManagerWindowTopComponent();
        }
        return instance;
    }
    
    /**
     * Obtain the ManagerWindowTopComponent instance from the window system,
     * falling back to {@link #getDefault}.
     */
    public static synchronized ManagerWindowTopComponent findInstance() {
        // Looks up the window registered under the preferred ID and falls back to getDefault when
        // it is missing or of another type, logging a warning in both cases.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(ManagerWindowTopComponent.class.getName()).warning(
                    "Cannot find ManagerWindowTopComponent component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof ManagerWindowTopComponent) {
            return (ManagerWindowTopComponent) win;
        }
        Logger.getLogger(ManagerWindowTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }
    
    @Override
    public int getPersistenceType() {
        // Matches the persistence type declared in the registration annotation.
        return TopComponent.PERSISTENCE_ALWAYS;
    }
    
    @Override
    public void componentOpened() {
        // From now on canClose returns false until setForceClose(true) is called.
        internalCanClose = false;
        // Added on every opening and removed on every closing, so reopening does not register the
        // listener twice.
        tabDevices.getModel().addTableModelListener(tml);
    }
    
    @Override
    protected void componentClosed() {
        // Stops column resizing while the window is hidden.
        tabDevices.getModel().removeTableModelListener(tml);
    }
    
    void writeProperties(java.util.Properties p) {
        // Only a version marker is stored; no table data or window state is persisted.
        p.setProperty("version", "1.0");
    }
    
    Object readProperties(java.util.Properties p) {
        // Adopts this deserialized object as the singleton if none exists yet; otherwise the
        // existing instance reads the properties and is returned in place of this one.
        if (instance == null) {
            instance = this;
        }
        instance.readPropertiesImpl(p);
        return instance;
    }
    
    private void readPropertiesImpl(java.util.Properties p) {
        // The version is read but not used, so stored properties have no effect on the window.
        p.getProperty("version");
    }
    
    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }
}
