/*
 * Growable byte buffer that appends strings, characters, single bytes, byte ranges and big-endian
 * integers. Every append reallocates the array to its exact new size. The constructors and get
 * copy the arrays, so callers never share the internal array.
 */
package galtatra.etp.common;

import java.util.Arrays;

public class RubberByteArray {

	private byte[] array;

	public RubberByteArray() {
		array = new byte[0];
	}

	public RubberByteArray(String s) {
		array = s.getBytes();
	}

	public RubberByteArray(byte[] byteArray) {
		array = Arrays.copyOf(byteArray, byteArray.length);
	}
	
	public void Add(String s) {
		if (s != null)
			Add(s.getBytes());
	}

	public void Add(char c) {
		Add(new String(new char[]{c}));
	}

	public void Add(byte b) {
		Add(new byte[] { b });
	}

    /**
     * Null or empty input is ignored.
     */
    public void Add(byte[] byteArray) {
        if (byteArray == null || byteArray.length == 0)
            return;

        Add(byteArray, 0, byteArray.length);
    }

    public void Add(int number) {

        // The "%08X" format gives exactly eight hex digits, so this appends the int as four
        // big-endian bytes; for example 258 becomes 00 00 01 02.
        byte[] bytes = Util.hexStringToByteArray(String.format("%08X", number));
        Add(bytes);
    }

    public void Add(short number) {

        // The "%04X" format renders a negative short as its 16-bit two's-complement value, so this
        // always appends exactly two big-endian bytes.
        byte[] bytes = Util.hexStringToByteArray(String.format("%04X", number));
        Add(bytes);
    }


    public void Add(byte[] byteArray, int offset, int size) {
		// A null source or a range that runs past its end is silently ignored and nothing is
		// appended.
		if (byteArray == null || byteArray.length < offset + size)
			return;

		int oldSize = array.length;
		int newSize = oldSize + size;

		array = Arrays.copyOf(array, newSize);
		System.arraycopy(byteArray, offset, array, oldSize, size);
	}

	public byte[] get() {
		return Arrays.copyOf(array, array.length);
	}

}
