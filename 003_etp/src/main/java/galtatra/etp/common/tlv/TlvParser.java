package galtatra.etp.common.tlv;

import galtatra.etp.common.Util;

import java.util.ArrayList;

/// <summary>
/// Provides methods to read and write BER TLV objects.
/// </summary>
public class TlvParser
{
    /**
     * Both fields are static and shared by every caller. find adds to offset, so setOffset is
     * needed before each search; getOffset returns the value recorded at the last match.
     */
    private static int offset = 0;
    private static int TagOffeset = 0;
	
    /** getOffset.
    * @return int.
    */
    public static int getOffset() {
		return TagOffeset;
	}

	/** setOffset.
	 * @param i int
	 */
	public static void setOffset(int i) {
        offset = i;
	}
    /// <summary>
    /// Gets the constructed bit of the BER TLV object.
    /// </summary>
    public boolean isConstructed() {
		return isConstructed;
	}
    
    /// <summary>
    /// Gets the tag value in byte[] type.
    /// </summary>
    public byte[] getTag() {
		return tag;
	}
    
    /// <summary>
    /// Gets the length value in bytes.
    /// </summary>
    public int getLength() {
		return length;
	}
    
    /// <summary>
    /// Gets the length of the whole TLV object
    /// </summary>
    private  int getTotalLength()
    {
        // One length byte covers 0..127 and two cover 128..255, matching write. For example a
        // value of 200 bytes with a 1-byte tag totals 203.
        int lengthOfLength = 0;

        if ((length >= 0) && (length <= 127))
            lengthOfLength = 1;
        else if (length <= 255)
            lengthOfLength = 2;

        return tag.length + lengthOfLength + length;
    }
    
    /// <summary>
    /// Gets the value bytes of the BER TLV object.
    /// </summary>
    public byte[] getValue() {
		return value;
	}

    /// <summary>
    /// Gets an array of TlvParser objects inside the this object if only the structure is constructed,
    /// otherwise it returns null.
    /// </summary>
    public ArrayList<TlvParser> getChildren() {
		return children;
	}
    private static byte ConstructedMask = 0x20;
    private static byte TagMask = 0x1F;

    private boolean isConstructed;
    private byte[] tag;
    private int length;
    private byte[] value;
    private ArrayList<TlvParser> children;

    /// <summary>
    /// Initializes a new instance of TlvParser class.
    /// </summary>
    public TlvParser()
    {
        value = null;
        children = null;
    }

    public void setValue(byte[] value) {
		this.value = value;
	}

	/** constructor.
	 * @param tag byte[]
	 * @param value byte[]
	 */
	public TlvParser(byte[] tag, byte[] value)
    {
        this.tag = tag;
        this.value = value;
        isConstructed = false;
        // The value must not be null here; an empty array gives length 0.
        length = value.length;
        children = null;
    }

    /// <summary>
    /// Constructs the TLV object with constructed type.
    /// </summary>
    public TlvParser(byte[] tag, ArrayList<TlvParser> innerTags) {
        this.tag = tag;
        value = null;
        isConstructed = true;
        // calculate the length of inner objects
        int _length = 0;
        // The length is fixed from the children as they are now. write recomputes the length from
        // the encoded children instead of using this field.
        for (TlvParser child : innerTags) {
            _length += child.getTotalLength();
        }
        length = _length;
        children = innerTags;
    }

    /// <summary>
    /// Read BER-TLV objects in the given string and returns an array of TlvParser objects.
    /// </summary>
    /// <param name="berTlvData">"BER-TLV data in hex-string format."</param>
    public static ArrayList<TlvParser> read(String berTlvData) throws Exception
    {
        byte[] berTlvArray = Util.hexStringToByteArray(berTlvData);
        return read(berTlvArray);
    }

    /// <summary>
    /// Read BER-TLV objects in the given byte array and returns an array of TlvParser objects.
    /// </summary>
    /// <param name="berTlvArray">BER-TLV data in byte array.</param>
    public static ArrayList<TlvParser> read(byte[] berTlvData) throws Exception
    {
        if (berTlvData == null)
            throw new Exception("BER-TLB block is null");

        ArrayList<TlvParser> objects = new ArrayList<TlvParser>();
        byte[] value = null;
        int tlvLength = berTlvData.length;
        int currPos = 0;

        try {
            do {
                value = null;
                TlvParser newObject = new TlvParser();

                // tag bytes;
                int tagLength = newObject.readTag(berTlvData, currPos);

                // A zero tag byte counts as padding. It and the run of zero bytes after it are
                // skipped without creating an object.
                if (isArrayFullOf(newObject.tag, 0x00, 0)) {
                    currPos++;
                    while (currPos != tlvLength && berTlvData[currPos] == 0x00) currPos++;
                    continue;
                }

                currPos += tagLength;

                // length bytes;
                int lengthOfLength = newObject.readLength(berTlvData, currPos);
                currPos += lengthOfLength;

                // value
                if (newObject.length > 0) {
                    value = new byte[newObject.length];
                    // A length reaching past the end of the input makes this copy throw, which is
                    // reported below as invalid data.
                    System.arraycopy(berTlvData, currPos, value, 0, newObject.length);
                }

                if (newObject.isConstructed) {
                    if (value != null) {
                        // The value of a constructed object is parsed recursively. Its children
                        // stay null when the length is zero.
                        newObject.children = TlvParser.read(value); // fill the object with child structures;
                    }
                    objects.add(newObject);
                    currPos += newObject.length;
                } else {
                    newObject.value = value;
                    objects.add(newObject);
                    currPos += newObject.length;
                }

            } while (tlvLength > currPos);

            return objects;
        }
        catch (Exception ex) {
            // Every failure, including one in a nested read, is replaced by this single message;
            // the original cause is not kept.
            throw new Exception("Obtained TLV data is not valid.");
        }
    }

    /// <summary>
    /// Returns the object in BER-TLV format.
    /// </summary>
    public byte[] write() throws Exception
    {
        // tag bytes
        byte[] tag = getTag();
        // "inner data"
        byte[] innerData = getInnerData();
        int dataLength = innerData != null ? innerData.length : 0;

        int lengthOfLength;
        byte[] lengthBytes;
        // length bytes
        if(dataLength == 0) {
            lengthOfLength = 1;
            lengthBytes = new byte[1];
        } else if((dataLength > 0) && (dataLength <= 127)) {
            lengthOfLength = 1;
            lengthBytes = new byte[lengthOfLength];
            lengthBytes[0] = (byte) dataLength;
        } else if(dataLength <= 255) {
            lengthOfLength = 2;
            lengthBytes = new byte[lengthOfLength];
            lengthBytes[0] = (byte)0x81;
            lengthBytes[1] = (byte) dataLength;
        } else {
            throw new Exception("Unexpected tag with length > 255");
        }

        byte[] result = new byte[tag.length + lengthOfLength + dataLength];
        // assemble all parts sequentially
        int pos = 0;
        System.arraycopy(tag, 0, result, pos, tag.length);
        pos += tag.length;
        if (lengthBytes != null)
            System.arraycopy(lengthBytes, 0, result, pos, lengthOfLength);
        pos += lengthOfLength;
        if (innerData != null)
            System.arraycopy(innerData, 0, result, pos, dataLength);

        return result;
    }

    /// <summary>
    /// Returns the "inner" data of the TLV object.
    /// For constructed structures, inner data is the concatenation of the underlying structures.
    /// Inner data depends on constructed status of the tlv object:
    /// - tag with constructed = 1 : items that belongs to this tag: "children"
    /// - tag with constructed = 0 : "value"
    /// </summary>
    public byte[] getInnerData() throws Exception
    {
        if (isConstructed && getChildren() != null) {
            ArrayList<byte[]> dataList = new ArrayList<byte[]>();
            int len = 0;

            // Each child is encoded recursively and the results are joined in order. A constructed
            // object read with length zero has no children and, like a null value, encodes empty.
            for (TlvParser tlv : this.getChildren()) {
                byte[] innerData = tlv.write();
                len += innerData.length;
                dataList.add(innerData);
            }

            byte[] data = new byte[len];
            int iPos = 0;
            for (byte [] iData: dataList) {
                System.arraycopy(iData, 0, data, iPos, iData.length);
                iPos += iData.length;
            }
            return data;
        } else {
            return getValue();
        }
    }

    // "Private" section

    /// <summary>
    /// Parse the tag in given byte array and fill the current object.
    /// Returns the whole tag length in bytes.
    /// </summary>
    private int readTag(byte[] berTlvData, int startPos)
    {
        int currPos = startPos;

        // Check Constructed Flag
        if((berTlvData[currPos] & ConstructedMask) == ConstructedMask)
            isConstructed = true;
        else
            isConstructed = false;

        // Get Tag Bytes
        if((berTlvData[currPos] & TagMask) == TagMask) {
            tag = new byte[2];
            tag[0] = berTlvData[currPos];
            tag[1] = berTlvData[currPos + 1];
            currPos += 2; // Move cursor
        }
        else {
            tag = new byte[1];
            tag[0] = berTlvData[currPos];
            currPos += 1; // Move cursor
        }

        return currPos - startPos;
    }

    /// <summary>
    /// Parse the value length in given byte array and fill the currentobject.
    /// Returns the length of the length in bytes.
    /// </summary>
    private int readLength(byte[] berTlvData, int startPos)
    {
        int length, lengthOfLength;
        int currPos = startPos;
        // The first length byte is read as unsigned, 0..255.
        short mostSignByte = (short)(0x00FF & ((int)berTlvData[currPos]));

        // Get length of the length
        if((mostSignByte & (short)0xFF80) != 0)
        {
            currPos++;
            lengthOfLength = mostSignByte & 0x007F;

            byte[] lengthArr = new byte[lengthOfLength];
            System.arraycopy(berTlvData, currPos, lengthArr, 0, lengthOfLength);

            // If there are more than 1 byte of length
            // In big endian order
            length = (short)(0x00FF & (int)lengthArr[0]);

            int i = 1;
            while(i < lengthOfLength)
            {
                length <<= 8;
                length += (short)(0x00FF & (int)lengthArr[i++]);
            }
            // The count returned includes the first length byte, so the caller skips the whole
            // length field.
            lengthOfLength++; // Plus first length byte
        }
        else
        {
            length = mostSignByte & 0x007F;
            lengthOfLength = 1;
        }

        this.length = length;

        return lengthOfLength;
    }

    /// <summary>
    /// Checks whether 'array' is full of 'value'.
    /// </summary>
    private static boolean isArrayFullOf(byte[] b, int val, int pos) {
        // An empty array, or reaching its end, counts as full.
        if (pos >= b.length)
            return true;
        if (b[pos] != val)
            return false;
        else
            return isArrayFullOf(b, val, pos + 1);
    }

    /**
     * This walks depth-first, adding sizes to the static offset, and compares each primitive value
     * in hex with the given string. A match records the offset and stops only the current level;
     * enclosing levels keep walking and adding.
     */
    public static void find(ArrayList<TlvParser> list, String tag) throws Exception {
    	for (TlvParser item: list) {
            if (item.getValue() != null) {
            offset+=item.getValue().length;
                if (Util.byteArrayToHexString(item.getValue()).equals(tag)) {
                    TagOffeset = offset;
                    break;
                }
           }
            offset+=item.getTag().length;
        	if (item.getLength()<128) {
        		offset++;
        	} else if (item.getLength()<256) {
        		offset+=2;
        	} else if (item.getLength()<65536) {
        		offset+=3;
        	}
        	
            if (item.getChildren() != null) 
            	find(item.getChildren(), tag);
        }
    }
}
