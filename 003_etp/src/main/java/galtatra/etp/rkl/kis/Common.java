/*
 * Constants shared by the smartcard client classes: data group identifiers, status words,
 * application state bits and statuses, APDU class and instruction bytes, RSA key and component
 * selectors, PIN groups and chaining flags. The client classes put them straight into APDU
 * headers, for example CLA_PLAIN and INS_GENERATE_RSA_KEY as the first two header bytes, a key
 * selector as P1, and a component selector or block flag as P2.
 */
package galtatra.etp.rkl.kis;

/**
 * Commons for Galtatra.KIS- Key Injection Smartcard
 */
public abstract class Common {

    public static final short DGI_PAN = (short) 0x0101;
    public static final short DGI_DES_KEY_MAC = (short) 0x8000;
    public static final short DGI_PIN_BLOCK = (short) 0x8010;
    public static final short DGI_PIN_PARAMS = (short) 0x9010;

    public static final short SW_MEMORY_ERROR = (short) 0x6500;
    public static final short SW_SELECTED_FILE_INVALIDATED = (short) 0x6283;

    //
    // Application states
    //

    public static final byte APP_STATE_INSTALLED = (byte) 0x00;
    public static final byte APP_STATE_PERSONALISED_FLAG = (byte) 0x01;
    public static final byte APP_STATE_KEYSLOADED_FLAG = (byte) 0x02;
    /**
     * The mask keeps the low four state bits, and APP_STATE_BLOCKED_FLAG (0x80) lies outside it,
     * so masking a state byte drops the blocked bit.
     */
    public static final byte APP_STATE_MASK = (byte) 0x0F;
    public static final byte APP_STATE_BLOCKED_FLAG = (byte) 0x80;

    //
    // Instructions for the security domain applet
    //

    // Plain GlobalPlatform (ISO/IEC 7816-4)
    public static final byte CLA_ISO = (byte) 0x00;

    // Proprietary
    public static final byte CLA_PLAIN = (byte) 0x80;

    // Secured with the security domain keys
    public static final byte CLA_SECURED = (byte) 0x84;
    /**
     * Clearing bit 2 with this mask turns the secured class byte into the plain one: 0x84 & 0xFB =
     * 0x80, which is CLA_PLAIN.
     */
    public static final byte SM_MASK = (byte) 0xFB;

    public static final byte INS_SELECT = (byte) 0xA4;
    public static final byte INS_INITIALIZE_UPDATE = (byte) 0x50;
    public static final byte INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
    public static final byte INS_SET_STATUS = (byte) 0xF0;
    public static final byte INS_GET_STATUS = (byte) 0xF2;
    public static final byte INS_VERIFY = (byte) 0x20;
    public static final byte INS_GET_DATA = (byte) 0xCA;
    public static final byte INS_PUT_DATA = (byte) 0xDA;
    public static final byte INS_STORE_DATA = (byte) 0xE2;

    public static final byte INS_GENERATE_RSA_KEY = (byte) 0xAA;
    public static final byte INS_GET_RSA_KEY = (byte) 0xAC;
    public static final byte INS_GENERATE_CERT_REQUEST = (byte) 0xAE;

    //
    // RSA Session and POS keys
    //

    public static final byte SESSION_RSA_KEY = 1;
    public static final byte POS_RSA_KEY = 2;

    /**
     * Sent as P2 of the get RSA key command; the modulus and public exponent are returned with an
     * extra leading zero byte, the private exponent without one.
     */
    public static final byte RSA_COMPONENT_MODULUS = 0;
    public static final byte RSA_COMPONENT_PUBLIC_EXPONENT = 1;
    public static final byte RSA_COMPONENT_PRIVATE_EXPONENT = 2;

    public static final byte PIN_GROUP_UNKNOWN = (byte) 0x00;
    public static final byte PIN_GROUP_INIT = (byte) 0x01;
    public static final byte PIN_GROUP_GENERATE = (byte) 0x02;

    public static final byte MAC_KEY = (byte) 0x10; // MAC key data object identifier

    //
    // Application statuses
    //
    public static final byte APP_STATUS_INSTALLED = (byte) 0x00;
    public static final byte APP_STATUS_PERSONALIZED = (byte) 0x01;
    public static final byte APP_STATUS_INITIALIZED = (byte) 0x03;

    /**
     * Appended as P2 of each chunk when data is split over several commands, and only the final
     * chunk carries THE_LAST_BLOCK.
     */
    public static final byte NOT_LAST_BLOCK = (byte) 0x00;
    public static final byte THE_LAST_BLOCK = (byte) 0x01;

}
