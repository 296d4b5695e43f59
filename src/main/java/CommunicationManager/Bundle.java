/*
 * Supplies localized strings for the manager window's action, title and hint, each looked up by
 * key through NbBundle from this package's resource bundle.
 */
package CommunicationManager;

import org.openide.util.NbBundle;

class Bundle {
    
    static String CTL_ManagerWindowAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ManagerWindowAction");
    }

    static String CTL_ManagerWindowTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_ManagerWindowTopComponent");
    }

    static String HINT_ManagerWindowTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_ManagerWindowTopComponent");
    }

    private Bundle() {
    }
}
