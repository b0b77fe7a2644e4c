/*
 * Runs configuration pages in silent mode and checks the files they save in the install's private
 * directory. Each test prepares the silent context for one component, runs only the pages visible
 * for it and asserts how many ran. It then checks preset values that were kept, default values
 * that were filled in, and files and folders that were created.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --silent: the configuration pages, in MainFrame's order, save the private directory's properties. */
class ConfigPagesSilentTest {
	@TempDir
	Path tmp;

	/**
	 * Pages run in list order, and only visible ones run their silent step. The count returned
	 * shows how many pages applied to the component.
	 */
	private static int run(List<WizardPage> pages) throws Exception {
		int n = 0;
		for (WizardPage page : pages) {
			if (page.isPageVisible()) {
				page.doSilentInstall();
				n++;
			}
		}
		return n;
	}

	@Test
	void clasPagesSave() throws Exception {
		PageFixture.silent(tmp, "com.alterel.tm.clas", Map.of("auth.properties", "auth.type=medium\nauth.ldap.server=127.0.0.1\n"));
		// Seven of these nine pages are expected to be visible for the clas component.
		assertEquals(7, run(Arrays.asList(new ChooseDirForLogPage(), new TcpIpConfigPage(), new JettyConfigPage(),
				new NotificationsPage(), new KdhMCHsmPage(), new LDAPConfigPage(), new MaSwHxpPage(), new IcePakPage(),
				new TSPlusDatabasePage())));
		Path install = tmp.resolve("install");
		assertEquals("medium", PageFixture.saved(install, "auth.properties").getProperty("auth.type"));
		// web.port.http and logging.file are not preset, so 8080 and tms must come from the pages'
		// own defaults.
		assertEquals("8080", PageFixture.saved(install, "server.properties").getProperty("web.port.http"));
		assertEquals("tms", PageFixture.saved(install, "server.properties").getProperty("logging.file"));
		assertTrue(Files.exists(install.resolve("private").resolve("lisa.properties")));
	}

	@Test
	void kdhPagesSave() throws Exception {
		InstallContext ctx = PageFixture.silent(tmp, "com.alterel.tm.kdh",
				Map.of("kdh-mc-hsm.properties", "hsms.1.host=127.0.0.1\nhsms.1.port=1500\n"));
		// The client id decides which exchange page is visible. folder.dts points into the temp
		// directory, where a page is expected to create it.
		ctx.putVarsCtxVal("kdh.clientId", 1);
		ctx.writeProperty(InstallContext.ProprtiesCtxType.KDH_SYNC_PROPERTIES_CTX, "folder.dts", tmp.resolve("dts").toString());
		// Three of these five pages are expected to be visible for the kdh component with client
		// id 1.
		assertEquals(3, run(Arrays.asList(new NotificationsPage(), new KdhMCHsmPage(), new KdhMCExchangePage(),
				new KdhGPBExchangePage(), new LDAPConfigPage())));
		Path install = tmp.resolve("install");
		assertEquals("1500", PageFixture.saved(install, "kdh-mc-hsm.properties").getProperty("hsms.1.port"));
		// The folder named by folder.dts must exist after the silent steps.
		assertTrue(Files.isDirectory(tmp.resolve("dts")));
		assertTrue(Files.exists(install.resolve("private").resolve("notifications.properties")));
	}
}
