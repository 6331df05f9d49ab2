/*
 * Decodes a big-endian binary record stream into one reusable Element, a record per call to
 * readElement or its checked variants. Each record is a four-byte length, a type byte, a
 * zero-terminated ASCII name and then data; a zero length closes the innermost group, whose name
 * is kept on groupStack. Scalar and string data are decoded straight into the element. Array data
 * (type 16) is left in the buffer with size set, to be read afterwards with readValue, which also
 * pops one group entry. Checked IOException and ParseException leave the readers unchecked through
 * sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BinaryXmlReader {

    private final byte[] data;
    /**
     * pos is the next byte to read and end the inclusive index of the last readable byte, so end -
     * pos + 1 bytes remain.
     */
    private int pos = 0;
    private int end = -1;
    /**
     * The one Element every read fills and returns; a caller must copy what it needs before the
     * next read overwrites it.
     */
    private final Element element = new Element(this);
    private int recordLength = -1;
    /**
     * Data bytes of the current record left after the type byte and the name with its terminator;
     * readValue and readStrings use it as the byte count of an array.
     */
    private int size = -1;
    /**
     * Names of complex elements whose closing zero-length record has not been read yet, innermost
     * last.
     */
    private final Vector groupStack = new Vector();
    private boolean closed = false;

    /**
     * Reads the whole array.
     */
    public BinaryXmlReader(final byte[] data) {
        this.data = data;
        this.pos = 0;
        this.end = data.length - 1;
    }

    /**
     * Reads length bytes starting at offset.
     */
    public BinaryXmlReader(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.pos = offset;
        // end is inclusive: for offset 4 and length 10 the last readable index is 13.
        this.end = offset + length - 1;
    }

    public final Element readElement() {
        // Reads the next record with no check of its name or type.
        return this.readElementInto(this.element);
    }

    public final Element readCheckedElement(final String name, final int type, final String value) throws ParseException {
        if (value == null) {
            throw new NullPointerException();
        }
        this.readElementInto(this.element);
        checkNameAndType(element, name, type);
        // Type 13 also accepts the value ignoring case; every other type, and type 13 when that
        // fails, needs an exact match or throws.
        if (type == 13 && value.equalsIgnoreCase(element.getOptionalString())) {
            return element;
        }
        if (!value.equals(this.element.getOptionalString())) {
            throw new ParseException("[ConvBEBReader.readElement]");
        }
        return this.element;
    }

    /**
     * Passing -1 as type would accept any type, as readElementByName does.
     */
    public final Element readElementOfType(final String name, final int type) {
        this.readElementInto(this.element);
        checkNameAndType(element, name, type);
        return this.element;
    }

    public final Element readElementByName(final String name) {
        this.readElementInto(this.element);
        checkNameAndType(element, name, -1);
        return this.element;
    }

    /**
     * Reads the size bytes left by the last readElementInto call as an array of the given element
     * type. It must follow that call, since it uses that size and pops the innermost group name;
     * on an empty group stack the pop throws ArrayIndexOutOfBoundsException.
     */
    final Object readValue(final byte type) throws IOException, ParseException {
        final int dataSize;
        this.popGroup();
        dataSize = this.size;
        // Only types 0 to 9 are bounded up front; the string types rely on readStrings keeping to
        // size.
        if (type >= 0 && type <= 9) {
            this.checkDataSize(dataSize);
        }
        switch (type) {
            case -1:
                return null;
            case 0:
                final boolean[] booleanArray = new boolean[dataSize];
                for (int i = 0; i < dataSize; i++) {
                    // Each boolean takes one byte, and only the value 1 counts as true.
                    booleanArray[i] = this.readByte() == 1;
                }
                return booleanArray;
            case 1:
            case 2:
                if (this.pos + dataSize > this.end + 1) {
                    throw new IOException("[ConvBEBReader.checkDataSize] unexpected end of file");
                }
                // Types 1 and 2 both copy the raw bytes; the signed and unsigned split made for
                // their scalar values in readElementInto does not apply here.
                final byte[] byteArray = new byte[dataSize];
                System.arraycopy(this.data, this.pos, byteArray, 0, byteArray.length);
                this.pos += dataSize;
                return byteArray;
            case 3:
                // Element counts round down: 7 data bytes give 3 chars.
                final char[] charArray = new char[dataSize / 2];
                for (int i = 0; i < charArray.length; i++) {
                    charArray[i] = (char) this.readShort();
                }
                return charArray;
            case 4:
                final short[] shortArray = new short[dataSize / 2];
                for (int i = 0; i < shortArray.length; i++) {
                    shortArray[i] = this.readShort();
                }
                return shortArray;
            case 5:
                final int[] intArray = new int[dataSize / 2];
                for (int i = 0; i < intArray.length; i++) {
                    // Type 5 widens each 16-bit value through char, so 0xFFFF becomes 65535 rather
                    // than -1 as in type 4.
                    intArray[i] = (char) this.readShort();
                }
                return intArray;
            case 6:
                final int[] intParam = new int[dataSize / 4];
                for (int i = 0; i < intParam.length; i++) {
                    intParam[i] = this.readInt();
                }
                return intParam;
            case 7:
                final long[] longArray = new long[dataSize / 4];
                for (int i = 0; i < longArray.length; i++) {
                    // Type 7 holds unsigned 32-bit values: 0xFFFFFFFF becomes 4294967295L.
                    longArray[i] = 0xFFFFFFFFL & this.readInt();
                }
                return longArray;
            case 8:
                final float[] floatArray = new float[dataSize / 4];
                for (int i = 0; i < floatArray.length; i++) {
                    floatArray[i] = Float.intBitsToFloat(this.readInt());
                }
                return floatArray;
            case 9:
                final double[] doubleArray = new double[dataSize / 8];
                for (int i = 0; i < doubleArray.length; i++) {
                    doubleArray[i] = Double.longBitsToDouble(this.readLong());
                }
                return doubleArray;
            case 10:
            case 12:
            case 13:
                // String arrays are zero-terminated strings packed back to back; type 11 uses
                // two-byte UTF-16 units, the others one byte per character.
                return this.readStrings(0, 0, false);
            case 11:
                return this.readStrings(0, 0, true);
            default:
                throw new ParseException("bad array type - should be primitive");
        }
    }

    /**
     * Decodes one record into element and returns it; any exception, checked or not, leaves
     * through sneakyThrow unchanged.
     */
    private Element readElementInto(final Element element) {
        try {
            this.recordLength = this.readInt();
            if (this.recordLength == 0) {
                // a zero length marks the end of the innermost group
                final byte prevType = this.element.getType();
                element.setType((byte) -2);
                // With no open group the end marker has no name to report and is refused.
                final String endName = this.groupStack.size() == 0 ? null : (String) this.groupStack.elementAt(this.groupStack.size() - 1);
                if (endName == null) {
                    throw new ParseException("[ConvBEBReader.readElement]" + " bad group end");
                }
                element.setName(endName);
                this.popGroup();
                if (prevType == 14) {
                    throw new ParseException("[ConvBEBReader.readElement]" + " empty structs not allowed");
                }

            } else {
                element.setType(this.readByte());
                element.setName(this.readString());
                final int nameSize = element.getName().length();
                // size is the record length minus the type byte, the name and its zero terminator:
                // length 10 with name "abc" leaves 10 - 1 - 3 - 1 = 5 data bytes.
                this.size = this.recordLength - 1 - nameSize - 1;
                // The name is pushed before the value is read, so the matching zero-length record
                // later reports this name.
                if (element.isComplex()) {
                    this.groupStack.addElement(element.getName());
                }
                switch (element.getType()) {
                    case 0:
                    case 1:
                        element.setValue(this.readByte());
                        break;
                    case 2:
                        // Type 2 is unsigned: byte 0xFF gives 255, while types 0 and 1 keep it
                        // signed as -1.
                        element.setValue(0xFF & this.readByte());
                        break;
                    case 3:
                    case 5:
                        final char cv = (char) this.readShort();
                        element.setValue(cv);
                        break;
                    case 4:
                        final short sv = this.readShort();
                        element.setValue(sv);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        element.setValue(this.readInt());
                        break;
                    case 9:
                        element.setValue(this.readLong());
                        break;
                    case 10:
                    case 12:
                    case 13:
                        // size counts the zero terminator, which is excluded from the string but
                        // skipped by advancing the full size: size 4 holds 3 characters.
                        final String sv8 = new String(this.data, this.pos, this.size - 1, "US-ASCII");
                        this.pos += this.size;
                        element.setStringValue(sv8);
                        break;
                    case 11:
                        // The UTF-16 terminator takes two bytes; with no byte-order mark the
                        // charset reads the bytes big-endian.
                        final String sv16 = new String(this.data, this.pos, this.size - 2, "UTF-16");
                        this.pos += this.size;
                        element.setStringValue(sv16);
                        break;
                    case 16:
                        // arrays carry their element type in the first data byte
                        byte arrayType = -1;
                        if (this.size > 0) {
                            arrayType = this.readByte();
                            // From here size counts only the array data that readValue reads.
                            this.size--;
                        }
                        element.setArrayType(arrayType);
                        break;
                }

            }
            return element;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void checkDataSize(final int dataSize) throws IOException {
        // A negative size from a malformed record length fails here as well as one larger than
        // what remains.
        if (dataSize < 0 || dataSize > this.end - this.pos + 1) {
            throw new IOException("[ConvBEBReader.checkDataSize] unexpected end of file");
        }
    }

    private short readShort() throws IOException {
        // Big-endian; the low byte is masked so its sign does not spill into the high byte: bytes
        // 0x12, 0xFF give 0x12FF.
        return (short) ((this.readByte() << 8) | (0xFF & this.readByte()));
    }

    private int readInt() throws IOException {
        return (this.readShort() << 16) | (0xFFFF & this.readShort());
    }

    private long readLong() throws IOException {
        // The low int is masked to 32 bits so its sign does not fill the high half.
        return ((long) this.readInt() << 32) | (0xFFFFFFFFL & this.readInt());
    }

    /**
     * Reads up to and including the zero terminator, leaving pos just past it; the terminator is
     * not in the result. With no terminator before end, readByte throws.
     */
    private String readString() throws IOException {
        int start = this.pos;
        int length;
        byte b;
        do {
            b = this.readByte();
        } while (b != 0);
        length = this.pos - start - 1;
        return new String(this.data, start, length, "US-ASCII");
    }

    /**
     * Reads zero-terminated strings until totalSize, the bytes consumed so far, reaches size. Each
     * level reads one string and recurses; the deepest level allocates the array from the count,
     * and slots are filled on the way back. For size 8 with "ab\0" and "cdef\0" the totals are 3
     * and then 8, giving {"ab", "cdef"}. Overshooting size is a ParseException.
     */
    private String[] readStrings(final int elementNr, int totalSize, final boolean utf16) throws IOException, ParseException {
        String str;
        if (totalSize == this.size) {
            return new String[elementNr]; // size of array

        } else if (totalSize > this.size) {
            throw new ParseException("[ConvBEBReader.readStrings]");

        }
        if (utf16) {
            int start = this.pos;
            // scan two-byte characters until a zero character
            while (true) {
                // A non-zero first byte means a character, so its second byte is skipped unseen;
                // only a zero first byte followed by a zero second byte ends the string.
                if (this.readByte() != 0) {
                    this.pos++;
                    continue;
                }
                if (this.readByte() == 0) {
                    break;
                }
            }
            str = new String(this.data, start, this.pos - start - 2, "UTF-16");
            // Two bytes per decoded character plus the two-byte terminator.
            totalSize += 2 * str.length() + 2;
        } else {
            str = this.readString();
            totalSize += str.length() + 1;
        }
        String[] strings = readStrings(elementNr + 1, totalSize, utf16);
        strings[elementNr] = str;
        return strings;
    }

    /**
     * Names match ignoring case, and type -1 skips the type check. A mismatch is thrown as a
     * ParseException naming both the expected and the found name and type.
     */
    private static void checkNameAndType(final Element element, final String name, final int type) {
        if (name == null) {
            throw new NullPointerException();
        }
        if ((element.getName() == null) || !element.getName().equalsIgnoreCase(name)
                || ((type != -1) && (element.getType() != type))) {
            throw sneakyThrow(new ParseException("[ConvBEBReader.checkNameAndType]" + " '" + name + "'[type=" + type
                    + "] expected, got '" + element.getName() + "'[type=" + element.getType() + "]"));

        }

    }

    private void popGroup() {
        // Removes the innermost name; on an empty stack Vector throws
        // ArrayIndexOutOfBoundsException.
        this.groupStack.removeElementAt(this.groupStack.size() - 1);
    }

    private byte readByte() throws IOException {
        // pos must not pass the inclusive end.
        if (this.pos <= this.end) {
            return this.data[this.pos++];
        }
        throw new IOException("[ConvBEBReader.read] unexpected end of file");
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at run time, so the original throwable is thrown as is; T is
        // inferred as an unchecked type at each call, letting callers throw checked exceptions
        // undeclared.
        throw (T) thrown;
    }
}
