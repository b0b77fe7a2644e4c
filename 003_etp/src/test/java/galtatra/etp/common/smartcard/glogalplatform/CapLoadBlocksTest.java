package galtatra.etp.common.smartcard.glogalplatform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import galtatra.etp.common.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import openkms.gp.CapFile;

import org.junit.jupiter.api.Test;

class CapLoadBlocksTest {

	static final byte[] PACKAGE_AID = Util.hexStringToByteArray("A00000000301");
	static final byte[] APPLET_AID = Util.hexStringToByteArray("A0000000030101");

	static byte[] component(int tag, String body) {
		byte[] b = Util.hexStringToByteArray(body);
		byte[] c = new byte[3 + b.length];
		c[0] = (byte) tag;
		c[1] = (byte) (b.length >> 8);
		c[2] = (byte) b.length;
		System.arraycopy(b, 0, c, 3, b.length);
		return c;
	}

	static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	void loadBlocksCarryComponentsInLoadOrderAfterC4Header() throws Exception {
		byte[] header = component(1, "DECAFFED" + "0102" + "04" + "0001" + "06" + Util.byteArrayToHexString(PACKAGE_AID));
		byte[] applet = component(3, "01" + "07" + Util.byteArrayToHexString(APPLET_AID) + "0010");
		byte[] method = component(7, "00".repeat(200));
		byte[] descriptor = component(11, "0000");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// stored out of load order on purpose
			put(zip, "test/kis/javacard/Method.cap", method);
			put(zip, "test/kis/javacard/Descriptor.cap", descriptor);
			put(zip, "test/kis/javacard/Applet.cap", applet);
			put(zip, "test/kis/javacard/Header.cap", header);
		}
		CapFile cap = new CapFile(new ByteArrayInputStream(bytes.toByteArray()));

		assertArrayEquals(PACKAGE_AID, cap.getPackageAID().getBytes());
		assertEquals(1, cap.getAppletAIDs().size());
		assertArrayEquals(APPLET_AID, cap.getAppletAIDs().get(0).getBytes());

		// as GlobalPlatformApi.InstallPacket asks for them
		List<byte[]> blocks = cap.getLoadBlocks(false, false, 0xEE);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] b : blocks)
			joined.write(b);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		int len = header.length + applet.length + method.length;
		expected.write(new byte[] { (byte) 0xC4, (byte) 0x81, (byte) len });
		expected.write(header);
		expected.write(applet);
		expected.write(method);
		assertArrayEquals(expected.toByteArray(), joined.toByteArray());
		assertEquals(2, blocks.size());
		assertEquals(0xEE, blocks.get(0).length);

		// with debug components and one component per block
		List<byte[]> separate = cap.getLoadBlocks(true, true, 0xEE);
		assertEquals(4, separate.size());
		assertArrayEquals(applet, separate.get(1));
		assertArrayEquals(descriptor, separate.get(3));
		int all = len + descriptor.length;
		assertArrayEquals(Util.hexStringToByteArray("C481" + String.format("%02X", all) + Util.byteArrayToHexString(header)),
				separate.get(0));
	}
}
