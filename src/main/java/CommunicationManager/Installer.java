/*
 * Once the window system is ready after module restore, ensures a single manager window is open.
 * It counts opened manager windows across all modes and, if there is more than one, force-closes
 * every one of them. It then opens and activates the singleton instance, unless exactly one was
 * already open.
 */
package CommunicationManager;

import java.util.Set;

import org.openide.modules.ModuleInstall;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class Installer extends ModuleInstall {
    
    @Override
    public void restored() {
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
            @Override
            public void run() {
                // For example, two restored windows give a count of 2: both are closed and one is
                // reopened. A count of 0 opens one, and a count of 1 leaves things as they are.
                int managerWindowCount = 0;
                Set<? extends Mode> modes = WindowManager.getDefault().getModes();
                for (Mode m : modes) {
                    for (TopComponent tc : WindowManager.getDefault().getOpenedTopComponents(m)) {
                        // Logs every opened component, not only manager windows.
                        System.out.println("Name: " + tc.getName() + " - " + tc.getClass());
                        if (tc instanceof ManagerWindowTopComponent) {
                            managerWindowCount++;
                        }
                    }
                }

                // More than one restored manager window: close them all
                if (managerWindowCount > 1) {
                    for (Mode m : modes) {
                        for (TopComponent tc : WindowManager.getDefault().getOpenedTopComponents(m)) {
                            if (tc instanceof ManagerWindowTopComponent) {
                                ((ManagerWindowTopComponent) tc).setForceClose(true);
                                tc.close();
                            }
                        }
                    }
                }

                // None was open, or the duplicates were all closed above: show the one instance.
                if (managerWindowCount != 1) {
                    ManagerWindowTopComponent.findInstance().open();
                    ManagerWindowTopComponent.findInstance().requestActive();
                }
            }

        });

    }
}
