/*
 * Defines the operations a strategy implements for one Linux init system. These cover writing a
 * service definition from ServiceData; starting, stopping, enabling, disabling and removing it;
 * reporting its status; reloading the init system; and locating installed definitions and the
 * SERVICE_HOME recorded in them. Lifecycle methods report failure through SaveConfigException, and
 * the discovery methods may throw IOException.
 */
package com.alterel.tm.kdh.installer.serviceregistr.managestrategy;

import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.ServiceStatus;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public interface LinuxManageServiceStrategy {
    public Path installService(ServiceData serviceData) throws SaveConfigException;

    public void stopServce(String serviceName)  throws SaveConfigException;

    public void startService(String serviceName)  throws SaveConfigException;

    public boolean checkExistsServiceInstalled(Path componentPath, String serviceName) throws SaveConfigException;

    public void disableService(String serviceName) throws SaveConfigException;

    public void enableService(String serviceName) throws SaveConfigException;

    public void uninstallService(String serviceName) throws SaveConfigException;

    public ServiceStatus getServiceStatus(String serviceName);

    public void reloadSystemServices();

    public Set<Path> findServiceInSystem() throws IOException;

    public Path findServiceInSystemByName(String serviceName) throws IOException;

    public String getServicePathByMetaFile(Path metaFilePath);
}
