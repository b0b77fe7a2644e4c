package galtatra.etp.common.crypto.pkix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000ContentSigner;
import galtatra.etp.common.crypto.payshield9000.PayShield9000RsaKey;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

import stubs.hsm.PayShieldStandIn;

/** X509CertificationTest_02's job: an HSM-held root CA issues a sub-CA from an HSM-signed request. */
class CertificateBuilderChainTest {

	@Test
	void rootAndSubCaFormAChain() throws Exception {
		try (PayShieldStandIn standIn = new PayShieldStandIn(0)) {
			CertificateBuilder builder = CertificateBuilder.getInstance("127.0.0.1", standIn.getPort());
			long now = System.currentTimeMillis();
			// 86400000 ms is one day, the validity span of both certificates.
			X509CertificateWithKey root = builder.CreateSelfSignedCertificate(
					"CN=STP Root Certification Authority,O=Sample Vendor,OU=DRPP,L=Moscow,C=RU", new Date(now), new Date(now + 86400000L));

			PayShield9000RsaKey subKey = CertificateBuilder.hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 2048,
					IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);
			// The HSM's public key bytes go in as the subject key as they are, under rsaEncryption
			// with NULL parameters.
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), subKey.PublicKey);
			byte[] request = new PKCS10CertificationRequestBuilder(
					new X500Name("CN=STP CAD Certification Authority,O=Sample Vendor,OU=DRPP,L=Moscow,C=RU"), spki)
					.build(new PayShield9000ContentSigner(CertificateBuilder.hsm, IPayShield9000.HashAlgorithm.SHA_256, subKey.PrivateExponent))
					.getEncoded();

			X509Certificate sub = builder.CreateCertificate(CertificateBuilder.ParseCertificationRequest(request),
					new Date(now), new Date(now + 86400000L), root.cert, root.key.PrivateExponent);

			root.cert.verify(root.cert.getPublicKey());
			// The sub-CA verifying under the root's public key shows it was signed with the root's
			// HSM-held exponent.
			sub.verify(root.cert.getPublicKey());
			assertEquals(root.cert.getSubjectX500Principal(), sub.getIssuerX500Principal());
			// A signum of 1 means each serial is positive, not zero or negative.
			assertEquals(1, root.cert.getSerialNumber().signum());
			assertEquals(1, sub.getSerialNumber().signum());
		}
	}
}
