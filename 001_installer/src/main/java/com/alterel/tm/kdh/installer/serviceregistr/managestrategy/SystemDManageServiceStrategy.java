/*
 * Manages services as systemd unit files in /etc/systemd/system. Installing fills the classpath
 * template service_systemd.tpl from ServiceData and writes <serviceId>.service. The other
 * operations run systemctl and read its output. Existence and status both parse "systemctl status"
 * output for a missing-unit message and the "Active:" state, and discovery walks the unit
 * directory and reads SERVICE_HOME back from an Environment= line.
 */
package com.alterel.tm.kdh.installer.serviceregistr.managestrategy;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.ServiceStatus;
import com.alterel.tm.kdh.installer.Utils;
import com.alterel.tm.kdh.installer.Utils.ExecResult;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemDManageServiceStrategy implements LinuxManageServiceStrategy {
    private static Logger logger = LoggerFactory.getLogger(SystemDManageServiceStrategy.class);

    public Path installService(ServiceData serviceData) throws SaveConfigException {
        return createScriptForService(serviceData);
    }

    public void stopServce(String serviceName)  throws SaveConfigException {
        String cmd = "systemctl stop " + serviceName;
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            // Only the ".service not loaded." message is accepted, so stopping an unknown unit
            // succeeds; any other stderr line throws, and a non-zero exit with empty stderr
            // passes.
            long cntError = resExec.getStderr().stream().filter(ei -> !ei.endsWith(".service not loaded.")).count();
            if (cntError > 0) {
                throw new SaveConfigException("error stop service: " + serviceName );
            }
        }
    }

    /**
     * componentPath is ignored. Once a missing unit is ruled out, the unit counts as installed
     * only when findStringInResStdOut finds "Active: inactive" or "Active: active"; otherwise the
     * result is false.
     */
    public boolean checkExistsServiceInstalled(Path componentPath, String serviceName) throws SaveConfigException  {
        String cmd = String.format("systemctl status %s.service ", serviceName);
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (Utils.findStringInRes(resExec, "Unit " + serviceName + ".service could not be found.")) {
            return false;
        }

        try {
            if (Utils.findStringInResStdOut(resExec, "Active: inactive")) {
                return true;
            } else if (Utils.findStringInResStdOut(resExec, "Active: active")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            throw new SaveConfigException("error check service install.");
        }
    }

    /**
     * Public here, unlike the init.d version. Arguments are inserted unquoted, and replaceAll
     * reads each value as a regex replacement, so a $ or \ in a value is not copied literally.
     */
    public Path createScriptForService(ServiceData serviceData) throws SaveConfigException {
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("service_systemd.tpl");
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = bufferReader.lines().collect(Collectors.joining("\n"));
        result = result.replaceAll("<#java_path#>", serviceData.getExecutable())
                .replaceAll("<#linux_user#>", "etp-user")
                .replaceAll("<#cmd_run_service#>", serviceData.getArguments())
                .replaceAll("<#comment_jvm_options#>", serviceData.getCommentJvmOptions())
                .replaceAll("<#description#>", serviceData.getDescription())
                .replaceAll("<#service_home#>", serviceData.getServiceHomePath())
                .replaceAll("<#service_name#>", serviceData.getServiceName());

        Path unitDirPath = Paths.get("/etc/systemd/system");
        // The unit file is named by getServiceId plus ".service". uninstallService, the status
        // calls and enable/disable append ".service" to the name they receive, so that name must
        // be the service id.
        Path serviceFilePath = unitDirPath.resolve(serviceData.getServiceId() + ".service");
        try {
            // createFile fails if the unit already exists, which surfaces as SaveConfigException.
            // systemd does not see a new or removed unit until reloadSystemServices runs
            // daemon-reload.
            Files.createFile(serviceFilePath);
            Files.write(serviceFilePath, result.getBytes());
            return serviceFilePath;
        } catch (IOException e) {
            logger.error("error create service LINUX", e);
            throw new SaveConfigException("error create service LINUX");
        }
    }

    /**
     * The exec result is not checked, so nothing is thrown or logged when systemctl fails;
     * enableService behaves the same way.
     */
    public void disableService(String serviceName) throws SaveConfigException {
        String cmd = String.format("systemctl disable %s.service ", serviceName);
        Utils.exec(cmd, OsType.linux);
    }

    public void enableService(String serviceName) throws SaveConfigException {
        String cmd = String.format("systemctl enable %s.service ", serviceName);
        Utils.exec(cmd, OsType.linux);
    }

    public void reloadSystemServices() {
        Utils.exec("systemctl daemon-reload", OsType.linux);
    }

    public void uninstallService(String serviceName) throws SaveConfigException {
        Path unitDirPath = Paths.get("/etc/systemd/system");
        Path serviceFilePath = unitDirPath.resolve(serviceName + ".service");
        try {
            Files.deleteIfExists(serviceFilePath);
        } catch (Exception e) {
            throw new SaveConfigException("error delete service: " + serviceName);
        }
    }

    /**
     * "systemctl status" output maps as follows: a missing unit gives notInstalled, "Active:
     * inactive" gives stopped and "Active: active" gives started. A state matching neither falls
     * through to stopped. An exception while searching is logged and reported as notInstalled.
     */
    public ServiceStatus getServiceStatus(String serviceName) {
        String cmd = String.format("systemctl status %s.service ", serviceName);
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (Utils.findStringInRes(resExec, "Unit " + serviceName + ".service could not be found.")) {
            return ServiceStatus.notInstalled;
        }

        try {
            if (Utils.findStringInResStdOut(resExec, "Active: inactive")) {
                return ServiceStatus.stopped;
            } else if (Utils.findStringInResStdOut(resExec, "Active: active")) {
                return ServiceStatus.started;
            }
        } catch (Exception e) {
            logger.error("error check service status", e);
            return ServiceStatus.notInstalled;
        }

        return ServiceStatus.stopped;
    }

    public Set<Path> findServiceInSystem() throws IOException {
        InstallSystemID installSystemID = (InstallSystemID)InstallContext.getCtx().getVarsCtxVal("type.system.install");
        if (installSystemID == InstallSystemID.UNKNOWN) {
            return new HashSet<Path>();
        }

        Path unitDirPath = Paths.get("/etc/systemd/system");
        Set<Path> res;
        // Depth 1 keeps only direct entries. Names must start with the install id's component path
        // and must not end in "~".
        try (Stream<Path> walk = Files.walk(unitDirPath, 1)) {
            res = walk.filter(ei -> !ei.toFile().isDirectory())
                .filter(fi -> fi.getFileName().toString().startsWith(installSystemID.getComponentPath()))
                .filter(fi -> !fi.getFileName().toString().endsWith("~"))
                .collect(Collectors.toSet());
        }
        return res;
    }

    @Override
    public Path findServiceInSystemByName(String serviceName) throws IOException {
        InstallSystemID installSystemID = (InstallSystemID)InstallContext.getCtx().getVarsCtxVal("type.system.install");
        if (installSystemID == InstallSystemID.UNKNOWN) {
            return null;
        }

        Path unitDirPath = Paths.get("/etc/systemd/system");
        // The lookup adds ".service" itself, so serviceName comes without it. Matching is
        // case-insensitive at any depth, and the result is the first entry the walk reaches, or
        // null.
        String finalServiceName = serviceName + ".service";
        Path res;
        try (Stream<Path> walk = Files.walk(unitDirPath)) {
            res = walk.filter(ei -> !ei.toFile().isDirectory())
                .filter(fi -> fi.getFileName().toString().equalsIgnoreCase(finalServiceName))
                .findFirst().orElse(null);
        }
        return res;
    }

    @Override
    public String getServicePathByMetaFile(Path metaFilePath) {
        if (Files.notExists(metaFilePath)) {
            return null;
        }
        try(BufferedReader reader = new BufferedReader(new FileReader(metaFilePath.toFile()))) {
            String line = null;
            // Unit files carry the value as Environment=SERVICE_HOME=..., so the pattern includes
            // that prefix. The remainder of the first matching line is returned as written, e.g.
            // "/opt/app", and null comes back otherwise.
            Pattern pattern = Pattern.compile("^Environment=SERVICE_HOME\\=(.*)$");
            while((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
        }
        catch (Exception e) {
            logger.error("error parse info service", e);
        }

        return null;
    }

    public void startService(String serviceName)  throws SaveConfigException {
        // The bare name is passed here, which systemctl resolves to the .service unit. As in
        // stopServce, only the ".service not loaded." error is accepted.
        String cmd = "systemctl start " + serviceName;
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            long cntError = resExec.getStderr().stream().filter(ei -> !ei.endsWith(".service not loaded.")).count();
            if (cntError > 0) {
                throw new SaveConfigException("error start service: " + serviceName );
            }
        }
    }
}
