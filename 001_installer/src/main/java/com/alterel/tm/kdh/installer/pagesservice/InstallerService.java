/*
 * Static helpers for the install process. They resolve which component to install and its system
 * ID, read the installer's product name and version from the jar manifest, and detect the OS and
 * whether the user has admin rights. They also find an existing installation path through
 * CheckInstallProductFactory and log a summary of the install context. No state is kept between
 * calls apart from the logger.
 */
package com.alterel.tm.kdh.installer.pagesservice;

import com.alterel.tm.kdh.installer.ComponentService;
import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.Utils;
import com.alterel.tm.kdh.installer.components.TMComponent;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerService {

    static final Logger logger = LoggerFactory.getLogger(InstallerService.class);

    public static TMComponent checkComponentForInstall() {
        try {
            return ComponentService.getComponentdForInstall();
        } catch (Exception e) {
            logger.error("Error resolve component for install", e);
            // Only the message survives: the original exception is logged above but not chained as
            // the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static String getInstallerVersion() {
        try (final InputStream in =
                ClassLoader.getSystemResourceAsStream("META-INF/MANIFEST.MF")) {
            final Manifest appManifest = new Manifest(in);
            // Missing attributes format as null, while present ones give e.g. "Foo - 1.2" for name
            // Foo and version 1.2.
            return String.format("%s - %s",
                    appManifest.getMainAttributes().getValue("X-ALTEREL-Product-Name"),
                    appManifest.getMainAttributes().getValue("X-ALTEREL-Product-Version"));
        } catch (IOException e) {
            // An unreadable manifest yields an empty string instead of an error.
            return "";
        }
    }

    public static OsType getOsType() {
        // Any OS name without WINDOWS in it, whatever the system, is treated as linux.
        if (System.getProperty("os.name").toUpperCase().contains("WINDOWS")) {
            return OsType.windows;
        } else {
            return OsType.linux;
        }
    }

    public static boolean checkAdminPrivilegesByOS(OsType osType) {
        if (osType == OsType.linux) {
            Utils.ExecResult r = Utils.exec("whoami", OsType.linux);
            if (r.getErrorLevel() != 0) {
                return false;
            } else {
                // The check passes only when whoami exits with 0 and its first output line is
                // root, ignoring case; empty output counts as not admin.
                if (r.getStdout().isEmpty() || !r.getStdout().get(0).equalsIgnoreCase("root")) {
                    return false;
                }
            }
        } else if (osType == OsType.windows) {
            if (!WindowsUserRightsService.isAdmin()) {
                return false;
            }
        }
        // An OsType other than linux or windows falls through to true.
        return true;
    }

    public static InstallSystemID resolveSystemId(TMComponent component) {
        String componentId = null;
        try {
            componentId = component.getId();
        } catch (Exception e) {
            logger.error("error resolve product for install", e);
            // A failure reading the id maps to UNKNOWN instead of propagating.
            return InstallSystemID.UNKNOWN;
        }
        return InstallSystemID.findComponentPath(componentId);
    }


    public static String getInstallPath() throws Exception {
        // A new checker is built on every call, so the Linux lookup rescans services each time.
        CheckComponentInstall chcmp = CheckInstallProductFactory.buildInstallProductChecker();
        return chcmp.getInstallPath();
    }

    public static void printSummaryInstallParams() {
        InstallContext ctx = InstallContext.getCtx();
        logger.info("");
        logger.info("*******************************************************");
        logger.info("************** Summary install params *****************");
        logger.info("");
        logger.info("...process variables ");
        // Context variables are printed first, then product properties, framed by banner lines at
        // info level.
        ctx.printVarsCtxVal();
        logger.info("");
        logger.info("...properties product ");
        ctx.printPropertyInstallProcess();
        logger.info("");
        logger.info("************** Summary install params - end ***********");
    }
}
