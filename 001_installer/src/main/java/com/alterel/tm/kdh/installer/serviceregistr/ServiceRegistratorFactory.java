/*
 * Chooses the service registrator for the running OS and keeps it in a static field, so once it is
 * stored every caller shares one instance. On Linux the registrator gets a management strategy
 * picked from the detected init system. Process 1 is inspected with ps, and if that names neither
 * init nor systemd, the package owning /sbin/init is queried through rpm. Command output is
 * matched as upper-cased substrings, and a recognised type is cached in a second static field, so
 * the commands run again only while the type is still unknown.
 */
package com.alterel.tm.kdh.installer.serviceregistr;

import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.Utils;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.DockerManageServiceStrategy;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.InitDManageServiceStrategy;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.LinuxInitSystemType;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.LinuxManageServiceStrategy;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.SystemDManageServiceStrategy;

import java.util.ResourceBundle;
import java.util.ServiceConfigurationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistratorFactory {

    /**
     * Shell commands for the fallback probe; the first only feeds a log line, the second decides
     * the result.
     */
    private final static String CMD_SYSTEM_RELEASE_REQ = "cat /etc/system-release";
    private final static String CMD_RPM_INIT_REQ = "rpm -qf /sbin/init";
    /**
     * Markers searched for in upper-cased command output, so systemd or Init match regardless of
     * case.
     */
    private final static String TYPE_INIT = "INIT";
    private final static String TYPE_SYSTEMD = "SYSTEMD";
    private final static String TYPE_UPSTART = "UPSTART";

    /**
     * Double-checked locking: the volatile field lets other threads see the stored instance. An
     * unsupported OS or an unrecognised init system throws on every call, since nothing is stored.
     */
    public static ServiceRegistrator getCurrentServiceRegistrator() throws ServiceConfigurationError {
        if (currentServiceRegistrator == null) {

            synchronized (ServiceRegistratorFactory.class) {
                if (currentServiceRegistrator == null) {

                    OsType osType = InstallerService.getOsType();
                    if (OsType.windows.equals(osType)) {
                        currentServiceRegistrator = new ServiceRegistratorWindows();
                    } else if (OsType.linux.equals(osType)) {
                        // Stored only with its strategy set, so no caller ever gets one without it.
                        ServiceRegistratorLinux linuxServiceRegistrator = new ServiceRegistratorLinux();

                        linuxServiceRegistrator
                                .setManageServiceStrategy(linuxManageServiceSystemDefinition());
                        currentServiceRegistrator = linuxServiceRegistrator;

                    } else {
                        throw new ServiceConfigurationError("Your OS is not support!!");
                    }
                }
            }

        }

        return currentServiceRegistrator;
    }

    /**
     * Maps the detected init type to a new strategy object on each call; an unknown type throws an
     * error whose message comes from the strings resource bundle.
     */
    public static LinuxManageServiceStrategy linuxManageServiceSystemDefinition() throws ServiceConfigurationError {

        LinuxManageServiceStrategy linuxManageServiceStrategy;

        final LinuxInitSystemType currManServType = checkInitSystem();
        logger.info(String.format("LinuxInitSystemType: %s", currManServType.toString()));

        switch (currManServType) {
            case INITD:
                linuxManageServiceStrategy = new InitDManageServiceStrategy();
                break;
            case SYSTEMD:
                linuxManageServiceStrategy = new SystemDManageServiceStrategy();
                break;
            case DOCKER_SYSTEMD:
                linuxManageServiceStrategy = new DockerManageServiceStrategy();
                break;
            default:
                throw new ServiceConfigurationError(
                        ResourceBundle.getBundle("strings").getString("msg.unknownLinux"));
        }

        return linuxManageServiceStrategy;
    }

    private static LinuxInitSystemType checkInitSystem() throws ServiceConfigurationError {

        // Only a recognised type is cached; while it is UNKNOWN every call runs the probes again.
        if (linuxInitSystemType != LinuxInitSystemType.UNKNOWN)
            return linuxInitSystemType;

        Utils.ExecResult res = Utils.exec("ps -p 1", OsType.linux);
        // A failing ps returns UNKNOWN directly, skipping the rpm fallback.
        if (res.getErrorLevel() != 0) {
            return linuxInitSystemType;
        }

        String s;
        // Each output line is tested for INIT before SYSTEMD and the first hit wins, so a line
        // like 1 ? 00:00:03 systemd gives SYSTEMD, while a line containing both words gives INITD.
        for (String e : res.getStdout()) {
            s = e.toUpperCase();
            if (s.contains(TYPE_INIT)) {
                linuxInitSystemType = LinuxInitSystemType.INITD;
                break;
            } else if (s.contains(TYPE_SYSTEMD)) {
                linuxInitSystemType = LinuxInitSystemType.SYSTEMD;
                break;
            }
        }

        if (linuxInitSystemType == LinuxInitSystemType.UNKNOWN) {
            linuxInitSystemType = checkInitSystemInDocker();
        }

        return linuxInitSystemType;
    }

    private static LinuxInitSystemType checkInitSystemInDocker() throws ServiceConfigurationError {

        LinuxInitSystemType locLinuxInitSystemType = LinuxInitSystemType.UNKNOWN;

        Utils.ExecResult res = Utils.exec(CMD_SYSTEM_RELEASE_REQ, OsType.linux);
        // The release text is only logged; a failure here is ignored and does not change the
        // result.
        if (res.getErrorLevel() == 0) {
            StringBuilder sb = new StringBuilder("System release: ");
            for (String e : res.getStdout()) {
                sb.append(e);
            }
            logger.info(sb.toString());
        }

        res = Utils.exec(CMD_RPM_INIT_REQ, OsType.linux);
        if (res.getErrorLevel() != 0) {
            return locLinuxInitSystemType;
        }

        String s;
        // Same matching on the name of the package that owns /sbin/init, except that UPSTART also
        // counts as INITD; a name containing systemd maps to SYSTEMD, and no match leaves UNKNOWN.
        for (String e : res.getStdout()) {
            s = e.toUpperCase();
            if (s.contains(TYPE_INIT) || s.contains(TYPE_UPSTART)) {
                locLinuxInitSystemType = LinuxInitSystemType.INITD;
                break;
            } else if (s.contains(TYPE_SYSTEMD)) {
                locLinuxInitSystemType = LinuxInitSystemType.SYSTEMD;
                break;
            }
        }

        return locLinuxInitSystemType;
    }

    static final Logger logger = LoggerFactory.getLogger(ServiceRegistratorFactory.class);

    private static volatile ServiceRegistrator currentServiceRegistrator;
    /**
     * Shared detection cache read and written by checkInitSystem; it starts as UNKNOWN.
     */
    private static LinuxInitSystemType linuxInitSystemType = LinuxInitSystemType.UNKNOWN;
}
