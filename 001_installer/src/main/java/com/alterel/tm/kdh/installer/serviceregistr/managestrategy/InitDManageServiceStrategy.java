/*
 * Manages services as init scripts under /etc/rc.d/init.d. Installing fills the classpath template
 * service_initd.tpl from ServiceData and writes it as a new script named by the service id.
 * Enabling and disabling run update-rc.d and fall back to chkconfig when that command is missing.
 * Start and stop go through the service command. Status combines the script's existence with a
 * scan of ps output for processes of the etp-user account, and discovery walks the same directory
 * and reads SERVICE_HOME back out of a script.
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

public class InitDManageServiceStrategy implements LinuxManageServiceStrategy {
    private static Logger logger = LoggerFactory.getLogger(InitDManageServiceStrategy.class);

    public Path installService(ServiceData serviceData) throws SaveConfigException {
        return createScriptForService(serviceData);
    }

    public void stopServce(String serviceName)  throws SaveConfigException {
        String cmd = "service " + serviceName + " stop";
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            // Counts stderr lines other than the "unrecognized service" message, so stopping a
            // service that does not exist succeeds while any other error line throws; a non-zero
            // exit with empty stderr also passes.
            long cntError = resExec.getStderr().stream().filter(ei -> !ei.endsWith("unrecognized service")).count();
            if (cntError > 0) {
                throw new SaveConfigException("error stop service: " + serviceName );
            }
        }
    }

    /**
     * componentPath is ignored; the result only says whether a file named serviceName exists in
     * the init.d directory, not whether it is enabled or running.
     */
    public boolean checkExistsServiceInstalled(Path componentPath, String serviceName) throws SaveConfigException {
        Path initDPath = Paths.get("/etc/rc.d/init.d");
        Path serviceFilePath = initDPath.resolve(serviceName);
        return Files.exists(serviceFilePath);
    }

    private Path createScriptForService(ServiceData serviceData)  throws SaveConfigException {
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("service_initd.tpl");
        if (inputStream != null) {
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));
            String result = bufferReader.lines().collect(Collectors.joining("\n"));
            // The values are inserted with replaceAll, which reads each one as a regex
            // replacement, so a $ or \ in a value is not copied literally. Arguments are wrapped
            // in double quotes here, unlike the systemd template. The run user is fixed to
            // etp-user, which getServiceStatus also matches on.
            result = result.replaceAll("<#java_path#>", serviceData.getExecutable())
                    .replaceAll("<#linux_user#>", "etp-user")
                    .replaceAll("<#cmd_run_service#>", "\"" + serviceData.getArguments() + "\"")
                    .replaceAll("<#comment_jvm_options#>", serviceData.getCommentJvmOptions())
                    .replaceAll("<#description#>", serviceData.getDescription())
                    .replaceAll("<#service_home#>", serviceData.getServiceHomePath())
                    .replaceAll("<#service_name#>", serviceData.getServiceName());

            Path initDPath = Paths.get("/etc/rc.d/init.d");
            // The script is named by getServiceId, while uninstallService,
            // checkExistsServiceInstalled and getServiceStatus look it up by the name they
            // receive, so that name must be the service id.
            Path serviceFilePath = initDPath.resolve(serviceData.getServiceId());
            try {
                // createFile throws FileAlreadyExistsException, an IOException, if the script
                // already exists, so reinstalling needs uninstallService first; the failure is
                // logged and rethrown as SaveConfigException.
                Files.createFile(serviceFilePath);
                Files.write(serviceFilePath, result.getBytes());
                return serviceFilePath;
            } catch (IOException e) {
                logger.error("error create service LINUX", e);
                throw new SaveConfigException("error create service LINUX");
            }
        } else {
            throw new SaveConfigException("error create service LINUX");
        }
    }

    /**
     * Builds "chkconfig <name> <tags> <cmd>"; an empty tags or cmd only leaves an extra space,
     * e.g. "chkconfig app --add ". Returns true only on exit code 0 and logs stderr otherwise.
     */
    private boolean execChkConfigCmd(String serviceName, String tags, String cmd) {
        StringBuilder sb = new StringBuilder("chkconfig ").append(serviceName).append(' ')
                .append(tags).append(' ').append(cmd);
        ExecResult resExec = Utils.exec(sb.toString(), OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            logger.warn(resExec.getStderr().toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Если update-rc.d не найден, используется chkconfig
     * @param serviceName
     */
    public void enableService(String serviceName) {
        // The fallback runs only when update-rc.d itself is missing, shown by a stderr line ending
        // in "command not found". In that case it runs chkconfig --add and then chkconfig on. Any
        // other update-rc.d failure is ignored without logging, and nothing is thrown on either
        // path.
        String cmd = "update-rc.d " + serviceName + " enable";
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            long cntError = resExec.getStderr().stream()
                    .filter(ei -> ei.endsWith("command not found")).count();
            if (cntError > 0) {
                boolean res = false;
                logger.warn(resExec.getStderr().toString());
                // "on" is attempted only after --add succeeds; if either step fails, res stays
                // false and an error is logged.
                if (execChkConfigCmd(serviceName, "--add", "")) {
                    res = execChkConfigCmd(serviceName, "", "on");
                }
                if (!res) {
                    logger.error(String.format("Fail to enable service %s", serviceName));
                }
            }
        }
    }

    /**
     * Mirrors enableService with chkconfig off as the fallback. --add runs first, so the script is
     * registered before it is switched off.
     */
    public void disableService(String serviceName) {
        String cmd = "update-rc.d " + serviceName + " disable";
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            long cntError = resExec.getStderr().stream()
                    .filter(ei -> ei.endsWith("command not found")).count();
            if (cntError > 0) {
                boolean res = false;
                logger.warn(resExec.getStderr().toString());
                if (execChkConfigCmd(serviceName, "--add", "")) {
                    res = execChkConfigCmd(serviceName, "", "off");
                }
                if (!res) {
                    logger.error(String.format("Fail to disable service %s", serviceName));
                }
            }
        }
    }

    /**
     * Empty: this strategy has no reload step.
     */
    public void reloadSystemServices() {

    }

    /**
     * Deleting a script that is not there is not an error; any exception becomes
     * SaveConfigException without its cause.
     */
    public void uninstallService(String serviceName) throws SaveConfigException {
        Path initDPath = Paths.get("/etc/rc.d/init.d");
        Path serviceFilePath = initDPath.resolve(serviceName);
        try {
            Files.deleteIfExists(serviceFilePath);
        } catch (Exception e) {
            throw new SaveConfigException("error delete service: " + serviceName);
        }
    }

    /**
     * Returns notInstalled when the script file is missing or the check throws. Otherwise any ps
     * aux line that starts with etp-user and contains serviceName counts as started. The match is
     * a plain substring, so for serviceName "app" a process line containing "app2" also counts; no
     * match gives stopped.
     */
    public ServiceStatus getServiceStatus(String serviceName) {
        try {
            if (!checkExistsServiceInstalled(null, serviceName)) {
                return ServiceStatus.notInstalled;
            }
        } catch (SaveConfigException e) {
            logger.error("error check service status", e);
            return ServiceStatus.notInstalled;
        }

        ExecResult execResult = Utils.exec("ps aux", OsType.linux);
        for (String line : execResult.getStdout()) {
            if (line.startsWith("etp-user") && line.contains(serviceName)) {
                return ServiceStatus.started;
            }
        }
        return ServiceStatus.stopped;
    }

    public Set<Path> findServiceInSystem() throws IOException {
        // The install system id is read from the shared InstallContext under
        // "type.system.install"; UNKNOWN yields an empty set.
        InstallSystemID installSystemID = (InstallSystemID)InstallContext.getCtx().getVarsCtxVal("type.system.install");
        if (installSystemID == InstallSystemID.UNKNOWN) {
            return new HashSet<>();
        }

        Path initDPath = Paths.get("/etc/rc.d/init.d");
        Set<Path> res;
        // Depth 1 lists only direct entries, and the walk's own root is dropped by the directory
        // filter. Names must start with the id's component path, and names ending in "~" are
        // skipped.
        try (Stream<Path> walk = Files.walk(initDPath, 1)) {
            res = walk.filter(ei -> !ei.toFile().isDirectory())
                .filter(fi -> fi.getFileName().toString().startsWith(installSystemID.getComponentPath()))
                .filter(fi -> !fi.getFileName().toString().endsWith("~"))
                .collect(Collectors.toSet());
        }
        return res;
    }

    @Override
    public Path findServiceInSystemByName(String serviceName) throws IOException {
        // Unlike findServiceInSystem, this walks all depths and compares file names
        // case-insensitively. findFirst returns whichever match the walk reaches first, or null.
        InstallSystemID installSystemID = (InstallSystemID)InstallContext.getCtx().getVarsCtxVal("type.system.install");
        if (installSystemID == InstallSystemID.UNKNOWN) {
            return null;
        }

        Path initDPath = Paths.get("/etc/rc.d/init.d");
        Path res;
        try (Stream<Path> walk = Files.walk(initDPath)) {
            res = walk.filter(ei -> !ei.toFile().isDirectory())
                .filter(fi -> fi.getFileName().toString().equalsIgnoreCase(serviceName))
                .findFirst().orElse(null);
        }
        return res;
    }

    @Override
    public String getServicePathByMetaFile(Path metaFilePath) {
        // Returns the text after the first line of the form SERVICE_HOME=value, exactly as
        // written: "SERVICE_HOME=/opt/app" gives "/opt/app". A missing file, no such line or a
        // read error gives null.
        if (Files.notExists(metaFilePath)) {
            return null;
        }
        try(BufferedReader reader = new BufferedReader(new FileReader(metaFilePath.toFile()))) {
            String line = null;
            Pattern pattern = Pattern.compile("^SERVICE_HOME\\=(.*)$");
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
        String cmd = "service " + serviceName + " start";
        ExecResult resExec = Utils.exec(cmd, OsType.linux);
        if (resExec.getErrorLevel() != 0) {
            // Same rule as stopServce: only the "unrecognized service" error is accepted.
            long cntError = resExec.getStderr().stream().filter(ei -> !ei.endsWith("unrecognized service")).count();
            if (cntError > 0) {
                throw new SaveConfigException("error start service: " + serviceName );
            }
        }
    }
}
