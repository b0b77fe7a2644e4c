/*
 * Manual end-to-end run against a live HSM and card reader. It connects to the HSM, powers the
 * card, then selects, initialises and authenticates over the HSM-backed SCP02 channel. It then
 * loads a CAP file, installs its first applet and authenticates again. Keys and the HSM endpoint
 * come from system properties, with defaults. Any exception is printed, and the card is powered
 * off in every case.
 */
package galtatra.etp.common.smartcard.glogalplatform.test;

import galtatra.etp.common.ConsoleLogger;
import galtatra.etp.common.Pair;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;
import galtatra.etp.common.smartcard.glogalplatform.DomainKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.GlobalPlatformApi;
import galtatra.etp.common.smartcard.glogalplatform.ICardKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.ISecureChannel;
import galtatra.etp.common.smartcard.glogalplatform.SecureChannelWithPayShield9000;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.common.smartcard.reader.SmartCardReaderException;
import galtatra.etp.common.smartcard.reader.SmartCardReaderLogged;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import openkms.gp.AID;

public class GP_Test
{
	// KEK as ZPK -->
	private static final String ZPK = System.getProperty("ZPK", "ZPK_UNDER_LMK_PLACEHOLDER");
	private static final String KEK_AS_KEK = System.getProperty("KEK_AS_KEK", "KEK_UNDER_LMK_PLACEHOLDER");
	// <-- KEK as ZPK
	
	private static final String KMC = "KMC_UNDER_LMK_PLACEHOLDER";
	
	/**
	 * Both versions go to DomainKeysProvider; the equal values mean the key set is rewritten under
	 * the same version.
	 */
	private static final byte currentKeysVersion = 1;
	private static final byte newKeysVersion = 1;
	
	/**
	 * Each can be overridden with a -D system property of the same name.
	 */
	private static final String CK_ENC_P = System.getProperty("CK_ENC_P", "CK_ENC_PLACEHOLDER");
	private static final String CK_MAC_P = System.getProperty("CK_MAC_P", "CK_MAC_PLACEHOLDER");
	private static final String CK_DEC_P = System.getProperty("CK_DEC_P", "CK_DEK_PLACEHOLDER");
	
	private static final boolean PCI_HSM_COMPLIANCE = false;
	private static final SecurityLevel SECURITY_LEVEL = SecurityLevel.SECURITY_LEVEL_CMAC;

	private static IPayShield9000 hsm = null;
	private static SmartCardReader reader = null;
	/**
	 * This is the second reader in the list. With fewer readers the indexing throws, and main
	 * catches it.
	 */
	private static final int readerNumber = 1;
	
	
	public static void main(String[] args)
	{
		try
		{	
			initHsm(PCI_HSM_COMPLIANCE);

			String[] readersList = SmartCardReader.GetReadersList();		
			reader = new SmartCardReaderLogged(readersList[readerNumber], new ConsoleLogger());

			byte[] atr = reader.PowerOn();
			log("ATR: ", atr);
			
			// The same pair serves for ENC, MAC and DEK. Its six hex chars of check value become a
			// length byte of 3 in the PUT KEY data.
			Pair<String, String> new_ck_key_under_kek =
				new Pair<String, String>("NEW_CARD_KEY_UNDER_KEK_PLACEHOLDER", "FB0975");
			
			ICardKeysProvider keysProv =
				new DomainKeysProvider(hsm,
					KEK_AS_KEK, ZPK, KMC, currentKeysVersion,
					CK_ENC_P, CK_MAC_P, CK_DEC_P, newKeysVersion,
					new_ck_key_under_kek, new_ck_key_under_kek, new_ck_key_under_kek);
			
			ISecureChannel secureChannel = 
				new SecureChannelWithPayShield9000(hsm, keysProv);

			GlobalPlatformApi gp = new GlobalPlatformApi(reader, secureChannel);
			
			// Select, Init and Authenticate must run in this order before any install command is
			// sent.
			byte[] fci = gp.Select();
			log("FCI: ", fci);
			gp.Init();
			gp.Authenticate(SECURITY_LEVEL);
			
			File f = new File("./Data/galtatra.etp.KeyInjectionApplet.2048.QC.cap");
			Pair<AID, List<AID>> aids;
			try (FileInputStream fis = new FileInputStream(f))
			{
				aids = gp.InstallPacket(fis);
			}
			
			byte[] packageAidBytes = aids.getL().getBytes();
			// Only the first applet in the package is installed; an empty list would throw here.
			byte[] appletAidBytes = aids.getR().get(0).getBytes();
			
			// The second byte stays 0, so the parameters are tag 0xC9 with zero length, meaning no
			// application-specific parameters.
			byte[] installParams = new byte[2];
			installParams[0] = (byte)0xC9;
			gp.InstallApplet(packageAidBytes, appletAidBytes, installParams, new byte[0]);
			
			// A fresh authentication after the install checks that the card still accepts the
			// channel.
			gp.Authenticate(SECURITY_LEVEL);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		finally
		{
			// Power-off runs whether or not the steps above failed. Its own errors are printed,
			// not thrown.
			if (reader != null)
			{
				try { reader.PowerOff(); } catch (SmartCardReaderException e) { e.printStackTrace(); }
			}
		}
	}
	
	private static void initHsm(boolean pciCompliance)
		throws Exception
	{
		// The host and port come from the hsm.host and hsm.port properties.
		RealHsmBase.RealHsmPort[] hsmPorts = new RealHsmBase.RealHsmPort[]
		{
			new RealHsmBase.RealHsmPort(System.getProperty("hsm.host", "10.35.1.100"), Integer.getInteger("hsm.port", 1500), 4, 10000)
		};
		
		RealHsmBase realHSM = new RealHsmBase(hsmPorts, pciCompliance);
		// The error table is filled before the connector issues any command.
		PayShield9000CommandError.fill();

		hsm = new PayShield9000Connector(realHSM, pciCompliance);
		
		// The compliance status and an echo are printed so the link to the HSM can be checked
		// before the card is touched.
		IPayShield9000.PciHsmComplianceStatus pciStatus = hsm.RetrievePciHsmComplianceStatus();
		System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pciStatus, pciStatus.toInt()));
		
		Util.printArray(hsm.Echo(new String("HSM will be used for SAM personalization").getBytes()));
	}

	private static void log(String prefix, byte[] message)
	{
		// Prints the prefix followed by the bytes as hex.
		log(prefix + Util.byteArrayToHexString(message));
	}
	
	private static void log(String message)
	{
		System.out.println(message);
	}
}
