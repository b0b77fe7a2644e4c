/*
 * Starts a tray-based monitor for a set of OS services and tracks which status the tray icon
 * shows. main runs a fixed gate sequence: tray support, OS support, installation, the "exit"
 * argument, and a running-instance check. Only then does it load the service list, build the
 * window, start the polling thread and start the instance keeper. The list and the window live in
 * static fields that MonitorThread and MonitorWindow read, so the list must be filled before the
 * window is built and the window must exist before the thread starts. setIcon is called from the
 * polling thread and builds the tray icon and its menu on first use.
 */
package com.alterel.tm.monitor;

import com.alterel.tm.monitor.services.ServiceOS;
import com.alterel.tm.monitor.services.ServiceResolver;

import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Main {
    private static PopupMenu popupMenu;

    public static MonitorWindow monitorWindow;

    private static MonitorThread monitorThread;

    /**
     * Last status passed to setIcon; it starts as null, so the first call always reaches the tray
     * code.
     */
    private static Status oldStatus;

    private static SingleInstance instanceKeeper;
    private static List<ServiceOS> listServiceOs;

    /**
     * Synchronized on Main, so concurrent callers serialize. A repeat of the current status
     * returns at once. When the tray has no icons yet, the menu and icon are created here; later
     * calls reuse the first tray icon. Images are looked up as "/tm_" + status + ".png", so
     * Status.running loads "/tm_running.png".
     */
    public static synchronized void setIcon(Status status) {
        if (status == oldStatus) return;
        oldStatus = status;
        TrayIcon trayIcon = null;
        if (SystemTray.getSystemTray().getTrayIcons().length == 0) {
            popupMenu = new PopupMenu();
            MenuItem itemOpen = new MenuItem("Open");
            MenuItem itemExit = new MenuItem("Exit");
            popupMenu.add(itemOpen);
            popupMenu.addSeparator();
            popupMenu.add(itemExit);

            itemOpen.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Open toggles the window, so the same item both shows and hides it.
                    monitorWindow.setVisible(!monitorWindow.isVisible());
                }
            });
            itemExit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // instanceKeeper is assigned only at the end of main, so Exit does nothing
                    // before then.
                    if (instanceKeeper != null) {
                        instanceKeeper.stopInstance();
                    }
                }
            });

            try {
                trayIcon = new TrayIcon(ImageIO.read(Main.class.getResource("/tm_" + status + ".png")),
                        getStatusText(status), popupMenu);
                SystemTray.getSystemTray().add(trayIcon);
                trayIcon.setImageAutoSize(true);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
        }

        try {
            trayIcon.setImage(ImageIO.read(Main.class.getResource("/tm_" + status + ".png")));
            trayIcon.setToolTip(getStatusText(status));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tooltip from a fixed prefix and a per-status suffix; a status without a case
     * here, such as runningWithError, gets an empty suffix.
     */
    private static String getStatusText(Status status) {
        String st = "";
        switch (status) {
            case notRunning: {
                st = "(Not running)";
                break;
            }
            case running: {
                st = "(Running)";
                break;
            }
            case error: {
                st = "Error!";
                break;
            }
        }

        return "TR-SYS Server Applications Platform " + st;
    }


    /**
     * In headless mode the message goes to standard output; otherwise it appears as a modal error
     * dialog.
     */
    public static void displayMessage(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println(message);
        } else {
            JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void main(String[] args) throws Exception {
        if (!SystemTray.isSupported()) {
            displayMessage("System tray is not supported on your system");
            return;
        }

        ServiceController.getInstance();
        if (ServiceController.getInstance().getOsType() == OsType.unsupported) {
            displayMessage("Product is not supported on your operating system");
            return;
        }
        if (!ServiceController.getInstance().isInstalled()) {
            displayMessage("Product is not installed on this computer");
            return;
        }

        // The "exit" argument, in any letter case, asks SingleInstance to terminate and never
        // starts a monitor.
        if ((args.length > 0) && args[0].equalsIgnoreCase("exit")) {
            SingleInstance.terminateInstance();
            return;
        }

        // A true result from activateInstance ends this launch before any window or thread is
        // created.
        if (SingleInstance.activateInstance()) {
            return;
        }

        // Must run before MonitorWindow is built, because its constructor lays out one row per
        // listed service.
        fillServiceOS();

        try {
            monitorWindow = new MonitorWindow();
        } catch (Exception e) {
            displayMessage(e.getMessage());
            return;
        }
        // Closing the window only hides it, so the tray menu's Open item can show it again.
        monitorWindow.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // Started after monitorWindow is set, because the thread calls it on every poll.
        monitorThread = new MonitorThread();
        monitorThread.start();

        instanceKeeper = new SingleInstance();
        instanceKeeper.start();
    }

    public static  synchronized List<ServiceOS> getListServiceOs() {
        return listServiceOs;
    }

    /**
     * Any failure from the resolver becomes one generic Exception; main declares throws Exception,
     * so it escapes main.
     */
    public static void fillServiceOS() throws Exception {
        ServiceResolver serviceResolver = new ServiceResolver();
        try {
            listServiceOs = serviceResolver.fillListServices();
        } catch (Exception e) {
            throw new Exception("Error. install services not found");
        }
    }

}
