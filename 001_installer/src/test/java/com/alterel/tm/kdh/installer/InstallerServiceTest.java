/*
 * Tests the installer's static services. They cover reading a component from the archive in
 * components/ of the working directory, mapping a component id to its install system, masking
 * passwords in the summary log, the locale fallback of MultiLangString, reading a Windows service
 * XML, and the registrator factory on a host with no recognised init system. The tests share
 * process-wide state: the relative components/ directory and the InstallContext singleton, whose
 * properties stay set for later tests in the same JVM.
 */
package com.alterel.tm.kdh.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.installer.components.MultiLangString;
import com.alterel.tm.kdh.installer.components.ServiceJar;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;
import com.alterel.tm.kdh.installer.serviceregistr.serviceresolve.ServiceOS;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ServiceConfigurationError;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerServiceTest {

	/** The installer reads its component from the one archive in components/ of the working directory. */
	@Test
	void componentForInstallIsReadFromTheArchive() throws Exception {
		Path dir = Paths.get("components");
		// The finally block deletes the archive and then the directory, so the test refuses to run
		// over an existing components/; this also ensures the installer finds exactly the one
		// archive written here.
		assertFalse(Files.exists(dir), "components/ must not exist in the test working directory");
		Path zip = Files.createDirectories(dir).resolve("com.alterel.tm.clas.zip");
		try {
			Manifest mf = new Manifest();
			Attributes a = mf.getMainAttributes();
			a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			a.putValue("X-ALTEREL-Component-Id", "com.alterel.tm.clas");
			a.putValue("X-ALTEREL-Product-Name", "CLAS");
			a.putValue("X-ALTEREL-Product-Version", "2.4.1");
			a.putValue("X-ALTEREL-Product-Release-Date", "2024-05-06");
			a.putValue("X-ALTEREL-Product-Description", "CLAS server");
			// JarOutputStream writes the manifest as the archive header. The archive holds one
			// service jar of three bytes and an empty readme.txt, and only the .jar entry is
			// expected to become a ServiceJar.
			try (OutputStream out = Files.newOutputStream(zip); JarOutputStream jar = new JarOutputStream(out, mf)) {
				jar.putNextEntry(new ZipEntry("com.alterel.tm.clas.server.jar"));
				jar.write(new byte[] {1, 2, 3});
				jar.putNextEntry(new ZipEntry("readme.txt"));
			}

			// The archive is looked up through the relative path, so the result depends on the
			// JVM's working directory.
			TMComponent c = InstallerService.checkComponentForInstall();

			assertEquals("com.alterel.tm.clas", c.getId());
			// A component id of the clas product resolves to the TMS system, not to a system of
			// its own.
			assertEquals(InstallSystemID.TMS, InstallerService.resolveSystemId(c));
			assertEquals("CLAS", c.getName().get());
			assertEquals("CLAS server", c.getDescription().get(Locale.getDefault()));
			assertEquals("2.4.1", c.getVersion().toString());
			// The expected date goes through the same parser, so the assertion does not depend on
			// how the date is represented.
			assertEquals(Utils.parseReleaseDate("2024-05-06"), c.getReleaseDate());
			// Joining every name with commas shows there is exactly one service jar and that its
			// name is the entry name without ".jar"; readme.txt contributes none.
			assertEquals("com.alterel.tm.clas.server", c.getServiceJars().stream()
					.map(ServiceJar::getNameService).collect(Collectors.joining(",")));
			assertEquals("com.alterel.tm.clas.server.jar", c.getServiceJars().get(0).getNameFileInZip());

			// every product component resolves to its system (MainFrame.main stops on UNKNOWN); the
			// system's component path is the prefix by which installed unit files are found
			c.setId("com.alterel.tm.kdh");
			assertEquals(InstallSystemID.KDH, InstallerService.resolveSystemId(c));
			c.setId("com.alterel.tm.cah");
			assertEquals(InstallSystemID.CAH, InstallerService.resolveSystemId(c));
			c.setId("com.example.other");
			assertEquals(InstallSystemID.UNKNOWN, InstallerService.resolveSystemId(c));
		} finally {
			// The archive is removed first so the directory is empty when deleteIfExists reaches
			// it.
			Files.deleteIfExists(zip);
			Files.deleteIfExists(dir);
		}
	}

	/** The summary log shows stored passwords masked. */
	@Test
	void summaryMasksPasswords() {
		InstallContext ctx = InstallContext.getCtx();
		ctx.writeProperty(InstallContext.ProprtiesCtxType.DB_PROPERTIES, "jdbc.password", "s3cretDb");
		ctx.writeProperty(InstallContext.ProprtiesCtxType.DB_PROPERTIES, "jdbc.username", "dbuser");
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so each println reaches the buffer. The finally block restores the real
		// stream even if printing throws, so later tests still write to stderr.
		System.setErr(new PrintStream(buf, true));
		try {
			InstallerService.printSummaryInstallParams();
		} finally {
			System.setErr(err);
		}
		String log = buf.toString();
		// The expected mask has nine characters while the stored password has eight, so the mask
		// is not expected to follow the value's length.
		assertTrue(log.contains("[jdbc.password]  value : *********"), log);
		assertTrue(log.contains("[jdbc.username]  value : dbuser"), log);
		// The raw password must appear nowhere in the log, not only on its own line.
		assertFalse(log.contains("s3cretDb"), log);
	}

	/** A text stored under a country locale is found by its language alone. */
	@Test
	void textOfACountryLocaleIsFoundByLanguage() {
		MultiLangString name = new MultiLangString();
		// Locale.US carries language and country, while Locale.ENGLISH has only the language, so
		// this lookup needs the fallback from country locale to language.
		name.addString(Locale.US, "CLAS");
		assertEquals("CLAS", name.get(Locale.ENGLISH));
	}

	/** The service XML of a Windows install: the display name is its name element. */
	@Test
	void serviceNameIsReadFromTheServiceXml(@TempDir Path tmp) throws Exception {
		ServiceOS service = new ServiceOS();
		// Files.writeString returns the written path, which goes straight to setXmlPath.
		service.setXmlPath(Files.writeString(tmp.resolve("com.alterel.tm.clas.server.xml"), "<service>"
				+ "<id>com.alterel.tm.clas.server</id><name>TM CLAS Server</name><description>CLAS</description>"
				+ "<executable>C:\\jdk\\bin\\java.exe</executable></service>"));
		// getName is only filled after the XML has been parsed here.
		service.getInfoFromXMLMeta();
		assertEquals("TM CLAS Server", service.getName());
	}

	/** On a host whose init system is not recognised, asking again fails again instead of giving a registrator without strategy. */
	@Test
	void unrecognisedInitSystemFailsOnEveryCall(@TempDir Path bin) throws Exception {
		// The temp directory becomes the child's whole PATH and holds only a link to /bin/bash.
		// The child can run bash but no other tool for detecting the init system, and the test
		// needs a host with /bin/bash and symbolic link support.
		Files.createSymbolicLink(bin.resolve("bash"), Paths.get("/bin/bash"));
		// TwoCalls runs in a fresh JVM, so no earlier call in this test JVM can have left a result
		// in the factory. The Surefire test class path is preferred because it lists the test
		// classes when run by the build.
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), TwoCalls.class.getName());
		pb.environment().put("PATH", bin.toString()); // bash, but neither ps nor rpm
		Process p = pb.redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		// This message is printed only when the second call throws out of main; a second call that
		// returned a registrator would end the child without it.
		assertTrue(out.contains("Exception in thread \"main\" java.util.ServiceConfigurationError"), out);
	}

	public static class TwoCalls {
		public static void main(String[] args) {
			try {
				// The first failure is caught, so only the second call decides what the child
				// prints.
				ServiceRegistratorFactory.getCurrentServiceRegistrator();
			} catch (ServiceConfigurationError e) {
				// the first call fails
			}
			ServiceRegistratorFactory.getCurrentServiceRegistrator();
		}
	}
}
