/*
 * Runs a GlobalPlatform SCP02 secure channel whose cryptography is done by a payShield 9000 HSM.
 * PrepareExternalAuthenticateCommandImpl sends the card's authentication data and the host
 * challenge to the HSM. It gets back the EXTERNAL AUTHENTICATE command and the session keys, which
 * stay encrypted under the LMK. Those keys are stored in base-class fields and handed back to the
 * HSM to wrap later APDUs and to build PUT KEY. So authentication must come first: until then,
 * skMac, skEnc and skDek hold whatever the base class gave them.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.Pair;
import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.PersoDataGroup.DataType;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000.SecureChannelMethod;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000.SmartCardSecureChannelParams;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key;
import galtatra.etp.common.smartcard.SmartCardException;
import galtatra.etp.common.smartcard.glogalplatform.ICardKeysProvider.KeyType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SecureChannelWithPayShield9000 extends SecureChannelBase
{	
	public SecureChannelWithPayShield9000(IPayShield9000 hsm, ICardKeysProvider keysProv)
	{
		super(keysProv);
		this.hsm = hsm;
	}
	
	@Override
	protected byte[] PrepareExternalAuthenticateCommandImpl()
			throws SmartCardException, PayShield9000Exception, IOException
	{
		SecureChannelMethod secChMethod = null;
	
		// Both branches below accept only the SCP02 options 0x15 and 0x55, each mapped to its own
		// HSM method.
		if (cardAuthData.SCP != 2) throw new SmartCardException("GP SCP02 only is supported!");
		
		// Explicit static card keys win over derivation. If all three are present they are used as
		// they are. Otherwise a KMC plus the card's KDD lets the HSM derive them. A KMC with a
		// null KDD ends in the exception below.
		if (cardKeys.containsKey(KeyType.CK_ENC) && cardKeys.containsKey(KeyType.CK_MAC) && cardKeys.containsKey(KeyType.CK_DEK))
		{
			switch (scpOption)
			{
				case 0x15:
					secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided;
					break;
					
				case 0x55:
					secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Provided;
					break;
					
				default:
					throw new SmartCardException("GP SCP02 i='15' and i='55' only are supported!");
			}
		}
		else if (cardKeys.containsKey(KeyType.KMC) && cardAuthData.KDD != null)
		{
			switch (scpOption)
			{
				case 0x15:
					secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived;
					break;
					
				case 0x55:
					secChMethod = SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Derived;
					break;
					
				default:
					throw new SmartCardException("GP SCP02 i='15' and i='55' only are supported!");
			}
		}
		else
		{
			throw new SmartCardException("Neighter card keys nor derivation key are provided!");
		}
			
		// Every key slot is filled from the map, so keys that are absent go in as null. The header
		// passed is CLA, INS, P1=0, P2=0 and Lc=16, which covers the 8-byte host cryptogram plus
		// the 8-byte MAC. The HSM computes the command from it.
		SmartCardSecureChannelParams secureChannelParams =
			hsm.EstablishSmartCardSecureChannel
			(
				secChMethod,
				cardKeys.get(KeyType.KMC), cardAuthData.KDD,
				cardKeys.get(KeyType.CK_ENC), cardKeys.get(KeyType.CK_MAC), cardKeys.get(KeyType.CK_DEK),
				PayShield9000Key.ExportFormat.THALES_VARIANT,
				hostChallenge, cardAuthData.SequenceCounter, cardAuthData.CardChallenge,
				cardAuthData.CardCryptogramm, new byte[] { Common.CLA_PLAIN, Common.INS_EXTERNAL_AUTHENTICATE, 0, 0, 16}, securityLevel
			);
		
		// A field is overwritten only when the HSM returned that key. A key that was not returned
		// keeps its earlier value.
		if (secureChannelParams.SkENC != null) this.skEnc = secureChannelParams.SkENC.KeyUnderLMK;
		if (secureChannelParams.SkMAC != null) this.skMac = secureChannelParams.SkMAC.KeyUnderLMK;
		if (secureChannelParams.SkDEK != null) this.skDek = secureChannelParams.SkDEK.KeyUnderLMK;
		if (secureChannelParams.SkRMAC != null) this.skRMac = secureChannelParams.SkRMAC.KeyUnderLMK;
		
		return secureChannelParams.ExternalAuthenticateCommand;
	}
	
	@Override
	public List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data)
		throws PayShield9000Exception, IOException
	{
		// Before the channel exists the APDU goes out in plain form: the header, a one-byte Lc,
		// then the data. For example, 5 data bytes give the header followed by 0x05 and the 5
		// bytes.
		if (!this.isSecureChannelEstablished)
		{
			RubberByteArray command = new RubberByteArray(apduHeader);
			command.Add((byte) data.length);
			command.Add(data);
			
			List<byte[]> commandSet = new ArrayList<byte[]>(1);
			commandSet.add(command.get());
			
			return commandSet;
		}
		else
		{
			PersoDataGroup[] dgs = null;
			
			// Non-empty data becomes a single clear data group. Null or empty data gives zero
			// groups, so the HSM wraps only the header.
			if ((data != null) && (data.length > 0))
			{
				PersoDataGroup dg = new PersoDataGroup((short)0, DataType.DG_CLEAR_DATA);
				dg.Data = data;			
				dgs = new PersoDataGroup[] {dg};
			}
			else
			{
				dgs = new PersoDataGroup[0];
			}
		
			return PrepareCommandSet(apduHeader, dgs);
		}
	}
	
	@Override
	public List<byte[]> PrepareCommandSet(byte[] apduHeader, PersoDataGroup[] dgs)
		throws PayShield9000Exception, IOException
	{
		// The HSM applies the MAC and, depending on securityLevel, encryption using the current IV
		// and the session keys, and returns the APDUs to send.
		return this.hsm.PrepareSmartCardApdu(securityLevel, skMac, currentIV, skEnc, apduHeader, dgs);
	}

	@Override
	public List<byte[]> PreparePutKeyCommand()
			throws SmartCardException, PayShield9000Exception, IOException
	{
		// The command data holds the new key version byte, then three groups for each key present,
		// in ENC, MAC, DEK order. P1 carries the current key version. P2 0x81 sets the
		// multiple-keys bit with key identifier 1.
		Map<KeyType, Pair<String, String>> newCardKeys = keysProv.GetNewCardKeys(cardAuthData);
		
		List<PersoDataGroup> dgs = new ArrayList<PersoDataGroup>(10); 
		
		List<PersoDataGroup> keyDGs = null;
		
		PersoDataGroup versionDG = new PersoDataGroup((short)0, DataType.DG_CLEAR_DATA);
		versionDG.Data = new byte[] { keysProv.GetNewCardKeysVersion() };
		dgs.add(versionDG);
		
		// A key missing from the provider returns null and is left out.
		keyDGs = MakeDGsForKey(newCardKeys, KeyType.CK_ENC);
		if (keyDGs != null) dgs.addAll(keyDGs);
		
		keyDGs = MakeDGsForKey(newCardKeys, KeyType.CK_MAC);
		if (keyDGs != null) dgs.addAll(keyDGs);

		keyDGs = MakeDGsForKey(newCardKeys, KeyType.CK_DEK);
		if (keyDGs != null) dgs.addAll(keyDGs);
		
		// The list always holds at least the version group, so the array is never empty.
		List<byte[]> apdu = this.hsm.PrepareSmartCardApdu(securityLevel, skMac, currentIV, skEnc,
			new byte[] {Common.CLA_PLAIN, Common.INS_PUT_KEY, keysProv.GetCurrentCardKeysVersion(),(byte) 0x81},
			dgs.toArray(new PersoDataGroup[dgs.size()]));
		
		return apdu;
	}

	@Override
	protected byte[] GenerateHostChallenge(int length)
		throws PayShield9000Exception, IOException, Exception
	{
		try
		{
			// Any HSM failure falls back to the base-class generator, so the challenge is still
			// produced without the HSM.
			return this.hsm.GenerateRandom(length);
		}
		catch (Exception e)
		{
			return super.GenerateHostChallenge(length);
		}
	}
	
	/**
	 * The pair's left value is the new key as hex under the KEK, and its right value is its check
	 * value as hex. The key gets a clear header group of 0x80 and the key length, for example 32
	 * hex chars giving 16. Next comes an ECB key group that the HSM decrypts under the KEK and
	 * re-encrypts under the session DEK. Last is a clear group with the check value length and its
	 * bytes; an empty check value gives a single 0 byte.
	 */
	private List<PersoDataGroup> MakeDGsForKey(Map<KeyType, Pair<String, String>> newCardKeys, KeyType keyType)
	{
		if (!newCardKeys.containsKey(keyType)) return null;
		
		List<PersoDataGroup> dgs = new ArrayList<PersoDataGroup>(3);
		
		Pair<String, String> key = newCardKeys.get(keyType);
		
		PersoDataGroup dg = new PersoDataGroup((short)0, DataType.DG_CLEAR_DATA);
		dg.Data = new byte[] {(byte)0x80, (byte)(key.getL().length()/2)};
		dgs.add(dg);
		
		dg = new PersoDataGroup((short)0, DataType.DG_KEYS_ECB);
		dg.Data = Util.hexStringToByteArray(key.getL());
		dg.DecryptionKey = keysProv.GetKek();
		// skDek is read at call time, so this works only after authentication has set it.
		dg.EncryptionKey = skDek;
		dgs.add(dg);
		
		dg = new PersoDataGroup((short)0, DataType.DG_CLEAR_DATA);
		RubberByteArray kcvBuffer = new RubberByteArray();
		kcvBuffer.Add((byte)(key.getR().length()/2));
		if (key.getR().length() > 0) kcvBuffer.Add(Util.hexStringToByteArray(key.getR()));
		dg.Data = kcvBuffer.get();
		dgs.add(dg);
		
		return dgs;
	}
	
	private IPayShield9000 hsm = null;
}
