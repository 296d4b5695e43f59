package CommunicationManager.SimplePanel;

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
 * A panel containing just a couple of buttons to configure the communication channel.
 * 
 */
public class ChannelChoicePanel extends javax.swing.JPanel{
    /**
     * Owned by the caller; both buttons replace its rows with the devices just found.
     */
    private SerialTableModel passedModel;
    public ChannelChoicePanel(SerialTableModel model) {
        this.passedModel=model;
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        btnUsb = new javax.swing.JButton();
        btnEthernet = new javax.swing.JButton();

        org.openide.awt.Mnemonics.setLocalizedText(btnUsb, org.openide.util.NbBundle.getMessage(ChannelChoicePanel.class, "ChannelChoicePanel.jButton1.text")); // NOI18N
        btnUsb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUsbActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(btnEthernet, org.openide.util.NbBundle.getMessage(ChannelChoicePanel.class, "ChannelChoicePanel.jButton2.text")); // NOI18N
        btnEthernet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEthernetActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(btnUsb, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(btnEthernet, javax.swing.GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(btnUsb)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnEthernet))
        );
    }// </editor-fold>

    /**
     * Opens the serial port chooser. Only on OK are all three connection maps cleared and the
     * chosen port probed; Cancel leaves the maps and the table as they were.
     */
    private void btnUsbActionPerformed(java.awt.event.ActionEvent evt) {
        ComSelectionPanel usb = new ComSelectionPanel();
        // The scan runs on a background worker, so the dialog opens at once and the list fills
        // while it is shown.
        usb.getPorts();
        //open the dialog on usb choice
        NotifyDescriptor nd = new NotifyDescriptor(
                usb, 
                NbBundle.getMessage(SimpleCommunicationPanel.class, "USB_Choice"), 
                NotifyDescriptor.OK_CANCEL_OPTION, 
                NotifyDescriptor.QUESTION_MESSAGE, null, null);
        //if the user press ok
        if(DialogDisplayer.getDefault().notify(nd)==NotifyDescriptor.OK_OPTION){
           //clear the maps
           ConnectedSerialDevices.getIPMap().clear();
           ConnectedSerialDevices.getPointToPointMap().clear();
           ConnectedSerialDevices.getSerialMap().clear();
           //take the string returned by the panel as the selected serial
            String serial=usb.getSelectedPort();
            //if its really a serial
            if (serial.startsWith("COM ")) {
                //take the index
                int idx = Integer.parseInt(serial.substring(4));
                //create a new serial port wrapper
                SerialPortWrapper spw = new SerialPortWrapper(idx);
                //make it to find linked devices
                spw.findLinkedDevice();
                //if the device is not empty put it inside the map
                if(!spw.isEmpty()){
                    // The number after the fourth character is the index, e.g. "COM 3" gives idx 3
                    // and map key "COM3"; the message below keeps the space.
                    ConnectedSerialDevices.getSerialMap().put("COM"+idx, spw);
                } else{
                //no device, send an error message
                    nd = new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice","COM "+idx));
                    DialogDisplayer.getDefault().notify(nd);
                }
            }  
            //refresh the live table                 
            passedModel.getData().clear();
            //update the model
            passedModel.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
            // Also reached for any other selected text, so the table shows the cleared maps.
            passedModel.fireTableDataChanged();
       }
    }

    /**
     * Opens the Ethernet chooser; on OK the entered address and port are probed. Reading them also
     * stores them as defaults for the next dialog.
     */
    private void btnEthernetActionPerformed(java.awt.event.ActionEvent evt) {
        EthernetSelectionPanel eth = new EthernetSelectionPanel();
        NotifyDescriptor nd = new NotifyDescriptor(
                eth, 
                NbBundle.getMessage(SimpleCommunicationPanel.class, "Ethernet_Choice"), 
                NotifyDescriptor.OK_CANCEL_OPTION, 
                NotifyDescriptor.QUESTION_MESSAGE, null, null);
        //if the user press ok
        if(DialogDisplayer.getDefault().notify(nd)==NotifyDescriptor.OK_OPTION){
           //clear the maps
           ConnectedSerialDevices.getIPMap().clear();
           ConnectedSerialDevices.getPointToPointMap().clear();
           ConnectedSerialDevices.getSerialMap().clear();
           //take ip and port
            String ip=eth.getIP();
            int port=eth.getPort();
            InetAddress add=null;
            try {
                // The local host address is a fallback only: it stays in add if resolving the
                // entered text fails below.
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
            SerialPortWrapper spw=new SerialPortWrapper(add,port);
            //find linked objects
            spw.findLinkedDevice();
            //if the device is not empty put it inside the map
            if(!spw.isEmpty()){
                ConnectedSerialDevices.getIPMap().put(add.toString(), spw);
            } else{
            //no device, send an error message
                nd = new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice",add.toString()+":"+port));
                DialogDisplayer.getDefault().notify(nd);
            }
        //refresh the live table                 
        passedModel.getData().clear();
        //update the model
        passedModel.getData().addAll(ConnectedSerialDevices.getIPMap().values());
        // As in the USB path, the table is refreshed even when nothing was found, leaving it
        // empty.
        passedModel.fireTableDataChanged();
        }  
    }
    // Variables declaration - do not modify
    private javax.swing.JButton btnUsb;
    private javax.swing.JButton btnEthernet;
    // End of variables declaration
}
