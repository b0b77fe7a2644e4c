/*
 * Declares the operations an installer uses to manage a product's OS service: register, start,
 * stop, query status, clean up and uninstall, mostly addressed by service name and home directory.
 */
package com.alterel.tm.kdh.installer.serviceregistr;

import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.ServiceStatus;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.pages.UninstallPage;

import java.nio.file.Path;

public interface ServiceRegistrator {

    void registrService(Path serviceHomeDir, String serviceName, TMComponent component) throws SaveConfigException;
    void stopServiceClearCmpFileIfExists(Path serviceHomeDir, String serviceName) throws SaveConfigException;
    void uninstallProduct(TMComponent component, UninstallPage.DeleteListener deleteListener) throws SaveConfigException;
    void stopService(String serviceName) throws SaveConfigException;
    /**
     * Unlike the other operations, reading the status declares no checked exception.
     */
    ServiceStatus getServiceStatus(String serviceName);
    void startService(Path serviceHomeDir, String serviceName) throws SaveConfigException;
}
