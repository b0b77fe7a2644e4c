package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CLASDatabasePageTest {

	@TempDir
	Path tmp;

	@Test
	void clasHsqldbSettingsAreCheckedAndSaved() throws Exception {
		String url = "jdbc:hsqldb:file:" + tmp.resolve("db").resolve("clas") + ";shutdown=true";
		InstallContext ctx = JavaPathPageTest.silentCtx(tmp, InstallSystemID.TMS, Map.of("tms-db.properties",
				"db.type=hsqldb\njdbc.url=" + url + "\njdbc.username=sa\njdbc.password=\n"));
		ctx.putVarsCtxVal("install.components", List.of("com.alterel.tm.clas"));
		// the copy step puts the JDBC drivers into prepare_install/lib, where the check loads them
		new CopyPage().doSilentInstall();
		CLASDatabasePage page = new CLASDatabasePage();
		assertTrue(page.isPageVisible());

		page.doSilentInstall();

		assertEquals(url, JavaPathPageTest.load(tmp.resolve("inst/private/tms-db.properties")).getProperty("jdbc.url"));
		assertTrue(Files.exists(tmp.resolve("db/clas.properties")));
	}
}
