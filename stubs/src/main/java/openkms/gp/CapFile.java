/*
 * Stand-in for openkms.gp.CapFile (the CAP file reader of the openkms GlobalPlatform tool, which no
 * package registry serves). Parsing is handed on to pro.javacard.CAPFile from com.github.martinpaljak:capfile;
 * this class adds the GlobalPlatform LOAD blocks that GlobalPlatformApi.InstallPacket sends.
 */
package openkms.gp;

import static stubs.Crypto.berLength;
import static stubs.Crypto.concat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CapFile {
	/** Components in the order a card loads them (JavaCard VM specification). */
	private static final String[] LOAD_ORDER = { "Header", "Directory", "Import", "Applet", "Class", "Method",
			"StaticField", "Export", "ConstantPool", "RefLocation", "Descriptor", "Debug" };

	private final Parsed cap;

	public CapFile(InputStream in) throws IOException {
		this.cap = new Parsed(in);
	}

	public AID getPackageAID() {
		return new AID(cap.getPackageAID().getBytes());
	}

	public List<AID> getAppletAIDs() {
		List<AID> aids = new ArrayList<AID>();
		for (pro.javacard.AID aid : cap.getAppletAIDs())
			aids.add(new AID(aid.getBytes()));
		return aids;
	}

	/**
	 * The load file as LOAD commands carry it: tag C4, BER length, then the components in load order
	 * (Descriptor and Debug only when includeDebug), cut into blocks of at most blockSize bytes.
	 * With separateComponents no block holds bytes of two components (the C4 header goes with the first).
	 */
	public List<byte[]> getLoadBlocks(boolean includeDebug, boolean separateComponents, int blockSize) {
		if (blockSize <= 0)
			throw new IllegalArgumentException("Block size must be positive: " + blockSize);
		List<byte[]> components = new ArrayList<byte[]>();
		int total = 0;
		for (String name : LOAD_ORDER) {
			if (!includeDebug && (name.equals("Descriptor") || name.equals("Debug")))
				continue;
			byte[] c = cap.component(name);
			if (c != null) {
				components.add(c);
				total += c.length;
			}
		}
		byte[] header = concat(new byte[] { (byte) 0xC4 }, berLength(total));

		List<byte[]> blocks = new ArrayList<byte[]>();
		if (separateComponents) {
			for (int i = 0; i < components.size(); i++)
				split(i == 0 ? concat(header, components.get(i)) : components.get(i), blockSize, blocks);
		} else {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.writeBytes(header);
			for (byte[] c : components)
				all.writeBytes(c);
			split(all.toByteArray(), blockSize, blocks);
		}
		return blocks;
	}

	private static void split(byte[] data, int blockSize, List<byte[]> blocks) {
		for (int off = 0; off < data.length; off += blockSize)
			blocks.add(Arrays.copyOfRange(data, off, Math.min(data.length, off + blockSize)));
	}

	/** The library's reader; subclassed only to reach single components. */
	private static final class Parsed extends pro.javacard.CAPFile {
		Parsed(InputStream in) throws IOException {
			super(in);
		}

		byte[] component(String name) {
			return getComponent(name);
		}
	}
}
