/*
 * Adapts an IPayShield9000 RSA signing call to Bouncy Castle's ContentSigner. The constructor maps
 * the HashAlgorithm to the matching RSA signature AlgorithmIdentifier. Callers write the data to
 * sign into the stream from getOutputStream, and getSignature then passes every buffered byte, the
 * key bytes and the hash algorithm to RsaSignatureCalculate.
 */
package galtatra.etp.common.crypto.payshield9000;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000.HashAlgorithm;

public class PayShield9000ContentSigner implements ContentSigner {
	private final IPayShield9000 hsm;
	private final HashAlgorithm hashAlg;
	private final AlgorithmIdentifier algorithm;
	/**
	 * Stored as passed in and only ever handed on to the hsm.
	 */
	private final byte[] privateKey;
	private final ByteArrayOutputStream output;
	
	public PayShield9000ContentSigner(IPayShield9000 hsm, HashAlgorithm hashAlg, byte[] privateKeyEncrypted) throws Exception
	{
		this.hsm = hsm;
		this.hashAlg = hashAlg;
		
		switch (hashAlg)
		{
			case SHA_1:
				algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
				break;
			case MD5:
				algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("MD5withRSA");
				break;
			case SHA_256:
				algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
				break;
			default:
				// Any HashAlgorithm other than these three makes construction fail.
				throw new Exception("Signature algorithm is not supported!");
		}
		
		this.privateKey = privateKeyEncrypted;
		this.output = new ByteArrayOutputStream();
	}
	
	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithm;
	}

	@Override
	public OutputStream getOutputStream() {
		return output;
	}

	@Override
	public byte[] getSignature() {
		try
		{
			// The buffer is never reset, so a second call signs the same bytes plus anything
			// written since.
			return hsm.RsaSignatureCalculate(output.toByteArray(), privateKey, hashAlg);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A failure shows only as this null return and a printed stack trace.
			return null;
		}
	}
}
