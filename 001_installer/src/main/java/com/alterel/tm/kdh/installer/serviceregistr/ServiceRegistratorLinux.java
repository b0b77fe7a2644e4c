/*
 * Registers, starts, stops, queries and removes installed components as Linux system services,
 * handing each service-manager operation to a LinuxManageServiceStrategy. Registration strips the
 * archive extension from the name and replaces any earlier installation of the same service. It
 * then builds a ServiceData from the component description, the Java binary under the configured
 * Java path and the command line from the shared superclass helpers, and installs, enables and
 * reloads it. Product uninstall stops all service jars, removes them, runs the monitor uninstall
 * and deletes the service user. Every public method uses the strategy, so it must be injected
 * through its setter before any other call.
 */
package com.alterel.tm.kdh.installer.serviceregistr;

import com.alterel.tm.kdh.installer.FileSystemService;
import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.ServiceStatus;
import com.alterel.tm.kdh.installer.Utils;
import com.alterel.tm.kdh.installer.components.ServiceJar;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.monitor.MonitorService;
import com.alterel.tm.kdh.installer.monitor.MonitorServiceFactory;
import com.alterel.tm.kdh.installer.pages.UninstallPage;
import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.LinuxManageServiceStrategy;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistratorLinux extends ServiceRegistratorCommon implements ServiceRegistrator {

    private static Logger logger = LoggerFactory.getLogger(ServiceRegistratorLinux.class);
    /**
     * Performs every service-manager operation in this class; it stays null until
     * setManageServiceStrategy is called.
     */
    private LinuxManageServiceStrategy manageServiceStrategy;

    public ServiceRegistratorLinux() {
        // ctx is inherited from ServiceRegistratorCommon and is read later for the Java path; it
        // is taken from the shared install context at construction.
        this.ctx = InstallContext.getCtx();
    }

    public void setManageServiceStrategy(LinuxManageServiceStrategy manageServiceStrategy) {
        this.manageServiceStrategy = manageServiceStrategy;
    }

    @Override
    public void registrService(Path componentPath, String serviceName, TMComponent component) throws SaveConfigException {
        // A trailing ".jar" or ".war" is removed, e.g. "core.jar" becomes "core". The result
        // serves as both service id and name.
        serviceName = serviceName
                .replaceAll("\\.jar$", "")
                .replaceAll("\\.war$", "");

        // A service of the same name that already exists is stopped, disabled and removed first,
        // so installService writes a fresh definition instead of meeting the old one.
        if (manageServiceStrategy.checkExistsServiceInstalled(componentPath, serviceName)) {
            manageServiceStrategy.stopServce(serviceName);
            manageServiceStrategy.disableService(serviceName);
            try {
                // Short pause between disabling and uninstalling; an interrupt here is only
                // logged, and the removal still goes ahead.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("error sleep thread", e);
            }
            manageServiceStrategy.uninstallService(serviceName);
        }

        String serviceId = serviceName;
        String description = component.getDescription().get();
        String executable = buildExetubleStr();
        // The "#" argument is the comment prefix handed to the shared helper; the Windows
        // registrator passes an empty prefix instead.
        String comment = buildCommentForService("#");
        String arguments = "";

        try {
            // Any failure while building the argument string is logged with its cause and rethrown
            // as SaveConfigException, so no service file is written.
            arguments = builComandLineForRunApp(componentPath, serviceName);
        } catch (Exception e) {
            logger.error("error build command line params for service", e);
            throw new SaveConfigException("error build command line params for service");
        }

        ServiceData serviceData = new ServiceData(serviceId, serviceName,
                description, executable, arguments);
        serviceData.setCommentJvmOptions(comment);
        // Service home is two levels above the component path, e.g. /opt/app/components/core gives
        // /opt/app.
        serviceData.setServiceHomePath(componentPath.getParent().getParent().toAbsolutePath().toString());

        Path metaFileServicePath = manageServiceStrategy.installService(serviceData);
        // The file path returned by installService gets its permissions changed before the service
        // is enabled and the service list reloaded.
        LinuxUtils.changePermissionsFile(metaFileServicePath, 755);
        manageServiceStrategy.enableService(serviceName);
        manageServiceStrategy.reloadSystemServices();
    }

    @Override
    public void stopServiceClearCmpFileIfExists(Path cmpDir, String serviceName) throws SaveConfigException {
        // Stops the service first, then deletes the entry named after the service inside the
        // component directory; any deletion error is rethrown with only its message.
        manageServiceStrategy.stopServce(serviceName);

        Path serviceInCmp = cmpDir.resolve(serviceName);
        try {
            FileSystemService.deleteFileForServiceInComponent(serviceInCmp, serviceName);
        } catch (Exception e) {
            throw new SaveConfigException(e.getMessage());
        }
    }

    @Override
    public void uninstallProduct(TMComponent component, UninstallPage.DeleteListener listener) throws SaveConfigException {

        InstallContext ctx = InstallContext.getCtx();

        logger.info("Stop services LINUX");
        listener.setProgressText(MainFrame.resources.getString("caption.stopping_service"));
        // All services are stopped in one pass, with a one-second pause after each, before any is
        // uninstalled; an interrupt restores the thread's flag and the loop carries on.
        for (ServiceJar serviceJar : component.getServiceJars()) {
            logger.info("....." + serviceJar.getNameService());
            manageServiceStrategy.stopServce(serviceJar.getNameService());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            logger.info("........success.");
        }
        listener.setProgress(30);

        logger.info("Uninstall service LINUX");
        for (ServiceJar serviceJar : component.getServiceJars()) {
            logger.info("....." + serviceJar.getNameService());
            // The service list is reloaded after each removal rather than once at the end.
            manageServiceStrategy.uninstallService(serviceJar.getNameService());
            manageServiceStrategy.reloadSystemServices();
            logger.info("........success.");
        }
        listener.setProgress(60);

        logger.info("Delete TR SYS Monitor");
        MonitorService monitorService = MonitorServiceFactory
                .getCurrentMonitorService((OsType) ctx.getVarsCtxVal("os.type.install"));
        monitorService.processMonitorUninstall();
        logger.info("......success");
        
        logger.info("drop user: {}", "etp-user");
        
		// The service user is removed with userdel as the last step of the uninstall.
		Utils.exec("userdel etp-user", OsType.linux);
    }

    @Override
    public void stopService(String serviceName) throws SaveConfigException {
        manageServiceStrategy.stopServce(serviceName);
    }

    @Override
    public ServiceStatus getServiceStatus(String serviceName) {
        return manageServiceStrategy.getServiceStatus(serviceName);
    }

    /**
     * Returns <java.dest.path>/bin/java as an absolute path, e.g. /opt/jdk gives
     * /opt/jdk/bin/java; a null or empty setting raises SaveConfigException.
     */
    private String buildExetubleStr() throws SaveConfigException {
        String javaPath = (String) ctx.getVarsCtxVal("java.dest.path");
        if (javaPath != null && !javaPath.isEmpty()) {
            return Paths.get(javaPath, "bin", "java").toAbsolutePath().toString();
        } else {
            throw new SaveConfigException("java not set.");
        }
    }

    @Override
    public void startService(Path componentPath, String serviceName) throws SaveConfigException {
        // componentPath is not used here; the strategy starts the service by name alone.
        manageServiceStrategy.startService(serviceName);

    }
}
