/*
 * Runs reg.exe with query, add or delete arguments for keys under HKEY_LOCAL_MACHINE and turns its
 * exit code and output into results. Every public method goes through fullKey, which builds the
 * "HKLM\..." path, and through reg, which starts the process. readString treats a non-zero exit as
 * "not found", while the write and delete methods turn it into an exception through check.
 */
package com.alterel.tm.kdh.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Windows registry access through the system's reg.exe. Keys are given as a root (HKEY_* handle
 * value) and a path below it.
 */
public class WinRegistry {

	/**
	 * Only compared in fullKey; no other root is accepted.
	 */
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	private WinRegistry() {
	}

	/**
	 * The string value, or null when the key or value does not exist.
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		List<String> out = new ArrayList<>();
		if (reg(out, "query", fullKey(hkey, key), "/v", valueName) != 0) {
			return null;
		}
		// reg prints "    <name>    REG_SZ    <value>"
		for (String line : out) {
			// The limit of 3 keeps a value that itself contains wide gaps in one piece, and the
			// key header line splits into one part and is skipped. The name is matched
			// case-insensitively.
			String[] parts = line.trim().split("\\s{4}", 3);
			if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_")) {
				return parts[2];
			}
		}
		return null;
	}

	public static void createKey(int hkey, String key)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// /f makes reg.exe act without asking for confirmation, so no prompt can block the
		// process.
		check(reg(null, "add", fullKey(hkey, key), "/f"), "create key " + key);
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		check(reg(null, "add", fullKey(hkey, key), "/v", valueName, "/t", "REG_SZ", "/d", value, "/f"),
				"write value " + valueName);
	}

	public static void deleteKey(int hkey, String key)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		check(reg(null, "delete", fullKey(hkey, key), "/f"), "delete key " + key);
	}

	private static String fullKey(int hkey, String key) {
		if (hkey == HKEY_LOCAL_MACHINE)
			return "HKLM\\" + key;
		throw new IllegalArgumentException("hkey=" + hkey);
	}

	private static void check(int exitCode, String what) throws InvocationTargetException {
		// Failures surface as InvocationTargetException wrapping an IOException that names the
		// step and the exit code.
		if (exitCode != 0)
			throw new InvocationTargetException(new IOException("reg: cannot " + what + " (exit " + exitCode + ")"));
	}

	private static int reg(List<String> out, String... args) throws InvocationTargetException {
		List<String> cmd = new ArrayList<>();
		cmd.add("reg");
		cmd.addAll(Arrays.asList(args));
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				// The output, with stderr merged in, is read fully before waitFor, so a full pipe
				// cannot leave reg.exe waiting on the installer.
				in.transferTo(buf);
			}
			int rc = p.waitFor();
			if (out != null)
				out.addAll(Arrays.asList(buf.toString(Charset.defaultCharset()).split("\\r?\\n")));
			return rc;
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers can still see it.
			Thread.currentThread().interrupt();
			throw new InvocationTargetException(e);
		}
	}
}
