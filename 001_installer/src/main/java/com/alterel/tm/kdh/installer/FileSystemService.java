package com.alterel.tm.kdh.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File system helpers of the installer's copy, uninstall and service registration steps.
 */
public class FileSystemService {

	private FileSystemService() {
	}

	public static Path createDirIfNotExists(Path dir) throws IOException {
		if (Files.notExists(dir)) {
			Files.createDirectories(dir);
		}
		return dir;
	}

	/**
	 * Deletes everything under dir, deepest entries first; with deleteDir also dir itself. A
	 * missing directory is left as it is.
	 */
	public static void clearDirectory(Path dir, boolean deleteDir) throws IOException {
		if (Files.notExists(dir)) {
			return;
		}
		List<Path> entries;
		try (Stream<Path> walk = Files.walk(dir)) {
			entries = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for (Path entry : entries) {
			if (deleteDir || !entry.equals(dir)) {
				Files.delete(entry);
			}
		}
	}

	/**
	 * Removes the files of one service from its folder in the component directory (its jar and,
	 * on Windows, the service wrapper files named after it), so the service can be registered
	 * again. A missing folder is no error.
	 */
	public static void deleteFileForServiceInComponent(Path serviceDir, String serviceName) throws IOException {
		if (Files.notExists(serviceDir)) {
			return;
		}
		List<Path> files;
		try (Stream<Path> list = Files.list(serviceDir)) {
			files = list.filter(Files::isRegularFile)
					.filter(f -> f.getFileName().toString().startsWith(serviceName + "."))
					.collect(Collectors.toList());
		}
		for (Path f : files) {
			Files.delete(f);
		}
	}
}
