/*
 * Paints table cells as bold, opaque labels and colors channel names in the first column: a plain
 * name gets colored text on white, and a name wrapped in angle brackets gets white text on that
 * same color.
 */
package CommunicationManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ChannelRenderer extends JLabel implements TableCellRenderer {
    
    @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Only column 0 is recolored. Other columns, and column-0 values that match none
                // of the eight names, keep whatever colors the previous call set, because this one
                // label is reused for every cell.
                if (column == 0) {
                    if (value.toString().equals("USB")) {
                        setForeground(Color.BLACK);
                        setBackground(Color.white);
                    }
                    
                    if (value.toString().equals("Ethernet")) {
                        setForeground(new Color(0, 75, 135));
                        setBackground(Color.white);
                    }
                    
                    if (value.toString().equals("Remote")) {
                        setForeground(new Color(0, 135, 75));
                        setBackground(Color.white);
                    }
                    
                    if (value.toString().equals("GPRS")) {
                        setForeground(new Color(190, 0, 0));
                        setBackground(Color.white);
                    }
                    
                    // The bracketed forms invert the plain scheme. For example, "<Ethernet>" shows
                    // white on RGB(0,75,135), where "Ethernet" shows RGB(0,75,135) on white.
                    if (value.toString().equals("<USB>")) {
                        setForeground(Color.white);
                        setBackground(Color.BLACK);
                    }
                    
                    if (value.toString().equals("<Ethernet>")) {
                        setForeground(Color.white);
                        setBackground(new Color(0, 75, 135));
                    }
                    
                    if (value.toString().equals("<Remote>")) {
                        setForeground(Color.white);
                        setBackground(new Color(0, 135, 75));
                    }
                    
                    if (value.toString().equals("<GPRS>")) {
                        setForeground(Color.white);
                        setBackground(new Color(190, 0, 0));
                    }
                    
                }
                
                // Without opaque set, a JLabel does not paint its background, so the background
                // colors set above would not show.
                setOpaque(true);
                setFont(getFont().deriveFont(Font.BOLD));
                setText(value.toString());
                return this;
            }
}
