/*
 * Contract for keeping a background monitor's autostart task and process in step, with combined
 * install and uninstall steps built from the individual task operations.
 */
package com.alterel.tm.kdh.installer.monitor;

import com.alterel.tm.kdh.installer.SaveConfigException;

public interface MonitorService {

    void createMonitorTask() throws SaveConfigException;

    void startMonitorTask() throws SaveConfigException;

    void deleteMonitorTask();

    boolean isMonitorTaskInstalled();

    void processMonitorInstall() throws SaveConfigException;

    void processMonitorUninstall() throws SaveConfigException;
}
