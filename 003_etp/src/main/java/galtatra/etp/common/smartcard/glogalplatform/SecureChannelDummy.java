/*
 * Builds commands without a secure channel. Each authenticate step and GlobalPlatform builder
 * throws "Command not applicable". Only the byte[] PrepareCommandSet works, giving one APDU of
 * header, one length byte and data. The inherited PrepareCommand methods use it. Because the
 * authenticate step throws, securityLevel stays NONE and no IV copy ever runs.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.SecurityLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Dummy secure channel commands preparation and writing data without encryption
 */
public class SecureChannelDummy extends SecureChannelBase {
	
	/**
	 * Passes a null provider; each method here that would read keysProv throws first.
	 */
	public SecureChannelDummy(){
		this(null);
	}
	
	public SecureChannelDummy(ICardKeysProvider keysProv){
		super(keysProv);
	}

	
	@Override
	public byte[] PrepareInitializeUpdateCommand() throws Exception{
		throw new Exception("Command not applicable");
	}
	
	@Override
	public byte[] PrepareExternalAuthenticateCommand(byte scpOption, InitializeUpdateResponse cardAuthData, SecurityLevel securityLevel) throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	public void SetAuthenticated(boolean isAuthenticated) throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	public List<byte[]> PreparePutKeyCommand() throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	protected byte[] PrepareExternalAuthenticateCommandImpl() throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	protected byte[] GenerateHostChallenge(int length) throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	public byte[] PrepareInstallForLoadCommand(byte[] loadFileAid,
			byte[] sdAid, byte[] hash, byte[] params, byte[] token)
			throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	public byte[] PrepareLoadCommand(boolean isLastBlock, byte sequenceCounter,
			byte[] block) throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	public byte[] PrepareInstallForInstallCommand(byte[] fileAid,
			byte[] appletAid, byte[] params, byte[] token) throws Exception {
		throw new Exception("Command not applicable");
	}

	@Override
	public List<byte[]> PrepareStoreDataCommandSet(PersoDataGroup[] dgs)
			throws Exception {
		throw new Exception("Command not applicable");
	}
	
	@Override
	public List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data) {
        RubberByteArray command = new RubberByteArray(apduHeader);
        // Lc keeps only the low 8 bits of data.length, so 300 bytes gives 0x2C. A 4-byte header
        // with empty data gives a 5-byte APDU ending in 00.
        command.Add((byte)data.length);
        command.Add(data);
        // The list always holds exactly one command, which is what PrepareCommand requires.
        List<byte[]> commandSet = new ArrayList<byte[]>(1);
        commandSet.add(command.get());
        return commandSet;
	}
	
	@Override
	public List<byte[]> PrepareCommandSet(byte[] apduHeader,
			PersoDataGroup[] dgs) throws Exception {
		throw new Exception("Command not applicable");
	}
	
}
