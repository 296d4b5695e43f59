package org.ldautomation.ksenia.communication;

/**
 * Communication options; its package's Bundle.properties holds the serial-port list texts.
 */
public class OPCommunicationPanel extends javax.swing.JPanel {
}
