/*
 * Contract for building a secured card session's APDUs without sending them. The caller prepares
 * INITIALIZE UPDATE and parses the card's reply into an InitializeUpdateResponse. It passes that
 * to PrepareExternalAuthenticateCommand and reports the card's verdict through SetAuthenticated.
 * Only then does it build load, install, store data or generic commands.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;
import galtatra.etp.common.smartcard.SmartCardException;

import java.io.IOException;
import java.util.List;

/**
 * Interface for Secure channel commands preparation
 */
public interface ISecureChannel {

	public byte[] PrepareInitializeUpdateCommand() throws PayShield9000Exception, IOException, Exception;
	public byte[] PrepareExternalAuthenticateCommand(byte scpOption, InitializeUpdateResponse cardAuthData, SecurityLevel securityLevel) throws SmartCardException, PayShield9000Exception, IOException, Exception;
	/**
	 * In SecureChannelBase this flag decides whether PrepareStoreDataCommandSet and PrepareCommand
	 * update the chaining IV.
	 */
	public void SetAuthenticated(boolean isAuthenticated) throws Exception;
	/**
	 * Returns a list, so one key set can span several APDUs.
	 */
	public List<byte[]> PreparePutKeyCommand() throws SmartCardException, PayShield9000Exception, IOException, Exception;
    public byte[] PrepareInstallForLoadCommand(byte[] loadFileAid, byte[] sdAid, byte[] hash, byte[] params, byte[] token) throws PayShield9000Exception, IOException, Exception;
    public byte[] PrepareLoadCommand(boolean isLastBlock, byte sequenceCounter, byte[] block) throws PayShield9000Exception, IOException, Exception;
    public byte[] PrepareInstallForInstallCommand(byte[] fileAid, byte[] appletAid, byte[] params, byte[] token) throws PayShield9000Exception, IOException, Exception;
	public List<byte[]> PrepareStoreDataCommandSet(PersoDataGroup[] dgs) throws PayShield9000Exception, IOException, Exception;
	
	/**
	 * May split data over several APDUs; the single-command methods reject any result with more
	 * than one.
	 */
	public List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException;
    public byte[] PrepareCommand(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException, SmartCardException;
    public byte[] PrepareCommand(byte[] apduHeader) throws PayShield9000Exception, IOException, SmartCardException;
	
}
