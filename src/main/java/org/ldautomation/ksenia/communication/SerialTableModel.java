/*
 * Shows a list of SerialPortWrapper rows in a four-column Swing table, reading each cell from its
 * wrapper whenever the table asks.
 */
package org.ldautomation.ksenia.communication;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.openide.util.NbBundle;

/**
 * One row a device: channel, port, device model and firmware.
 */
public class SerialTableModel extends AbstractTableModel {

    private final List<SerialPortWrapper> data = new ArrayList<>();

    /**
     * The rows; callers change them on the event dispatch thread and then fire a change.
     */
    public List<SerialPortWrapper> getData() {
        return data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public String getColumnName(int column) {
        // Titles come from the Bundle keys SerialTableModel.column0 to column3; column 0 reads
        // Channel.
        return NbBundle.getMessage(SerialTableModel.class, "SerialTableModel.column" + column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        SerialPortWrapper spw = data.get(row);
        String value;
        switch (column) {
            case 0:
                value = spw.getChannel();
                break;
            case 1:
                value = spw.getPortName();
                break;
            case 2:
                value = spw.getDevice();
                break;
            default:
                // Column 3 and any higher index give the firmware.
                value = spw.getFirmware();
        }
        // A null device or firmware, as on a wrapper not yet queried, shows as an empty cell.
        return value == null ? "" : value;
    }
}
