/*
 * Runs CLASDatabasePage's silent install against a tms-db.properties placed in the silent private
 * directory. page() builds that file from key/value pairs, prepares the silent context and checks
 * that the page is visible. A good run copies the file to tmp/install/private. A failed connection
 * or an unknown database type raises SilentInstallException, whose cause carries the server's or
 * driver's error text.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.SilentInstallException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CLAS database page in silent mode: the private directory's tms-db.properties checked against its server and copied. */
class DbConfigPageSilentTest {
	/**
	 * Holds install/ for the target and silent/ for the input files.
	 */
	@TempDir
	Path tmp;

	/**
	 * Arguments pair up as key, value; for example, page("db.type", "mysql") writes the line
	 * "db.type=mysql".
	 */
	private CLASDatabasePage page(String... keyValues) throws IOException {
		StringBuilder file = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			file.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
		}
		PageFixture.silent(tmp, "com.alterel.tm.clas", Map.of("tms-db.properties", file.toString()));
		CLASDatabasePage page = new CLASDatabasePage();
		assertTrue(page.isPageVisible());
		return page;
	}

	@Test
	void mysqlIsCheckedAndCopied() throws Exception {
		page("db.type", "mysql", "jdbc.url", PageFixture.MYSQL_URL, "jdbc.username", "tm", "jdbc.password", "tmpass").doSilentInstall();
		assertEquals("tm", PageFixture.saved(tmp.resolve("install"), "tms-db.properties").getProperty("jdbc.username"));
	}

	@Test
	void hsqldbFileDatabaseIsChecked() throws Exception {
		String url = "jdbc:hsqldb:file:" + tmp.resolve("hsqldb").resolve("clas") + ";shutdown=true";
		page("db.type", "hsqldb", "jdbc.url", url, "jdbc.username", "sa", "jdbc.password", "").doSilentInstall();
		// These HSQLDB files only exist if the check really opened the file database.
		assertTrue(Files.exists(tmp.resolve("hsqldb").resolve("clas.script")));
		assertTrue(Files.exists(tmp.resolve("hsqldb").resolve("clas.properties")));
		assertEquals(url, PageFixture.saved(tmp.resolve("install"), "tms-db.properties").getProperty("jdbc.url"));
	}

	@Test
	void serverErrorsStopTheInstall() throws Exception {
		// The fixture's MariaDB rejects the wrong password with its Access denied message.
		assertCheckFails("Access denied", "mysql", PageFixture.MYSQL_URL, "tm", "wrong");
		// no Oracle / SQL Server here: the driver's connection error ends the check
		assertCheckFails("IO Error", "oracle", "jdbc:oracle:thin:@//127.0.0.1:1/orcl", "clas", "x");
		// For SQL Server, the driver's error text names the host.
		assertCheckFails("127.0.0.1", "mssql", "jdbc:sqlserver://127.0.0.1:1;database=clas", "sa", "x");
		// db2 is not an accepted type; the file carries no URL or credentials either.
		assertThrows(SilentInstallException.class, () -> page("db.type", "db2").doSilentInstall());
	}

	/**
	 * Passes the cause's message as the failure detail, so a mismatch shows what the server
	 * actually said.
	 */
	private void assertCheckFails(String cause, String type, String url, String user, String password) throws IOException {
		CLASDatabasePage page = page("db.type", type, "jdbc.url", url, "jdbc.username", user, "jdbc.password", password);
		SilentInstallException e = assertThrows(SilentInstallException.class, page::doSilentInstall);
		assertTrue(e.getCause().getMessage().contains(cause), e.getCause().getMessage());
	}
}
