/*
 * Picks the installation checker that matches the operating system reported by InstallerService:
 * the registry-based one for Windows and the service-file one for Linux.
 */
package com.alterel.tm.kdh.installer.pagesservice;

import com.alterel.tm.kdh.installer.OsType;

import java.util.ServiceConfigurationError;

public class CheckInstallProductFactory {

    public static CheckComponentInstall buildInstallProductChecker() throws ServiceConfigurationError {
        OsType osType = InstallerService.getOsType();

        if (OsType.windows.equals(osType)) {
            return buildForWin();
        }

        if (OsType.linux.equals(osType)) {
            return buildForLinux();
        }

        // Only reached for an OsType other than windows or linux, which getOsType as shown never
        // returns.
        throw new ServiceConfigurationError("Your OS is not support!!");
    }


    private static CheckComponentInstall buildForWin() throws ServiceConfigurationError {
        return new CheckComponentInstallWin();
    }

    private static CheckComponentInstall buildForLinux() throws ServiceConfigurationError {
        return new CheckComponentInstallLinux();
    }

}
