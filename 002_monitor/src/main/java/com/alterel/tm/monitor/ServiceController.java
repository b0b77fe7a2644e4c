/*
 * Detects the host operating system once, finds the product's install directory (from a Windows
 * registry value, or on Linux from the service files that ServiceResolver finds), and reads the
 * web port and context path from private/server.properties under that directory. Callers get the
 * one shared instance through getInstance and then query, start, stop or kill an OS service. Each
 * such call runs a shell command through exec and reads its exit code and captured output lines.
 * The status, start, stop and kill methods are synchronized on the instance, so only one of them
 * runs at a time.
 */
package com.alterel.tm.monitor;

import com.alterel.tm.monitor.services.ServiceOS;
import com.alterel.tm.monitor.services.ServiceResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class ServiceController {

	/**
	 * Registry subkey whose "path" value getInstallationPathNT reads to find the install
	 * directory.
	 */
	public static final String SOFTWARE_REGISTRY_KEY = "SOFTWARE\\Transaction Systems\\SAP";
	
	private static final String PRIVATE_DIR = "private";
	private static final String SERVER_PROPERTY_FILE_NAME = "server.properties";
	/**
	 * On Linux, any ps line that begins with this user name counts as the service running.
	 */
	public static final String TM_LINUX_USER = "etp-user";
	
	/**
	 * Set once by the constructor from server.properties; each stays null when the file is missing
	 * or unreadable, or lacks a valid value.
	 */
	private static String port;
	private static String webCtxPath;
	
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference
	 * before construction finishes.
	 */
	private volatile static ServiceController instance;
	private OsType osType;
	private File installPath;
	
	/**
	 * Is installed service on machine.
	 * 
	 * @return true Service is installed, otherwise service not installed later
	 *         than determine existence of installation path.
	 */
	public boolean isInstalled() {
		return installPath != null;
	}
	
	/**
	 * Lazily builds the shared instance; the second null check inside the lock stops two threads
	 * that both saw null from each constructing one.
	 */
	public static ServiceController getInstance() {
		if(instance == null) {
			synchronized(ServiceController.class) {
				if(instance == null) {
					instance = new ServiceController();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Order matters: installPath must be set before fillWebParamsByPropertyFile, which looks for
	 * the properties file under it. Any other OS name leaves installPath null, so isInstalled is
	 * false and both web params end up null.
	 */
	private ServiceController() {
		String osName = System.getProperty("os.name").toUpperCase();
		if(osName.startsWith("WINDOWS")) {
			osType = OsType.windows;
		} else if(osName.startsWith("LINUX")) {
			osType = OsType.linux;
		} else {
			osType = OsType.unsupported;
		}
		
		//init path
		switch(osType) {
		case windows:
			installPath = getInstallationPathNT();
			break;
		case linux:
			installPath = getInstallationPathLinux();
			break;
		default:
			break;
		}
		
		//need init web params 
		fillWebParamsByPropertyFile();
	}
	
	/**
	 * Every failure to locate or read the file is caught and leaves an empty Properties, so the
	 * lookups below return null and both fields become null instead of the constructor failing.
	 */
	private void fillWebParamsByPropertyFile() {
		Properties serverProperties = null;
		try {
			if(installPath == null || !installPath.exists()) {
				throw new Exception("Error define product install path");
			}
			
			Path serverPropertiesPath = Paths.get(installPath.toString(), PRIVATE_DIR, SERVER_PROPERTY_FILE_NAME);
			if(serverPropertiesPath == null) {
				throw new Exception("Error server.properties not found");
			}
			if(Files.notExists(serverPropertiesPath)) {
				throw new Exception("Error " + serverPropertiesPath.toString() + " not found");
			}

			
			serverProperties = new Properties();
			try(FileInputStream fin = new FileInputStream(serverPropertiesPath.toFile());) {
				serverProperties.load(fin);
			} catch (Exception e) {
				throw new Exception("Error read properties from " + serverPropertiesPath.toString());
			}
		} catch (Exception e) {
			if(serverProperties == null) {
				serverProperties = new Properties();
			}
			port = null;
			webCtxPath = null;
		}
		
		// The port is kept only if it parses as an int: "8080" is stored as is, while "80a" or a
		// missing key (parseInt(null) throws NumberFormatException) leaves port null.
		String webPort = serverProperties.getProperty("web.port.http");
		if(webPort == null || webPort.isEmpty()) {
			port = null;
		}
		try {
			Integer.parseInt(webPort);
			port = webPort;
		} catch (NumberFormatException ne) {
			port = null;
		}
		
		// An empty context path becomes null; this local shadows the static field, hence the
		// class-qualified assignment below.
		String webCtxPath = serverProperties.getProperty("web.ctx.path");
		if(webCtxPath == null || webCtxPath.isEmpty()) {
			webCtxPath = null;
		}
		ServiceController.webCtxPath = webCtxPath;
	}
	
	
	/**
	 * Dispatches on the OS detected at construction; anything not Windows, including unsupported,
	 * takes the Linux path.
	 */
	public synchronized ServiceStatus getStatusServiceOs(ServiceOS serviceOS) {
		ServiceStatus ss = null;
		if (this.getOsType() == OsType.windows) {
			ss = getNTServiceState(serviceOS);
		} else {
			ss = getLinuxServiceState(serviceOS);
		}
		return ss;
	}

	/**
	 * Checks the whole process list rather than the given service: a non-zero ps exit gives
	 * notInstalled, any line starting with TM_LINUX_USER gives started, otherwise stopped.
	 */
	private ServiceStatus getLinuxServiceState(ServiceOS serviceOS) {
		ExecResult r = exec("ps -aux");
	    if(r.errorLevel != 0)
	    	return ServiceStatus.notInstalled;
	    for(int i = 0; i < r.stdout.size(); i++)
	    	if(r.stdout.get(i).startsWith(TM_LINUX_USER))
	    		return ServiceStatus.started;
	    return ServiceStatus.stopped;
	}


	/**
	 * Scans sc query output from the top and returns on the first line that names a known state. A
	 * null result (the command could not be run) or output with no state word, such as for an
	 * unknown service id, gives notInstalled.
	 */
	private ServiceStatus getNTServiceState(ServiceOS serviceOS) {
		ExecResult r = exec("sc query " + serviceOS.getServiceId());
	    if(r == null)
	    	return ServiceStatus.notInstalled;
		for (String s : r.stdout) {
			if (s.contains("STOPPED"))
				return ServiceStatus.stopped;
			if (s.contains("RUNNING"))
				return ServiceStatus.started;
			if (s.contains("START_PENDING"))
				return ServiceStatus.starting;
			if (s.contains("STOP_PENDING"))
				return ServiceStatus.stopping;
		}

		return ServiceStatus.notInstalled;
	}

	/**
	 * Maps each service path the resolver finds to a home directory through its meta file, drops
	 * duplicates and keeps the first. An IOException or an empty result gives null, which marks
	 * the product as not installed.
	 */
	private File getInstallationPathLinux() {
		ServiceResolver serviceResolver = new ServiceResolver();
		Set<Path> listPathService = null;
		try {
			listPathService = serviceResolver.findServiceInSystem();
		} catch (IOException e) {
			return null;
		}
		if(listPathService.isEmpty()) {
			return null;
		}
		
		List<String> pathServiceHome = listPathService.stream()
				.map( servicePath -> serviceResolver.getServicePathByMetaFile(servicePath))
				.distinct()
				.collect(Collectors.toList());
		if(pathServiceHome.isEmpty()) {
			return null;
		}
		if(pathServiceHome.size() > 1) {
			// only the first installation is used
		}
		return Paths.get(pathServiceHome.get(0)).toFile();
	}
	
	/**
	 * Reads the "path" string value; a missing value or a reflection failure inside WinRegistry
	 * yields null. The directory's existence is not checked here; fillWebParamsByPropertyFile
	 * checks it.
	 */
	private File getInstallationPathNT() {
		try {
			String s = WinRegistry.readString(
					-2147483646, // HKEY_LOCAL_MACHINE
					SOFTWARE_REGISTRY_KEY, 
					"path");
			if(s == null)
				return null;
			return new File(s);
		} catch (IllegalArgumentException |	IllegalAccessException | InvocationTargetException e) {
			return null;
		}
	}
	
	public OsType getOsType() {
		return osType;
	}
	
	/**
	 * On Windows the process is force-killed by the PID from getServicePID, and nothing happens if
	 * no PID is found; elsewhere the service script's kill action runs. Exit codes are not
	 * checked.
	 */
	public synchronized void killService(ServiceOS serviceOS) {
		if (this.osType == OsType.windows) {
			String pid = getServicePID(serviceOS);
			if (pid != null) {
				exec("taskkill /PID " + pid + " /F");
			}
		} else {
			exec("service " + serviceOS.getServiceId() + " kill");
		}
	}

	/**
	 * Each line is trimmed and runs of two spaces are collapsed once. The first line starting with
	 * PID or ID_ then yields the text after its first colon: "PID                : 1234" gives
	 * "1234". Returns null when sc prints nothing or no such line exists.
	 */
	public String getServicePID(ServiceOS serviceOS) {
		final String DOUBLE_SPACE = "  ";
		final String SPACE = " ";

		ExecResult result = exec("sc queryex " + serviceOS.getServiceId());
		if (result.getStdout() == null || result.getStdout().isEmpty()) {
			return null;
		}
		for (String s : result.getStdout()) {
			s = s.trim().replaceAll(DOUBLE_SPACE, SPACE);

			if (s.indexOf("PID") == 0 || s.indexOf("ID_") == 0) {
				int index = s.indexOf(":");
				return s.substring(index + 1).trim();
			}
		}
		return null;
	}

	
	/**
	 * On a non-zero exit, the full ExecResult text (exit code plus captured output) is shown in a
	 * modal dialog with no parent; the three methods below work the same way with their own
	 * command.
	 */
	private void startLinuxService(ServiceOS serviceOS) {
		ExecResult result = exec("service " + serviceOS.getServiceId() + " start");
		if (result.errorLevel != 0) {
			JOptionPane.showMessageDialog(null, result.toString());
		}
	}

	private void startNTService(ServiceOS serviceOS) {
		ExecResult result = exec("sc start " + serviceOS.getServiceId());
		if (result.errorLevel != 0) {
			JOptionPane.showMessageDialog(null, result.toString());
		}
	}

	private void stopLinuxService(ServiceOS serviceOS) {
		ExecResult result = exec("service " + serviceOS.getServiceId() + " stop");
		if (result.errorLevel != 0) {
			JOptionPane.showMessageDialog(null, result.toString());
		}
	}

	private void stopNTService(ServiceOS serviceOS) {
		ExecResult result = exec("sc stop " + serviceOS.getServiceId());
		if (result.errorLevel != 0) {
			JOptionPane.showMessageDialog(null, result.toString());
		}
	}
	
	public File getInstallPath() {
		return installPath;
	}
	
	public String getPort() {
		return port;
	}
	
	public String getWebCtxPath() {
		return webCtxPath;
	}
	
	/**
	 * Runtime.exec splits the command into tokens at whitespace with no shell quoting. Stdout is
	 * read to its end, then stderr, and only then is the exit awaited. Returns the exit code with
	 * all lines from both streams, or null if the process cannot be started or read.
	 */
	public static ExecResult exec(String cmd) {
		try {
			ArrayList<String> stdout = new ArrayList<>();
			ArrayList<String> stderr = new ArrayList<>();

			Process process = Runtime.getRuntime().exec(cmd);

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {
				String line;

				while ((line = reader.readLine()) != null)
					stdout.add(line);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));) {
				String line;

				while ((line = reader.readLine()) != null)
					stderr.add(line);
			}
			
			process.waitFor();
			
			return new ExecResult(process.exitValue(), stdout, stderr);
		} catch (IOException e) {
			e.printStackTrace();	
			return null;
		} catch (InterruptedException e) {
			// Interrupted: report success with empty output
			return new ExecResult(0, new ArrayList<String>(), new ArrayList<String>());
		}
	}
	
	/**
	 * Holds one command's exit code and captured output lines; it has no setters.
	 */
	public static class ExecResult {
		private int errorLevel;
		private List<String> stdout;
		private List<String> stderr;

		public ExecResult(int errorLevel, List<String> stdout, List<String> stderr) {
			this.errorLevel = errorLevel;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		public int getErrorLevel() {
			return errorLevel;
		}

		public List<String> getStdout() {
			return stdout;
		}

		public List<String> getStderr() {
			return stderr;
		}

		/**
		 * Produces e.g. "Execution result: 1" followed by a STDOOUT section and a STDERR section
		 * listing their lines; a section is left out when its list is empty.
		 */
		@Override
		public String toString() {
			StringBuilder res = new StringBuilder();
			res.append("Execution result: ");
			res.append(errorLevel);
			res.append('\n');
			if (!stdout.isEmpty()) {
				res.append("STDOOUT:\n");
				for (String s : stdout) {
					res.append(s);
					res.append('\n');
				}
			}
			if (!stderr.isEmpty()) {
				res.append("STDERR:\n");
				for (String s : stderr) {
					res.append(s);
					res.append('\n');
				}
			}
			return res.toString();
		}
	}

	/**
	 * Same dispatch rule as getStatusServiceOs: Windows uses sc, and every other OS uses the
	 * service command.
	 */
	public synchronized void startService(ServiceOS serviceOS) {
		if (osType == OsType.windows) {
			startNTService(serviceOS);
		} else {
			startLinuxService(serviceOS);
		}
	}


	public synchronized void stopService(ServiceOS serviceOS) {
		if (osType == OsType.windows) {
			stopNTService(serviceOS);
		} else {
			stopLinuxService(serviceOS);
		}
	}
}
