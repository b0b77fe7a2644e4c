/*
 * Polls every listed service once a second and turns the results into window updates, a tray icon
 * status and start/stop button state. For each service, the status from ServiceController is
 * stored on the ServiceOS and pushed to the window, followed by the stuck-state check. If anything
 * in that step throws, the service is marked notInstalled and only its icon is refreshed. The loop
 * ends when the thread is interrupted or an InterruptedException escapes the sleep.
 */
package com.alterel.tm.monitor;

import com.alterel.tm.monitor.services.ServiceOS;

import javax.swing.SwingUtilities;

public class MonitorThread extends Thread {

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                for (ServiceOS serviceOS : Main.getListServiceOs()) {
                    try {
                        serviceOS.setServiceStatus(ServiceController.getInstance().getStatusServiceOs(serviceOS));
                        Main.monitorWindow.setServiceOsStatusOnMainWindow(serviceOS);
                        Main.monitorWindow.checkServiceStatus(serviceOS);
                    } catch (Exception e) {
                        serviceOS.setServiceStatus(ServiceStatus.notInstalled);
                        Main.monitorWindow.setServiceOsStatusOnMainWindow(serviceOS);
                    }
                }
                setMainIconAndMainBtn();
                Thread.sleep(1000L);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Reduces all service statuses to three flags and picks one tray status from them. For
     * example, one started and one stopped service gives isRunning and isStoped, hence
     * runningWithError. All notInstalled gives error. If every service is unknown, no flag is set
     * and the status stays notRunning.
     */
    private void setMainIconAndMainBtn() {
        boolean isError = Main.getListServiceOs().stream().filter(si ->
            si.getServiceStatus() == ServiceStatus.notInstalled).count() > 0;
        boolean isRunning = Main.getListServiceOs().stream().filter(si ->
            si.getServiceStatus() == ServiceStatus.started).count() > 0;
        boolean isStoped = Main.getListServiceOs().stream().filter(si ->
                si.getServiceStatus() == ServiceStatus.stopping
                        || si.getServiceStatus() == ServiceStatus.stopped
                        || si.getServiceStatus() == ServiceStatus.starting
                ).count() > 0;

        Status statusMain = Status.notRunning;
        if (isError && !isRunning) {
            statusMain = Status.error;
        } else if (isError && isRunning) {
            statusMain = Status.runningWithError;
        } else if (isRunning && isStoped) {
            statusMain = Status.runningWithError;
        } else if (isRunning && !isStoped) {
            statusMain = Status.running;
        } else if (isStoped && !isRunning && !isError) {
            statusMain = Status.notRunning;
        }
        Main.setIcon(statusMain);
        // The buttons are changed on the Swing event thread; isRunning is effectively final, so
        // the lambda can capture it.
        SwingUtilities.invokeLater(() -> Main.monitorWindow.setStatusMainBtn(isRunning));
    }

}
