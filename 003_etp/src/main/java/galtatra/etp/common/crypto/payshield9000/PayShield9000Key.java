/*
 * Holds a key's type, length, KCV, its KeyUnderLMK and KeyUnderEXP strings and an export format,
 * all as public mutable fields. Nested enums convert key lengths to and from sizes and map key
 * types to three-character codes.
 */
package galtatra.etp.common.crypto.payshield9000;

import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception.ExceptionCode;

public class PayShield9000Key {
	public enum ExportFormat
	{
		NONE,
		X9_17,
		THALES_VARIANT,
		THALES_KEYBLOCK,
		TR_31,
		GISKE
	}
	
	public enum KeyLength
	{
		SINGLE,
		DOUBLE,
		TRIPLE;
		
		/**
		 * Takes a size in which SINGLE is 8. For example, fromInt(16) is doubled to 32 and returns
		 * DOUBLE.
		 */
		public static KeyLength fromInt(int length) throws PayShield9000Exception
		{
			return KeyLength.fromDoubleInt(length * 2);
		}
		
		/**
		 * Accepts only 16, 32 or 48. Any other value, such as a 33-character string length, throws
		 * EX_INTERNAL_ERROR.
		 */
		public static KeyLength fromDoubleInt(int length) throws PayShield9000Exception
		{
			switch (length)
			{
				case 16:
					return KeyLength.SINGLE;
				case 32:
					return KeyLength.DOUBLE;
				case 48:
					return KeyLength.TRIPLE;
				default:
					throw new PayShield9000Exception(ExceptionCode.EX_INTERNAL_ERROR, String.format("Invalid key length specified. length = %d", length));
			}
		}
		
		/**
		 * Inverse of fromInt, giving 8, 16 or 24. No non-null value reaches default, and a null
		 * argument makes the switch throw NullPointerException.
		 */
		public static int toInt(KeyLength keyLength) throws PayShield9000Exception
		{
			switch (keyLength)
			{
				case SINGLE:
					return 8;
				case DOUBLE:
					return 16;
				case TRIPLE:
					return 24;
				default:
					throw new PayShield9000Exception(ExceptionCode.EX_INTERNAL_ERROR, "Invalid key length specified");
			}
		}
		
		/**
		 * Inverse of fromDoubleInt: for example, TRIPLE gives 24 * 2 = 48.
		 */
		public static int toDoubleInt(KeyLength keyLength) throws PayShield9000Exception
		{
			return KeyLength.toInt(keyLength) * 2;
		}
	}
	
	public enum KeyType
	{
		NONE,
		ZMK,
		ZEK,
		ZAK,
		ZPK,
		TMK,
		TEK,
		TAK,
		TPK,
		BDK_TYPE_1,
		BDK_TYPE_2,
		BDK_TYPE_3,
		IPEK,
		DEK,
		PVK,
		PEK,
		TKR,
		KMC,
		SK_ENC,
		SK_MAC,
		SK_DEK,
		SK_RMAC,
		KEK,
		CK_ENC,
		CK_MAC,
		CK_DEK;
		
		/**
		 * A static helper that takes the type as an argument and does not override
		 * Object.toString. Several types share a code, and TMK, TPK, PEK and TKR change code with
		 * pciCompliance. NONE reaches default and throws.
		 */
		public static String toString(KeyType keyType, boolean pciCompliance) throws PayShield9000Exception
		{
			switch (keyType)
			{
				case ZMK:
					return "000";
				case ZEK:
					return "00A";
				case ZAK:
				case SK_RMAC:
					return "008";
				case ZPK:
					return "001";
				case TMK:
					return pciCompliance ? "80D" : "002";
				case TEK:
					return "30B";
				case TAK:
					return "003";
				case TPK:
				case PEK:
					return pciCompliance ? "70D" : "002";
				case BDK_TYPE_1:
					return "009";
				case BDK_TYPE_2:
					return "609";
				case BDK_TYPE_3:
					return "809";
				case IPEK:
					return "302";
				case DEK:
					return "00B";
				case PVK:
					return "002";
				case TKR:
					return pciCompliance ? "90D" : "002";
				case KMC:
					return "207";
				case SK_ENC:
					return "307";
				case SK_MAC:
					return "407";
				case SK_DEK:
					return "507";
				case KEK:
					return "107";
				case CK_ENC:
					return "30D";
				case CK_MAC:
					return "40D";
				case CK_DEK:
					return "50D";
				default:
					throw new PayShield9000Exception(ExceptionCode.EX_INTERNAL_ERROR, "Unknown key type!");
			}
		}
	}
	
	/**
	 * The no-argument constructor leaves these defaults in place.
	 */
	public KeyType			Type	= KeyType.NONE;
	public KeyLength		Length	= KeyLength.SINGLE;
	public String			KCV		= null;
	public String			KeyUnderLMK		= null;
	public String			KeyUnderEXP		= null;
	public ExportFormat 	ExpFormat	= ExportFormat.NONE;
	
	public PayShield9000Key()
	{
		
	}
	
	/**
	 * Length is taken from value's character count, so value must be 16, 32 or 48 characters long
	 * or construction throws, and a null value throws NullPointerException. KCV and KeyUnderEXP
	 * stay null.
	 */
	public PayShield9000Key(KeyType keyType, ExportFormat exportFormat, String value) throws PayShield9000Exception
	{
		Type = keyType;
		ExpFormat = exportFormat;
		Length = KeyLength.fromDoubleInt(value.length());
		KeyUnderLMK = value;
	}
}
