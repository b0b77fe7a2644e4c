/*
 * Registers the monitor on Linux as a desktop autostart entry rendered from a classpath template,
 * removes that entry, and detects it by whether the file exists; starting does nothing. Failures
 * in creating or deleting the entry are logged, not thrown.
 */
package com.alterel.tm.kdh.installer.monitor;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorServiceLinux extends MonitorServiceCommon implements MonitorService {

    private static Logger logger = LoggerFactory.getLogger(MonitorServiceLinux.class);

    public MonitorServiceLinux() {
        this.ctx = InstallContext.getCtx();
    }

    @Override
    public void createMonitorTask() {

        Path monitorTaskPath = Paths.get("/etc/xdg/autostart/tmmonitor.desktop");

        Path pathBin = Paths.get(ctx.getInstallDirPathStr(), "bin");
        Path monitorPath = pathBin.resolve("com.alterel.tm.monitor.jar");
        Path javaPath = Paths.get((String) ctx.getVarsCtxVal("java.dest.path"), "bin", "java");

        // For example "/opt/jdk/bin/java -jar /opt/app/bin/com.alterel.tm.monitor.jar".
        String exec_monitor_cmd = javaPath + " -jar " + monitorPath;

        // The template is read from the classpath, and its placeholder is replaced with the java
        // command before the entry is written.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("tmmonitor.desktop")) {
            String result = new BufferedReader(new InputStreamReader(in))
                    .lines()
                    .collect(Collectors.joining("\n"));

            result = result.replaceAll("<#exec_monitor_cmd#>", exec_monitor_cmd);

            try (InputStream inst = new ByteArrayInputStream(result.getBytes())) {
                // Files.copy without REPLACE_EXISTING fails when the entry already exists, which
                // the install flow avoids by deleting the task first; such a failure is only
                // logged.
                Files.copy(inst, monitorTaskPath);
            } catch (Exception e) {
                logger.error("error create task monitor", e);
            }
        } catch (Exception e) {
            logger.error("error create task monitor", e);
        }

        // Runs even when writing the entry failed above.
        LinuxUtils.changePermissionsFile(monitorTaskPath, 755);
        LinuxUtils.changePermissionsForFileInDir(pathBin, 755);

    }

	@Override
	public void startMonitorTask() {
	}

	@Override
	public void deleteMonitorTask() {

		logger.info("delete monitor task if exists");

		Path monitorTaskPath = Paths.get("/etc/xdg/autostart/tmmonitor.desktop");

        try {
            Files.deleteIfExists(monitorTaskPath);
        } catch (IOException e) {
            logger.error("error delete task monitor", e);
        }
	}

    @Override
    public boolean isMonitorTaskInstalled() {

        Path monitorTaskPath = Paths.get("/etc/xdg/autostart/tmmonitor.desktop");

        // Only the entry file's existence is checked, not its content.
        return Files.exists(monitorTaskPath);
    }
}
