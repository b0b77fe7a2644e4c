package galtatra.etp.common.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One BER-TLV object read from its binary form. Tags are read as Tag reads them and lengths in
 * the short or long BER form as TlvParser reads them. Bytes following the first object are not
 * part of it. A constructed object holds its direct children.
 */
public class TLV {

	private final Tag tag;
	private final byte[] encoded;
	private final int valueOffset;
	private final int valueLength;
	private final List<TLV> children = new ArrayList<TLV>();

	public TLV(byte[] binary) {
		this(binary, 0);
	}

	private TLV(byte[] binary, int start) {
		try {
			int[] offset = new int[] { start };
			tag = new Tag(binary, offset);
			int pos = offset[0];
			int first = binary[pos++] & 0xFF;
			int length;
			if ((first & 0x80) != 0) {
				int lengthOfLength = first & 0x7F;
				if (lengthOfLength == 0 || lengthOfLength > 3)
					throw new IllegalArgumentException("Unsupported TLV length form " + Integer.toHexString(first));
				length = 0;
				for (int i = 0; i < lengthOfLength; i++)
					length = (length << 8) | (binary[pos++] & 0xFF);
			} else {
				length = first;
			}
			if (pos + length > binary.length)
				throw new IllegalArgumentException("TLV value runs past the end of the data");
			valueOffset = pos - start;
			valueLength = length;
			encoded = Arrays.copyOfRange(binary, start, pos + length);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Truncated TLV data", e);
		}

		if (tag.isConstructed()) {
			int p = valueOffset;
			while (p < encoded.length) {
				TLV child = new TLV(encoded, p);
				children.add(child);
				p += child.encoded.length;
			}
		}
	}

	/**
	 * Searches the direct children for the tag, starting after cursor when it is not null.
	 * Returns null when the tag is absent.
	 */
	public TLV findTag(Tag t, TLV cursor) {
		int i = 0;
		if (cursor != null) {
			while (i < children.size() && children.get(i) != cursor)
				i++;
			i++;
		}
		for (; i < children.size(); i++) {
			if (children.get(i).tag.equals(t))
				return children.get(i);
		}
		return null;
	}

	/** The whole object: tag, length and value. */
	public byte[] toBinary() {
		return encoded.clone();
	}

	public byte[] valueAsByteArray() {
		return Arrays.copyOfRange(encoded, valueOffset, valueOffset + valueLength);
	}

	/** The value length in bytes. */
	public int length() {
		return valueLength;
	}
}
