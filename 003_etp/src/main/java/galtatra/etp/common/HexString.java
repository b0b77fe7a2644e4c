package galtatra.etp.common;

/**
 * Hex string conversions used by the TLV helpers, built on Util.
 */
public final class HexString {

	private HexString() {
	}

	/** Parses a hex string; spaces are skipped, e.g. "84 08" gives two bytes. */
	public static byte[] parseHexString(String hex) {
		return Util.hexStringToByteArray(hex);
	}

	/** Upper-case hex of the bytes, two characters each, no separators. */
	public static String hexify(byte[] data) {
		return Util.byteArrayToHexString(data);
	}
}
