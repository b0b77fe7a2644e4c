package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CAHKnoxPageTest {

	@TempDir
	Path tmp;

	@Test
	void knoxSettingsAreSavedToTheCahKnoxFile() throws Exception {
		InstallContext ctx = JavaPathPageTest.silentCtx(tmp, InstallSystemID.CAH,
				Map.of("cah-knox.properties", "knox.host=knox.internal \nknox.port=8444\n"));
		ctx.putVarsCtxVal("install.components", List.of("com.alterel.tm.cah"));
		CAHKnoxPage page = new CAHKnoxPage();
		assertTrue(page.isPageVisible());

		page.doSilentInstall();

		Properties saved = JavaPathPageTest.load(tmp.resolve("inst/private/cah-knox.properties"));
		assertEquals("knox.internal", saved.getProperty("knox.host"));
		assertEquals("8444", saved.getProperty("knox.port"));
	}
}
