/*
 * Checks the CAH database page in silent mode. With a preset hsqldb settings file for the CAH
 * component, the page is visible but the silent step rejects the database type, yet a
 * cah-db.properties file is still present in the install's private directory afterwards.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.SilentInstallException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CAHDatabasePageTest {

	@TempDir
	Path tmp;

	@Test
	void cahKeepsItsOwnDbFileAndOffersMySqlOnly() throws Exception {
		PageFixture.silent(tmp, "com.alterel.tm.cah", Map.of("cah-db.properties",
				"db.type=hsqldb\njdbc.url=jdbc:hsqldb:file:" + tmp.resolve("db/cah") + "\njdbc.username=sa\n"));
		CAHDatabasePage page = new CAHDatabasePage();
		assertTrue(page.isPageVisible());

		SilentInstallException e = assertThrows(SilentInstallException.class, page::doSilentInstall);
		// Only the start of the message is fixed, so the rejected type may follow it.
		assertTrue(e.getMessage().startsWith("Incorrect db type"), e.getMessage());
		// The file must exist under install/private even though the silent step failed.
		assertTrue(Files.exists(tmp.resolve("install/private/cah-db.properties")));
	}
}
