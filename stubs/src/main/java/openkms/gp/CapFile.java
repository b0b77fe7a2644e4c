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
	/** Components in the order a card loads them (JavaCard VM specification), without Descriptor and Debug. */
	private static final String[] LOAD_ORDER = { "Header", "Directory", "Import", "Applet", "Class", "Method",
			"StaticField", "Export", "ConstantPool", "RefLocation" };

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
	 * The load file as LOAD commands carry it: tag C4, BER length, then the components in load order,
	 * cut into blocks of at most blockSize bytes.
	 */
	public List<byte[]> getLoadBlocks(boolean includeDebug, boolean separateComponents, int blockSize) {
		ByteArrayOutputStream components = new ByteArrayOutputStream();
		for (String name : LOAD_ORDER) {
			byte[] c = cap.component(name);
			if (c != null)
				components.writeBytes(c);
		}
		byte[] data = concat(new byte[] { (byte) 0xC4 }, berLength(components.size()), components.toByteArray());

		List<byte[]> blocks = new ArrayList<byte[]>();
		for (int off = 0; off < data.length; off += blockSize)
			blocks.add(Arrays.copyOfRange(data, off, Math.min(data.length, off + blockSize)));
		return blocks;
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
