/*
 * Checks that the CAH Knox page, visible for the CAH component, saves the preset host and port in
 * silent mode to cah-knox.properties in the install's private directory.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CAHKnoxPageTest {

	@TempDir
	Path tmp;

	@Test
	void knoxSettingsAreSavedToTheCahKnoxFile() throws Exception {
		// The host is given with a trailing space, and the saved value is expected without it.
		PageFixture.silent(tmp, "com.alterel.tm.cah", Map.of("cah-knox.properties", "knox.host=knox.internal \nknox.port=8444\n"));
		CAHKnoxPage page = new CAHKnoxPage();
		assertTrue(page.isPageVisible());

		page.doSilentInstall();

		Properties saved = PageFixture.saved(tmp.resolve("install"), "cah-knox.properties");
		assertEquals("knox.internal", saved.getProperty("knox.host"));
		assertEquals("8444", saved.getProperty("knox.port"));
	}
}
