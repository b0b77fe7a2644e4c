/*
 * Supplies GlobalPlatform card keys to secure channel code as an ICardKeysProvider, from values
 * fixed at construction. Current keys are handed out only when the key version in the card's
 * INITIALIZE UPDATE answer equals the configured current version. New keys are returned as pairs
 * only when all three are configured; the KMC-only path always throws. GetKek returns the
 * constructor value, while GetZpk returns a field that no code here assigns, so it stays null.
 */
package galtatra.etp.rkl.kis.perso;

import galtatra.etp.common.Pair;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.smartcard.SmartCardException;
import galtatra.etp.common.smartcard.glogalplatform.ICardKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.InitializeUpdateResponse;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class PersoKeysProvider implements ICardKeysProvider
{
    private String                 kmc = null;

    /**
     * Compared with the card's reported key version; a mismatch means no current keys are handed
     * out at all.
     */
    private byte                   currentKeysVersion = 0x00;
    private String                 currentCkEnc = null; 
    private String                 currentCkMac = null; 
    private String                 currentCkDek = null; 

    private byte                   newKeysVersion = 0x00;
    /**
     * Each new key is held as a pair of strings exactly as the caller supplied it, and this class
     * never reads inside the pairs.
     */
    private Pair<String, String>   newCkEnc = null; 
    private Pair<String, String>   newCkMac = null;
    private Pair<String, String>   newCkDek = null;

    private String                 kek = null;
    private String                 zpk = null;
    
    private IPayShield9000         hsm = null;
    
    public PersoKeysProvider (IPayShield9000 hsm,
            String kek,
            String kmc,
            byte currentKeysVersion, 
            String currentCkEnc, 
            String currentCkMac, 
            String currentCkDek,
            byte newKeysVersion,
            Pair<String, String> newCkEnc, 
            Pair<String, String> newCkMac, 
            Pair<String, String> newCkDek)
    {
        this.hsm = hsm;

        this.kek = kek;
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
    public byte GetCurrentCardKeysVersion()
    {
        return currentKeysVersion;
    }

    @Override
    public byte GetNewCardKeysVersion()
    {
        return newKeysVersion;
    }

    @Override
    public Map<KeyType, String> GetCurrentCardKeys(InitializeUpdateResponse cardData) throws SmartCardException
    {
        // The version check comes first, so even a configured KMC is withheld when the versions
        // differ.
        if (cardData.KeyVersion != currentKeysVersion)
            throw new SmartCardException(String.format("Card keys with version %d not found", cardData.KeyVersion));            

        // Each non-null key is added on its own, so the map can hold the KMC alone, the card keys
        // alone, or both; for example, only a KMC gives a one-entry map.
        Map<KeyType, String> keys = new HashMap<KeyType, String>(4);

        if (this.kmc != null)
            keys.put(KeyType.KMC, this.kmc);

        if (this.currentCkEnc != null)
            keys.put(KeyType.CK_ENC, this.currentCkEnc);

        if (this.currentCkMac != null)
            keys.put(KeyType.CK_MAC, this.currentCkMac);

        if (this.currentCkDek != null)
            keys.put(KeyType.CK_DEK, this.currentCkDek);

        if (keys.size() == 0)
            throw new SmartCardException(String.format("No Card keys exist with version %d", cardData.KeyVersion));            

        return keys;
    }

    @Override
    public Map<KeyType, Pair<String, String>> GetNewCardKeys(InitializeUpdateResponse cardData) throws SmartCardException
    {
        // Only this branch falls through to the map building, so a successful call always returns
        // all three new keys.
        if (newCkEnc != null && newCkMac != null && newCkDek != null)
        { // TODO: Check required cryptogramms... 
        }
        else
        if (kmc != null)
        {
            try {
                // Any failure of this HSM call is ignored, and the branch throws in every case.
                hsm.Echo("Under CONSTRUCTION".getBytes()); // TODO: In case of KMC card data is required..
            } catch (Exception ex) {
                // nothing to do  
            }

            throw new SmartCardException ("Under CONSTRUCTION");
        }
        else
            throw new SmartCardException ("Neither derived Card Keys nor Master Card Key provided");

        Map<KeyType, Pair<String, String>> keys = new HashMap<KeyType, Pair<String, String>>(3);

        if (this.newCkEnc != null)
            keys.put(KeyType.CK_ENC, this.newCkEnc);

        if (this.newCkMac != null)
            keys.put(KeyType.CK_MAC, this.newCkMac);

        if (this.newCkDek != null)
            keys.put(KeyType.CK_DEK, this.newCkDek);

        if (keys.size() == 0)
            throw new SmartCardException("No Card keys was derived");

        return keys;
    }

    @Override
    public String GetKek()
    {
        return kek;
    }

    @Override
    public String GetZpk()
    {
        return zpk;
    }
}
