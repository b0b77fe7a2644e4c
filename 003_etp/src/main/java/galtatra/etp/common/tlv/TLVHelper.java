/*
 * Finds values in BER-TLV data by a chain of tags and converts the last value to a string, byte,
 * byte array, date or short. Each tag in the chain is searched inside the element found for the
 * one before it. A chain is written as hex tags separated by spaces. The string overloads parse
 * hex, call the byte overloads and hexify the result. A missing tag gives null, or zero for the
 * byte and short parsers.
 */
package galtatra.etp.common.tlv;

import galtatra.etp.common.HexString;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TLVHelper{


    public static String GetTagByChain(String tlv_string, String chain) 
    {
        
        byte[] tlv_bytes= HexString.parseHexString(tlv_string);
        List<byte[]> tags = stringChainToByteArrayList(chain);
        byte[] val= TLVHelper.GetTagByChain(tlv_bytes, tags);
        return val != null ? HexString.hexify(val): null;
    }


    /**
     * Each step wraps the current bytes in a TLV, finds the next tag and keeps that element
     * re-encoded by toBinary, so the next search runs inside it. The first missing tag returns
     * null. An empty chain returns the input unchanged.
     */
    public static byte[] GetTagByChain(byte[] tlv_binary, List<byte[]> tags_chain) 
    {    
        byte[] current_data = tlv_binary;
        for(byte[] b_tag : tags_chain)
        {            
            TLV tlv = new TLV(current_data);
            Tag tag = new Tag(b_tag);
            TLV tlv_cursor = tlv.findTag(tag, null);
            if(tlv_cursor==null)
                return null;
            current_data  = tlv_cursor.toBinary();    
        }

        return current_data;   
    }


    /**
     * The element found still has its tag and length, so it is parsed again as a TLV to take out
     * only its value.
     */
    public static byte[] GetTagValueByChain(byte[] tlv_binary, List<byte[]> tags_chain) 
    {
        byte[] tlv_tag = GetTagByChain(tlv_binary, tags_chain);
        if(tlv_tag == null)
            return null;
        return GetTlvValue(tlv_tag);
    }


    public static String GetTagValueByChain(String tlv_string, String tags_chain) 
    {
        String tlv_tag = GetTagByChain(tlv_string, tags_chain);
        if(tlv_tag == null)
            return null;
        return GetTlvValue(tlv_tag);
    }

    /**
     * Repeated spaces leave empty pieces after the split, and these are skipped, so "6F  A5 88"
     * still gives three tags.
     */
    public static List<byte[]> stringChainToByteArrayList(String chain)
    {
        String[] s_tags = chain.split(" ");
        List<byte[]> tags = new ArrayList<byte[]>(); 
        for(int i=0; i<s_tags.length;i++)
        {   
            String s_tag = s_tags[i].trim();
            if(s_tag!=null && s_tag.length() > 0)
            {
                tags.add(HexString.parseHexString(s_tag));
            }
        }
        return tags;
    }

    public static String GetTlvValue(String tlv_string)  // 84 08 A0 00 00 00 04 10 10 FF
    {        
        byte[] tlv_binary= HexString.parseHexString(tlv_string);
        byte[] data = GetTlvValue(tlv_binary);
        return HexString.hexify(data);
    }


    public static byte[] GetTlvValue(byte[] tlv_binary) 
    {        
        TLV tlv = new TLV(tlv_binary);
        return tlv.valueAsByteArray();
    }


    /**
     * Keeps the low five bits: 0x84 gives 4, and 0x9F gives 0x1F, which Tag.fromBinary treats as
     * the start of a multi-byte tag number.
     */
    public static int GetTlvTagNumber(int tag) {
            
        return tag & 0x1f;
    }


    /**
     * Expects an unsigned first tag byte (0x00-0xFF): 0x6F >> 6 gives 1 and 0xA5 >> 6 gives 2.
     */
    public static byte GetTlvTagClass(int tag) {
        
        return (byte) (tag >> 6);
    }

    /**
     * Tests bit 0x20: 0x6F gives true and 0x84 gives false.
     */
    public static boolean GetTlvTagIsConstructed(int tag) {

        return (tag& 0x20)!=0 ? true : false;
    }

    public static String ParseTlvAsUTF8String(byte[] tlv_binary, String chain)
    {
        String val = null;
        byte[] tag_val =GetTagValueByChain(tlv_binary, TLVHelper.stringChainToByteArrayList(chain));
        if(tag_val == null)
            return null;

		try {
			val = new String(tag_val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        return val;
    }


    /**
     * Gives 0x00 when the tag is missing or when its value is not exactly one byte long.
     */
    public static byte ParseTlvAsByte(byte[] tlv_binary, String chain)
    {
        byte[] tag_val =GetTagValueByChain(tlv_binary, TLVHelper.stringChainToByteArrayList(chain));
        return (tag_val != null && tag_val.length==1) ? tag_val[0] : 0x00;

    }

    public static byte[] ParseTlvAsByteArray(byte[] tlv_binary, String chain)
    {
        return GetTagValueByChain(tlv_binary, TLVHelper.stringChainToByteArrayList(chain));
    }

    /**
     * The value bytes are hexified and their spaces removed, and the digits are then parsed as
     * ddMMyyyy, two for the day, two for the month and four for the year. If parsing fails, the
     * stack trace is printed and null is returned.
     */
    public static Date ParseTlvAsDate(byte[] tlv_binary, String chain)
    {
        byte[] tag_val =GetTagValueByChain(tlv_binary, TLVHelper.stringChainToByteArrayList(chain));
        if(tag_val == null)
            return null;
        String s_tag_val = HexString.hexify(tag_val);
        s_tag_val= s_tag_val.replace(" ", "");
        SimpleDateFormat parserSDF=new SimpleDateFormat("ddMMyyyy");
        Date val = null;
		try {
			val = parserSDF.parse(s_tag_val);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return val;

    }

    /**
     * Only a value of exactly two bytes is read, in little-endian order, so 34 12 gives 0x1234;
     * any other length gives 0.
     */
    public static short ParseTlvAsShort(byte[] tlv_binary, String chain)
    {
        byte[] tag_val =GetTagValueByChain(tlv_binary, TLVHelper.stringChainToByteArrayList(chain));
        
        short val = 0;
        if(tag_val != null && tag_val.length==2)
        {
            ByteBuffer byteBuffer = ByteBuffer.wrap(tag_val);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            val = byteBuffer.getShort();            
        }
        return val;
        
    }
	
}
