package galtatra.etp.rkl.kis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galtatra.etp.common.Pair;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key;
import galtatra.etp.common.smartcard.SmartCardException;
import galtatra.etp.common.smartcard.glogalplatform.GlobalPlatformApi;
import galtatra.etp.common.smartcard.glogalplatform.GpCardInfo;
import galtatra.etp.common.smartcard.glogalplatform.SecureChannelWithPayShield9000;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.rkl.kis.perso.KisPersonalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import openkms.gp.AID;
import openkms.gp.CapFile;

import org.junit.jupiter.api.Test;

/** The card jobs (GP_Test, KisPersonalizerGui, KisPersoExecutor, Kis_Test_) on the simulated card. */
class KisCardJobsTest {

	@Test
	void gpTest_authenticatesAtCMacLoadsAndInstallsTheCap() throws Exception {
		// A card without the applet, so the package is loaded and installed from scratch.
		try (CardStandIns s = new CardStandIns(false)) {
			IPayShield9000 hsm = s.hsm();
			SmartCardReader reader = s.reader(1);
			GlobalPlatformApi gp = new GlobalPlatformApi(reader, new SecureChannelWithPayShield9000(hsm, CardStandIns.keys(hsm)));
			gp.Select();
			gp.Init();
			gp.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
			// the CAP with a 30200-byte Method component: 128 LOAD blocks
			ByteArrayOutputStream cap = new ByteArrayOutputStream();
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(CardStandIns.cap()));
					ZipOutputStream out = new ZipOutputStream(cap)) {
				// Each entry is copied under a fresh ZipEntry carrying only its name. The update
				// clause runs transferTo after putNextEntry, so each entry's data lands under its
				// own name.
				for (ZipEntry e; (e = in.getNextEntry()) != null; in.transferTo(out))
					out.putNextEntry(new ZipEntry(e.getName()));
				out.putNextEntry(new ZipEntry("galtatra/etp/rkl/kis/applet/javacard/Method.cap"));
				// The component header is tag 7 and the two-byte size 0x75F8, which is 30200; that
				// many zero bytes follow.
				out.write(new byte[] { 7, 0x75, (byte) 0xF8 });
				out.write(new byte[0x75F8]);
			}
			// InstallPacket returns the package AID on the left and the applet AIDs on the right.
			Pair<AID, List<AID>> aids = gp.InstallPacket(new ByteArrayInputStream(cap.toByteArray()));
			assertEquals(CardStandIns.APPLET_AID, aids.getR().get(0).toString());
			gp.InstallApplet(aids.getL().getBytes(), aids.getR().get(0).getBytes(), new byte[] { (byte) 0xC9, 0 }, new byte[0]);
			gp.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);

			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(reader);
			api.Select();
			assertEquals(0, api.GetStatus((byte) 0, (byte) 0));
		}
	}

	@Test
	void gpCardInfo_refusesRecognitionDataWithoutTheGpVersion() {
		// the 73 template holds the GlobalPlatform OID alone
		assertThrows(SmartCardException.class, () -> new GpCardInfo(Util.hexStringToByteArray("660B730906072A864886FC6B01")));
	}

	@Test
	void kisPersonalizerGui_replacesThePackageInstallsAndPersonalisesTheApplet() throws Exception {
		try (CardStandIns s = new CardStandIns(true)) {
			IPayShield9000 hsm = s.hsm();
			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(s.reader(0),
					new SecureChannelWithPayShield9000(hsm, CardStandIns.keys(hsm)));
			// Init returns the card data on the left of the pair; its CPLC later names the MAC key
			// file.
			byte[] cplc = api.Init().getL().cplc;
			api.Select(new byte[] {});
			// SECURITY_LEVEL in perso.settings set to C-MAC
			api.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
			CapFile capFile = new CapFile(new ByteArrayInputStream(CardStandIns.cap()));
			// This card starts with the package installed, so it is deleted before being loaded
			// and installed again from the CAP.
			api.DeletePackage(capFile.getPackageAID().getBytes());
			Pair<AID, List<AID>> aids = api.InstallPacket(capFile);
			api.InstallApplet(aids.getL().getBytes(), aids.getR().get(0).getBytes(), new byte[] { (byte) 0xC9, 0 }, new byte[] {});
			api.Select();

			File macKeyFile = new File(Util.byteArrayToHexString(cplc) + ".txt");
			try {
				// With C-MAC, PersonalizeApplet returns the MAC key under the export key and
				// leaves the applet in status 3.
				PayShield9000Key macKey = personalizer(hsm, SecurityLevel.SECURITY_LEVEL_CMAC).PersonalizeApplet(api, false);
				assertNotNull(macKey.KeyUnderEXP);
				assertEquals(3, api.GetStatus((byte) 0, (byte) 0));
				assertTrue(macKeyFile.isFile());
			} finally {
				macKeyFile.delete();
			}
		}
	}

	@Test
	void kisPersoExecutor_personalisesTheInstalledAppletWithQualityControl() throws Exception {
		try (CardStandIns s = new CardStandIns(true)) {
			IPayShield9000 hsm = s.hsm();
			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(s.reader(1),
					new SecureChannelWithPayShield9000(hsm, CardStandIns.keys(hsm)));
			// No Authenticate call here, since the personaliser runs with SECURITY_LEVEL_NONE on
			// the applet the card starts with.
			byte[] cplc = api.Init().getL().cplc;
			api.Select();
			File macKeyFile = new File(Util.byteArrayToHexString(cplc) + ".txt");
			try {
				personalizer(hsm, SecurityLevel.SECURITY_LEVEL_NONE).PersonalizeApplet(api, true);
				assertEquals(3, api.GetStatus((byte) 0, (byte) 0));
				// a second personalisation is refused
				assertThrows(Exception.class, () -> personalizer(hsm, SecurityLevel.SECURITY_LEVEL_NONE).PersonalizeApplet(api, true));
			} finally {
				macKeyFile.delete();
			}
		}
	}

	@Test
	void kisTest_drivesAnAppletPersonalisedWithItsPinsAndZeroMacKey() throws Exception {
		try (CardStandIns s = new CardStandIns(true)) {
			SmartCardReader reader = KisAppletRulesTest.personalise(s, 0);
			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(reader);
			api.Init();
			api.Select();
			assertEquals(3, api.GetStatus((byte) 0, (byte) 0));
			// GenerateSessionRsaKey is accepted only after both PINs are verified, as
			// KisAppletRulesTest checks; here they are verified in the other order.
			api.VerifyPin((byte) 2, Util.hexStringToByteArray("6789"));
			api.VerifyPin((byte) 2, Util.hexStringToByteArray("1234"));

			KeyInjectionSmartcardAPI.RsaKey session = api.GenerateSessionRsaKey();
			assertEquals(257, session.modulus.length);
			byte[] desKey = Util.hexStringToByteArray("0123456789ABCDEF1032547698BADCFE");
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// The modulus and exponent bytes are read as signed big-endian BigIntegers. The DES
			// key is then wrapped under the session public key with PKCS#1 padding for
			// GeneratePosRsaKey.
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(session.modulus), new BigInteger(session.publicExponent))));
			KeyInjectionSmartcardAPI.RsaKey pos = api.GeneratePosRsaKey(rsa.doFinal(desKey));
			assertEquals(256, pos.privateExponent.length);

			// The request is a fixed four-byte prefix followed by the POS key's modulus and public
			// exponent.
			byte[] request = concat(Util.hexStringToByteArray("40986102"), pos.modulus, pos.publicExponent);
			// The pair holds the MAC on the left and the CPLC on the right.
			Pair<byte[], byte[]> macAndCplc = api.GenerateCertRequest(request);
			assertEquals("12345678", Util.byteArrayToHexString(macAndCplc.getR()));

			// the MAC Kis_Test_ computes: 3DES CBC, zero key and IV, over CPLC || request, zero padded
			byte[] data = concat(macAndCplc.getR(), request);
			// Zero-pads to the next multiple of 8: 13 bytes become (13 + 7) / 8 * 8 = 16. A length
			// already a multiple of 8 stays as it is, with no extra block.
			data = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
			Cipher mac = Cipher.getInstance("DESede/CBC/NoPadding");
			mac.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
			byte[] out = mac.doFinal(data);
			// The MAC is the last 8-byte block of the CBC output.
			assertArrayEquals(Arrays.copyOfRange(out, out.length - 8, out.length), macAndCplc.getL());
			// the encrypted private exponent is still there after the request
			SmartCardReader.CardResponse res = reader.Apdu(Util.hexStringToByteArray("80AC02020400000010"));
			assertArrayEquals(Arrays.copyOf(pos.privateExponent, 16), res.data);
		}
	}

	private static KisPersonalizer personalizer(IPayShield9000 hsm, SecurityLevel level) {
		// Builds the personaliser from CardStandIns' ZMK, ZPK and KEK with the X9.8 format-0 PIN
		// block; only the security level differs between callers.
		return new KisPersonalizer(hsm, CardStandIns.ZMK, CardStandIns.ZPK, CardStandIns.KEK,
				IPayShield9000.PinBlockFormat.PIN_FORMAT__X9_8_0, 2, level, null);
	}

	static byte[] concat(byte[]... parts) {
		// Starts from an empty array and grows it by each part in turn, so no parts give an empty
		// array and empty parts add nothing.
		byte[] r = new byte[0];
		for (byte[] p : parts) {
			int n = r.length;
			r = Arrays.copyOf(r, n + p.length);
			System.arraycopy(p, 0, r, n, p.length);
		}
		return r;
	}
}
