/*
 * Supplies SHA-1 digests to Bouncy Castle through its DigestCalculator interface. The caller
 * writes data to the stream from getOutputStream, then calls getDigest, which hashes everything
 * written since the last digest and starts a new round.
 */
package galtatra.etp.common.crypto.pkix;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.operator.DigestCalculator;

/**
 * SHA-1 DigestCalculator for BcX509ExtensionUtils (subject and authority key identifiers).
 */
public class Sha1DigestCalculator implements DigestCalculator {

	/**
	 * Buffers all written bytes in memory until getDigest; one instance is meant for one digest at
	 * a time, since writes from two users would mix.
	 */
	private final ByteArrayOutputStream bOut = new ByteArrayOutputStream();

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
	}

	@Override
	public OutputStream getOutputStream() {
		return bOut;
	}

	@Override
	public byte[] getDigest() {
		byte[] bytes = bOut.toByteArray();
		// Resetting before hashing lets the same instance serve the next digest. Without it, later
		// digests would also cover earlier data.
		bOut.reset();
		SHA1Digest sha1 = new SHA1Digest();
		sha1.update(bytes, 0, bytes.length);
		byte[] digest = new byte[sha1.getDigestSize()];
		sha1.doFinal(digest, 0);
		return digest;
	}
}
