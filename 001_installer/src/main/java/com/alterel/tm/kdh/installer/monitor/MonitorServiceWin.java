/*
 * Manages the monitor on Windows as a Task Scheduler task run at logon with highest privileges,
 * driving schtasks through Utils.exec. Detection parses the CSV output of a query. Create, start
 * and delete each consult it first, so create skips an existing task, start creates a missing one
 * and delete skips an absent one. The exit status of the schtasks calls is not checked.
 */
package com.alterel.tm.kdh.installer.monitor;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorServiceWin extends MonitorServiceCommon implements MonitorService {

	private static Logger logger = LoggerFactory.getLogger(MonitorServiceWin.class);
	
	public MonitorServiceWin() {
		this.ctx = InstallContext.getCtx();
	}
	
	@Override
	public boolean isMonitorTaskInstalled() {

		Utils.ExecResult execResult = Utils.exec("schtasks /query /fo csv /nh /tn \"TR-SYS SAP Monitor\"", OsType.windows);

		// Any output line with a column equal to the task name counts as installed; output without
		// one, including no output at all, yields false.
		if (execResult.getStdout() != null && !execResult.getStdout().isEmpty()) {
			for (String line : execResult.getStdout()) {
				String[] params = line.split(",");
				if (params != null) {
					// strip backslashes and quotes from each csv column and compare with the task name
					for (String param : params) {
						// For example, a quoted column carrying the leading backslash that
						// schtasks shows for root-folder tasks reduces to the bare task name;
						// matching ignores case.
						param = param.trim().replaceAll("\\\\", "");
						param = param.replaceAll("\"", "");
						if (param.equalsIgnoreCase("TR-SYS SAP Monitor")) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void createMonitorTask() throws SaveConfigException {

        if (!isMonitorTaskInstalled()) {
            Path pathJarMonitor =  Paths.get(ctx.getInstallDirPathStr(), "bin", "com.alterel.tm.monitor.jar");
            // The common install flow copies the jar in before this point; a missing file or a
            // directory at that path aborts.
            if (Files.notExists(pathJarMonitor) || Files.isDirectory(pathJarMonitor)) {
                throw new SaveConfigException("Monitor jar not found." + pathJarMonitor.toAbsolutePath());
            }
            Path javawPath = Paths.get((String) ctx.getVarsCtxVal("java.dest.path"), "bin", "javaw.exe");

            // The escaped quotes survive the outer /TR quoting, e.g. /TR
            // "\"C:\Java\bin\javaw.exe\" -jar C:\App\bin\com.alterel.tm.monitor.jar".
            String cmdForRun = "\\\"" + javawPath.toAbsolutePath().toString() +  "\\\"" + " -jar " + pathJarMonitor.toAbsolutePath();

            // /f overwrites any task with the same name, and /sc ONLOGON runs it at each user
            // logon.
            Utils.exec("schtasks /create /TN \"TR-SYS SAP Monitor\" /TR \"" +  cmdForRun + "\" /RL HIGHEST /sc ONLOGON /f", OsType.windows);
        }
    }

	@Override
	public void startMonitorTask() throws SaveConfigException {

        if (!isMonitorTaskInstalled()) {
            createMonitorTask();
        }

		Utils.exec("schtasks /run /TN \"TR-SYS SAP Monitor\"", OsType.windows);
	}

	@Override
	public void deleteMonitorTask(){

        if (isMonitorTaskInstalled()) {
            Utils.exec("schtasks /delete /TN \"TR-SYS SAP Monitor\" /f", OsType.windows);
        }
	}

}
