package EvviRel;

/**
 * Big-endian conversions between S7 values and bytes, and the licence check.
 */
final class ResponseParser {

    static short readInt16(byte[] buf, int pos) {
        // Each byte is masked with 0xFF before shifting so a negative byte can't sign-extend over
        // its neighbour. For example, FF 01 gives -255.
        return (short) (((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF));
    }

    static int readInt32(byte[] buf, int pos) {
        return ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
    }

    static long readUnsignedInt32(byte[] buf, int pos) {
        // The mask keeps the result positive: FF FF FF FF gives 4294967295 instead of -1.
        return readInt32(buf, pos) & 0xFFFFFFFFL;
    }

    static float readFloat(byte[] buf, int pos) {
        return Float.intBitsToFloat(readInt32(buf, pos));
    }

    static byte[] intToBytes(int value) {
        // Most significant byte first. For example, 300 gives 00 00 01 2C.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The four bytes of a DWORD: the low 32 bits of the value.
     */
    static byte[] longToBytes(long value) {
        return intToBytes((int) value);
    }

    static byte[] floatToBytes(float value) {
        return intToBytes(Float.floatToIntBits(value));
    }

    static byte[] charToBytes(char value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    static byte[] shortToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Reads the text as hex digits, so "15" gives 0x15: the way decimal digits become BCD.
     */
    static byte parseHexByte(String text) {
        // Text with non-hex characters throws NumberFormatException. A value over FF keeps only
        // its low byte.
        return (byte) Integer.parseInt(text, 16);
    }

    /**
     * Stand-in for the maker's licence verification, which is not part of this source and can't be
     * had: it refuses every name and key, returning the defaults that describe a failed check.
     */
    static LicenseResult checkLicense(String userName, String serialKey, String version) {
        return new LicenseResult();
    }
}
