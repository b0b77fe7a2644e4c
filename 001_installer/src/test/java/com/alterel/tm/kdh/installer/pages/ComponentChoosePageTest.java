/*
 * Tests the component choice page in silent mode. prepare writes a component archive with one
 * sample service jar into components/ of the working directory, reads it with
 * checkComponentForInstall, builds the silent context and runs the Java path page. The tests then
 * check the extracted jar, the unit written for it, which later pages become visible, and how a
 * licence file selects an exchange page or stops the install. After each test every registered
 * sample service is disabled and uninstalled, the archive is deleted, and components/ is deleted
 * only if prepare created it.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.LinuxManageServiceStrategy;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the silent steps of the Java and component pages for a component archive made here, placed
 * where the installer looks for it (components/ of the working directory). Services are
 * registered through the systemd stand-in (stubs/bin first on PATH).
 */
class ComponentChoosePageTest {

	/**
	 * The path is resolved once against the working directory, so cleanUp deletes the same
	 * location that prepare wrote to.
	 */
	private static final Path COMPONENTS = Paths.get("components").toAbsolutePath();

	@TempDir
	Path tmp;

	private Path archive;
	private boolean createdComponentsDir;
	/**
	 * Every service prepare adds is disabled and uninstalled after the test.
	 */
	private final List<String> services = new ArrayList<>();

	private InstallContext prepare(String componentId, Map<String, String> privateFiles) throws Exception {
		String service = componentId + ".sample";
		// Recorded before creating the directory, so an existing components/ is left in place
		// afterwards.
		createdComponentsDir = Files.notExists(COMPONENTS);
		Files.createDirectories(COMPONENTS);
		archive = COMPONENTS.resolve(componentId + ".zip");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("X-ALTEREL-Component-Id", componentId);
		mf.getMainAttributes().putValue("X-ALTEREL-Product-Name", "Sample");
		mf.getMainAttributes().putValue("X-ALTEREL-Product-Version", "1.2.3");
		try (OutputStream out = Files.newOutputStream(archive); JarOutputStream zip = new JarOutputStream(out, mf)) {
			zip.putNextEntry(new ZipEntry(service + ".jar"));
			// The jar entry holds fixed bytes; the tests only check that it is extracted and named
			// in the unit.
			zip.write(new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
			zip.closeEntry();
		}
		services.add(service);

		// The archive must already be written at this point, because the component is read from
		// the relative components/ path.
		TMComponent component = InstallerService.checkComponentForInstall();
		InstallContext ctx = PageFixture.silent(tmp, componentId, privateFiles);
		// the component page sets the list
		ctx.putVarsCtxVal("install.components", List.of());
		ctx.putVarsCtxVal("component.for.install", component);
		// The Java path page runs first because the unit's ExecStart is expected to use the Java
		// home that this page stores.
		JavaPathPage.getInstance().doSilentInstall();
		return ctx;
	}

	@AfterEach
	void cleanUp() throws Exception {
		LinuxManageServiceStrategy systemd = ServiceRegistratorFactory.linuxManageServiceSystemDefinition();
		for (String service : services) {
			systemd.disableService(service);
			systemd.uninstallService(service);
		}
		Files.deleteIfExists(archive);
		if (createdComponentsDir)
			Files.deleteIfExists(COMPONENTS);
	}

	@Test
	void serviceJarsAreExtractedAndRegisteredAndTheChoiceSteersThePages() throws Exception {
		InstallContext ctx = prepare("com.alterel.tm.clas",
				Map.of("jvm.properties", "java.xmx=256\ninstall.monitor=false\n"));
		ComponentChoosePage page = new ComponentChoosePage();
		assertTrue(page.isPageVisible());

		page.doSilentInstall();

		String service = "com.alterel.tm.clas.sample";
		Path jar = tmp.resolve("install/components/" + service + "/" + service + ".jar");
		assertTrue(Files.isRegularFile(jar));
		String unit = Files.readString(Paths.get("/etc/systemd/system", service + ".service"));
		assertTrue(unit.contains("ExecStart=" + Paths.get(JavaPathPageTest.JAVA_HOME, "bin", "java")), unit);
		// java.xmx=256 from jvm.properties is expected as -Xmx256m, and no MaxPermSize option may
		// appear.
		assertTrue(unit.contains("-Xmx256m"), unit);
		assertFalse(unit.contains("MaxPermSize"), unit);
		assertTrue(unit.contains("-jar " + jar), unit);

		assertEquals(List.of("com.alterel.tm.clas"), ctx.getVarsCtxVal("install.components"));
		// install.monitor=false keeps the monitor jar out of bin and is saved back to
		// jvm.properties.
		assertEquals(Boolean.FALSE, ctx.getVarsCtxVal("install.monitor"));
		assertFalse(Files.exists(tmp.resolve("install/bin/com.alterel.tm.monitor.jar")));
		assertEquals("false", PageFixture.saved(tmp.resolve("install"), "jvm.properties").getProperty("install.monitor"));
		// Choosing the clas component makes the CLAS database page visible and hides the CAH Knox
		// and KDH database pages.
		assertTrue(new CLASDatabasePage().isPageVisible());
		assertFalse(new CAHKnoxPage().isPageVisible());
		assertFalse(new KDHDatabasePage().isPageVisible());
	}

	/** Licence of client 2: tag E0/07/8A holds the client id. */
	private Path licence(int... data) throws IOException {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte) data[i];
		return Files.write(tmp.resolve("kdh.lic"), bytes);
	}

	@Test
	void licenceClientIdSelectsTheExchangePage() throws Exception {
		// With this licence, the client id is expected to be 2. That selects the GPB exchange page
		// over the MC one, and the licence path is saved unchanged.
		Path lic = licence(0xF0, 7, 0xE0, 5, 7, 3, 0x8A, 1, 2);
		InstallContext ctx = prepare("com.alterel.tm.kdh", Map.of(
				"jvm.properties", "install.monitor=false\n",
				"license.properties", "license.file=" + lic + "\n"));

		new ComponentChoosePage().doSilentInstall();

		assertEquals(Integer.valueOf(2), ctx.getVarsCtxVal("kdh.clientId"));
		assertTrue(new KdhGPBExchangePage().isPageVisible());
		assertFalse(new KdhMCExchangePage().isPageVisible());
		assertEquals(lic.toString(), PageFixture.saved(tmp.resolve("install"), "license.properties").getProperty("license.file"));
	}

	@Test
	void corruptedLicenceStopsTheInstall() throws Exception {
		// This licence is the previous one cut after its fifth byte. The page must throw before
		// anything is extracted into install/components.
		Path lic = licence(0xF0, 7, 0xE0, 5, 7);
		prepare("com.alterel.tm.kdh", Map.of("license.properties", "license.file=" + lic + "\n"));

		assertThrows(SilentInstallException.class, () -> new ComponentChoosePage().doSilentInstall());
		assertFalse(Files.exists(tmp.resolve("install/components")));
	}
}
