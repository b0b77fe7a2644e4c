/*
 * Stand-in for the JavaCard converter's output (no package registry serves the converter): writes a
 * CAP-format file (a JAR holding <package>/javacard/Header.cap and Applet.cap) with the package AID and
 * the applet AIDs, which openkms.gp.CapFile (capfile library) reads and the card manager stand-in loads.
 * The card runs the applet's Java class under jcardsim (card.applet.<AID> in card.properties), so the file
 * carries no bytecode components.
 * Usage: java -cp <stubs jar> stubs.card.CapWriter <out.cap> <package name> <package AID> <applet AID>...
 */
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import stubs.Crypto;

public final class CapWriter {
	private CapWriter() {
	}

	public static void write(OutputStream out, String packageName, byte[] packageAid, byte[]... appletAids) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.writeBytes(Crypto.unhex("DECAFFED"));
		header.write(1); // CAP format minor version
		header.write(2); // CAP format major version (2.1)
		header.write(appletAids.length > 0 ? 0x04 : 0x00); // flags: ACC_APPLET
		header.write(0); // package minor version
		header.write(1); // package major version
		header.write(packageAid.length);
		header.writeBytes(packageAid);

		ByteArrayOutputStream applet = new ByteArrayOutputStream();
		applet.write(appletAids.length);
		for (byte[] aid : appletAids) {
			applet.write(aid.length);
			applet.writeBytes(aid);
			applet.write(0); // install_method_offset: no Method component
			applet.write(0);
		}

		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Java-Card-Package-Name", packageName);
		mf.getMainAttributes().putValue("Java-Card-Package-AID", Crypto.hex(packageAid));
		String dir = packageName.replace('.', '/') + "/javacard/";
		try (JarOutputStream jar = new JarOutputStream(out, mf)) {
			component(jar, dir + "Header.cap", 1, header.toByteArray());
			if (appletAids.length > 0)
				component(jar, dir + "Applet.cap", 3, applet.toByteArray());
		}
	}

	private static void component(JarOutputStream jar, String name, int tag, byte[] info) throws IOException {
		jar.putNextEntry(new ZipEntry(name));
		jar.write(tag);
		jar.write(info.length >> 8);
		jar.write(info.length);
		jar.write(info);
		jar.closeEntry();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: CapWriter <out.cap> <package name> <package AID> <applet AID>...");
			System.exit(2);
		}
		byte[][] applets = new byte[args.length - 3][];
		for (int i = 3; i < args.length; i++)
			applets[i - 3] = CardSettings.hex(args[i]);
		try (OutputStream out = new FileOutputStream(args[0])) {
			write(out, args[1], CardSettings.hex(args[2]), applets);
		}
		System.out.println("CAP written: " + args[0]);
	}
}
