/*
 * Takes the place of the platform's DialogDisplayer in tests. install registers it through
 * MockServices and sets the answers, and notify plays the user according to the kind of descriptor
 * it gets. Answers and records are static, so they hold across dialogs until the next install.
 */
package CommunicationManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.netbeans.junit.MockServices;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Answers the dialogs as a user would: clicks the channel named in {@link #channel}, picks the
 * serial port or types the address and port, presses OK, and keeps every message shown.
 */
public class TestDialogs extends DialogDisplayer {

    public static String channel;
    public static String port;
    public static String address;
    public static List<String> messages = new ArrayList<>();
    /** What each address dialog offered when it opened, as address:port. */
    public static List<String> offered = new ArrayList<>();

    public static void install(String theChannel, String thePort, String theAddress) {
        // Makes this class the DialogDisplayer found in the default Lookup and empties the lists,
        // so each test starts clean.
        MockServices.setServices(TestDialogs.class);
        channel = theChannel;
        port = thePort;
        address = theAddress;
        messages.clear();
        offered.clear();
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        Object message = descriptor.getMessage();
        // A DialogDescriptor with options is the channel choice. The option whose text equals
        // channel is clicked, so a null channel clicks none; every option must be an
        // AbstractButton.
        if (descriptor instanceof DialogDescriptor && descriptor.getOptions() != null) {
            for (Object option : descriptor.getOptions()) {
                if (((AbstractButton) option).getText().equals(channel)) {
                    ((AbstractButton) option).doClick();
                }
            }
            return NotifyDescriptor.CLOSED_OPTION;
        }
        if (message instanceof String) {
            messages.add((String) message);
            return NotifyDescriptor.OK_OPTION;
        }
        // Any other message is a panel: one holding a combo box chooses a serial port, and any
        // other is treated as the address form.
        JComboBox<?> ports = find((Container) message, JComboBox.class);
        if (ports != null) {
            waitForPort(ports.getModel());
            ports.setSelectedItem(port);
        } else {
            JTextField ip = find((Container) message, JTextField.class);
            JSpinner spinner = find((Container) message, JSpinner.class);
            offered.add(ip.getText() + ":" + spinner.getValue());
            // address must be host:port. With no colon, the port lookup throws
            // ArrayIndexOutOfBoundsException; a non-numeric port throws NumberFormatException.
            ip.setText(address.split(":")[0]);
            spinner.setValue(Integer.valueOf(address.split(":")[1]));
        }
        return NotifyDescriptor.OK_OPTION;
    }

    private static void waitForPort(ComboBoxModel<?> model) {
        // Polls up to 100 times at 100 ms, about 10 s, until the wanted port is listed and the
        // first item no longer starts with Loading. On timeout it returns anyway.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < model.getSize(); j++) {
                if (port.equals(model.getElementAt(j)) && !String.valueOf(model.getElementAt(0)).startsWith("Loading")) {
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // The code under test must show its dialogs through notify.
        throw new UnsupportedOperationException();
    }

    /**
     * Searches depth-first in component order and returns a match before searching its own
     * children, or null when nothing matches.
     */
    public static <T> T find(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
