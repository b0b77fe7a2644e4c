/*
 * Stand-in for openkms.gp.AID (the application identifier class of the openkms GlobalPlatform tool,
 * which no package registry serves). Holds the AID bytes, as GlobalPlatformApi and KisPersonalizerGui use them.
 */
package openkms.gp;

import stubs.Crypto;

public final class AID {
	private final byte[] bytes;

	public AID(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public String toString() {
		return Crypto.hex(bytes);
	}
}
