/*
 * Builds a binary record stream in memory. Each element starts with a 4-byte big-endian length,
 * followed by a type byte, a NUL-terminated name and the data. The length counts everything after
 * the length word. beginStruct/endBlock and beginArray/endStruct open and close nested blocks,
 * tracked on structStack. Each close writes a zero length word. Closing a block of the wrong kind
 * throws. toByteArray returns the bytes written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class BebWriter {
    /** Used to write file data to internal buffer. */
    private ByteArrayOutputStream buffer;
    
    /** Stack of the types of the currently open blocks. */
    private Vector structStack;
    
    /** Only its size is consulted when looking up the current block type. */
    private Vector typeStack;
    
    /** Type of the last written element. */
    private byte lastType;
    
    public BebWriter()
    {
        buffer = new ByteArrayOutputStream();
        structStack = new Vector();
        typeStack = new Vector();
        lastType = -1;
    }
    
    public final byte[] toByteArray()
    {
        return buffer.toByteArray();
    }
    
    public final void beginStruct(String name) {
        checkType((byte) 15);
        // The length covers the type byte, the name and its NUL. The contents follow as separate
        // elements.
        writeRawInt(1 + name.length() + 1);
        writeRawByte(15);
        writeCString(name);
        pushType((byte) 15);
    }
    
    public final void endBlock()
    {
        // The pop comes before the terminator, so a close that does not match throws before any
        // byte is written.
        popType((byte) 15);
        writeRawInt(0);
    }
    
    public final void beginArray(String name) {
        checkType((byte) 14);
        // Pushes -1, not the element type, so only endStruct can close this block.
        pushType((byte) -1);
        writeRawInt(1 + name.length() + 1);
        writeRawByte(14);
        writeCString(name);
        // Records 14 so that endStruct can tell whether anything was written that set lastType
        // afterwards.
        lastType = 14;
    }
    
    public final void endStruct()
    {
        popType((byte) -1);
        writeRawInt(0);
        // If lastType is still 14, for example when endStruct directly follows beginArray, the
        // close throws. The zero terminator is already in the buffer at that point. Both branches
        // set -2, so a closed block is never later taken as an empty one.
        switch(lastType)
        {
        case 14: 
            lastType = -2;
            throw new IllegalStateException("[ConvBEBWriter.endStruct] empty structs not allowed");

        default:
            lastType = -2;
            break;
        }
    }
    
    public final void writeBool(String name, boolean value)
    {
        writeHeader((byte) 0, name);
        buffer.write(value ? 1 : 0);
    }
    
    private void writeRawByte(int value)
    {
        // Only unsigned values 0..255 are accepted. Passing 256 throws, and no byte is written.
        if(value < 0 || value > 255)
        {
            throw new IllegalArgumentException("[ConvBEBWriter.writeByte] byte value out of bounds");
        } else
        {
            buffer.write((byte) (value & 0xff));
            return;
        }
    }
    
    public final void writeByte(String name, int value) {
        writeHeader((byte) 2, name);
        writeRawByte(value);
    }
    
    public final void writeBytes(String name, byte bytes[])
    {
        if(bytes == null)
        {
            bytes = new byte[0];
        }
        int length = bytes.length;
        // A non-empty array gets an extra byte 2 before its contents, and that byte is counted in
        // the length. Three bytes give a data length of 4. An empty or null array has data length
        // 0 and no extra byte.
        if(length > 0)
        {
            writeTypedHeader((byte) 16, name, length + 1);
            writeRawByte(2);
        } else
        {
            writeTypedHeader((byte) 16, name, length);
        }
        for(int i = 0; i < bytes.length; i++)
        {
            buffer.write(bytes[i]);
        }
    }
    
    private void writeRawChar(char value)
    {
        // Writes the high byte first: 'A' (0x0041) becomes 00 41.
        buffer.write((byte)(0xff & value >> 8));
        buffer.write((byte)(0xff & value));
    }
    
    public final void writeUShort(String name, int value)
    {
        writeHeader((byte) 5, name);
        // The header is already written when the range check runs. An out-of-range value therefore
        // leaves the header bytes in the buffer.
        if(value < 0 || value > 65535)
        {
            throw new IllegalArgumentException("[ConvBEBWriter.writeUShort] ushort value out of bounds");
        } else
        {
            writeRawChar((char) value);
            return;
        }
    }
    
    private void writeRawInt(int value)
    {
        // Big-endian order: 0x01020304 is written as 01 02 03 04.
        buffer.write(0xff & value >> 24);
        buffer.write(0xff & value >> 16);
        buffer.write(0xff & value >> 8);
        buffer.write(0xff & value);
    }
    
    public final void writeInt(String name, int value) {
        writeHeader((byte) 6, name);
        writeRawInt(value);
    }
    
    public final void writeULong(String name, long value)
    {
        writeHeader((byte) 7, name);
        if(value < 0L || value > 0xffffffffL)
        {
            throw new IllegalArgumentException("[ConvBEBWriter.writeULong] ulong value out of bounds");
        } else
        {
            // The cast keeps the low 32 bits: 0xffffffffL becomes -1 and is written as FF FF FF
            // FF.
            writeRawInt((int) value);
            return;
        }
    }
    
    private void writeCString(String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            // The cast keeps only the low 8 bits of each char. One NUL follows, which is why
            // callers count length() + 1.
            buffer.write((byte) s.charAt(i));
        }
        buffer.write(0);
    }
    
    public final void writeString(String name, String value)
    {
        if(value == null)
        {
            // A null value is written as an empty string, with data length 1 for the lone NUL.
            value = new String();
        }
        writeTypedHeader((byte) 10, name, value.length() + 1);
        writeCString(value);
    }
    
    private void writeUtf16(String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            writeRawChar(s.charAt(i));
        }

        writeRawChar('\0');
    }
    
    public final void writeWString(String name, String value)
    {
        if(value == null)
        {
            value = new String();
        }
        // Two bytes per char plus a two-byte terminator: "ab" gives a data length of 6.
        writeTypedHeader((byte) 11, name, (value.length() << 1) + 2);
        writeUtf16(value);
    }

    public final void writeTypedString(final String name, String value)
    {
        if(value == null)
            value = new String();
        writeTypedHeader((byte) 13, name, value.length() + 1);
        writeCString(value);
    }

    private final void writeHeader(final byte type, final String name)
    {
        int dataLength;
        // Only fixed-size types get a non-zero length here. Variable-size writers call
        // writeTypedHeader directly with their own length.
        switch(type)
        {
        case 0:
        case 1:
        case 2:
            dataLength = 1;
            break;

        case 3:
        case 4:
        case 5:
            dataLength = 2;
            break;

        case 6:
        case 7:
        case 8:
            dataLength = 4;
            break;

        case 9:
            dataLength = 8;
            break;

        case 16:
        case 17:
        case 18:
        case 19:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        default:
            dataLength = 0;
            break;
        }
        writeTypedHeader(type, name, dataLength);
    }

    private final void writeTypedHeader(final byte type, final String name, final int dataLength)
    {
        // lastType is updated before checkType, so it changes even when the check throws.
        lastType = type;
        checkType(type);
        // For writeInt("id", 5) the length is 1 + 2 + 1 + 4 = 8. The bytes are 00 00 00 08, 06,
        // 'i' 'd' 00, then 00 00 00 05.
        writeRawInt(1 + name.length() + 1 + dataLength);
        writeRawByte(type);
        writeCString(name);
    }

    private final void checkType(final byte type)
    {
        byte cur = currentType();
        // -1 means no restriction. Otherwise the element type must equal the current type exactly.
        if(cur != -1)
        {
            if(type != cur)
                throw new IllegalStateException();
        }
    }

    private void pushType(final byte type)
    {
        structStack.addElement(new Byte(type));
    }

    private void popType(final byte type) {
        int size;
        // Throws IllegalStateException when the stack is empty or its top differs from the
        // expected kind.
        if((size = structStack.size()) != 0 && ((Byte) structStack.elementAt(size - 1)).byteValue() == type)
        {
            structStack.removeElementAt(size - 1);
        } else
        {
            throw new IllegalStateException();
        }
    }
    
    private final byte currentType()
    {
        int size;
        // The size is read from typeStack, but the element is read from structStack. An empty
        // typeStack yields -1.
        if((size = typeStack.size()) == 0)
            return -1;
        return ((Byte) structStack.elementAt(size - 1)).byteValue();
    }
}
