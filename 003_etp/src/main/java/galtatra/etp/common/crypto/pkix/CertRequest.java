/*
 * Parses the given public key bytes as an ASN.1 sequence when constructed, so bytes that are not
 * one make the constructor throw.
 */
package galtatra.etp.common.crypto.pkix;

import org.bouncycastle.asn1.ASN1Sequence;

public class CertRequest {
    public CertRequest(byte[] publicKeyAsn1, byte[] privateKeyEncrypted) {
        ASN1Sequence seq = ASN1Sequence.getInstance(publicKeyAsn1);
    }
}
