/*
 * Exercises `MainFrame --silent` end to end. layout builds a distribution folder with a component
 * archive, a monitor jar and preset private properties. The tests ordered 1 to 4 then install,
 * configure, upgrade and uninstall, each by starting the installer in a child JVM, then check the
 * unit file, `systemctl status`, installed files and saved properties. The static paths are
 * shared, and each step relies on the service left by the steps before it, which @Order enforces.
 * Everything is skipped unless run as root on Linux, and cleanUp stops the service and deletes the
 * unit, autostart entry and distribution folder.
 */
package com.alterel.tm.kdh.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alterel.tm.kdh.installer.components.SilentInstallMeta;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.pages.UninstallPage;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The four process types of `MainFrame --silent` in order, each in its own JVM started from a
 * folder laid out like the installer's (components/ with a component archive and the monitor
 * jar), as root with the systemd stand-in on PATH (root pom). The sample component has one
 * service whose jar runs until stopped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SilentProcessTest {

	/**
	 * The service name is the component's jar entry name without ".jar", and it also names the
	 * unit file.
	 */
	static final String SERVICE = "com.alterel.tm.clas.software";
	static final Path UNIT = Paths.get("/etc/systemd/system", SERVICE + ".service");
	static final Path AUTOSTART = Paths.get("/etc/xdg/autostart/tmmonitor.desktop");

	static Path dist, install, priv;
	/**
	 * cleanUp uses this to re-create the service user only when it existed before the run and is
	 * gone by then.
	 */
	static boolean userBefore;

	/** The service of the sample component: runs until stopped. */
	public static class Sleeper {
		public static void main(String[] args) throws InterruptedException {
			// Sleeping for Long.MAX_VALUE milliseconds keeps the process alive, so the unit stays
			// active until systemd stops it.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	@BeforeAll
	static void layout() throws Exception {
		// A failed assumption skips the whole class rather than failing it. dist then stays null,
		// which cleanUp checks.
		assumeTrue("root".equals(System.getProperty("user.name")) && File.separatorChar == '/',
				"runs as root on Linux");
		// If any unit of this component already exists on the machine, the class is skipped rather
		// than overwriting or removing that installation.
		try (Stream<Path> units = Files.list(UNIT.getParent())) {
			assumeTrue(units.noneMatch(p -> p.getFileName().toString().startsWith("com.alterel.tm.clas")),
					"no component installed on this machine");
		}
		// `id` prints "uid=" only for an existing user. The next line creates the user as a system
		// account when it is missing.
		userBefore = exec("id etp-user").contains("uid=");
		exec("id etp-user || useradd -r etp-user");
		dist = Files.createTempDirectory("silent-dist");
		// The directory is opened to read and execute for other users so that accounts other than
		// root, such as the service user, can traverse it.
		Files.setPosixFilePermissions(dist, PosixFilePermissions.fromString("rwxr-xr-x"));
		// The install target lies inside dist, so cleanUp's walk removes it together with
		// everything else.
		install = dist.resolve("sap");
		priv = Files.createDirectories(dist.resolve("private"));
		Path components = Files.createDirectories(dist.resolve("components"));
		// The install test only checks that this file is copied to bin, so a few fixed bytes are
		// enough.
		Files.write(components.resolve("com.alterel.tm.monitor.jar"), new byte[] { 'P', 'K', 5, 6 });

		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue("X-ALTEREL-Component-Id", "com.alterel.tm.clas");
		m.getMainAttributes().putValue("X-ALTEREL-Product-Name", "CLAS");
		m.getMainAttributes().putValue("X-ALTEREL-Product-Version", "1.0.0");
		m.getMainAttributes().putValue("X-ALTEREL-Product-Description", "silent test component");
		try (JarOutputStream zip = new JarOutputStream(
				new FileOutputStream(components.resolve("com.alterel.tm.clas.zip").toFile()), m)) {
			zip.putNextEntry(new ZipEntry(SERVICE + ".jar"));
			zip.write(serviceJar());
		}
		// The database is a file-based hsqldb under dist with user sa and an empty password. props
		// writes these alternating keys and values to the private directory.
		props("tms-db.properties", "db.type", "hsqldb", "jdbc.url",
				"jdbc:hsqldb:file:" + dist.resolve("db") + "/tms;shutdown=true", "jdbc.username", "sa",
				"jdbc.password", "", "jdbc.driver", "org.hsqldb.jdbc.JDBCDriver");
		// The install test expects this preset port to reappear in
		// install/private/server.properties.
		props("server.properties", "web.port.http", "18080");
	}

	@Test
	@Order(1)
	void install() throws Exception {
		// The child runs with dist as its working directory, so the installer finds components/
		// there.
		silent("--install", install.toString(), "--privatedir", priv.toString());
		assertTrue(Files.isRegularFile(install.resolve("components/" + SERVICE + "/" + SERVICE + ".jar")));
		assertTrue(Files.isRegularFile(install.resolve("bin/com.alterel.tm.monitor.jar")));
		String unit = new String(Files.readAllBytes(UNIT));
		// The unit must point SERVICE_HOME at this install path and run the service as the service
		// user.
		assertTrue(unit.contains("SERVICE_HOME=" + install), unit);
		assertTrue(unit.contains("User=etp-user"), unit);
		// "; enabled;" in the status output means the unit is enabled to start at boot.
		assertTrue(exec("systemctl status " + SERVICE).contains("; enabled;"));
		assertTrue(Files.exists(AUTOSTART));
		assertEquals("18080", saved("server.properties").getProperty("web.port.http"));
		assertEquals("etp-user", Files.getOwner(install).getName());
	}

	@Test
	@Order(2)
	void configure() throws Exception {
		// Each step writes a different port, 18081 here and 18082 for upgrade after 18080 at
		// install, so finding it saved proves that this run wrote it.
		runningThen("--configure", "18081");
	}

	@Test
	@Order(3)
	void upgrade() throws Exception {
		runningThen("--upgrade", "18082");
	}

	/** Stops a running service, saves the new settings and starts it again. */
	void runningThen(String process, String port) throws Exception {
		// The service is started first so the silent process has a running service to stop and
		// start again.
		exec("systemctl start " + SERVICE);
		String before = exec("systemctl status " + SERVICE);
		assertTrue(before.contains("Active: active"), before);
		props("server.properties", "web.port.http", port);
		silent(process, "--privatedir", priv.toString());
		assertEquals(port, saved("server.properties").getProperty("web.port.http"));
		String after = exec("systemctl status " + SERVICE);
		assertTrue(after.contains("Active: active"), after);
		// The PID follows "Main PID: " in the status output; for "Main PID: 4242 (java)" the split
		// gives "4242". The after status must not contain "4242 ", and the trailing space stops a
		// different PID from matching when it merely begins with the same digits.
		assertFalse(after.contains(before.split("Main PID: ")[1].split(" ")[0] + " "), "restarted: " + after);
	}

	@Test
	@Order(4)
	void uninstall() throws Exception {
		// Starting the service makes the uninstall stop a running unit before removing it.
		exec("systemctl start " + SERVICE);
		silent("--uninstall");
		assertFalse(Files.exists(UNIT));
		assertFalse(Files.exists(AUTOSTART));
		assertFalse(exec("systemctl status " + SERVICE).contains("Active: active"));
		// The install directory itself may remain, but it must be left empty.
		try (Stream<Path> left = Files.list(install)) {
			assertEquals(0, left.count());
		}
	}

	/** The uninstall page of the wizard leaves the event thread free to paint while the removal runs. */
	@Test
	@Order(5)
	void uninstallPageReturnsWhileRemoving() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (Xvfb)");
		InstallContext ctx = InstallContext.getCtx();
		// These context values are set here in place of earlier wizard steps. Silent is false so
		// the page takes its interactive path.
		ctx.putVarsCtxVal("system.silent", Boolean.FALSE);
		ctx.putVarsCtxVal("install.path", install.toFile());
		ctx.putVarsCtxVal("os.type.install", OsType.linux);
		ctx.putVarsCtxVal("type.system.install", InstallSystemID.TMS);
		ctx.putVarsCtxVal("component.for.install", new TMComponent());
		UninstallPage page = new UninstallPage();
		// onShow runs on the event thread. If it did the whole removal before returning, the
		// progress bar would already show 100.
		SwingUtilities.invokeAndWait(page::onShow);
		// The cast expects the page's second child to be its progress bar.
		assertTrue(((JProgressBar) page.getComponent(1)).getValue() < 100, "onShow waited for the whole removal");
		// Polls for up to 300 × 100 ms = 30 s. The comparison is by reference, so it ends only
		// when the stored flag is the Boolean.TRUE instance, which autoboxing of true yields.
		for (int i = 0; i < 300 && ctx.getVarsCtxVal("uninstall.finished") != Boolean.TRUE; i++)
			Thread.sleep(100);
		assertEquals(Boolean.TRUE, ctx.getVarsCtxVal("uninstall.finished"));
	}

	/** --install without a path, followed by --privatedir: the default directory, not the flag. */
	@Test
	void installFlagWithoutPathTakesTheDefault() throws Exception {
		// The default install path is chosen per system, and the shared context needs the system
		// set first.
		InstallContext.getCtx().putVarsCtxVal("type.system.install", InstallSystemID.TMS);
		SilentInstallMeta meta = new SilentInstallMeta();
		// The flag after --install must not be taken as the install path.
		meta.fillParams(new String[] { "--install", "--privatedir", priv.toString() });
		assertEquals("/opt/alterel/sap", meta.getInstallPath());
	}

	@AfterAll
	static void cleanUp() throws Exception {
		// dist is null when layout was skipped by an assumption or stopped before creating it.
		if (dist == null)
			return;
		// exec ignores exit codes, so a unit that is already stopped or files that are already
		// missing do not stop the cleanup.
		exec("systemctl stop " + SERVICE + "; rm -f " + UNIT + " /etc/systemd/system/*.wants/" + SERVICE
				+ ".service " + AUTOSTART + (userBefore ? "; id etp-user || useradd -r etp-user" : ""));
		try (Stream<Path> all = Files.walk(dist)) {
			// Sorting in reverse places children before their parents, so each directory is empty
			// by the time it is deleted. Failed deletions are ignored.
			all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	static void silent(String... args) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String[] cmd = Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, MainFrame.class.getName(), "--silent"), Stream.of(args)).toArray(String[]::new);
		File log = dist.resolve("installer.log").toFile();
		// Output and errors of the child both go to installer.log in dist, where the assertion
		// messages can show them.
		Process p = new ProcessBuilder(cmd).directory(dist.toFile()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// A child that runs longer than three minutes fails the test; it is not destroyed here.
		assertTrue(p.waitFor(3, TimeUnit.MINUTES), "installer ended");
		String out = new String(Files.readAllBytes(log.toPath()));
		// " complete." in the log is taken as the sign that the silent process succeeded.
		assertTrue(out.contains(" complete."), out);
	}

	/**
	 * The output is read to its end before waitFor, and the exit code is not checked. Callers
	 * judge success only by the text.
	 */
	static String exec(String cmd) throws Exception {
		Process p = new ProcessBuilder("bash", "-c", cmd).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		p.waitFor();
		return new String(out);
	}

	/**
	 * kv holds keys and values alternately; an odd count throws on the last key. Each call
	 * replaces the whole file in the private directory.
	 */
	static void props(String file, String... kv) throws IOException {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		try (FileOutputStream out = new FileOutputStream(priv.resolve(file).toFile())) {
			p.store(out, null);
		}
	}

	/**
	 * Reads a file from install/private, where the installer stores the settings it saved.
	 */
	static Properties saved(String file) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(install.resolve("private").resolve(file))) {
			p.load(in);
		}
		return p;
	}

	/** A jar whose Main-Class is {@link Sleeper}. */
	static byte[] serviceJar() throws IOException {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
		String entry = Sleeper.class.getName().replace('.', '/') + ".class";
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(buf, m);
				InputStream cls = Sleeper.class.getResourceAsStream("/" + entry)) {
			jar.putNextEntry(new ZipEntry(entry));
			cls.transferTo(jar);
		}
		return buf.toByteArray();
	}
}
