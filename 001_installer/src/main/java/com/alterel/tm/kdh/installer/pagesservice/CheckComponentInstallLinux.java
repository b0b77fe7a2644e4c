/*
 * Finds the home directory of an already installed component on Linux. A Linux service-management
 * strategy lists the service files present on the system, and each file is read for its home path.
 * The strategy is fixed once in the constructor from the service registrator factory.
 * getInstallPath returns null when no service or no home is found.
 */
package com.alterel.tm.kdh.installer.pagesservice;

import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.LinuxManageServiceStrategy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckComponentInstallLinux implements CheckComponentInstall {
    private static Logger logger = LoggerFactory.getLogger(CheckComponentInstallLinux.class);
    private LinuxManageServiceStrategy manageServiceStrategy;

    private void setManageServiceStrategy(LinuxManageServiceStrategy manageServiceStrategy) {
        this.manageServiceStrategy = manageServiceStrategy;
    }

    public CheckComponentInstallLinux() {
        setManageServiceStrategy(ServiceRegistratorFactory.linuxManageServiceSystemDefinition());
    }

    @Override
    public String getInstallPath() throws IOException {
        Set<Path> listPathService = manageServiceStrategy.findServiceInSystem();
        if (listPathService.isEmpty()) return null;

        // Several service files can point to the same home, so distinct collapses them and only
        // truly different homes count toward the warning below.
        List<String> pathServiceHome = listPathService.stream()
                                                      .map(path -> manageServiceStrategy.getServicePathByMetaFile(path))
                                                      .distinct().collect(Collectors.toList());
        if (pathServiceHome.isEmpty()) return null;

        if (pathServiceHome.size() > 1) {
            logger.warn("found > 1 install home: " + pathServiceHome.size());
        }
        // With more than one home, the first in stream order is returned, and that order depends
        // on the Set the strategy returned.
        return pathServiceHome.get(0);
    }
}
