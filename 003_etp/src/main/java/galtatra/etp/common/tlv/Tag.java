package galtatra.etp.common.tlv;

public class Tag {

	public enum Class 
    {
      Universal,
      Application,
      ContextSpecific,
      Private;

      static public Class fromInt(int value) {

          switch (value) {
              case 0:
                  return Universal;
              case 1:
                  return Application;
              case 2:
                  return ContextSpecific;
              case 3:
                  return Private;
               // Values outside 0..3 fall back to Universal.
               default:
                   return Universal;
          }
      }

      public int toInt() {
          return ordinal();
      }
  }

  public Tag() {
      this.tag = 0;
      this.tagclass = 0;
      this.constructed = false;
  }

  public Tag(Tag t) {
      this.tag = t.tag;
      this.tagclass = t.tagclass;
      this.constructed = t.constructed;
  }


  public Tag(int tag, byte tagClass, boolean constructed) {
      this.tag = tag;
      this.tagclass = tagClass;
      this.constructed = constructed;
  }

  public Tag(int tag, Class tagClass, boolean constructed)
  {
      this(tag, (byte)tagClass.toInt(), constructed);
  }

  public Tag(byte[] binary, int[] offset) {

      fromBinary(binary, offset);
  }

  public Tag(byte[] binary) {
      int[] offset = new int[1];
      offset[0] = 0;
      fromBinary(binary, offset);
  }


  /**
   * This is the encoded identifier size. Numbers below 31 fit in the first byte; larger ones add
   * one byte per 7 bits, e.g. 32 needs 2 bytes and 200 needs 3.
   */
  public int size() {
      if (tag < 31) return 1;
      else if (tag < 128) return 2;
      else if (tag < 16384) return 3;
      else if (tag < 2097152) return 4;
      else return 5;
  }


  public void fromBinary(byte[] binary, int[] offset) {

      // The class is the top two bits of the first byte, and the constructed flag is bit 0x20.
      tagclass = (byte) (( binary[offset[0]] & 0xC0 ) >>> 6);

      if ((binary[offset[0]] & 0x20) == 0x20) {
          constructed = true;
      } else {
          constructed = false;
      }

      //If the five least significant bits are 0b11111
      //then the tag is Multi-Byte encoded.
      tag = 0;
      // Multi-byte form: each following byte adds 7 bits, and a set top bit means another byte
      // follows. For example 5F 20 gives class 1 and number 32.
      if ((binary[offset[0]] & 0x1F) == 0x1F) {
          do {
              offset[0]++;
              tag *= 128;
              tag += binary[offset[0]] & 0x7F;
          } while ((binary[offset[0]] & 0x80) == 0x80);
      } else {
              tag = binary[offset[0]] & 0x1F;
      }
      // The offset is passed as a one-element array so the caller sees it advanced past the last
      // tag byte.
      offset[0]++;
  }


  //Encodes the tag to binary form.
  public byte[] getBytes() 
  {
      int[] offset = new int[1];
      offset[0] = 0;
      byte[] result = new byte[size()];
      toBinary(result, offset);

      return result;
  }
  
  
  //Encodes the tag to binary form.
  public void toBinary(byte[] binary, int[] offset) {

      //Set the Class bits of the tag.
      byte[] classes = { (byte)0x0, (byte)0x40, (byte)0x80, (byte)0xC0 };

      // Bits are ORed into the target, so the destination bytes must start at zero. getBytes
      // ensures this with a new array.
      binary[offset[0]] |= classes[tagclass];

      //Set the Constructed bit if appropriate.
      if(constructed) {
          binary[offset[0]] |= 0x20;
      }

      //If the tag is Multi-Byte encoded set bits 1 - 5, inclusive, to 0b11111.
      if (tag >= 31) {
          binary[offset[0]] |= 0x1F;

          //Encode the tag.
          for (int count = size() - 2; count > 0; count--) {
              offset[0]++;
              binary[offset[0]] = (byte) ((0x80 | ((tag >> (count * 7)) & 0x7F)));
          }
          offset[0]++;
          binary[offset[0]] = (byte) (tag & 0x7F);
      } else {
          binary[offset[0]] |= (byte)tag;
      }
      offset[0]++;
  }



  /*
   * This method is for setting the tag values.
   */
  public void set(int tag, byte tagclass, boolean constructed) {
      this.tag = tag;
      this.tagclass = tagclass;
      this.constructed = constructed;
  }

  public void setConstructed(boolean constructed) {
      this.constructed = constructed;
  }

  /**
   * Get method for the tag.
   */
  public int code() {
      return tag;
  }

 // Get method for objects constructed field.
  
 public boolean isConstructed() {
     return constructed;
 }

  @Override
  public int hashCode() {
      // Equality and hash use only the number and class, so tags that differ only in the
      // constructed flag are equal.
      return tag+tagclass;
  }

  @Override
  public boolean equals(Object o) {
      if (tag == ((Tag)o).tag && tagclass == ((Tag)o).tagclass)
          return true;
      else
          return false;
  }

  @Override
  public String toString() 
  {
      StringBuilder sb =  new StringBuilder();
      sb.append('(');
      sb.append(tag);
      sb.append(',');
      sb.append(tagclass);
      sb.append(',');
      sb.append(constructed);
      sb.append(')');
      return sb.toString();
  }


  /**
   * The tag number.
   */
  private int tag;

  /**
   * The class of the tag.
   */
  private byte  tagclass;
  
  /**
   * Whether this object is constructed.
   */
  private boolean constructed;
}
