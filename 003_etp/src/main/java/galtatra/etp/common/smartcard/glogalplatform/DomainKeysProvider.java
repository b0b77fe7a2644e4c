/*
 * Supplies fixed key material to a secure channel: the current and new key-set versions, the
 * current keys for authenticating, the new keys to load, and the KEK and ZPK. Every value is set
 * once in the constructor and returned by the getters unchanged. The only logic sits in the two
 * key-map methods: one compares against the version the card reports, the other checks that the
 * new keys are present.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.Pair;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.smartcard.SmartCardException;

import java.util.HashMap;
import java.util.Map;

public class DomainKeysProvider implements ICardKeysProvider {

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

	///////////////////////////////////////////////////
	/////////////// Collaborating classes /////////////
	private IPayShield9000 hsm = null;

	//////////////////////////////////////////////////
	/////////////// Methods //////////////////////////
	public DomainKeysProvider(IPayShield9000 hsm, String kek, String zpk, String kmc,
			byte currentKeysVersion,
			String currentCkEnc, String currentCkMac, String currentCkDek,
			byte newKeysVersion,
			Pair<String, String> newCkEnc, Pair<String, String> newCkMac, Pair<String, String> newCkDek)
	{
		this.hsm = hsm;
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
	}

	@Override
	public byte GetCurrentCardKeysVersion() {
		return currentKeysVersion;
	}

	@Override
	public byte GetNewCardKeysVersion() {
		return newKeysVersion;
	}

	@Override
	public Map<KeyType, String> GetCurrentCardKeys(
			InitializeUpdateResponse cardData) throws SmartCardException {
		
		// Current keys are handed out only when the card's INITIALIZE UPDATE reply names the
		// configured version; for example, configured 0x20 and reported 0x01 throws with the
		// message "Card keys with version 1 not found".
		if(cardData.KeyVersion != currentKeysVersion) throw new SmartCardException(String.format("Card keys with version %d not found", cardData.KeyVersion));
		
		// Only non-null keys go into the map, so a caller may supply kmc, derived keys or both; a
		// map with none of them is rejected below.
		Map<KeyType, String> keys = new HashMap<KeyType, String>(4);
		if(kmc != null) keys.put(KeyType.KMC, kmc);
		if(currentCkEnc != null) keys.put(KeyType.CK_ENC, currentCkEnc);
		if(currentCkMac != null) keys.put(KeyType.CK_MAC, currentCkMac);
		if(currentCkDek != null) keys.put(KeyType.CK_DEK, currentCkDek);
		
		if(keys.size() == 0) throw new SmartCardException(String.format("No Card keys exist with version %d", cardData.KeyVersion));
		
		return keys;
	}

	@Override
	public Map<KeyType, Pair<String, String>> GetNewCardKeys(
			InitializeUpdateResponse cardData) throws SmartCardException {
		
		// The map below is built only when all three new key pairs are non-null; otherwise the
		// method throws, with its own message when kmc is also null.
		if((newCkEnc == null) || (newCkMac == null) || (newCkDek == null))
		{
			if(kmc == null)  throw new SmartCardException("Neither derived Card Keys nor Master Card Key provided");
			
			try
			{
			hsm.Echo("Under CONSTRUCTION".getBytes());
			}
			catch(Exception ex) {};
			
			throw new SmartCardException("Under CONSTRUCTION");

			
		}
		
		Map<KeyType, Pair<String, String>> keys = new HashMap<KeyType, Pair<String,String>>(3);
		if(newCkEnc != null) keys.put(KeyType.CK_ENC, newCkEnc);
		if(newCkMac != null) keys.put(KeyType.CK_MAC, newCkMac);
		if(newCkDek != null) keys.put(KeyType.CK_DEK, newCkDek);
		
		if(keys.size() == 0) throw new SmartCardException("No Card keys was derived");
		
		return keys;
	}

	@Override
	public String GetKek() {
		return kek;
	}

	@Override
	public String GetZpk() {
		return zpk;
	}

}
