/*
 * Builds the plain GlobalPlatform commands and leaves the abstract methods to the subclass: the
 * EXTERNAL AUTHENTICATE body, PUT KEY, and wrapping commands into APDUs. INITIALIZE UPDATE starts
 * a session with a fresh host challenge. EXTERNAL AUTHENTICATE stores the card reply, security
 * level and option, loads the current keys and seeds currentIV. Each later builder passes its
 * command through PrepareCommandSet. For levels other than NONE and RMAC, it copies the result's
 * last 8 bytes into currentIV. securityLevel changes only in the authenticate step, which is also
 * where currentIV first becomes non-null.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;
import galtatra.etp.common.smartcard.SmartCardException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for Secure channel commands preparation
 */
abstract public class SecureChannelBase implements ISecureChannel  {
	
	/**
	 * Session key strings. No code here assigns them; skDek is given to data groups as their
	 * encryption key.
	 */
	protected String skEnc = null;
	protected String skMac = null;
	protected String skDek = null;
	protected String skRMac = null;
	Map<ICardKeysProvider.KeyType, String> cardKeys;
	protected ICardKeysProvider keysProv = null;
	protected byte[] hostChallenge = null;
	protected SecurityLevel securityLevel = SecurityLevel.SECURITY_LEVEL_NONE;
	protected InitializeUpdateResponse cardAuthData = null;
	protected byte scpOption;
	/**
	 * Last 8 bytes of the latest secured command. It is null until EXTERNAL AUTHENTICATE is
	 * prepared and is written but never read in this class.
	 */
	protected byte[] currentIV;
	protected boolean isSecureChannelEstablished = false;
	
	/**
	 * keysProv is read only by the authenticate and store data builders, so a null provider works
	 * until one of them runs.
	 */
	public SecureChannelBase(ICardKeysProvider keysProv){
		this.keysProv = keysProv;
	}

	@Override
	public byte[] PrepareInitializeUpdateCommand() throws PayShield9000Exception, IOException, Exception{
		// A new session clears the previous authentication flag and IV so nothing carries over.
		isSecureChannelEstablished = false;
		currentIV = null;
		hostChallenge = GenerateHostChallenge(8);
        // CLA, INS, P1 0, P2 0, Lc 8 and the 8-byte challenge give 13 bytes.
        RubberByteArray command = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_INITIALIZE_UPDATE, 0,0});
        command.Add((byte)hostChallenge.length);
        command.Add(hostChallenge);
        return command.get();
	}
	
	@Override
	public byte[] PrepareExternalAuthenticateCommand(byte scpOption, InitializeUpdateResponse cardAuthData, SecurityLevel securityLevel) throws SmartCardException, PayShield9000Exception, IOException, Exception{
		// These are stored before the Impl call because that method takes no arguments and reads
		// them from fields.
		this.securityLevel = securityLevel;
		this.cardAuthData = cardAuthData;
		this.scpOption = scpOption;
		cardKeys = keysProv.GetCurrentCardKeys(cardAuthData);
		byte[] apdu = PrepareExternalAuthenticateCommandImpl();
        // The IV seed is the APDU's last 8 bytes; an APDU shorter than 8 bytes makes arraycopy
        // throw.
        currentIV = new byte[8];
        System.arraycopy(apdu, apdu.length - 8, currentIV, 0, 8);
        return apdu;		
	}

	protected abstract byte[] PrepareExternalAuthenticateCommandImpl() throws SmartCardException, PayShield9000Exception, IOException, Exception;
	
	@Override
	public void SetAuthenticated(boolean isAuthenticated) throws Exception{
		isSecureChannelEstablished = isAuthenticated;
	}

	protected byte[] GenerateHostChallenge(int length) throws PayShield9000Exception, IOException, Exception{
        byte[] challenge = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(challenge);
        return challenge;
    }

	@Override
	public byte[] PrepareInstallForLoadCommand(byte[] loadFileAid, byte[] sdAid, byte[] hash, byte[] params, byte[] token) throws PayShield9000Exception, IOException, Exception{
        RubberByteArray apduHeader = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_INSTALL, 0x02, 0});
        RubberByteArray data = new RubberByteArray();
        // Each field has a one-byte length prefix holding only the low 8 bits, so a 256-byte field
        // gets length 0.
        data.Add((byte)loadFileAid.length);data.Add(loadFileAid);
        data.Add((byte)sdAid.length);data.Add(sdAid);
        data.Add((byte)hash.length);data.Add(hash);
        data.Add((byte)params.length);data.Add(params);
        data.Add((byte)token.length);data.Add(token);
        List<byte[]> apdu = PrepareCommandSet(apduHeader.get(), data.get());
        if(apdu.size() > 1)
        	throw new Exception("Multiple APDUs not supported!");
        
        // Here the IV copy depends only on securityLevel, not on isSecureChannelEstablished.
        if(securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC)
            System.arraycopy(apdu.get(0), apdu.get(0).length - 8, currentIV, 0, 8);
        
        return apdu.get(0);
	}
	
	@Override
	public byte[] PrepareLoadCommand(boolean isLastBlock, byte sequenceCounter, byte[] block) throws PayShield9000Exception, IOException, Exception{
		//80:E8:80:<seq> - last block
		//80:E8:00:<seq> - regular block
        RubberByteArray apduHeader = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_LOAD,(byte) (isLastBlock ? 0x80 : 0),sequenceCounter});
        List<byte[]> apdu = PrepareCommandSet(apduHeader.get(), block);
        if(apdu.size() > 1)
        	throw new Exception("Multiple APDUs not supported!");
        
        if(securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC)
            System.arraycopy(apdu.get(0), apdu.get(0).length - 8, currentIV, 0, 8);
        
        return apdu.get(0);
	}

	@Override
	public byte[] PrepareInstallForInstallCommand(byte[] fileAid, byte[] appletAid, byte[] params, byte[] token) throws PayShield9000Exception, IOException, Exception{
        RubberByteArray apduHeader = new RubberByteArray(new byte[]{Common.CLA_PLAIN, Common.INS_INSTALL, 0x0C, 0});
        RubberByteArray data = new RubberByteArray();
        data.Add((byte)fileAid.length);data.Add(fileAid);
        data.Add((byte)appletAid.length);data.Add(appletAid);
        // appletAid is written twice, each time with its own length byte, and then come two fixed
        // bytes.
        data.Add((byte)appletAid.length);data.Add(appletAid);
        data.Add(new byte[]{0x01,0x00});
        data.Add((byte)params.length);data.Add(params);
        data.Add((byte)token.length);data.Add(token);
        List<byte[]> apdu = PrepareCommandSet(apduHeader.get(), data.get());
        if(apdu.size() > 1)
        	throw new SmartCardException("Multiple APDUs not supported!");
        
        if(securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC)
            System.arraycopy(apdu.get(0), apdu.get(0).length - 8, currentIV, 0, 8);
        
        return apdu.get(0);
	}
	
	@Override
    public List<byte[]> PrepareStoreDataCommandSet(PersoDataGroup[] dgs) throws PayShield9000Exception, IOException, Exception{
		// Changes the caller's groups in place before wrapping, since the abstract overload gets
		// only the groups. Key and encrypted-data groups get the KEK and PIN groups the ZPK. Every
		// group except clear data gets skDek.
		for(int i = 0; i < dgs.length; i++){
	        switch(dgs[i].Type){
	        case DG_KEYS_ECB:
	        case DG_KEYS_CBC:
	        case DG_ENCRYPTED_DATA:
	        	dgs[i].DecryptionKey = keysProv.GetKek();
	        	break;
	        case DG_PIN:
	        	dgs[i].DecryptionKey = keysProv.GetZpk();
	        	break;
	        default:
	        	break;
	        }
	        if(dgs[i].Type != PersoDataGroup.DataType.DG_CLEAR_DATA)
	        	dgs[i].EncryptionKey = skDek;
		}
		
		byte[] header = new byte[]{Common.CLA_PLAIN, Common.INS_STORE_DATA, 0, 0};
		List<byte[]> apdu = PrepareCommandSet(header, dgs);
		
		// The IV comes from the last APDU of the set; an empty list would throw here when the
		// condition holds.
		if(isSecureChannelEstablished && securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC)
			System.arraycopy(apdu.get(apdu.size() - 1), apdu.get(apdu.size() - 1).length - 8, currentIV, 0, 8);
		
		return apdu;
	}
	
	@Override
	abstract public List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException;
	
	abstract public List<byte[]> PrepareCommandSet(byte[] apduHeader, PersoDataGroup[] dgs) throws PayShield9000Exception, IOException, Exception;
	
	@Override
    public byte[] PrepareCommand(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException, SmartCardException{
        List<byte[]> commands = PrepareCommandSet(apduHeader, data);
        // Exactly one APDU is accepted; zero and more than one are both rejected.
        if(commands.size() < 1)
        	throw new SmartCardException("Command set does not contain any command");
        
        if(commands.size() > 1)
        	throw new SmartCardException("Multiple APDUs not supported!");
        
        if(isSecureChannelEstablished && securityLevel != SecurityLevel.SECURITY_LEVEL_NONE && securityLevel != SecurityLevel.SECURITY_LEVEL_RMAC)
            System.arraycopy(commands.get(0), commands.get(0).length - 8, currentIV, 0, 8);
        
        return commands.get(0);
    }
	
	@Override
    public byte[] PrepareCommand(byte[] apduHeader) throws PayShield9000Exception, IOException, SmartCardException{
    	return PrepareCommand(apduHeader, new byte[]{});
    }
}
