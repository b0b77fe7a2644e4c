/*
 * Stand-in for the card-side GlobalPlatform API class org.globalplatform.GPSystem,
 * which a real card's runtime provides and jcardsim does not. Members as KeyInjectionApplet calls them.
 */
package org.globalplatform;

public final class GPSystem {
	private static SecureChannel secureChannel;

	private GPSystem() {
	}

	/** Installed by the simulated card's security domain. */
	public static void setSecureChannel(SecureChannel channel) {
		secureChannel = channel;
	}

	public static SecureChannel getSecureChannel() {
		return secureChannel;
	}
}
