/*
 * Changes the card's key set in one call, driving an HSM and a card reader. The constructor wires
 * its inputs into a chain: a DomainKeysProvider holding the current and new keys, a secure channel
 * that uses the HSM with that provider, and a GlobalPlatformApi that sends commands through the
 * reader and channel. ChangeKeys then runs SELECT, reads card info, opens the secure channel and
 * sends the PUT KEY commands, in that order.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.Pair;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.smartcard.reader.SmartCardReader;

@Deprecated
public class DomainKeysChanger {

	//////////////////////////////////////////////////
	/////////////// Card keys //////////////////////////
	private String kmc = null;
	
	private byte currentKeysVersion = 0;

	private String currentCkEnc = null;

	private String currentCkMac = null;

	private String currentCkDek = null;
	
	private byte newKeysVersion = 0;

	private Pair<String, String> newCkEnc = null;

	private Pair<String, String> newCkMac = null;

	private Pair<String, String> newCkDek = null;
	
	private String kek = null;

	private String zpk = null;

	//////////////////////////////////////////////////
	///////////////// Collaborating objects //////////
	private IPayShield9000 hsm = null;
	private SmartCardReader reader = null;
	
	/**
	 * Built by the constructor from the values it is given; later reassignment of the fields above
	 * does not reach them.
	 */
	ICardKeysProvider keysProv;
	ISecureChannel secureChannel;
	
	GlobalPlatformApi gp;
	
	//////////////////////////////////////////////////
	///////////////// Methods ////////////////////////
	public DomainKeysChanger(IPayShield9000 hsm, SmartCardReader reader, String kek, String zpk, String kmc,
			byte currentKeysVersion, String currentCkEnc, String currentCkMac, String currentCkDek,
			byte newKeysVersion, Pair<String, String> newCkEnc, Pair<String, String> newCkMac, Pair<String, String> newCkDek)
	{
		this.hsm = hsm;
		this.reader = reader;
		this.kek = kek;
		this.zpk = zpk;
		this.kmc = kmc;
		this.currentKeysVersion = currentKeysVersion;
		this.currentCkEnc = currentCkEnc;
		this.currentCkMac = currentCkMac;
		this.currentCkDek = currentCkDek;
		this.newKeysVersion = newKeysVersion;
		this.newCkEnc = newCkEnc;
		this.newCkMac = newCkMac;
		this.newCkDek = newCkDek;
		
		keysProv = new DomainKeysProvider(hsm, kek, zpk, kmc, 
				currentKeysVersion, currentCkEnc, currentCkMac, currentCkDek,
				newKeysVersion, newCkEnc, newCkMac, newCkDek);
		secureChannel = new SecureChannelWithPayShield9000(hsm, keysProv);
		
		gp = new GlobalPlatformApi(reader, secureChannel);
	}
	
	public void ChangeKeys() throws Exception
	{
		// An empty AID yields a SELECT with Lc 0; the returned FCI is only logged.
		byte[] fci = gp.Select(new byte[0]);
		log("FCI: ", fci);
		// Init must come before Authenticate, which reads the secure-channel option from the card
		// info that Init stores.
		gp.Init();
		
		// PUT KEY is sent only after Authenticate has marked the channel authenticated.
		gp.Authenticate(SecurityLevel.SECURITY_LEVEL_NONE);
		
		gp.ChangeKeys();
	}
	
	private void log(String prefix, byte[] message)
	{
		log(prefix + Util.byteArrayToHexString(message));
	}
	
	private void log(String message)
	{
		System.out.println(message);
	}
}
