/*
 * Sends GlobalPlatform card-management commands through a SmartCardReader, letting an
 * ISecureChannel build or wrap every command except SELECT. Each reply goes to
 * SmartCardReader.checkCardResponse with a message naming the failed step. Init reads the card
 * recognition data, the CPLC and the key information into cardInfo and cardKeysInfo. Authenticate
 * dereferences cardInfo, so Init must run before it. Authenticate runs INITIALIZE UPDATE and
 * EXTERNAL AUTHENTICATE and then flags the channel as authenticated, ahead of key changes, package
 * loading, installs, STORE DATA or deletes.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.Pair;
import galtatra.etp.common.RubberByteArray;
import galtatra.etp.common.crypto.PersoDataGroup;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;
import galtatra.etp.common.smartcard.SmartCardException;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.common.smartcard.reader.SmartCardReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import openkms.gp.AID;
import openkms.gp.CapFile;

public class GlobalPlatformApi {
	
	////////////////////////////////////////////////////////
	/////////////// Constants //////////////////////////////
	protected static final String gpOID = "2A864886FC6B";
	
	////////////////////////////////////////////////////////
	/////////////// Data ///////////////////////////////////
	protected SmartCardReader reader = null;
	protected ISecureChannel secureChannel = null;

	/**
	 * Null until Init runs; Authenticate reads scp_option from it, so calling Authenticate first
	 * throws NullPointerException.
	 */
	private GpCardInfo cardInfo = null;
	private GpCardKeysInfo cardKeysInfo = null;
	
	////////////////////////////////////////////////////////
	/////////////// Methods ////////////////////////////////
	public GlobalPlatformApi(SmartCardReader reader, ISecureChannel secureChannel) {
		this.reader = reader;
		this.secureChannel = secureChannel;
	}

	// -----------------------------------------------------
	public Pair<GpCardInfo, GpCardKeysInfo> Init() throws SmartCardException, SmartCardReaderException, PayShield9000Exception, IOException
	{
		// Get card recognition data
		byte[] cardRecognitionData = GetData((byte) 0x00, (byte) 0x66);// GP Card Recognition Data
		this.cardInfo = new GpCardInfo(cardRecognitionData);
		
		// Get CPLC
		byte[] cplc = GetData((byte)0x9F, (byte)0x7F);
		// copyOfRange would pad a short array with zeros instead of failing, so a 17-byte CPLC is
		// rejected here with that length in the message.
		if(cplc.length < 19) throw new SmartCardException(String.format("CPLC is too short (only %d bytes). Should be >= 19 bytes", cplc.length));
		this.cardInfo.cplc = Arrays.copyOfRange(cplc, 15, 19); // Bytes #15-18 of CPLC
		
		// Get keys info
		byte[] cardKeysData = GetData((byte) 0x00, (byte) 0xE0);// GP Card Key Information Data
		this.cardKeysInfo = new GpCardKeysInfo(cardKeysData);
		
		// Returns the same objects now held in the fields, so changes made through the pair are
		// seen by later calls.
		return new Pair<GpCardInfo, GpCardKeysInfo>(cardInfo, cardKeysInfo);
	}
	
	public byte[] Select() throws SmartCardReaderException, SmartCardException
	{
		return Select(new byte[0]);
	}
	
	/**
	 * Checks card presence, then sends an unwrapped ISO SELECT by name (P1 0x04) with the AID as
	 * data and its length as Lc; an empty AID gives the 5-byte APDU 00 A4 04 00 00.
	 */
	public byte[] Select(byte[] aid) throws SmartCardReaderException, SmartCardException
	{
		if(!reader.IsCardInserted()) throw new SmartCardReaderException("Card is not inserted");
		
		final byte[] apduHeader = new byte[] {Common.CLA_ISO, Common.INS_SELECT, (byte)0x04, (byte)0x00, (byte)aid.length};
		
		RubberByteArray apdu = new RubberByteArray(apduHeader);
		
		apdu.Add(aid);
		
		SmartCardReader.CardResponse res = reader.Apdu(apdu.get());
		SmartCardReader.checkCardResponse(res, "Failed to select application");
		
		return res.data;
	}
	
	public byte GetStatus(byte p1, byte p2) throws SmartCardReaderException, PayShield9000Exception, IOException, SmartCardException
	{
		byte[] apduHeader = {Common.CLA_PLAIN, Common.INS_GET_STATUS, p1, p2};
		
		byte[] apdu = secureChannel.PrepareCommand(apduHeader);
		
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to get applet status");
		
		// Returns only the first data byte; a reply with no data throws
		// ArrayIndexOutOfBoundsException.
		return res.data[0];
	}
	
	public void SetStatus(byte newStatus) throws Exception
	{
		byte[] apduHeader = new byte[] {Common.CLA_PLAIN, Common.INS_SET_STATUS, (byte)0x40, newStatus};
		
		byte[] apdu = secureChannel.PrepareCommand(apduHeader);
		
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to set applet status");
	}
	
	/**
	 * The two bytes form the tag in P1 and P2; Init uses 0x9F, 0x7F for the CPLC, and a failure
	 * message shows it as '9F7F'.
	 */
	public byte[] GetData(byte tagH, byte tagL) throws SmartCardException, SmartCardReaderException, PayShield9000Exception, IOException
	{
		byte[] apduHeader = {Common.CLA_PLAIN, Common.INS_GET_DATA, tagH, tagL};
		
		byte[] apdu = secureChannel.PrepareCommand(apduHeader);

		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, String.format("Unable to read Card Data of tag '%02X%02X'", tagH, tagL));
		
		return res.data;
	}

	@Deprecated 

	public void StoreData(boolean isLastBlock, byte blockNumber, byte[] block) throws PayShield9000Exception, IOException, SmartCardReaderException 
		{ 
		// P1 always carries 0x20, with 0x80 added on the last block: the last gives 0xA0 and any
		// other gives 0x20; the block number goes in P2.
		byte[] apduHeader = new byte[] { Common.CLA_PLAIN, Common.INS_STORE_DATA, (byte) ((isLastBlock ? 0x80 : 0x00) | 0x20), blockNumber }; 
		List <byte[]> apdu = secureChannel.PrepareCommandSet(apduHeader, block); 
		
			// Only the first prepared command is sent
			SmartCardReader.CardResponse res = reader.Apdu(apdu.get(0)); 
			SmartCardReader.checkCardResponse(res, "Failed to execute STORE DATA command"); 
		
		} 
	
	public void StoreData(PersoDataGroup[] dgs) throws Exception { 
	// Commands are sent in list order, each reply checked before the next command goes out.
	List <byte[]> storeDataCommandSet = secureChannel.PrepareStoreDataCommandSet(dgs); 
	
	for(int i=0; i < storeDataCommandSet.size(); i++) 
		{ 	SmartCardReader.CardResponse res = reader.Apdu(storeDataCommandSet.get(i)); 
			SmartCardReader.checkCardResponse(res, "Failed to execute STORE DATA command"); 
	
		} 
	}

	public GpCardInfo Authenticate(SecurityLevel securityLevel) throws Exception
	{
		// Opening secure channel
		// INITIALIZE UPDATE
		byte[] apdu = secureChannel.PrepareInitializeUpdateCommand();
		
		// Calling INITIALIZE UPDATE command
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to INITIALIZE UPDATE");
		
		// The reply is parsed from offset 0 and passed on so EXTERNAL AUTHENTICATE can be built
		// from the card's own data.
		InitializeUpdateResponse initUpdResp = new InitializeUpdateResponse(res.data, 0);
		
		// EXTERNAL AUTHENTICATE
		apdu = secureChannel.PrepareExternalAuthenticateCommand(cardInfo.scp_option, initUpdResp, securityLevel);
		
		// Calling EXTERNAL AUTHENTICATE command
		res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to EXTERNAL AUTHENTICATE");
		
		// The channel is marked authenticated only after both replies have been checked.
		secureChannel.SetAuthenticated(true);
		
		return cardInfo;
	}
	
	public void ChangeKeys() throws Exception
	{
		// The secure channel builds the whole PUT KEY command list; commands go out in list order,
		// each reply checked.
		List<byte[]> apduList = secureChannel.PreparePutKeyCommand();
		
		// Calling PUT KEY command
		for(int i=0; i<apduList.size(); i++)
		{
			SmartCardReader.CardResponse res = reader.Apdu(apduList.get(i));
			SmartCardReader.checkCardResponse(res, "Failed to PUT KEY");
		}
	}
	
	// Load the cap file to card.
	public Pair<AID, List<AID>> InstallPacket(InputStream fileData) throws Exception 
	{
		// Create the cap file representation.
	    return InstallPacket(new CapFile(fileData));
	}
	
	// Load the cap file to card.
	public Pair<AID, List<AID>> InstallPacket(CapFile capFile) throws Exception 
	{
		// Extract applet AIDs from CAP file
		AID packageAid = capFile.getPackageAID();
		List<AID> aids = capFile.getAppletAIDs();
		
		// Get the list of byte arrays to be loaded
		List<byte[]> loadBlocks = capFile.getLoadBlocks(false, false, 0xEE);
				
		// Prepare INSTALL FOR LOAD command
		byte[] apdu = secureChannel.PrepareInstallForLoadCommand(packageAid.getBytes(), new byte[0], new byte[0], new byte[0], new byte[0]);
		
		// Calling INSTALL FOR LOAD command
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to execute INSTALL FOR LOAD");

		// Calling LOAD command
		int lastBlockNumber = loadBlocks.size() - 1;
		// Block numbers run from 0 to size-1 and only the final one is flagged last: 3 blocks go
		// out as 0, 1, 2 with flags false, false, true. No blocks means no LOAD is sent, and
		// (byte)i wraps, so block 256 would be numbered 0.
		for(int i=0; i <= lastBlockNumber; i++) {
			apdu = secureChannel.PrepareLoadCommand(i >= lastBlockNumber, (byte)i, loadBlocks.get(i));
			res = reader.Apdu(apdu);
			SmartCardReader.checkCardResponse(res, "Failed to execute LOAD");
		}
		
		// The returned applet AIDs come from the CAP file, not from the card.
		return new Pair<AID, List<AID>>(packageAid, aids);
	}

	/**
	 * Sends one INSTALL FOR INSTALL built by the secure channel from the load file AID, applet
	 * AID, install parameters and token.
	 */
	public void InstallApplet(byte[] fileAid, byte[] appletAid, byte[] params, byte[] token) throws Exception 
	{
		byte[] apdu = secureChannel.PrepareInstallForInstallCommand(fileAid, appletAid, params, token);
		
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to execute INSTALL FOR INSTALL");
	}

	public void DeletePackage(byte[] packageAid) throws SmartCardReaderException, PayShield9000Exception, IOException, SmartCardException
	{
		byte[] apduHeader = {Common.CLA_PLAIN, Common.INS_DELETE, 0, (byte)0x80};
		
		// Data is a single TLV with tag 0x4F: a 5-byte AID gives 4F 05 followed by the 5 AID
		// bytes, 7 bytes in all.
		RubberByteArray data = new RubberByteArray(new byte[]{ 0x4F, (byte)packageAid.length });
		data.Add(packageAid);
		
		byte[] apdu = secureChannel.PrepareCommand(apduHeader, data.get());

		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, String.format("Unable to DELETE package"));
	}
}
