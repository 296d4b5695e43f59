/*
 * Edits an IP address as text and a port number from 1 to 65535, both prefilled from module
 * preferences. Each getter writes the current field value back to the same preferences before
 * returning it. The next panel built therefore opens with the last values read. The shown callers
 * read getIP and then getPort only after the dialog is confirmed, so edits made in a cancelled
 * dialog are not stored.
 */
package CommunicationManager.SimplePanel;

import org.openide.util.NbPreferences;

/**
 * A panel to configure ethernet parameters
 */
public class EthernetSelectionPanel extends javax.swing.JPanel {

    /**
     * Preference keys under this class's module node; the constructor reads them and the getters
     * write them.
     */
    public static final String PROP_STORED_IP="StoredIP";
    public static final String PROP_STORED_PORT="StoredPort";
    
    public EthernetSelectionPanel() {
        initComponents();
        // Must run after initComponents, which creates eIP and fills it from the bundle; the
        // stored value replaces that text, and with nothing stored the field ends up empty.
        eIP.setText(NbPreferences.forModule(EthernetSelectionPanel.class).get(PROP_STORED_IP, ""));
        // With no stored port the spinner shows 1024, the same value its model starts from.
        sPort.setValue(NbPreferences.forModule(EthernetSelectionPanel.class).getInt(PROP_STORED_PORT, 1024));
    }
    
    /**
     * Saves the raw text, untrimmed and unchecked, even when the caller later fails to resolve it.
     */
    public String getIP(){
        //store the IP into the preference file
        NbPreferences.forModule(EthernetSelectionPanel.class).put(PROP_STORED_IP, eIP.getText());
        return eIP.getText();
    }
    /**
     * Storing the port is a side effect of calling this, as with getIP.
     */
    public int getPort(){
        //store the port into the preference file
        NbPreferences.forModule(EthernetSelectionPanel.class).putInt(PROP_STORED_PORT, (int) sPort.getValue());
        // The cast unboxes the Integer the number model holds; for example, a spinner at 502
        // returns 502.
        return (int) sPort.getValue();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        eIP = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        sPort = new javax.swing.JSpinner();
        jLabel3 = new javax.swing.JLabel();

        jLabel1.setText(org.openide.util.NbBundle.getMessage(EthernetSelectionPanel.class, "EthernetSelectionPanel.jLabel1.text")); // NOI18N

        eIP.setText(org.openide.util.NbBundle.getMessage(EthernetSelectionPanel.class, "EthernetSelectionPanel.eIP.text")); // NOI18N

        // Bold, 2 points larger than the default font, for the label placed between the IP column
        // and the port column.
        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | java.awt.Font.BOLD, jLabel2.getFont().getSize()+2));
        jLabel2.setText(org.openide.util.NbBundle.getMessage(EthernetSelectionPanel.class, "EthernetSelectionPanel.jLabel2.text")); // NOI18N

        // Starts at 1024 with bounds 1 to 65535 and step 1; the constructor then sets the stored
        // port.
        sPort.setModel(new javax.swing.SpinnerNumberModel(1024, 1, 65535, 1));

        jLabel3.setText(org.openide.util.NbBundle.getMessage(EthernetSelectionPanel.class, "EthernetSelectionPanel.jLabel3.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Left to right: the IP label over the IP field, in a column that takes extra width, then
        // jLabel2, then the port label over the spinner.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(eIP, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE)
                    .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                    .addComponent(sPort))
                .addContainerGap())
        );
        // Two rows, each aligned on the baseline: the two caption labels first, then the IP field,
        // jLabel2 and the spinner.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(eIP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(sPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField eIP;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JSpinner sPort;
    // End of variables declaration//GEN-END:variables
}
