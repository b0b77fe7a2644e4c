/*
 * Adapts an IPayShield9000 RSA signature check to Bouncy Castle's ContentVerifier. The algorithm
 * is given either as an AlgorithmIdentifier or as a name resolved by
 * DefaultSignatureAlgorithmIdentifierFinder. Callers write the signed data into the buffered
 * stream, and verify then maps the algorithm's OID back to a HashAlgorithm and passes data,
 * signature and public key to RsaSignatureValidate.
 */
package galtatra.etp.common.crypto.payshield9000;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000.HashAlgorithm;

public class PayShield9000ContentVerifier implements ContentVerifier {
	private final IPayShield9000 hsm;
	private final AlgorithmIdentifier algorithm;
	private final byte[] publicKey;
	private final ByteArrayOutputStream output;
	
	public PayShield9000ContentVerifier(IPayShield9000 hsm, AlgorithmIdentifier algorithm, byte[] publicKey)
	{
		this.hsm = hsm;
		this.algorithm = algorithm;
		this.publicKey = publicKey;
		this.output = new ByteArrayOutputStream();
	}
	
	public PayShield9000ContentVerifier(IPayShield9000 hsm, String algorithm, byte[] publicKey)
	{
		this.hsm = hsm;
		SignatureAlgorithmIdentifierFinder f = new DefaultSignatureAlgorithmIdentifierFinder();
		this.algorithm = f.find(algorithm);
		this.publicKey = publicKey;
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
	public boolean verify(byte[] signature) {
		try
		{
			HashAlgorithm hashAlg;
			SignatureAlgorithmIdentifierFinder f = new DefaultSignatureAlgorithmIdentifierFinder();
			
			// Only the OIDs of MD5withRSA, SHA1withRSA and SHA256withRSA are recognised, and any
			// parameters in the identifier are not compared.
			if (algorithm.getAlgorithm().getId().equalsIgnoreCase(f.find("MD5withRSA").getAlgorithm().getId()) == true)
			{
				hashAlg = HashAlgorithm.MD5;
			}
			else if (algorithm.getAlgorithm().getId().equalsIgnoreCase(f.find("SHA1withRSA").getAlgorithm().getId()) == true)
			{
				hashAlg = HashAlgorithm.SHA_1;
			}
			else if (algorithm.getAlgorithm().getId().equalsIgnoreCase(f.find("SHA256withRSA").getAlgorithm().getId()) == true)
			{
				hashAlg = HashAlgorithm.SHA_256;
			}
			else
			{
				throw new Exception("Signature algorithm is not supported!");
			}
			
			// The result comes only from whether this call throws: if it returns normally, verify
			// reports true.
			hsm.RsaSignatureValidate(output.toByteArray(), signature, publicKey, hashAlg);
			
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any exception, including an unsupported algorithm, becomes false instead of
			// propagating.
			return false;
		}
	}
}
