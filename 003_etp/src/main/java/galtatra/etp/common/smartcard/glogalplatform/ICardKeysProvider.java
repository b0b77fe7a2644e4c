/*
 * Supplies key material as strings: version bytes for the current and new key sets, current and
 * new keys chosen from an INITIALIZE UPDATE response, and the KEK and ZPK assigned to data groups.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.Pair;
import galtatra.etp.common.smartcard.SmartCardException;

import java.util.Map;

/**
 * Interface for card keys provider implementations 
 */
public interface ICardKeysProvider {

	public enum KeyType{
		KMC,
		CK_ENC, 
		CK_MAC,
		CK_DEK}	
	
	public byte GetCurrentCardKeysVersion();
	public byte GetNewCardKeysVersion();
	public Map<KeyType, String> GetCurrentCardKeys(InitializeUpdateResponse initializeUpdateRespone) throws SmartCardException;
	public Map<KeyType, Pair<String, String>> GetNewCardKeys(InitializeUpdateResponse initializeUpdateRespone) throws SmartCardException;
	public String GetKek();
	public String GetZpk();
	
}
