/*
 * Lists the serial ports available on this machine in a combo box and hands back the chosen entry
 * as text. getPorts installs an empty model and starts a SwingWorker. The background part picks a
 * serial port service by the NativeRS232 preference and publishes a loading label, then one "COM
 * n" entry per port. process adds these to the shared model on the event thread, and done removes
 * the label and adds a no-port entry when nothing is left. Callers call getPorts before showing
 * the panel and read getSelectedPort after the dialog closes.
 */
package CommunicationManager.SimplePanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingWorker;

import org.ldautomation.ksenia.communication.OPCommunicationPanel;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.ldautomation.ksenia.serial.library.service.SerialPortServiceInterface;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * A panel to choose the com port
 */
public class ComSelectionPanel extends javax.swing.JPanel {

    /**
     * True from getPorts until done runs, so it marks the time the worker is still filling the
     * list.
     */
    boolean loadingList;
    /**
     * Model shared by the combo box and the worker; only process and done change it, both on the
     * event thread.
     */
    DefaultComboBoxModel m;

    public ComSelectionPanel() {
        initComponents();
    }

    /**
     * Returns at once and the list fills asynchronously, so a dialog shown right after may at
     * first hold only the loading label.
     */
    public void getPorts() {
        loadingList = true;
        m = new DefaultComboBoxModel();
        cbPort.setModel(m);

        SwingWorker<DefaultComboBoxModel, String> worker = new SwingWorker<DefaultComboBoxModel, String>() {

            // Read once so that done removes the same text that was published.
            private final String loadingText = NbBundle.getMessage(OPCommunicationPanel.class, "LBL_LoadingSerials");

            @Override
            protected DefaultComboBoxModel doInBackground() throws Exception {
                publish(loadingText);
                Thread.sleep(100);
                SerialPortServiceInterface spsi = null;
                Collection<? extends SerialPortServiceInterface> services = Lookup.getDefault().lookupAll(SerialPortServiceInterface.class);
                // The default false picks a non-native service unless the preference was set; the
                // first service in lookup order whose isNative matches wins.
                boolean useNative = NbPreferences.forModule(ProtocolHelper.class).getBoolean("NativeRS232", false);
                for (SerialPortServiceInterface sp : services) {
                    if (sp.isNative() == useNative) {
                        spsi = sp;
                        break;
                    }
                }

                HashSet<Integer> h = spsi.getAvailableSerialPorts();

                ArrayList<String> list = new ArrayList();
                Iterator it = h.iterator();
                while (it.hasNext()) {
                    // Port number 3 becomes "COM 3"; callers strip the four-character prefix with
                    // substring(4) to get 3 back, so this format must stay in step with them.
                    list.add("COM " + it.next());
                }
                // All ports go out in one publish call, so process may receive them in the same
                // chunk list as the loading label.
                publish(list.toArray(new String[0]));
                Thread.sleep(50);
                return m;
            }

            @Override
            protected void process(List<String> chunks) {

                Iterator it = chunks.iterator();
                while (it.hasNext()) {
                    m.addElement(it.next());
                }
            }

            @Override
            protected void done() {
                loadingList = false;
                // On the event thread, after every published chunk, so the loading text is in.
                m.removeElement(loadingText);
                if (m.getSize() == 0) {
                    // Also reached when the scan threw, since no ports were published then.
                    m.addElement(NbBundle.getMessage(OPCommunicationPanel.class, "LBL_NoSerialPort"));
                }
                // Adds nothing, since m is already filled, but rethrows a background failure
                // wrapped in ExecutionException so that it gets printed.
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Exceptions.printStackTrace(ex);
                }
                super.done();
            }
        };
        worker.execute();
    }

    public String getSelectedPort() {
        // Returns whatever text is selected, including the loading or no-port label, so callers
        // must check for the "COM " prefix.
        return cbPort.getSelectedItem().toString();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        cbPort = new javax.swing.JComboBox<>();

        jLabel1.setText(org.openide.util.NbBundle.getMessage(ComSelectionPanel.class, "ComSelectionPanel.jLabel1.text")); // NOI18N

        // Placeholder items, replaced by the model that getPorts installs.
        cbPort.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(cbPort, javax.swing.GroupLayout.Alignment.LEADING, 0, 167, Short.MAX_VALUE)
                    .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>

    // Variables declaration - do not modify
    private javax.swing.JComboBox cbPort;
    private javax.swing.JLabel jLabel1;
    // End of variables declaration
}
