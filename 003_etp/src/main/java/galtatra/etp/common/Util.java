/*
 * Static helpers for converting between byte arrays, hex strings, ints and decimal text, plus
 * block padding, parity checks, XOR and random key generation. Hex text is uppercase and two
 * characters per byte, and multi-byte numbers are big-endian throughout, since ByteBuffer defaults
 * to that order. Several helpers build on one another: intToHex goes through intToByteArray and
 * byteArrayToHexString, and numberToHex pads the result of intToHex. One shared SecureRandom
 * supplies the bytes for generateKey.
 */
package galtatra.etp.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class Util {
	
	static Random random = new SecureRandom();
	
	public static String byteArrayToHexString(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF stops a negative byte from sign-extending, so 0xAB gives index 10
			// then 11, that is "AB".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static byte[] hexStringToByteArray(String s) {

		if (s == null)
			return null;

		// Spaces are removed first, so "01 2F" decodes like "012F"; the remaining text must have
		// even length and contain only hex digits, since each pair becomes one byte.
		String text = s.replace(" ", "");

		int len = text.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(text.charAt(i), 16) << 4) + Character
					.digit(text.charAt(i + 1), 16));
		}
		return data;
	}
	
	/**
	 * Encodes the string as UTF-8 and falls back to the platform default charset if UTF-8 is
	 * reported as unsupported.
	 */
	public static String asciiStringToHexString (String s){
		try {
			return byteArrayToHexString(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return byteArrayToHexString(s.getBytes());
		}
	}
	
	public static String hexStringToAsciiString (String s){
		try {
			return new String(hexStringToByteArray(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return new String(hexStringToByteArray(s));
	}
	
	public static String intInHexToAsciiString (int num, int len){
		
		// Builds a format such as "%04X" for len 4, so 26 becomes "001A"; a value needing more
		// digits than len is not truncated.
		String formatString = String.format("%c0%dX", '%',len);
		return String.format(formatString, num);
	}
	
	public static String intInDecToAsciiString (int num, int len){
		
		// Same as the hex variant but decimal: num 7 with len 3 gives "007".
		String formatString = String.format("%c0%dd", '%', len);
		return String.format(formatString, num);
	}
	
	
	/**
	 * padding data for alg
	 * @param src - source array
	 * @param paddingStep - block size
	 * @param forcePadding -  is true when we add whole block, is false add to last block
	 * @return padded array, or src itself when no padding is needed
	 */
	public static byte[] padData (byte[] src, int paddingStep, boolean forcePadding){
		int dstLen = src.length;
		
		// Pads with 0x80 followed by zeros up to a multiple of paddingStep: a 5-byte source with
		// step 8 needs 3 bytes, giving source, 80, 00, 00.
		int additionalLen = paddingStep - (dstLen % paddingStep);
		
		// An 8-byte source with step 8 gets 8 here; without forcePadding that becomes 0 and src is
		// returned unchanged, while with forcePadding a whole extra block of 16 total bytes is
		// produced.
		if ( forcePadding == false && additionalLen == paddingStep) additionalLen = 0;
		
		if (additionalLen == 0) return src;
		
		dstLen += additionalLen;
		
		byte[] dst = new byte[dstLen];
		
		System.arraycopy(src, 0, dst, 0, src.length);
		
		dst[src.length] = (byte) 0x80;
		
		for (int i = src.length+1; i < dstLen; i++){
			dst[i] = 0;
		}
		
		
		return dst;
	}
	
	/**
	 * Reverses padData for steps up to 8: skips at most seven trailing zeros and, only if the byte
	 * before them is 0x80, drops that marker and the zeros; otherwise the input is returned as is.
	 */
	public static byte[] unpadData (byte[] src){
		int srcLen = src.length;
		int i=0;
		while(i<7 && src[srcLen -1 - i] == 0) i++;
		
		if (src[srcLen - 1 - i] != (byte) 0x80) return src;
		
		int dstLen = srcLen -1 -i;
		byte[] dst = new byte[dstLen];
		System.arraycopy(src, 0, dst, 0, dstLen);
		
		return dst;
	}
	
	/**
	 * Lookup sets built lazily on the first call of extractHex or extractDigit; only the keys
	 * matter, the value 1 is unused.
	 */
	private static Map<Character, Integer> validHexChars = null;
	private static Map<Character, Integer> validDigitChars = null;
	
	/**
	 * Keeps only characters that are hex digits of either case, in order, so "0x1F-a" becomes
	 * "01Fa"; null returns null.
	 */
	public static String extractHex(String str)
	{
		if (str == null)
			return null;
		if (validHexChars == null)
		{
			validHexChars = new HashMap<Character, Integer>();
			validHexChars.put('0', 1);
			validHexChars.put('1', 1);
			validHexChars.put('2', 1);
			validHexChars.put('3', 1);
			validHexChars.put('4', 1);
			validHexChars.put('5', 1);
			validHexChars.put('6', 1);
			validHexChars.put('7', 1);
			validHexChars.put('8', 1);
			validHexChars.put('9', 1);
			validHexChars.put('A', 1);
			validHexChars.put('B', 1);
			validHexChars.put('C', 1);
			validHexChars.put('D', 1);
			validHexChars.put('E', 1);
			validHexChars.put('F', 1);
			validHexChars.put('a', 1);
			validHexChars.put('b', 1);
			validHexChars.put('c', 1);
			validHexChars.put('d', 1);
			validHexChars.put('e', 1);
			validHexChars.put('f', 1);
			
		}
		StringBuilder sb = new StringBuilder(str.length());
		
		for (int i = 0; i < str.length(); i++)
		{
			if (validHexChars.containsKey(str.charAt(i)))
				sb.append(str.charAt(i));
		}
		
		return sb.toString();
	}
	
	/**
	 * Keeps only the ASCII digits 0 to 9, so "12-34a" becomes "1234"; null returns null.
	 */
	public static String extractDigit(String str)
	{
		if (str == null)
			return null;
		if (validDigitChars == null)
		{
			validDigitChars = new HashMap<Character, Integer>();
			validDigitChars.put('0', 1);
			validDigitChars.put('1', 1);
			validDigitChars.put('2', 1);
			validDigitChars.put('3', 1);
			validDigitChars.put('4', 1);
			validDigitChars.put('5', 1);
			validDigitChars.put('6', 1);
			validDigitChars.put('7', 1);
			validDigitChars.put('8', 1);
			validDigitChars.put('9', 1);
		}
		StringBuilder sb = new StringBuilder(str.length());
		
		for (int i = 0; i < str.length(); i++)
		{
			if (validDigitChars.containsKey(str.charAt(i)))
				sb.append(str.charAt(i));
		}
		
		return sb.toString();
	}
	
	public static int hexStringToInt(String hex)
	{
		// Left-pads to eight hex digits before decoding, so "1F" becomes "0000001F" and yields 31;
		// the input must have at most eight digits and even length is not required.
		String s = new String(new char[8 - hex.length()]).replace('\0', '0');
	    ByteBuffer buf = ByteBuffer.wrap(hexStringToByteArray(s + hex));
	    return buf.getInt();
	}
	
	public static long hexStringToLong(String hex)
	{
		// Same left-padding scheme as hexStringToInt, but to sixteen digits for a long.
		String s = new String(new char[16 - hex.length()]).replace('\0', '0');
	    ByteBuffer buf = ByteBuffer.wrap(hexStringToByteArray(s + hex));
	    return buf.getLong();
	}
	
	public static String numberToHex(String number, int length)
	{
		int n = Integer.parseInt(number);
		return numberToHex(n, length);
	}
	
	/**
	 * intToHex always returns eight digits, so length only adds leading zeros beyond eight;
	 * numberToHex(255, 4) gives "000000FF".
	 */
	public static String numberToHex(int n, int length)
	{		
		StringBuilder sb = new StringBuilder(length + 1);
		sb.append(intToHex(n));
		while (sb.length() < length)
			sb.insert(0, '0');
		
		return sb.toString();
	}
	
	/**
	 * Decodes hex pairs into bytes and reads them as text in the platform default charset, so
	 * "3132" gives "12".
	 */
	public static String hexToNumber(String hex)
	{
		byte[] bytes = hexStringToByteArray(hex);
		return new String(bytes);
	}
	
	/**
	 * Keeps the code source location up to and including its last slash, which is the directory
	 * holding the jar or the class folder itself, then URL-decodes it so that escapes such as %20
	 * become spaces.
	 */
	public static String getClassPath(Class<?> cls) { 
		String path = cls.getProtectionDomain().getCodeSource().getLocation().getPath(); 
		path = path.substring(0, path.lastIndexOf("/") + 1); 
		if (!path.endsWith("/") && !path.endsWith("\\"))
			path = path + "/"; 
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {} 
		return path; 
	}
	
	/**
	 * Reads the first four bytes as a big-endian int; extra bytes are ignored and fewer than four
	 * throw a BufferUnderflowException.
	 */
	public static int byteArrayToInt(byte[] data)
	{
		ByteBuffer wrapped = ByteBuffer.wrap(data);
		return wrapped.getInt();
	}
	
	public static int byteArrayToInt2(byte[] data)
	{
		ByteBuffer wrapped = ByteBuffer.wrap(data);
		return wrapped.getInt();
	}
	
	public static byte[] intToByteArray(int i)
	{
		ByteBuffer wrapped = ByteBuffer.allocate(4);
		wrapped.putInt(i);
		return wrapped.array();
	}
	
	public static String intToHex(int i)
	{
		return byteArrayToHexString(intToByteArray(i));
	}
	
	public static void printArray(byte[] data)
	{
		if(data == null)
		{
			System.out.println("array is null");
			return;
		}
		else
		{
			for(byte b:data)
				System.out.print(String.format("0x%02X ", b));
			System.out.println();
		}
	}
	
	public static void printHexArray(byte[] data)
	{
		if(data == null)
		{
			System.out.println("array is null");
			return;
		}
		else
		{
			System.out.println(byteArrayToHexString(data));
		}
	}
	
	/**
	 * Returns a reversed copy and leaves the source untouched; a null source throws.
	 */
	public static <T> T[] reverseArray(T[] src)
	{
		int len = src.length;
		T[] dst = Arrays.copyOf(src, len);
		
		for(int i = len-1;i >= 0;i--)
			dst[i] = src[len-i-1];
		
		return dst;
	}
	
	/**
	 * Counts set bits with parallel bit sums. A negative byte passed in is sign-extended and adds
	 * 24 ones, which is even, so the parity checks below are still correct.
	 */
	public static int ones32(int x)
	{
		  x -= ((x >> 1) & 0x55555555);
		  x = (((x >> 2) & 0x33333333) + (x & 0x33333333));
		  x = (((x >> 4) + x) & 0x0f0f0f0f);
		  x += (x >> 8);
		  x += (x >> 16);
		  return (x & 0x0000003f);
	}
	/**
	 * True only if every byte has an odd number of set bits; an empty array yields true.
	 */
	public static boolean isOddParity(byte[] data)
	{
		for(byte b:data)
		{
			int ones = ones32(b);
			if(ones % 2 == 0)
				return false;
		}
		return true;
	}
	
	/**
	 * True only if every byte has an even number of set bits; an empty array yields true.
	 */
	public static boolean isEvenParity(byte[] data)
	{
		for(byte b:data)
		{
			int ones = ones32(b);
			if(ones % 2 == 1)
				return false;
		}
		return true;
	}

	/**
	 * Byte-by-byte XOR of two arrays of equal length; a length mismatch throws.
	 */
	public static byte[] XOR(byte[] array1,byte[] array2) throws Exception
	{
		if(array1.length != array2.length)
			throw new Exception("langth of arrays are not match");
		
		int length = array1.length;
		byte[] result = new byte[length];
		for(int i = 0;i < length;i++)
			result[i] = (byte)((array1[i] & 0xff) ^ (array2[i] & 0xff));
		
		return result;
	}
	
	public static byte[] generateKey(int length)
	{
		byte[] c = new byte[length];
		
		// After filling the array from SecureRandom, flipping the low bit of any even-parity byte
		// leaves every byte with odd parity, so isOddParity holds for the result.
		random.nextBytes(c);
		for (int i=0; i<length; i++)
		{
			int ones = ones32(c[i]);
			if (ones % 2 != 1)
				c[i] = (byte)(c[i] ^ (byte)0x01);  
		}
		return c;
	}
	
	public static byte[] concatArrays(byte[] array1, byte[] array2)
	{
		byte[] tmparray = new byte[array1.length+array2.length];
		System.arraycopy(array1, 0, tmparray, 0, array1.length);
		System.arraycopy(array2, 0, tmparray, array1.length, array2.length);
		return tmparray;
	}
	
	/**
	 * Turns each byte into two ASCII hex characters, high nibble first and uppercase: 0x3A becomes
	 * the bytes 0x33 and 0x41, that is "3A".
	 */
	public static byte[] hexToAscii(byte[] data)
	{
		if (data == null)
			return null;

		byte[] result = new byte[data.length*2];
		byte l,h;
		for (int i=0; i<data.length;i++)
		{
			l = (byte) (data[i] & 0x0F);
			h = (byte) ((data[i] >> 4) & 0xF);

			result[i*2] = (byte) (h < 0x0a ? h + 0x30: h - 0x0a + 0X41);
			result[i*2+1] = (byte) (l < 0x0a ? l + 0x30: l - 0x0a + 0X41);
		}

		return result;
	}
	
	/**
	 * Two nulls count as equal; one null, or different lengths or contents, does not.
	 */
	public static boolean compareArrays(byte[] array1, byte[]array2)
	{
		if (array1 == null && array2 == null)
			return true;
		if (array1 == null || array2 ==null)
			return false;
		if (array1.length != array2.length)
			return false;
		for (int i=0; i<array1.length; i++)
			if (array1[i] != array2[i])
				return false;
		
		return true;
	}
	
	/**
	 * Repeated division by 16 builds the digits, then a zero is prefixed to reach even length: 255
	 * gives "FF" and 256 gives "0100". A negative input skips the loop and returns an empty
	 * string.
	 */
	public static String DEC2HEX(int d)
	{
		String digits = "0123456789ABCDEF";
		if (d == 0) return "0";
		String hex="";
		while (d > 0)
		{
			int digit = d % 16;                
			hex = digits.charAt(digit) + hex; 
			d = d / 16;
		}

		if (hex.length()%2 != 0 )
			hex = "0" + hex;

		return hex;
	}
	
	public static short getShort(byte[] data, int offset)
	{
		// Reads two bytes at offset as a big-endian value: 0x01, 0x02 gives 258, and a high byte
		// of 0x80 or more wraps negative through the short cast.
		return (short)((data[offset]&0xff)*256+(data[offset+1]&0xff));
	}
}
