/*
 * Holds one parsed element from a binary XML reader: a name, a byte type code, and a numeric or
 * string value, all set through package-private setters. Each typed getter first calls checkType
 * and throws ParseException when the stored code differs, so a caller must know the code before
 * reading. Array elements (code 16) are read through getArray, which passes the recorded array
 * type to the reader's readValue.
 */
package unnamed;

import java.io.IOException;

public final class Element {
   /**
    * Both codes start at -1, which matches none of the codes the getters check, so every typed
    * getter throws until setType runs.
    */
   private byte type = -1;
   private byte arrayType = -1;
   private String name = null;
   /**
    * One field serves every numeric type; each getter narrows or masks it on read.
    */
   private long value = 0L;
   private String stringValue = null;
   private BinaryXmlReader reader = null;

   public final boolean getBoolean() {
      checkType((byte) 0);
      return this.value == 1L;
   }

   public final int getInt() {
      checkType((byte) 2);
      return (int) this.value;
   }

   public final short getShort() {
      checkType((byte) 4);
      // Narrowing keeps only the low 16 bits, so a stored 70000 reads as 4464.
      return (short) ((int) this.value);
   }

   public final int getIntValue() {
      checkType((byte) 5);
      return (int) this.value;
   }

   public final int getIndex() {
      checkType((byte) 6);
      return (int) this.value;
   }

   public final long getUnsignedLong() {
      checkType((byte) 7);
      // Masking keeps the low 32 bits as a non-negative number: a stored -1 reads as 4294967295.
      return 4294967295L & this.value;
   }

   public final String getString() {
      checkType((byte) 10);
      return this.stringValue;
   }

   public final String getByteString() {
      checkType((byte) 11);
      return this.stringValue;
   }

   public final String getUrl() {
      checkType((byte) 12);
      return this.stringValue;
   }

   public final String getPath() {
      checkType((byte) 13);
      return this.stringValue;
   }

   Element() {
   }

   Element(BinaryXmlReader reader) {
      this.reader = reader;
   }

   public final byte getType() {
      return this.type;
   }

   final void setArrayType(byte arrayType) {
      this.arrayType = arrayType;
   }

   public final boolean isComplex() {
      return this.type == 16 || this.type == 15 || this.type == 14;
   }

   public final String getOptionalString() {
      // Unlike the typed getters this never throws: for codes 10 to 13 it returns the string, for
      // any other code null.
      return this.type != 10 && this.type != 11 && this.type != 12 && this.type != 13 ? null : this.stringValue;
   }

   public final String getName() {
      return this.name;
   }

   final void setType(byte type) {
      this.type = type;
      // Changing the type clears the array type, so setArrayType must be called after setType or
      // its value is lost.
      this.arrayType = (byte) -1;
   }

   final void setName(String name) {
      this.name = name;
   }

   final void setValue(long value) {
      this.value = value;
   }

   final void setStringValue(String stringValue) {
      this.stringValue = stringValue;
   }

   private final void checkType(byte type) {
      if (this.type != type) {
         throw new ParseException(new StringBuffer()
               .append("[Element.checkType] '")
               .append(this.name)
               .append("'")
               .append("[type=").append(type).append("] expected, got ")
               .append("[type=").append(this.type).append("]").toString());
      }
   }

   /**
    * An expectedType of -1 accepts whatever array type was recorded; if none was recorded, the
    * caller's expectedType is used as given; otherwise expectedType must lie in 0 to 13 and equal
    * the recorded type, or an exception is thrown.
    */
   public final Object getArray(int expectedType) throws IOException {
      if (this.type != 16) {
         throw new ParseException("wrong element type - should be array");
      }
      if (expectedType == -1) {
         return this.reader.readValue(this.arrayType);
      }
      if (this.arrayType == -1) {
         return this.reader.readValue((byte) expectedType);
      }
      if (expectedType < 0 || expectedType > 13) {
         throw new IllegalArgumentException("[Element.getArray] bad expectedType parameter");
      }
      if (expectedType != this.arrayType) {
         throw new ParseException(new StringBuffer()
               .append("wrong array type: ")
               .append(expectedType).append(" expected, got ").append(this.arrayType).toString());
      }
      return this.reader.readValue(this.arrayType);
   }

   public final boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (obj == null || !(obj instanceof Element)) {
         return false;
      }
      Element e = (Element) obj;
      if ((this.name == null && e.name != null) || (this.name != null && !this.name.equals(e.name))) {
         return false;
      }
      if (this.type != e.type) {
         return false;
      }
      // Names, type codes and values must match; the string values are compared only when this
      // element has one.
      if (this.stringValue != null && !this.stringValue.equals(e.stringValue)) {
         return false;
      }
      return this.value == e.value;
   }
}
