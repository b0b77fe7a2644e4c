/*
 * Exercises the TLV helpers on two kinds of BER data: card recognition data, read directly and
 * through GpCardInfo, and a freshly generated X.509 certificate whose DER needs long-form lengths.
 * Tag chains are matched one level at a time, starting among the children of the outermost TLV. A
 * tag nested deeper than the chain reaches is therefore not found.
 */
package galtatra.etp.common.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import galtatra.etp.common.Util;
import galtatra.etp.common.smartcard.SmartCardException;
import galtatra.etp.common.smartcard.glogalplatform.GpCardInfo;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class TlvChainTest {

	/** GET DATA 66 (card recognition data) of a GP 2.1.1 card with SCP 02 option 15. */
	static final String CARD_RECOGNITION_DATA = "664C734A06072A864886FC6B01600C060A2A864886FC6B02020101"
			+ "630906072A864886FC6B03640B06092A864886FC6B040215650B06092B8510864864020103"
			+ "660C060A2B060104012A026E0102";

	@Test
	void cardRecognitionDataIsReadThroughTagChains() throws Exception {
		GpCardInfo info = new GpCardInfo(Util.hexStringToByteArray(CARD_RECOGNITION_DATA));
		assertArrayEquals(new byte[] { 2, 1, 1 }, info.gp_version);
		assertEquals(0x02, info.scp_version);
		assertEquals(0x15, info.scp_option);

		assertEquals("2A864886FC6B040215", TLVHelper.GetTagValueByChain(CARD_RECOGNITION_DATA, "73 64 06"));
		// the second 06 inside 73 is never reached: the search stays on direct children
		assertNull(TLVHelper.GetTagValueByChain(CARD_RECOGNITION_DATA, "06"));

		// Altering bytes of a value inside the 73 template makes GpCardInfo refuse the data.
		String notGp = CARD_RECOGNITION_DATA.replace("2A864886FC6B01", "2A864886FC6C01");
		assertThrows(SmartCardException.class, () -> new GpCardInfo(Util.hexStringToByteArray(notGp)));
	}

	@Test
	void zeroPaddingAtTheEndIsSkipped() throws Exception {
		// Tag 9F01, length 2, value AABB; the trailing 00 is skipped as padding, so one item is
		// read, not two.
		assertEquals(1, TlvParser.read("9F0102AABB00").size());
	}

	@Test
	void certificateFieldsAreReadThroughLongFormLengths() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		// The serial's top byte is 0x12, so toByteArray gives eight bytes with no leading sign
		// byte.
		BigInteger serial = new BigInteger("1234567890ABCDEF", 16);
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Root"), serial,
				new Date(0), new Date(86400000L * 365), new X500Name("CN=Root"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		byte[] der = cert.getEncoded();

		// certificate -> tbsCertificate -> [0] version -> INTEGER
		assertArrayEquals(new byte[] { 2 },
				TLVHelper.GetTagValueByChain(der, TLVHelper.stringChainToByteArrayList("30 A0 02")));
		// first INTEGER of tbsCertificate is the serial number
		assertArrayEquals(serial.toByteArray(),
				TLVHelper.ParseTlvAsByteArray(der, "30 02"));
		// the BIT STRING after tbsCertificate is the signature
		TLV root = new TLV(der);
		// findTag looks among the root's children, where the BIT STRING after tbsCertificate sits.
		// Its value is one unused-bits byte plus the 128-byte signature of a 1024-bit key, 129 in
		// all, hence the copy from index 1.
		byte[] signature = root.findTag(new Tag(new byte[] { 0x03 }), null).valueAsByteArray();
		assertEquals(129, signature.length);
		assertArrayEquals(cert.getSignature(), java.util.Arrays.copyOfRange(signature, 1, signature.length));
		// The outer SEQUENCE has a four-byte header: tag, 0x82 and two length bytes. length()
		// counts only the value, der.length - 4.
		assertEquals(der.length - 4, root.length());
	}
}
