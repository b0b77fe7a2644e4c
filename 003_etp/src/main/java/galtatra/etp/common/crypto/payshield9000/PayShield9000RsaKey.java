/*
 * Plain holder for an RSA key's usage, public-key encoding rule, public key bytes and private
 * exponent bytes; both byte arrays start as null.
 */
package galtatra.etp.common.crypto.payshield9000;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000.PublicKeyEncodingRule;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000.RsaKeyUsage;

public class PayShield9000RsaKey {
	public RsaKeyUsage KeyUsage = RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT;
	public PublicKeyEncodingRule EncodingRule = PublicKeyEncodingRule.COMPLEMENT_OF_TWO;
	public byte[] PublicKey;
	public byte[] PrivateExponent;
}
