/*
 * Checks the two helpers behind the version info. loadPlanArtifacts reads each artifact of a plan
 * XML, including those inside an XML comment, and gives each the lower bound of its version range.
 * readArtifactManifest reads the manifest from the bytes of a jar, and the product version taken
 * from it survives a round trip through Artifact.Version.
 */
package com.alterel.tm.kdh.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alterel.tm.kdh.installer.components.Artifact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/**
 * The version info dialog lists each artifact of a pickup plan (also commented-out ones) and
 * reads the product version from the manifest of repository/usr/&lt;id&gt;-&lt;version&gt;.jar.
 */
class VersionInfoTest {

	@Test
	void planArtifactsAndManifestVersion() throws Exception {
		// The first range [1.2.3, 2.0.0) is expected to give 1.2.3, and the commented-out exact
		// range [1.0.10, 1.0.10] to give 1.0.10.
		String plan = "<plan name=\"clas\">\n"
				+ "  <artifact type=\"bundle\" name=\"com.alterel.tm.clas.core\" version=\"[1.2.3, 2.0.0)\"/>\n"
				+ "  <!--<artifact type=\"bundle\" name=\"com.alterel.tm.clas.web\" version=\"[1.0.10, 1.0.10]\"/>-->\n"
				+ "</plan>";
		List<Artifact> artifacts = Utils.loadPlanArtifacts(new ByteArrayInputStream(plan.getBytes(StandardCharsets.UTF_8)));

		// Two artifacts means the artifact inside the comment was counted as well.
		assertEquals(2, artifacts.size());
		assertEquals("com.alterel.tm.clas.core-1.2.3.jar", artifacts.get(0).getId() + "-" + artifacts.get(0).getVersion() + ".jar");
		assertEquals("com.alterel.tm.clas.web-1.0.10.jar", artifacts.get(1).getId() + "-" + artifacts.get(1).getVersion() + ".jar");

		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("X-ALTEREL-Product-Version", "3.1.7");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing the stream writes a jar that holds only the manifest, which is all
		// readArtifactManifest needs.
		new JarOutputStream(jar, mf).close();

		Manifest read = Utils.readArtifactManifest(new ByteArrayInputStream(jar.toByteArray()));
		// Wrapping the value in Artifact.Version and printing it again must give back "3.1.7"
		// unchanged.
		assertEquals("3.1.7", new Artifact.Version(read.getMainAttributes().getValue("X-ALTEREL-Product-Version")).toString());
	}
}
