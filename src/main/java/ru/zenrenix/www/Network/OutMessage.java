/*
 * Assembles an outgoing binary message in a byte array with a write cursor, offset, that every
 * write advances. A framed message starts with a 7-byte header: '+', a 2-byte action and a 4-byte
 * body size. Multi-byte numbers are written least significant byte first. Writes do not check
 * capacity, so callers must size the array up front or call adjustOutBuffer, and writing past the
 * end throws ArrayIndexOutOfBoundsException.
 */
package ru.zenrenix.www.Network;

import java.io.UnsupportedEncodingException;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.utils.Logger;

public class OutMessage {
    private byte[] buffer;
    private int offset;

    private static final boolean USE_LOG = false;

    OutMessage(int size) {
        buffer = new byte[size];
        offset = 0;
    }

    /**
     * Produces a one-byte message that is already full.
     */
    OutMessage(byte b) {
        buffer = new byte[1];
        buffer[0] = b;
        offset = 1;
    }

    OutMessage(short action, int bodySize) {
        offset = 0;
        // заголовок: '+' (1 байт), ACTION (2 байта), размер тела (4 байта)
        int destBufferSize = 1 + 2 + 4 + bodySize;
        // For example, bodySize 10 gives 17 bytes, and after the header offset is 7.
        buffer = new byte[destBufferSize];
        prepareUniMsgHead(action, bodySize);
    }

    /**
     * The array is taken as a finished message, so offset sits at its end and any further write
     * needs adjustOutBuffer first.
     */
    OutMessage(byte[] buf) {
        buffer = buf;
        offset = buf.length;
    }

    public void prepareUniMsgHead(short action, int bodySize) {
        buffer[offset++] = (byte) '+';
        writeShort(action);
        writeInt(bodySize);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getSize() {
        // Bytes written so far, which can be less than the array length.
        return offset;
    }

    public void writeByte(byte b) {
        buffer[offset++] = b;
    }

    public void writeByte(byte[] bytes) {
        for (byte aByte : bytes)
            buffer[offset++] = aByte;
    }

    public void writeInt(int value) {
        byte intAsBytes[] = new byte[4];
        intAsBytes[0] = (byte) (value >>> 24);
        intAsBytes[1] = (byte) (value >>> 16);
        intAsBytes[2] = (byte) (value >>> 8);
        intAsBytes[3] = (byte) (value);

        // The bytes are split most significant first and then stored in reverse, so 0x01020304
        // becomes 04 03 02 01.
        buffer[offset++] = intAsBytes[3];
        buffer[offset++] = intAsBytes[2];
        buffer[offset++] = intAsBytes[1];
        buffer[offset++] = intAsBytes[0];
    }

    public void writeShort(int value) {
        byte shortAsBytes[] = new byte[2];
        shortAsBytes[0] = (byte) (value >>> 8);
        shortAsBytes[1] = (byte) (value);

        // Only the low 16 bits are kept, least significant byte first.
        buffer[offset++] = shortAsBytes[1];
        buffer[offset++] = shortAsBytes[0];
    }

    public void writeFloat(float value) {
        int intBits = Float.floatToIntBits(value);

        // The IEEE bit pattern is stored in the same little-endian order as writeInt; each cast
        // keeps only the low 8 bits.
        buffer[offset++] = (byte) (intBits);
        buffer[offset++] = (byte) (intBits >> 8);
        buffer[offset++] = (byte) (intBits >> 16);
        buffer[offset++] = (byte) (intBits >> 24);
    }

    public void writeString(String value, String encoding) {
        writeString(4, value, encoding);
    }

    // 2, 4 - размерности размера данных для записи в OutMsg
    public void writeString(int sizeOfSize, String value, String encoding) {
        byte[] data = null;
        try {
            // For Azerbaijani with Cp1254, the schwa letters are swapped for æ letters before
            // encoding.
            if (encoding.equals("Cp1254") && Preferences.getLang().equals("az")) {
                data = value.replaceAll("Ə", "Æ").replaceAll("ə", "æ").getBytes(encoding);
            } else {
                data = value.getBytes(encoding);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
        // If the encoding is unsupported, nothing is written, not even the length prefix.
        if (data != null) {
            int size = data.length;
            int sizeWrite = data.length;
            switch (sizeOfSize) {
                case 2:
                    // With a 2-byte prefix, the string is cut to at most 32767 bytes, and the
                    // prefix matches the bytes copied.
                    sizeWrite = (short) Math.min(size, Short.MAX_VALUE);
                    writeShort(sizeWrite);
                    break;
                case 4:
                    sizeWrite = Math.min(size, Integer.MAX_VALUE);
                    writeInt(sizeWrite);
                    break;
            }
            for (int i = 0; i < sizeWrite; i++) {
                buffer[offset++] = data[i];
            }
        }
    }

    public void adjustOutBuffer(int add_len) {
        // Enlarges capacity by add_len, keeping the content and the cursor.
        byte buf2[] = new byte[buffer.length + add_len];
        System.arraycopy(buffer, 0, buf2, 0, buffer.length);
        buffer = buf2;
    }

    public static int stringLength(String string, String encoding) {
        try {
            // Gives the encoded byte count for sizing a buffer, or the char count if the encoding
            // is unsupported.
            return string.getBytes(encoding).length;
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
        return string.length();
    }
}
