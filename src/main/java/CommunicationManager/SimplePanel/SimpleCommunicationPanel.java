package CommunicationManager.SimplePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Radio-button form of the channel choice: selecting USB or Ethernet opens the matching dialog,
 * and on OK the devices found replace the table rows. ChannelChoicePanel runs the same flow from
 * plain buttons.
 */
public class SimpleCommunicationPanel extends javax.swing.JPanel implements ActionListener {

    /**
     * Owned here; after a USB choice its rows mirror the serial map, after an Ethernet choice the
     * IP map.
     */
    private SerialTableModel model = new SerialTableModel();

    public SimpleCommunicationPanel() {
        initComponents();
        // Replaces the generated placeholder table model; JTable rebuilds its columns from this
        // one.
        tabSerials.setModel(model);
        // Registered after initComponents; rbUSB also carries a generated listener, which does
        // nothing.
        rbUSB.addActionListener(this);
        rbEthernet.addActionListener(this);
    }

    /**
     * Clears the channel choice, the three connection maps filled by the dialogs and the table.
     */
    public void resetPanel() {
        buttonGroup1.clearSelection();
        ConnectedSerialDevices.getIPMap().clear();
        ConnectedSerialDevices.getPointToPointMap().clear();
        ConnectedSerialDevices.getSerialMap().clear();
        model.getData().clear();
        model.fireTableDataChanged();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        rbUSB = new javax.swing.JRadioButton();
        rbEthernet = new javax.swing.JRadioButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        tabSerials = new javax.swing.JTable();

        buttonGroup1.add(rbUSB);
        rbUSB.setText(org.openide.util.NbBundle.getMessage(SimpleCommunicationPanel.class, "SimpleCommunicationPanel.rbUSB.text")); // NOI18N
        rbUSB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbUSBActionPerformed(evt);
            }
        });

        buttonGroup1.add(rbEthernet);
        rbEthernet.setText(org.openide.util.NbBundle.getMessage(SimpleCommunicationPanel.class, "SimpleCommunicationPanel.rbEthernet.text")); // NOI18N

        tabSerials.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(tabSerials);
        if (tabSerials.getColumnModel().getColumnCount() > 0) {
            tabSerials.getColumnModel().getColumn(0).setHeaderValue(org.openide.util.NbBundle.getMessage(SimpleCommunicationPanel.class, "SimpleCommunicationPanel.tabSerials.columnModel.title0")); // NOI18N
            tabSerials.getColumnModel().getColumn(1).setHeaderValue(org.openide.util.NbBundle.getMessage(SimpleCommunicationPanel.class, "SimpleCommunicationPanel.tabSerials.columnModel.title1")); // NOI18N
            tabSerials.getColumnModel().getColumn(2).setHeaderValue(org.openide.util.NbBundle.getMessage(SimpleCommunicationPanel.class, "SimpleCommunicationPanel.tabSerials.columnModel.title2")); // NOI18N
            tabSerials.getColumnModel().getColumn(3).setHeaderValue(org.openide.util.NbBundle.getMessage(SimpleCommunicationPanel.class, "SimpleCommunicationPanel.tabSerials.columnModel.title3")); // NOI18N
        }

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbUSB, javax.swing.GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rbEthernet, javax.swing.GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbUSB)
                    .addComponent(rbEthernet))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 47, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Empty generated handler; the work for both buttons is in actionPerformed.
     */
    private void rbUSBActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * The isSelected checks skip events from a button that is not selected; clicking the selected
     * button again reopens its dialog. On Cancel the maps and table stay as they were.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        //Check which action has been made
        //COM PORT
        if (e.getSource().equals(rbUSB) && rbUSB.isSelected()) {
            ComSelectionPanel usb = new ComSelectionPanel();
            // The scan runs in the background, so the list fills while the dialog is open.
            usb.getPorts();
            //open the dialog on usb choice
            NotifyDescriptor nd = new NotifyDescriptor(
                    usb,
                    NbBundle.getMessage(SimpleCommunicationPanel.class, "USB_Choice"),
                    NotifyDescriptor.OK_CANCEL_OPTION,
                    NotifyDescriptor.QUESTION_MESSAGE, null, null);
            //if the user press ok
            if (DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.OK_OPTION) {
                //clear the maps
                ConnectedSerialDevices.getIPMap().clear();
                ConnectedSerialDevices.getPointToPointMap().clear();
                ConnectedSerialDevices.getSerialMap().clear();
                //take the string returned by the panel as the selected serial
                String serial = usb.getSelectedPort();
                //if its really a serial
                if (serial.startsWith("COM ")) {
                    //take the index
                    int idx = Integer.parseInt(serial.substring(4));
                    //create a new serial port wrapper
                    SerialPortWrapper spw = new SerialPortWrapper(idx);
                    //make it to find linked devices
                    spw.findLinkedDevice();
                    //if the device is not empty put it inside the map
                    if (!spw.isEmpty()) {
                        // "COM 3" gives idx 3 and key "COM3", without the space kept in the
                        // message below.
                        ConnectedSerialDevices.getSerialMap().put("COM" + idx, spw);
                    } else {
                        //no device, send an error message
                        nd = new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice", "COM " + idx));
                        DialogDisplayer.getDefault().notify(nd);
                    }
                }
                //refresh the live table                 
                model.getData().clear();
                //update the model
                model.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                // Also reached for other text, such as the no-port entry, so the table shows the
                // cleared maps.
                model.fireTableDataChanged();
            }
        }
        //ETHERNET
        if (e.getSource().equals(rbEthernet) && rbEthernet.isSelected()) {
            EthernetSelectionPanel eth = new EthernetSelectionPanel();
            //open the dialog on ethernet choice
            NotifyDescriptor nd = new NotifyDescriptor(
                    eth,
                    NbBundle.getMessage(SimpleCommunicationPanel.class, "Ethernet_Choice"),
                    NotifyDescriptor.OK_CANCEL_OPTION,
                    NotifyDescriptor.QUESTION_MESSAGE, null, null);
            //if the user press ok
            if (DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.OK_OPTION) {
                //clear the maps
                ConnectedSerialDevices.getIPMap().clear();
                ConnectedSerialDevices.getPointToPointMap().clear();
                ConnectedSerialDevices.getSerialMap().clear();
                //take ip and port
                String ip = eth.getIP();
                // Reading IP and port also saves them as the defaults for the next dialog.
                int port = eth.getPort();
                InetAddress add = null;
                try {
                    // Fallback: the local host stays in add if resolving the entered text fails
                    // below.
                    add = InetAddress.getLocalHost();
                } catch (UnknownHostException ex) {
                    Exceptions.printStackTrace(ex);
                }
                try {
                    // A host name is resolved through DNS; a dotted address is taken as given.
                    add = Inet4Address.getByName(ip);
                } catch (UnknownHostException ex) {
                    Exceptions.printStackTrace(ex);
                }
                //create a serial port wrapper for the device
                SerialPortWrapper spw = new SerialPortWrapper(add, port);
                //find linked objects
                spw.findLinkedDevice();
                //if the device is not empty put it inside the map
                if (!spw.isEmpty()) {
                    ConnectedSerialDevices.getIPMap().put(add.toString(), spw);
                } else {
                    //no device, send an error message
                    nd = new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice", add.toString() + ":" + port));
                    DialogDisplayer.getDefault().notify(nd);
                }
                //refresh the live table                 
                model.getData().clear();
                //update the model
                model.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                // Refreshed even when nothing was found, which leaves the table empty.
                model.fireTableDataChanged();
            }

        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JRadioButton rbEthernet;
    private javax.swing.JRadioButton rbUSB;
    private javax.swing.JTable tabSerials;
    // End of variables declaration//GEN-END:variables
}
