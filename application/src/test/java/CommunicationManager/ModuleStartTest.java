/*
 * Starts the built application with its GUI, every platform cluster and the CommunicationManager
 * module, then checks the manager window from outside. Opened windows are read from the window
 * registry on the event dispatch thread, and a polling helper waits for them because they may not
 * be open yet when a test starts. One test checks that startup shows a single window with its
 * Window menu entry and that a duplicate is closed again by restored(). The other checks the
 * table's rendering and column sizing and the window's refusal to close unless forced.
 */
package CommunicationManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import junit.framework.Test;

import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.netbeans.junit.NbModuleSuite;
import org.netbeans.junit.NbTestCase;
import org.openide.filesystems.FileUtil;
import org.openide.windows.TopComponent;

/**
 * Runs inside the built application: its platform clusters and this module.
 */
public class ModuleStartTest extends NbTestCase {

    public ModuleStartTest(String name) {
        super(name);
    }

    public static Test suite() {
        // clusters(".*") takes every cluster of the application, and gui(true) lets windows really
        // open.
        return NbModuleSuite.createConfiguration(ModuleStartTest.class)
                .gui(true).clusters(".*").enableModules("CommunicationManager").suite();
    }

    /**
     * Collects the opened manager windows on the event dispatch thread, where the registry is
     * read, and skips any other top component.
     */
    private static List<ManagerWindowTopComponent> openWindows() throws Exception {
        List<ManagerWindowTopComponent> open = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                if (tc instanceof ManagerWindowTopComponent) {
                    open.add((ManagerWindowTopComponent) tc);
                }
            }
        });
        return open;
    }

    private static List<ManagerWindowTopComponent> waitForWindows(int count) throws Exception {
        // Polls every 100 ms, at most 300 times (about 30 s), until exactly count windows are
        // open, then returns a fresh list. On timeout the list may have another size, and the
        // caller's assertion reports it.
        for (int i = 0; i < 300 && openWindows().size() != count; i++) {
            Thread.sleep(100);
        }
        return openWindows();
    }

    public void testStartShowsOneWindowAndClosesRestoredDuplicates() throws Exception {
        List<ManagerWindowTopComponent> open = waitForWindows(1);
        assertEquals(1, open.size());
        assertEquals("Communication Manager", open.get(0).getName());
        assertNotNull(FileUtil.getConfigFile("Menu/Window/CommunicationManager-ManagerWindowTopComponent.shadow"));

        // invokeAndWait has finished the open before the count is read, so no wait is needed;
        // restored() is then expected to close the extra window.
        EventQueue.invokeAndWait(() -> new ManagerWindowTopComponent().open());
        assertEquals(2, openWindows().size());
        new Installer().restored();
        assertEquals(1, waitForWindows(1).size());
    }

    public void testWindowRendersChannelsSizesColumnsAndRefusesToClose() throws Exception {
        ManagerWindowTopComponent window = waitForWindows(1).get(0);
        AtomicReference<Object> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                JTable table = null;
                // Only the window's direct children are searched; a table nested deeper leaves
                // table null, and the failure is caught below.
                for (Component c : window.getComponents()) {
                    if (c instanceof JScrollPane) {
                        table = (JTable) ((JScrollPane) c).getViewport().getView();
                    }
                }
                SerialTableModel model = (SerialTableModel) table.getModel();
                assertEquals("Channel", table.getColumnName(0));
                // An Ethernet row on loopback port 3000 is added without querying any device, so
                // its device and firmware cells are empty.
                model.getData().add(new SerialPortWrapper(InetAddress.getLoopbackAddress(), 3000));
                model.fireTableDataChanged();
                Component channel = table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
                assertTrue(channel instanceof ChannelRenderer);
                assertEquals(new Color(0, 75, 135), channel.getForeground());
                Component port = table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1);
                // The port column's preferred width is expected to be the rendered width, with a
                // floor of 50 pixels.
                assertEquals(Math.max(50, port.getPreferredSize().width), table.getColumnModel().getColumn(1).getPreferredWidth());

                // close() must fail and leave the window open until setForceClose(true). After
                // reopening, canClose() is false again, so a forced close does not carry over.
                assertFalse(window.close());
                assertTrue(window.isOpened());
                window.setForceClose(true);
                assertTrue(window.close());
                window.open();
                assertFalse(window.canClose());
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }
}
