/*
 * Runs the monitor's jobs on a Linux host against real unit files. Before all tests it writes a
 * product home with two component jars and a server.properties file, and registers one unit file
 * per component. It then checks that ServiceController resolves the install path to that home. The
 * tests cover the service list read from the units, the web page settings, status changes from
 * start, stop and kill, and browser opening for starting services. They also check the
 * single-instance handshake between two monitor processes. The home directory and the unit files
 * are shared by every test and removed after all of them.
 */
package com.alterel.tm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alterel.tm.monitor.services.ServiceOS;
import com.alterel.tm.monitor.services.ServiceResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The monitor's jobs on a host answered by the systemd stand-in (stubs/bin first on PATH): the
 * product is found from its unit files in /etc/systemd/system (the monitor reads no other place),
 * so the test registers two uniquely named units there and removes them afterwards.
 */
public class MonitorJobsTest {

	private static final Path UNIT_DIR = Paths.get("/etc/systemd/system");
	/**
	 * A base-36 nanoTime suffix makes the unit names unique per run, so they cannot clash with
	 * units left by another run or product.
	 */
	private static final String PREFIX = "com.alterel.tm.clas.t" + Long.toString(System.nanoTime(), 36);
	private static final String SERVICE = PREFIX + "core";
	private static final String WEB_SERVICE = PREFIX + "web";

	private static Path home;

	@BeforeAll
	static void installProduct() throws Exception {
		home = Files.createTempDirectory("tm-home");
		// Each unit carries the fields the resolver is expected to read. SERVICE_HOME points at
		// the temp home, SERVICE_NAME gives the display name, and the "#description=" line gives
		// the description text.
		for (String id : new String[] {SERVICE, WEB_SERVICE}) {
			Path dir = Files.createDirectories(home.resolve("components").resolve(id));
			Files.createFile(dir.resolve(id + ".jar"));
			Files.write(UNIT_DIR.resolve(id + ".service"), List.of(
					"[Unit]",
					"Description=" + id,
					"[Service]",
					"User=" + ServiceController.TM_LINUX_USER,
					"Environment=SERVICE_HOME=" + home,
					"Environment=SERVICE_NAME=TMSYS " + id,
					"#description=test service " + id,
					"ExecStart=/bin/sleep 300"));
		}
		// The web port and context path are read from this file, as
		// webServicePageComesFromServerProperties asserts.
		Files.createDirectories(home.resolve("private"));
		Files.write(home.resolve("private").resolve("server.properties"),
				List.of("web.port.http=18080", "web.ctx.path=/tms"));

		File installPath = ServiceController.getInstance().getInstallPath();
		assertNotNull(installPath, "no product found from the unit files (is stubs/bin first on PATH?)");
		// assumeTrue skips the tests, rather than failing them, when another installation on the
		// host wins the lookup.
		assumeTrue(installPath.toPath().equals(home), "another product installation is registered on this host");
	}

	@AfterAll
	static void uninstallProduct() throws Exception {
		for (String id : new String[] {SERVICE, WEB_SERVICE}) {
			ServiceController.exec("systemctl stop " + id);
			Files.deleteIfExists(UNIT_DIR.resolve(id + ".service"));
		}
		try (Stream<Path> files = Files.walk(home)) {
			// Paths are sorted in reverse, so every file and child directory is deleted before the
			// directory that holds it.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private static ServiceOS find(List<ServiceOS> list, String id) {
		return list.stream().filter(s -> s.getServiceId().equals(id)).findFirst().orElse(null);
	}

	@Test
	void servicesAreListedFromUnitFilesAndComponentJars() throws Exception {
		List<ServiceOS> list = new ServiceResolver().fillListServices();

		// Exactly the two units written above are expected, so any other matching unit on the host
		// makes this fail.
		assertEquals(2, list.size());
		ServiceOS core = find(list, SERVICE);
		assertEquals("TMSYS " + SERVICE, core.getName());
		assertEquals("test service " + SERVICE, core.getDescription());
		assertEquals(home.resolve("components").resolve(SERVICE).resolve(SERVICE + ".jar"), core.getJarPath());
		// npp is the position in the list. The web unit takes 0 and the core unit 1.
		assertEquals(1, core.getNpp());
		assertEquals(0, find(list, WEB_SERVICE).getNpp(), "web services come first");
	}

	@Test
	void webServicePageComesFromServerProperties() throws Exception {
		List<ServiceOS> list = new ServiceResolver().fillListServices();

		ServiceOS web = find(list, WEB_SERVICE);
		assertTrue(web.isWebApp());
		assertEquals("18080", web.getServiceWebPort());
		assertEquals("/tms", web.getWebCtx());
		// Only the web unit gets a port, even though both units share the same home and
		// server.properties.
		assertNull(find(list, SERVICE).getServiceWebPort());
	}

	@Test
	void startStopAndKillChangeTheServiceStatus() throws Exception {
		// Starting the unit needs the services' user to exist on the host, so its absence is
		// reported with the command that creates it.
		assertEquals(0, ServiceController.exec("id " + ServiceController.TM_LINUX_USER).getErrorLevel(),
				"the services' user is missing: useradd -r " + ServiceController.TM_LINUX_USER);
		ServiceController controller = ServiceController.getInstance();
		ServiceOS core = find(new ServiceResolver().fillListServices(), SERVICE);
		assertEquals(ServiceStatus.stopped, controller.getStatusServiceOs(core));

		controller.startService(core);
		assertEquals(ServiceStatus.started, controller.getStatusServiceOs(core));

		controller.stopService(core);
		assertEquals(ServiceStatus.stopped, controller.getStatusServiceOs(core));

		controller.startService(core);
		// Kill is checked from the started state, so the final stopped status comes from the kill
		// and not from the earlier stop.
		controller.killService(core);
		assertEquals(ServiceStatus.stopped, controller.getStatusServiceOs(core));
	}

	@Test
	void onlyAStartingWebServiceOpensItsPage() throws Exception {
		Main.fillServiceOS();
		List<ServiceOS> opened = new ArrayList<>();
		// openBrowser is overridden so that opened pages are recorded instead of launching a
		// browser.
		MonitorWindow window = new MonitorWindow() {
			@Override
			protected void openBrowser(ServiceOS serviceOS) {
				opened.add(serviceOS);
			}
		};
		try {
			for (ServiceOS s : Main.getListServiceOs()) {
				s.setServiceStatus(ServiceStatus.starting);
				window.setServiceOsStatusOnMainWindow(s);
			}
			// The five-second wait gives any delayed page opening time to happen before the list
			// is checked.
			Thread.sleep(5000);
			assertEquals(List.of(WEB_SERVICE), opened.stream().map(ServiceOS::getServiceId).collect(Collectors.toList()));
		} finally {
			window.dispose();
		}
	}

	@Test
	void secondStartActivatesTheRunningMonitorAndExitEndsIt() throws Exception {
		assumeTrue(onPath("Xvfb") && onPath("trayer"), "needs Xvfb and trayer");
		List<Process> started = new ArrayList<>();
		try {
			Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "800x600x24")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			started.add(xvfb);
			// With -displayfd 1, Xvfb writes the display number it picked on stdout, and ":" turns
			// that number into a DISPLAY value.
			String display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
			ProcessBuilder tray = new ProcessBuilder("trayer", "--edge", "top", "--SetDockType", "true")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			tray.environment().put("DISPLAY", display);
			started.add(tray.start());
			Thread.sleep(1000);

			String java = ProcessHandle.current().info().command().orElse("java");
			ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					Main.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.environment().put("DISPLAY", display);
			Process monitor = pb.start();
			started.add(monitor);

			boolean activated = false;
			// The loop polls up to 40 times, 250 ms apart, about ten seconds in all, and stops
			// early once the running monitor answers or its process exits.
			for (int i = 0; i < 40 && !activated && monitor.isAlive(); i++) {
				Thread.sleep(250);
				activated = SingleInstance.activateInstance();
			}
			assertTrue(activated, "the running monitor answers ACTIVATE");

			SingleInstance.terminateInstance();
			// The exit value must be 0, so a monitor killed by the finally block would not pass
			// this check.
			assertTrue(monitor.waitFor(10, TimeUnit.SECONDS), "EXIT ends the running monitor");
			assertEquals(0, monitor.exitValue());
		} finally {
			for (Process p : started) {
				p.destroy();
			}
		}
	}

	/**
	 * Only checks for an executable file named cmd in each PATH directory. A missing PATH variable
	 * would throw here.
	 */
	private static boolean onPath(String cmd) {
		return Stream.of(System.getenv("PATH").split(File.pathSeparator))
				.anyMatch(d -> Files.isExecutable(Paths.get(d, cmd)));
	}
}
