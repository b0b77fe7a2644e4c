/*
 * Parses a TLV card information block and accepts only cards whose OIDs begin with the gpOID
 * prefix. The constructor checks three OIDs at fixed tag paths, read through getTlvData. It takes
 * gp_version and the two secure channel bytes from the bytes after each prefix. Any missing or
 * mismatched OID raises a SmartCardException.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.Util;
import galtatra.etp.common.smartcard.SmartCardException;
import galtatra.etp.common.tlv.TLV;
import galtatra.etp.common.tlv.Tag;

import java.util.Arrays;

/**
 * Parser class for Global Platform card information
 */
public class GpCardInfo {
	
	public byte[] gp_version;
	public byte scp_version;
	public byte scp_option;
	public byte[] cplc;
	/**
	 * Hex text of a six-byte OID prefix; the suffixes 01, 02 and 04 are appended before each
	 * comparison.
	 */
	public static final String gpOID = "2A864886FC6B";
	
	public GpCardInfo(byte[] data) throws SmartCardException{
		TLV tlvParsed = new TLV(data);
		TLV tlv_73 = tlvParsed.findTag(new Tag(new byte[]{0x73}), null);
		
		byte[] oid = getTlvData(tlvParsed, new byte[]{0x73, 6});
		if(!Arrays.equals(oid, Util.hexStringToByteArray(gpOID + "01")))
			throw new SmartCardException("Non Glogal Platform card is not supported!");
		
		oid = getTlvData(tlv_73, new byte[]{0x60, 6});
		// The prefix with its suffix is (12 + 2) / 2 = 7 bytes. Only those 7 bytes are compared,
		// and gp_version gets everything after them.
		if(oid == null || !Arrays.equals(Arrays.copyOf(oid, (gpOID + "02").length()/2), Util.hexStringToByteArray(gpOID + "02")))
			throw new SmartCardException("Non Glogal Platform card is not supported!");
		gp_version = Arrays.copyOfRange(oid, (gpOID + "02").length()/2, oid.length);
		
		oid = getTlvData(tlv_73, new byte[]{0x64, 6});
		if(oid == null || !Arrays.equals(Arrays.copyOf(oid, (gpOID + "04").length()/2), Util.hexStringToByteArray(gpOID + "04")))
			throw new SmartCardException("Non Glogal Platform card is not supported!");
		
		byte[] scp = Arrays.copyOfRange(oid, (gpOID + "04").length()/2, oid.length);
		if(scp.length < 2)
			throw new SmartCardException("Invalid SCP info");
		scp_version = scp[0];
		scp_option = scp[1];
	}

	
	/**
	 * Descends one single-byte tag per step, so {0x73, 6} means tag 06 inside tag 73. It returns
	 * null if any level is absent.
	 */
	private byte[] getTlvData(TLV tlv, byte[] tags){
		int i = 0;
		while(tlv != null && i < tags.length)
			tlv = tlv.findTag(new Tag(new byte[]{tags[i++]}), null);
		return (tlv != null && i == tags.length)
				? tlv.valueAsByteArray() 
				: null;
	}
}
