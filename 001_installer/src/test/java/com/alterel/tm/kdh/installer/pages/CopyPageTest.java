package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.InstallContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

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

	/** An install directory with a shell character in its name is chowned itself, and nothing else. */
	@Test
	void installDirWithShellCharacterIsChowned(@TempDir Path tmp) throws Exception {
		PageFixture.needDisplay();
		Path install = Files.createDirectories(tmp.resolve("R&D"));
		Files.createDirectories(tmp.resolve("R"));
		PageFixture.context(install, false, "com.alterel.tm.clas");
		CopyPage page = new CopyPage();
		page.onShow();
		page.saveConfiguration();
		page.disposePage();
		assertEquals("etp-user", Files.getOwner(install).getName());
		assertEquals("root", Files.getOwner(tmp.resolve("R")).getName());
	}

	/** The installer is closed while copying: disposing the page on the event thread waits for the worker. */
	@Test
	void disposeOnTheEventThreadWhileCopying(@TempDir Path tmp) throws Exception {
		PageFixture.needDisplay();
		PageFixture.context(tmp, false, "com.alterel.tm.clas");
		CopyPage page = new CopyPage();
		CountDownLatch disposed = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			page.onShow();
			page.disposePage();
			disposed.countDown();
		});
		assertTrue(disposed.await(20, TimeUnit.SECONDS), "event thread and copy worker wait for each other");
	}
}
