/*
 * Finds the single component archive in the components folder of the working directory and turns
 * it into a TMComponent. getComponentdForInstall chains the two steps: getComponentArchive picks
 * the zip, then readComponent takes the metadata from the archive's manifest and lists one
 * ServiceJar per jar entry. The archive is opened twice, once as a stream for the manifest and
 * once as a ZipFile for the entry list.
 */
package com.alterel.tm.kdh.installer;

import com.alterel.tm.kdh.installer.components.Artifact;
import com.alterel.tm.kdh.installer.components.MultiLangString;
import com.alterel.tm.kdh.installer.components.ServiceJar;
import com.alterel.tm.kdh.installer.components.TMComponent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the component this installer installs from the one archive components/<id>.zip next to
 * the installer (the working directory).
 */
public class ComponentService {

	private static final String COMPONENTS_DIR = "components";

	private ComponentService() {
	}

	/**
	 * The component archive in the components folder of the working directory.
	 */
	public static Path getComponentArchive() throws IOException {
		// Resolved against the working directory, so the installer must be started from the folder
		// that holds components.
		Path dir = Paths.get(COMPONENTS_DIR).toAbsolutePath();
		if (!Files.isDirectory(dir)) {
			throw new IOException("folder not found: " + dir);
		}
		List<Path> archives;
		try (Stream<Path> list = Files.list(dir)) {
			archives = list.filter(p -> p.getFileName().toString().endsWith(".zip")).collect(Collectors.toList());
		}
		// Zero zips and several zips are both errors; with a.zip and b.zip present the message
		// ends with "found 2".
		if (archives.size() != 1) {
			throw new IOException("expected one component archive in " + dir + ", found " + archives.size());
		}
		return archives.get(0);
	}

	public static TMComponent getComponentdForInstall() throws IOException {
		return readComponent(getComponentArchive());
	}

	/**
	 * The manifest gives id, name, version, release date and description; each jar in the
	 * archive is one service, named as the jar without ".jar".
	 */
	private static TMComponent readComponent(Path archive) throws IOException {
		Manifest manifest;
		try (InputStream in = new FileInputStream(archive.toFile())) {
			manifest = Utils.readArtifactManifest(in);
		}
		if (manifest == null) {
			throw new IOException("no manifest in " + archive);
		}
		Attributes attrs = manifest.getMainAttributes();
		// Only the id is required; each other attribute is set only when present, and the field is
		// left untouched otherwise.
		String id = attrs.getValue("X-ALTEREL-Component-Id");
		if (id == null || id.isEmpty()) {
			throw new IOException("no X-ALTEREL-Component-Id in " + archive);
		}
		TMComponent component = new TMComponent();
		component.setId(id);
		if (attrs.getValue("X-ALTEREL-Product-Name") != null)
			component.setName(new MultiLangString(attrs.getValue("X-ALTEREL-Product-Name")));
		if (attrs.getValue("X-ALTEREL-Product-Description") != null)
			component.setDescription(new MultiLangString(attrs.getValue("X-ALTEREL-Product-Description")));
		if (attrs.getValue("X-ALTEREL-Product-Version") != null)
			component.setVersion(new Artifact.Version(attrs.getValue("X-ALTEREL-Product-Version")));
		if (attrs.getValue("X-ALTEREL-Product-Release-Date") != null)
			component.setReleaseDate(Utils.parseReleaseDate(attrs.getValue("X-ALTEREL-Product-Release-Date")));

		try (ZipFile zip = new ZipFile(archive.toFile())) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The service name comes from the last path segment, while the full entry name is
				// kept for extraction: "lib/report.jar" gives service "report" with entry
				// "lib/report.jar".
				String fileName = Paths.get(entry.getName()).getFileName().toString();
				if (!entry.isDirectory() && fileName.endsWith(".jar")) {
					component.getServiceJars().add(new ServiceJar(
							fileName.substring(0, fileName.length() - ".jar".length()), entry.getName()));
				}
			}
		}
		return component;
	}
}
