package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --silent: the configuration pages, in MainFrame's order, save the private directory's properties. */
class ConfigPagesSilentTest {
	@TempDir
	Path tmp;

	private InstallContext context(String component, String file, String... keyValues) throws IOException {
		InstallContext ctx = PageFixture.context(tmp.resolve("install"), true, component);
		Path privateDir = Files.createDirectories(tmp.resolve("silent"));
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		try (OutputStream out = Files.newOutputStream(privateDir.resolve(file))) {
			p.store(out, null);
		}
		ctx.putVarsCtxVal("private.silent.dest.path", privateDir);
		ctx.loadPropertiesFromPrivateDir(privateDir);
		return ctx;
	}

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
		context("com.alterel.tm.clas", "auth.properties", "auth.type", "medium", "auth.ldap.server", "127.0.0.1");
		assertEquals(7, run(Arrays.asList(new ChooseDirForLogPage(), new TcpIpConfigPage(), new JettyConfigPage(),
				new NotificationsPage(), new KdhMCHsmPage(), new LDAPConfigPage(), new MaSwHxpPage(), new IcePakPage(),
				new TSPlusDatabasePage())));
		Path install = tmp.resolve("install");
		assertEquals("medium", PageFixture.saved(install, "auth.properties").getProperty("auth.type"));
		assertEquals("8080", PageFixture.saved(install, "server.properties").getProperty("web.port.http"));
		assertEquals("tms", PageFixture.saved(install, "server.properties").getProperty("logging.file"));
		assertTrue(Files.exists(install.resolve("private").resolve("lisa.properties")));
	}

	@Test
	void kdhPagesSave() throws Exception {
		InstallContext ctx = context("com.alterel.tm.kdh", "kdh-mc-hsm.properties", "hsms.1.host", "127.0.0.1", "hsms.1.port", "1500");
		ctx.putVarsCtxVal("kdh.clientId", 1);
		ctx.writeProperty(InstallContext.ProprtiesCtxType.KDH_SYNC_PROPERTIES_CTX, "folder.dts", tmp.resolve("dts").toString());
		assertEquals(3, run(Arrays.asList(new NotificationsPage(), new KdhMCHsmPage(), new KdhMCExchangePage(),
				new KdhGPBExchangePage(), new LDAPConfigPage())));
		Path install = tmp.resolve("install");
		assertEquals("1500", PageFixture.saved(install, "kdh-mc-hsm.properties").getProperty("hsms.1.port"));
		assertTrue(Files.isDirectory(tmp.resolve("dts")));
		assertTrue(Files.exists(install.resolve("private").resolve("notifications.properties")));
	}
}
