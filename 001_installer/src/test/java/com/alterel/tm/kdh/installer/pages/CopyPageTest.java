package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copy step of a fresh install: prepare_install is cleared, the layout created and the installer's
 * lib/ (JDBC drivers) copied.
 */
class CopyPageTest {

	@Test
	void copyClearsPrepareInstallAndCopiesLib(@TempDir Path install) throws Exception {
		Path stale = install.resolve("prepare_install/old/stale.txt");
		Files.createDirectories(stale.getParent());
		Files.writeString(stale, "left from an earlier run");
		InstallContext ctx = InstallContext.getCtx();
		ctx.putVarsCtxVal("system.silent", Boolean.TRUE);
		ctx.putVarsCtxVal("install.path", new File(install.toString()));

		new CopyPage().doSilentInstall();

		assertFalse(Files.exists(install.resolve("prepare_install/old")));
		assertTrue(Files.isDirectory(install.resolve("prepare_install/components")));
		assertTrue(Files.isDirectory(install.resolve("private")));
		assertTrue(Files.isDirectory(install.resolve("bin")));
		try (Stream<Path> lib = Files.list(install.resolve("prepare_install/lib"))) {
			assertEquals(4, lib.filter(p -> p.toString().endsWith(".jar")).count());
		}
	}
}
