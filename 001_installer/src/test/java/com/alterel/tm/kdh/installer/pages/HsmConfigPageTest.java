/*
 * Checks KdhMCHsmPage's connect test on Next, using a local ServerSocket as the HSM endpoint.
 * setUp seeds the LMK, and shown() writes one numbered host and port entry per given port before
 * showing the page. A listening port passes and is saved, a closed port raises a prompt naming
 * host:port, and an empty list raises a single message.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallContext.ProprtiesCtxType;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HSM list page: each HSM connect-tested on Next, kdh-mc-hsm.properties saved. */
class HsmConfigPageTest {
	private static final ProprtiesCtxType HSM = ProprtiesCtxType.KDH_MC_HSM_PROPERTIES;
	@TempDir
	Path tmp;
	private InstallContext ctx;

	@BeforeEach
	void setUp() throws Exception {
		PageFixture.needDisplay();
		ctx = PageFixture.context(tmp, false, "com.alterel.tm.kdh");
		ctx.writeProperty(HSM, "hsm.lmk", "3");
	}

	/**
	 * Entries are numbered from 1; shown(5000, 5001) writes hsms.1.port=5000 and hsms.2.port=5001,
	 * and shown() writes none.
	 */
	private KdhMCHsmPage shown(int... ports) {
		for (int i = 0; i < ports.length; i++) {
			ctx.writeProperty(HSM, "hsms." + (i + 1) + ".host", "127.0.0.1");
			ctx.writeProperty(HSM, "hsms." + (i + 1) + ".port", Integer.toString(ports[i]));
		}
		return PageFixture.shown(new KdhMCHsmPage());
	}

	@Test
	void listeningHsmPassesAndIsSaved() throws Exception {
		try (ServerSocket hsm = new ServerSocket(0)) {
			KdhMCHsmPage page = shown(hsm.getLocalPort());
			assertTrue(page.onBeforeNext());
			// Clearing first proves the saved file comes from the page's own list.
			ctx.getPropertiesFromCtxByType(HSM).clear();
			page.saveConfiguration();
			Properties saved = PageFixture.saved(tmp, "kdh-mc-hsm.properties");
			assertEquals(Integer.toString(hsm.getLocalPort()), saved.getProperty("hsms.1.port"));
			assertEquals("3", saved.getProperty("hsm.lmk"));
		}
	}

	@Test
	void unreachableHsmOrNoneKeepsThePage() throws Exception {
		// Binding and then closing a socket yields a port that nothing listens on.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		List<String> seen = PageFixture.answer(PageFixture.click("No"));
		assertFalse(shown(closed).onBeforeNext());
		assertTrue(seen.get(0).contains("127.0.0.1:" + closed), seen.toString());

		// This also removes hsm.lmk, leaving the page with no HSMs at all.
		ctx.getPropertiesFromCtxByType(HSM).clear();
		seen = PageFixture.answer(PageFixture.click("OK"));
		assertFalse(shown().onBeforeNext());
		assertEquals(1, seen.size());
	}
}
