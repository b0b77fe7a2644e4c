/*
 * Manages components as Windows services through a WinSW wrapper. For each service, WinSW.NET4.exe
 * from the install's prepare_install/lib folder is copied into the component directory as
 * <name>.exe, and an XML descriptor <name>.xml is written beside it. That copy is then run with
 * install, uninstall, status or start, while stopping and the general status query go through sc
 * stop and sc query by service name. Registration prepares the exe and XML first, then uses the
 * wrapper's status to decide whether an old installation must be stopped and removed before
 * installing again. Product uninstall stops every service jar, removes each one, runs the monitor
 * uninstall and deletes a registry key under HKEY_LOCAL_MACHINE.
 */
package com.alterel.tm.kdh.installer.serviceregistr;

import com.alterel.tm.kdh.installer.FileSystemService;
import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.ServiceStatus;
import com.alterel.tm.kdh.installer.ServiceStatusWinSW;
import com.alterel.tm.kdh.installer.Utils;
import com.alterel.tm.kdh.installer.WinRegistry;
import com.alterel.tm.kdh.installer.components.ServiceJar;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.monitor.MonitorService;
import com.alterel.tm.kdh.installer.monitor.MonitorServiceFactory;
import com.alterel.tm.kdh.installer.pages.UninstallPage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistratorWindows extends ServiceRegistratorCommon implements ServiceRegistrator {

    private static Logger logger = LoggerFactory.getLogger(ServiceRegistratorWindows.class);

    public ServiceRegistratorWindows() {
        // ctx is the inherited install context, read for the install directory, the Java path and
        // server properties.
        this.ctx = InstallContext.getCtx();
    }

    @Override
    public void stopService(String serviceName) throws SaveConfigException {

        // sc stop only requests the stop, so the status is polled afterwards until it reads
        // stopped or notInstalled.
        String cmd = "sc stop " + serviceName;
        Utils.exec(cmd, OsType.windows);

        ServiceStatus status = ServiceStatus.unknown;
        int cnt = 0;
        try {
            while (!(status.equals(ServiceStatus.stopped) || status.equals(ServiceStatus.notInstalled))) {
                Thread.sleep(1000);
                status = getServiceStatus(serviceName);
                // Each pass sleeps one second before querying; when the counter passes 20, on the
                // 21st query, a SaveConfigException naming the service is raised.
                if (++cnt > 20) {
                    logger.error("Couldn't stop service. {}", serviceName);
                    throw new SaveConfigException("Couldn't stop service. " + serviceName);
                }
            }
        } catch (InterruptedException e) {
        	// Restores the interrupt flag before turning the interruption into a
        	// SaveConfigException.
        	Thread.currentThread().interrupt();
            throw new SaveConfigException("Couldn't stop service.");
        } catch (SaveConfigException e) {
            throw e;
        }
    }

    @Override
    public ServiceStatus getServiceStatus(String serviceName) {
        // A null exec result is treated as the service being absent.
        Utils.ExecResult r = Utils.exec("sc query " + serviceName, OsType.windows);
        if (r == null) {
            return ServiceStatus.notInstalled;
        }
        // The first stdout line containing one of the four state words decides the status; STOPPED
        // and STOP_PENDING are distinct spellings, so they never match the same line, and output
        // containing none of them maps to notInstalled.
        for (String s : r.getStdout()) {
            if (s.contains("STOPPED")) {
                return ServiceStatus.stopped;
            } else if (s.contains("RUNNING")) {
                return ServiceStatus.started;
            } else if (s.contains("START_PENDING")) {
                return ServiceStatus.starting;
            } else if (s.contains("STOP_PENDING")) {
                return ServiceStatus.stopping;
            }
        }
        return ServiceStatus.notInstalled;

    }

    /**
     * The wrapper is expected at <componentPath>/<serviceName>.exe, e.g. components/core/core.exe;
     * if copyAppForManageService has not placed it there, callers get a SaveConfigException.
     */
    private Path getAppManageService(Path componentPath, String serviceName) throws SaveConfigException {
        Path appManageSystem = Paths.get(componentPath.toString(), serviceName + ".exe");
        if (Files.notExists(appManageSystem)) {
            throw new SaveConfigException("manage service could not be found.");
        }
        return appManageSystem;
    }

    @Override
    public void stopServiceClearCmpFileIfExists(Path cmpDir, String serviceName) throws SaveConfigException {
        // Uses the polling stopService, so the component file is deleted only after the service is
        // reported stopped or absent.
        stopService(serviceName);
        Path serviceInCmp = cmpDir.resolve(serviceName);
        try {
            FileSystemService.deleteFileForServiceInComponent(serviceInCmp, serviceName);
        } catch (Exception e) {
            throw new SaveConfigException(e.getMessage());
        }
    }

    @Override
    public void uninstallProduct(TMComponent component, UninstallPage.DeleteListener listener) throws SaveConfigException {

        logger.info("Stop services WINDOWS");
        listener.setProgressText(MainFrame.resources.getString("caption.stopping_service"));
        // A service that does not stop within the polling limit aborts the whole uninstall,
        // because the exception from stopService is not caught here.
        for (ServiceJar serviceJar : component.getServiceJars()) {
            logger.info("....." + serviceJar.getNameService());
            stopService(serviceJar.getNameService());
            logger.info("........success.");
        }
        listener.setProgress(30);

        logger.info("Uninstall service WINDOWS");
        for (ServiceJar serviceJar : component.getServiceJars()) {
            logger.info("....." + serviceJar.getNameService());
            // Each wrapper is looked up in <installDir>/components/<serviceName>; uninstall
            // failures are only logged as warnings, so the remaining services are still processed.
            Path systemComponentsDir = Paths.get(ctx.getInstallDirPathStr(), "components", serviceJar.getNameService());
            try {
                uninstallServiceOS(systemComponentsDir, serviceJar.getNameService());
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
            logger.info("........success.");
        }
        listener.setProgress(60);


        logger.info("Delete TR SYS Monitor");
        // A failed monitor uninstall ends the process with a SaveConfigException, skipping the
        // registry cleanup below.
        try {
            MonitorService monitorService = MonitorServiceFactory.getCurrentMonitorService((OsType) ctx.getVarsCtxVal("os.type.install"));
            monitorService.processMonitorUninstall();
        } catch (Exception e) {
            logger.error("uninstall monitor service", e);
            throw new SaveConfigException(e.getMessage());
        }
        logger.info("......success");

        logger.info("clear reeestr WINDOWS");

        try {
            // Errors from the reflective WinRegistry call are logged and not rethrown, so the
            // uninstall still completes.
            WinRegistry.deleteKey(
                    WinRegistry.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Transaction Systems\\SAP");
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            logger.error("error clear reestr WINDOWS", e);
        }
        logger.info("......success");

    }

    @Override
    public void registrService(Path componentPath, String serviceName, TMComponent component) throws SaveConfigException {
        serviceName = serviceName
                .replaceAll("\\.jar$", "")
                .replaceAll("\\.war$", "");
        // The exe and XML are prepared before the status check, because
        // checkExistsServiceInstalled runs the copied exe's status command, and WinSW reads the
        // XML with the same base name beside it.
        copyAppForManageService(componentPath, serviceName);
        createXMLForService(componentPath, serviceName, component);

        // A service the wrapper reports as Started or Stopped is stopped and uninstalled, so
        // install starts from an empty slot.
        if (checkExistsServiceInstalled(componentPath, serviceName)) {
            stopService(serviceName);
            uninstallServiceOS(componentPath, serviceName);
        }
        installServiceOS(componentPath, serviceName);
    }

    private Path copyAppForManageService(Path componentPath, String serviceName) throws SaveConfigException {
        Path appManageSystem = Paths.get(componentPath.toString(), serviceName + ".exe");
        try {
            // Any old copy is deleted first, because Files.copy without REPLACE_EXISTING fails
            // when the target already exists.
            Files.deleteIfExists(appManageSystem);
        } catch (IOException e) {
            throw new SaveConfigException("file delete error");
        }

        try {
            if (Files.notExists(componentPath)) {
                // createDirectory makes only the last path element, so the parent components
                // directory must already exist.
                Files.createDirectory(componentPath);
            }
        } catch (IOException e) {
            throw new SaveConfigException("create component dir error");
        }

        // The wrapper source is WinSW.NET4.exe under <installDir>/prepare_install/lib; if it is
        // missing, the problem is reported as a copy error.
        Path tmpExePath = Paths.get(ctx.getInstallDirPathStr(), "prepare_install", "lib", "WinSW.NET4.exe");
        if (Files.notExists(tmpExePath)) {
            throw new SaveConfigException("file copy error");
        }

        try {
            Files.copy(tmpExePath, appManageSystem);
        } catch (IOException e) {
            throw new SaveConfigException("file copy error");
        }

        return appManageSystem;
    }

    /**
     * Same as the Linux builder but ending in bin/java.exe, e.g. C:\jdk gives C:\jdk\bin\java.exe;
     * a null or empty setting raises SaveConfigException.
     */
    private String buildExetubleStr() throws SaveConfigException {
        String javaPath = (String) ctx.getVarsCtxVal("java.dest.path");
        if (javaPath != null && !javaPath.isEmpty()) {
            return Paths.get(javaPath, "bin", "java.exe").toAbsolutePath().toString();
        } else {
            throw new SaveConfigException("java not set.");
        }
    }

    private void createXMLForService(Path componentPath, String serviceName, TMComponent c) throws SaveConfigException {
        String serviceId = serviceName;
        String description = c.getDescription().get();
        String executable = buildExetubleStr();

        // An empty comment prefix is passed here, where the Linux registrator passes "#".
        String comment = buildCommentForService("");
        String arguments = "";

        try {
            arguments = builComandLineForRunApp(componentPath, serviceName);
        } catch (Exception e) {
            logger.error("error build command line params for service", e);
            throw new SaveConfigException("error build command line params for service");
        }

        // Unlike the Linux registrator, the Windows descriptor also gets the roll-by-size log
        // mode.
        ServiceData serviceData = new ServiceData(serviceId, serviceName, description, executable, arguments, ServiceData.WINServicLogModeType.ROLL_BY_SIZE);
        serviceData.setCommentJvmOptions(comment);
        // Components with id com.alterel.tm.cah or com.alterel.tm.kdh take their log directory
        // from the logging.file.path server property; all others use logging.path.
        if ("com.alterel.tm.cah".equals(c.getId()) || "com.alterel.tm.kdh".equals(c.getId())) {
            serviceData.setLogPath(ctx
                    .getProperty(InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX,
                            "logging.file.path")
            );
        } else {
            serviceData.setLogPath(ctx
                    .getProperty(InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX,
                            "logging.path")
            );
        }

        try {
            // The descriptor is written as <componentPath>/<serviceName>.xml, the base name that
            // pairs it with <serviceName>.exe; any write error is rethrown with only its message.
            Path pathInstalledApp = Paths.get(componentPath.toString(), serviceName + ".xml");
            serviceData.createWinXMLMetaDataForService(pathInstalledApp);
        } catch (Exception e) {
            throw new SaveConfigException(e.getMessage());
        }
    }

    private void installServiceOS(Path componentPath, String serviceName) throws SaveConfigException {

        Path appManageSystem = getAppManageService(componentPath, serviceName);

        String cmd = appManageSystem.toAbsolutePath().toString() + " install";

        Utils.ExecResult execResult = Utils.exec(cmd, OsType.windows);

        // Installation counts as successful only with a zero exit code and a follow-up status of
        // Started or Stopped.
        if (execResult.getErrorLevel() != 0) {
            throw new SaveConfigException("error install service");
        }

        if (!checkExistsServiceInstalled(componentPath, serviceName)) {
            throw new SaveConfigException("error install service");
        }
    }

    private boolean checkExistsServiceInstalled(Path componentPath, String serviceName) throws SaveConfigException {
        Path appManageSystem = getAppManageService(componentPath, serviceName);

        String cmd = appManageSystem.toAbsolutePath().toString() + " status";

        Utils.ExecResult resExec = Utils.exec(cmd, OsType.windows);

        // A non-zero exit of the status command raises SaveConfigException carrying all stderr
        // lines joined with "; ".
        if (resExec.getErrorLevel() != 0) {
            throw new SaveConfigException(resExec.getStderr().stream().collect(Collectors.joining("; ")));
        }

        try {
            // The first stdout line must match a ServiceStatusWinSW constant name exactly, and
            // empty output is read as "Unknown". A line matching no constant makes valueOf throw,
            // which is reported as a check failure; only Started and Stopped count as installed.
            ServiceStatusWinSW statusWinSW = ServiceStatusWinSW.valueOf(resExec.getStdout().stream().findFirst().orElse("Unknown"));
            if (ServiceStatusWinSW.Started.equals(statusWinSW) || ServiceStatusWinSW.Stopped.equals(statusWinSW)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            throw new SaveConfigException("error check service install.");
        }
    }

    private void uninstallServiceOS(Path componentPath, String serviceName) throws SaveConfigException {
        Path appManageSystem = getAppManageService(componentPath, serviceName);

        String cmd = appManageSystem.toAbsolutePath().toString() + " uninstall";

        Utils.ExecResult execResult = Utils.exec(cmd, OsType.windows);

        if (execResult.getErrorLevel() != 0) {
            throw new SaveConfigException("error uninstall service");
        }

        // After uninstall the wrapper must no longer report Started or Stopped; otherwise the
        // removal is treated as failed.
        if (checkExistsServiceInstalled(componentPath, serviceName)) {
            throw new SaveConfigException("error uninstall service");
        }
    }

    @Override
    public void startService(Path componentPath, String serviceName) throws SaveConfigException {
        Path appManageSystem = getAppManageService(componentPath, serviceName);

        String cmd = appManageSystem.toAbsolutePath().toString() + " start";

        Utils.ExecResult resExec = Utils.exec(cmd, OsType.windows);

        if (resExec.getErrorLevel() != 0) {
            throw new SaveConfigException(resExec.getStderr().stream().collect(Collectors.joining("; ")));
        }

        // Success requires the first stdout line to be exactly Started; a line matching no
        // ServiceStatusWinSW constant makes valueOf throw IllegalArgumentException here rather
        // than SaveConfigException.
        ServiceStatusWinSW statusWinSW = ServiceStatusWinSW.valueOf(resExec.getStdout().stream().findFirst().orElse("Unknown"));

        if (!ServiceStatusWinSW.Started.equals(statusWinSW)) {
            throw new SaveConfigException("error starting service");
        }
    }
}
