package galtatra.etp.common.crypto.payshield9000;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galtatra.etp.common.crypto.CipherMode;
import galtatra.etp.common.crypto.PaddingMode;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.hsm.PayShieldStandIn;

/** TestPayShield9000's and LoadTest's round trips through the connector, against the stand-in. */
class PayShieldJobsTest {

	static PayShieldStandIn standIn;
	static IPayShield9000 hsm;

	@BeforeAll
	static void start() throws Exception {
		standIn = new PayShieldStandIn(0);
		PayShield9000CommandError.fill();
		hsm = new PayShield9000Connector(new RealHsmBase(new RealHsmBase.RealHsmPort[] {
				new RealHsmBase.RealHsmPort("127.0.0.1", standIn.getPort(), 4, 10000) }, false), false);
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
	}

	@Test
	void testPayShield9000_statusEchoRsaKeySignAndVerify() throws Exception {
		assertEquals(IPayShield9000.PciHsmComplianceStatus.PCI_NSM_COMPLIANCE__NO_INCLUDING_KEY_SEPARATION,
				hsm.RetrievePciHsmComplianceStatus());
		byte[] message = "HSM will be used for SAM personalization".getBytes();
		byte[] echo = hsm.Echo(message);
		// The echo reply puts four characters in front of the message, so only the bytes from
		// index 4 on are compared; the 40-byte message comes back as 44 bytes.
		assertArrayEquals(message, Arrays.copyOfRange(echo, 4, echo.length));

		PayShield9000RsaKey key = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT, 2048,
				IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, Integer.valueOf(3));
		byte[] data = new byte[1024];
		Arrays.fill(data, (byte) 0x27);
		byte[] signature = hsm.RsaSignatureCalculate(data, key.PrivateExponent, IPayShield9000.HashAlgorithm.SHA_256);
		// A 2048-bit key gives a 256-byte signature (2048 / 8).
		assertEquals(256, signature.length);
		hsm.RsaSignatureValidate(data, signature, key.PublicKey, IPayShield9000.HashAlgorithm.SHA_256);

		// a failed check comes back as the HSM's error code
		data[0] ^= 1;
		// The lambda captures the same data array that was altered after signing, so this
		// validation runs over the changed bytes against the old signature.
		PayShield9000Exception e = assertThrows(PayShield9000Exception.class,
				() -> hsm.RsaSignatureValidate(data, signature, key.PublicKey, IPayShield9000.HashAlgorithm.SHA_256));
		assertTrue(e.getMessage().contains("code = 02"), e.getMessage());
	}

	@Test
	void rsaKeyOf1024BitsIsSplitAfterItsThreeByteHeader() throws Exception {
		PayShield9000RsaKey key = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 1024,
				IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, Integer.valueOf(3));
		// The public key's third byte gives the length of what follows its three-byte header: a
		// third byte of n means n + 3 bytes in all.
		assertEquals(3 + (key.PublicKey[2] & 0xFF), key.PublicKey.length);
		// A 1024-bit key signs into 128 bytes, whatever the message length.
		assertEquals(128, hsm.RsaSignatureCalculate("1024".getBytes(), key.PrivateExponent, IPayShield9000.HashAlgorithm.SHA_256).length);
	}

	@Test
	void loadTest_generateKeyEncryptDecrypt() throws Exception {
		PayShield9000Key dek = hsm.GenerateKey(PayShield9000Key.KeyType.DEK, PayShield9000Key.KeyLength.DOUBLE,
				PayShield9000Key.KeyType.NONE, null, null, PayShield9000Key.KeyType.NONE, null, PayShield9000Key.ExportFormat.NONE);
		// A double-length key comes back as 32 characters under the LMK, with a 6-character check
		// value.
		assertEquals(32, dek.KeyUnderLMK.length());
		assertEquals(6, dek.KCV.length());

		byte[] clear = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// Eight bytes are exactly one DES block, which ECB without padding needs, so the
		// ciphertext keeps that length.
		byte[] encrypted = hsm.Encrypt(clear, PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB, PayShield9000Key.KeyType.DEK, dek.KeyUnderLMK);
		assertEquals(8, encrypted.length);
		assertFalse(Arrays.equals(clear, encrypted));
		assertArrayEquals(clear, hsm.Decrypt(encrypted, PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB,
				PayShield9000Key.KeyType.DEK, dek.KeyUnderLMK));
	}
}
