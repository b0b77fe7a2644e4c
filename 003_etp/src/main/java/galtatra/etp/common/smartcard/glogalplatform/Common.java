/*
 * Holds the byte values used to build GlobalPlatform APDUs and read card replies: class bytes,
 * instruction codes, data-group identifiers, status words, applet state bits and status values,
 * RSA key and component selectors, PIN groups and last-block markers. The class is abstract and
 * holds only static constants, so code reads them as Common.X, as GlobalPlatformApi does when it
 * assembles command headers.
 */
package galtatra.etp.common.smartcard.glogalplatform;

public abstract class Common {
	
	public static final short	DGI_PAN					= (short)0x0101; // PAN
	public static final short	DGI_DES_KEY_MAC			= (short)0x8000;
	public static final short	DGI_PIN_BLOCK			= (short)0x8010; // Key for PIN Block
	public static final short	DGI_PIN_PARAMS			= (short)0x9010; // PIN parameters tag
	
	public static final short	SW_MEMORY_ERROR				= (short)0x6500;	// Failed to write data into the card memory
	public static final short	SW_SELECTED_FILE_INVALIDATED= (short)0x6283;	// Card perso data are not found
	
	public static final byte	APP_STATE_INSTALLED			= (byte)0x00;
	/**
	 * The state flags are separate bits that combine: PERSONALISED 0x01 | KEYSLOADED 0x02 gives
	 * 0x03, the same value as APP_STATUS_INITIALIZED.
	 */
	public static final byte	APP_STATE_PERSONALISED_FLAG	= (byte)0x01;
	public static final byte	APP_STATE_KEYSLOADED_FLAG	= (byte)0x02;
	/**
	 * Masking keeps the low four bits, so the blocked bit falls outside it: a state of 0x83 masked
	 * with 0x0F gives 0x03.
	 */
	public static final byte	APP_STATE_MASK				= (byte)0x0F;
	public static final byte	APP_STATE_BLOCKED_FLAG		= (byte)0x80;
	
	/**
	 * ISO class byte, used for SELECT, which GlobalPlatformApi sends outside the secure channel.
	 */
	public static final byte	CLA_ISO				= (byte) 0x00;
	public static final byte	CLA_PLAIN			= (byte) 0x80;
	public static final byte	CLA_SECURED			= (byte) 0x84; // Globalplatform initialize update secured
	
	/**
	 * Clearing bit 0x04 maps the secured class to the plain one: 0x84 & 0xFB = 0x80, which is
	 * CLA_PLAIN.
	 */
	public static final byte	SM_MASK				= (byte) 0xFB; // Filter to mask off 3rd bit which sets the secure message bit
	
	public static final byte	INS_SELECT					= (byte) 0xA4;
	public static final byte	INS_INITIALIZE_UPDATE		= (byte) 0x50;
	public static final byte	INS_EXTERNAL_AUTHENTICATE	= (byte) 0x82;
	public static final byte	INS_SET_STATUS				= (byte) 0xF0;
	public static final byte	INS_GET_STATUS				= (byte) 0xF2;
	public static final byte	INS_VERIFY					= (byte) 0x20;
	public static final byte	INS_GET_DATA				= (byte) 0xCA;
	public static final byte	INS_PUT_DATA				= (byte) 0xDA;
	public static final byte	INS_STORE_DATA				= (byte) 0xE2;
	public static final byte	INS_PUT_KEY					= (byte) 0xD8;
	public static final byte	INS_DELETE					= (byte) 0xE4;
	public static final byte	INS_INSTALL					= (byte) 0xE6;
	public static final byte	INS_LOAD					= (byte) 0xE8;
	public static final byte	INS_GENERATE_RSA_KEY		= (byte) 0xAA;
	public static final byte	INS_GET_RSA_KEY				= (byte) 0xAC;
	public static final byte	INS_GENERATE_CERT_REQUEST	= (byte) 0xAE;
	
	public static final byte	SESSION_RSA_KEY		= (byte) 0x01;
	public static final byte	POS_RSA_KEY			= (byte) 0x02;
	
	public static final byte RSA_COMPONENT_MODULUS = 0;
	public static final byte RSA_COMPONENT_PUBLIC_EXPONENT = 1;
	public static final byte RSA_COMPONENT_PRIVATE_EXPONENT = 2;
	
	public static final byte	PIN_GROUP_UNKNOWN	= 0;
	public static final byte	PIN_GROUP_INIT		= 1;
	public static final byte	PIN_GROUP_GENERATE	= 2;
	
	public static final byte			MAC_KEY	=	(byte)0x10;
	
	public static final byte APP_STATUS_INSTALLED = (byte)0x00;
	public static final byte APP_STATUS_PERSONALIZED = (byte)0x01;
	public static final byte APP_STATUS_INITIALIZED = (byte)0x03;
	
	public static final byte NOT_LAST_BLOCK = (byte)0x00;
	public static final byte THE_LAST_BLOCK = (byte)0x01;
}
