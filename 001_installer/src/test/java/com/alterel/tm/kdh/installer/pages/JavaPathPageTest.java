package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.ServiceStatus;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceData;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorLinux;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.LinuxManageServiceStrategy;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaPathPageTest {

	static final String JAVA_HOME = System.getProperty("java.home");

	@TempDir
	Path tmp;

	/**
	 * Sets the context as MainFrame's silent run does: install dir (with private/) and the
	 * private directory holding the given properties files, loaded into the context.
	 */
	static InstallContext silentCtx(Path tmp, InstallSystemID systemId, Map<String, String> privateFiles) throws IOException {
		InstallContext ctx = InstallContext.getCtx();
		for (InstallContext.ProprtiesCtxType t : InstallContext.ProprtiesCtxType.values()) {
			ctx.getPropertiesFromCtxByType(t).clear();
		}
		Path install = Files.createDirectories(tmp.resolve("inst"));
		Files.createDirectories(install.resolve("private"));
		Path privateDir = Files.createDirectories(tmp.resolve("silent"));
		for (Map.Entry<String, String> e : privateFiles.entrySet()) {
			Files.writeString(privateDir.resolve(e.getKey()), e.getValue());
		}
		ctx.putVarsCtxVal("os.type.install", OsType.linux);
		ctx.putVarsCtxVal("system.silent", Boolean.TRUE);
		ctx.putVarsCtxVal("system.error", Boolean.FALSE);
		ctx.putVarsCtxVal("process.type", ProcessType.install);
		ctx.putVarsCtxVal("type.system.install", systemId);
		ctx.putVarsCtxVal("install.path", install.toFile());
		ctx.putVarsCtxVal("private.silent.dest.path", privateDir);
		ctx.loadPropertiesFromPrivateDir(privateDir);
		return ctx;
	}

	static Properties load(Path file) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file)) {
			p.load(r);
		}
		return p;
	}

	@Test
	void javaPathAndSizesReachTheServiceCommandLine() throws Exception {
		InstallContext ctx = silentCtx(tmp, InstallSystemID.TMS,
				Map.of("jvm.properties", "java.path=" + JAVA_HOME + "\njava.xmx=384\n"));

		JavaPathPage.getInstance().doSilentInstall();

		assertEquals(JAVA_HOME, ctx.getVarsCtxVal("java.dest.path"));
		Properties saved = load(tmp.resolve("inst/private/jvm.properties"));
		assertEquals("384", saved.getProperty("java.xmx"));
		assertEquals(JAVA_HOME, saved.getProperty("java.path"));

		RecordingStrategy systemd = new RecordingStrategy();
		ServiceRegistratorLinux registrator = new ServiceRegistratorLinux();
		registrator.setManageServiceStrategy(systemd);
		Path serviceDir = tmp.resolve("inst/components/com.alterel.tm.clas.sample");
		registrator.registrService(serviceDir, "com.alterel.tm.clas.sample", new TMComponent());

		assertEquals(Paths.get(JAVA_HOME, "bin", "java").toString(), systemd.data.getExecutable());
		String args = systemd.data.getArguments();
		assertTrue(args.contains(" -Xmx384m "), args);
		assertFalse(args.contains("MaxPermSize"), args);
		assertTrue(args.contains("-jar " + serviceDir.resolve("com.alterel.tm.clas.sample.jar")), args);
	}

	@Test
	void silentRunRefusesAHomeWithoutJavaAndBadSizes() throws Exception {
		silentCtx(tmp, InstallSystemID.TMS, Map.of("jvm.properties", "java.path=" + tmp + "\n"));
		assertThrows(SilentInstallException.class, () -> JavaPathPage.getInstance().doSilentInstall());

		silentCtx(tmp, InstallSystemID.TMS, Map.of("jvm.properties", "java.path=" + JAVA_HOME + "\njava.xmx=1g\n"));
		assertThrows(SilentInstallException.class, () -> JavaPathPage.getInstance().doSilentInstall());
		assertFalse(Files.exists(tmp.resolve("inst/private/jvm.properties")));
	}

	/** Stands in for systemd: keeps what the registrator hands over. */
	static class RecordingStrategy implements LinuxManageServiceStrategy {
		ServiceData data;

		public Path installService(ServiceData serviceData) {
			data = serviceData;
			return Paths.get(serviceData.getServiceId() + ".service");
		}
		public void stopServce(String serviceName) { }
		public void startService(String serviceName) { }
		public boolean checkExistsServiceInstalled(Path componentPath, String serviceName) { return false; }
		public void disableService(String serviceName) { }
		public void enableService(String serviceName) { }
		public void uninstallService(String serviceName) { }
		public ServiceStatus getServiceStatus(String serviceName) { return ServiceStatus.notInstalled; }
		public void reloadSystemServices() { }
		public Set<Path> findServiceInSystem() { return Set.of(); }
		public Path findServiceInSystemByName(String serviceName) { return null; }
		public String getServicePathByMetaFile(Path metaFilePath) { return null; }
	}
}
