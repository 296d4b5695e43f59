/*
 * Checks the panels other modules embed: SimpleCommunicationPanel, ComSelectionPanel and
 * ChannelChoicePanel. Each is driven by TestDialogs answering its dialogs, and the rows are read
 * back through ManagerWindowTest.rows.
 */
package CommunicationManager.SimplePanel;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

import CommunicationManager.ManagerWindowTest;
import CommunicationManager.TestDialogs;

import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.netbeans.junit.NbTestCase;

/**
 * The controls other modules embed, against the device stand-ins of stubs/devices-netns.sh.
 */
public class PanelsTest extends NbTestCase {

    public PanelsTest(String name) {
        super(name);
    }

    private static AbstractButton button(java.awt.Container panel, String text) {
        for (Component c : panel.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no button " + text);
    }

    public void testSimpleCommunicationPanelListsTheEthernetDeviceAndResets() throws Exception {
        // A null channel matches no option, so only the address dialog is answered.
        TestDialogs.install(null, null, "10.77.0.2:3000");
        SimpleCommunicationPanel panel = new SimpleCommunicationPanel();
        AbstractButton ethernet = button(panel, "Ethernet");
        ethernet.doClick();
        assertEquals("[Ethernet 10.77.0.2:3000 KS-100 1.4.2]", ManagerWindowTest.rows(TestDialogs.find(panel, JTable.class)).toString());
        // resetPanel must deselect the Ethernet button and empty the shared IP map that the search
        // filled.
        panel.resetPanel();
        assertFalse(ethernet.isSelected());
        assertTrue(ConnectedSerialDevices.getIPMap().isEmpty());
    }

    public void testPortListEndsWithoutTheLoadingTextWhenTheEventThreadIsBusy() throws Exception {
        ComSelectionPanel panel = new ComSelectionPanel();
        // the event thread stays busy while the worker lists the ports
        EventQueue.invokeAndWait(() -> {
            // getPorts starts the listing, then the event thread is held for 3 s, so the worker
            // finishes while that thread is busy.
            panel.getPorts();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
            }
        });
        // Waits up to 10 s for the loading flag to clear; the flag is read directly, since the
        // test shares the panel's package.
        for (int i = 0; i < 100 && panel.loadingList; i++) {
            Thread.sleep(100);
        }
        // This empty task runs after anything the worker queued, so the combo box holds its final
        // items.
        EventQueue.invokeAndWait(() -> {
        });
        ComboBoxModel<?> ports = TestDialogs.find(panel, JComboBox.class).getModel();
        for (int i = 0; i < ports.getSize(); i++) {
            assertFalse(String.valueOf(ports.getElementAt(i)).startsWith("Loading"));
        }
    }

    public void testChannelChoicePanelListsTheUsbDeviceInTheCallersModel() throws Exception {
        // The dialog picks COM 5, and the row must land in the model handed to the panel.
        TestDialogs.install(null, "COM 5", null);
        SerialTableModel model = new SerialTableModel();
        button(new ChannelChoicePanel(model), "USB").doClick();
        assertEquals("[USB COM5 KS-100 1.4.2]", ManagerWindowTest.rows(new JTable(model)).toString());
    }
}
