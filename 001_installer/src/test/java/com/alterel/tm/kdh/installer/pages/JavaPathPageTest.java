/*
 * Runs JavaPathPage's silent install with jvm.properties placed in the silent private directory. A
 * good file sets java.dest.path in the context and is copied to install/private. A Java path
 * without a Java, or a heap size that is not a plain number, raises SilentInstallException and
 * leaves no copy.
 */
package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Java page in silent mode; ComponentChoosePageTest follows its values into the registered service's command line. */
class JavaPathPageTest {

	/**
	 * The running JVM's own home, so it surely holds a Java.
	 */
	static final String JAVA_HOME = System.getProperty("java.home");

	@TempDir
	Path tmp;

	@Test
	void javaPathAndSizesAreKept() throws Exception {
		InstallContext ctx = PageFixture.silent(tmp, "com.alterel.tm.clas",
				Map.of("jvm.properties", "java.path=" + JAVA_HOME + "\njava.xmx=384\n"));

		JavaPathPage.getInstance().doSilentInstall();

		assertEquals(JAVA_HOME, ctx.getVarsCtxVal("java.dest.path"));
		Properties saved = PageFixture.saved(tmp.resolve("install"), "jvm.properties");
		assertEquals("384", saved.getProperty("java.xmx"));
		assertEquals(JAVA_HOME, saved.getProperty("java.path"));
	}

	@Test
	void silentRunRefusesAHomeWithoutJavaAndBadSizes() throws Exception {
		// tmp has no Java in it, so the path is refused.
		PageFixture.silent(tmp, "com.alterel.tm.clas", Map.of("jvm.properties", "java.path=" + tmp + "\n"));
		assertThrows(SilentInstallException.class, () -> JavaPathPage.getInstance().doSilentInstall());

		// "1g" is refused, whereas a plain number such as 384 passes.
		PageFixture.silent(tmp, "com.alterel.tm.clas", Map.of("jvm.properties", "java.path=" + JAVA_HOME + "\njava.xmx=1g\n"));
		assertThrows(SilentInstallException.class, () -> JavaPathPage.getInstance().doSilentInstall());
		// Neither failed run leaves a copy in install/private.
		assertFalse(Files.exists(tmp.resolve("install/private/jvm.properties")));
	}
}
