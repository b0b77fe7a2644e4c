/*
 * Implements the OS-independent install and uninstall flow for the monitor and leaves creating,
 * starting, removing and detecting the task to subclasses. Both flows first remove the autostart
 * task, then ask a running monitor to exit over a local socket, then delete the deployed jar. This
 * way a stale task or process does not keep an old jar in use. Install then copies a fresh jar
 * from the installer's components folder and registers and starts the task. The shared ctx must be
 * set by the subclass constructor before either flow runs.
 */
package com.alterel.tm.kdh.installer.monitor;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.SaveConfigException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MonitorServiceCommon implements MonitorService {

	private static Logger logger = LoggerFactory.getLogger(MonitorServiceCommon.class);

	/**
	 * Install context shared with subclasses; the subclass constructors assign it, and the jar
	 * copy refreshes it from InstallContext.getCtx().
	 */
	protected InstallContext ctx;

    @Override
    public void processMonitorInstall() throws SaveConfigException {

        logger.info("Monitor App processing....");

        deleteMonitorTask();

        monitorProcessStop();

        deleteMonitorJar();

        // The flag is compared by reference, so only the Boolean.TRUE instance itself enables the
        // install; null or any other value leaves the monitor removed.
        if (ctx.getVarsCtxVal("install.monitor") == Boolean.TRUE) {
            // The copy must come before task creation, since the Windows task creation refuses to
            // register when the jar is missing.
            copyMonitorJar();
            createMonitorTask();
            startMonitorTask();
        }
    }

    @Override
    public void processMonitorUninstall() throws SaveConfigException {

        logger.info("...delete monitor task");
        deleteMonitorTask();

        logger.info("...stoping monitor");
        monitorProcessStop();

        deleteMonitorJar();
    }

    private void copyMonitorJar() throws SaveConfigException {

        ctx = InstallContext.getCtx();

        Path monitorSystemJarPath = Paths.get(ctx.getInstallDirPathStr(), "bin", "com.alterel.tm.monitor.jar");
        // Resolved against the working directory, so the installer must run from the folder that
        // holds components.
        Path monitorInstallatorJarPath = Paths.get("components", "com.alterel.tm.monitor.jar").toAbsolutePath();

        if (Files.notExists(monitorInstallatorJarPath)) {
            logger.error("monitor jar file not found in installator");
            throw new SaveConfigException("monitor jar file not found in installator");
        }

        try {
        	Files.copy(monitorInstallatorJarPath, monitorSystemJarPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("error copy monitor jar file", e);
            throw new SaveConfigException("error copy monitor jar file");
        }
    }

    private void deleteMonitorJar() throws SaveConfigException {

        Path monitorJar = Paths.get(ctx.getInstallDirPathStr(), "bin", "com.alterel.tm.monitor.jar");

        try {
            Files.deleteIfExists(monitorJar);
        } catch (IOException e) {
            logger.error("error delete file monitor", e);
            throw new SaveConfigException("error delete file monitor");
        }
    }

    /**
     * Tries up to four times, waiting 1 s before every try after the first. The monitor must be
     * unreachable within the four tries, otherwise a SaveConfigException is thrown.
     */
    private void monitorProcessStop() throws SaveConfigException {

        logger.info("monitor process stop if exists");

        int attempt = 0;
        boolean isStopMonitor = false;
        try {
            while (!isStopMonitor) {

                logger.info("attempt: {}", attempt + 1);

                if (attempt > 0) {
                    Thread.sleep(1000);
                }

                isStopMonitor = monitorSocketSendCmdExit();

                attempt++;

                if (!isStopMonitor && attempt > 3) {
                    throw new Exception("could not stop monitor process");
                }
            }
            logger.info("monitor process stop success");
        } catch (Exception e) {
            logger.error("error stop monitor: {}", e.getMessage());
            throw new SaveConfigException("error stop monitor");
        }
    }

    // Sends EXIT to the monitor; returns true once the monitor can no longer be reached.
    private boolean monitorSocketSendCmdExit() throws Exception {

        try {
            // A refused connection, a failed write or no reply within the 500 ms read timeout all
            // raise IOException and count as stopped. A reply or a closed stream returns false, so
            // after a monitor answers EXIT it is the next try that confirms it gone.
            Socket s = new Socket("localhost", 63548);
            try {
                s.setSoTimeout(500);
                PrintStream ps = new PrintStream(s.getOutputStream());
                ps.println("EXIT");
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(s.getInputStream()));
                br.readLine();
            } finally {
                s.close();
            }
        } catch (IOException e) {
            return true;
        }

        return false;
    }
	
}
