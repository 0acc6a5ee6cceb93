/*
 * Converts between Java values and the big-endian byte layouts of PLC buffers: 16-bit words,
 * 32-bit double words, single bytes and an eight-byte BCD timestamp. Readers take a buffer and an
 * offset and leave the buffer unchanged. writeWord and writeDWord fill the caller's array in
 * place, while encodeDate returns a new array. Further helpers map a region and PLC type to an
 * area code, test bits, scramble a password and wrap a license check whose last result type is
 * kept in static state.
 */
package EvviRel;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Interne Hilfsfunktionen für Zahlen- und Byte-Verarbeitung.
 */
final class ByteUtils {
    static int bufferSize = 2048;

    /**
     * True when Double.parseDouble accepts the text, so "1e3", "NaN" or " 5 " count as numeric; a
     * null argument throws NullPointerException instead of returning false.
     */
    static boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * After the bounds check, the four bytes are copied so ResponseParser.readUnsignedInt32 reads
     * them at offset 0; its result is returned as a long.
     */
    static long readDWord(byte[] buf, int spezPos) {
        if (spezPos + 4 > buf.length) {
            throw new IllegalArgumentException(("Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator"))
                    + "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
        }
        byte[] dword = new byte[4];
        System.arraycopy(buf, spezPos, dword, 0, 4);
        return ResponseParser.readUnsignedInt32(dword, 0);
    }

    /**
     * Bounds-checked two-byte read decoded by readUnsignedWord; bytes 0x01 0x2C give 300.
     */
    static int readWord(byte[] buf, int spezPos) {
        if (spezPos + 2 > buf.length) {
            throw new IllegalArgumentException(("Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator"))
                    + "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
        }
        byte[] word = new byte[2];
        System.arraycopy(buf, spezPos, word, 0, 2);
        return ByteUtils.readUnsignedWord(word, 0);
    }

    /**
     * No bounds check here; negative Java bytes are lifted by 256, so 0xFF 0x10 gives 255 * 256 +
     * 16 = 65296.
     */
    static int readUnsignedWord(byte[] buf, int spezPos) {
        int hi = buf[spezPos];
        int low = buf[spezPos + 1];
        if (hi < 0) {
            hi += 256;
        }
        if (low < 0) {
            low += 256;
        }
        return hi * 256 + low;
    }

    /**
     * High byte first: 300 becomes 0x01 then 0x2C; values from 0 to 65535 read back unchanged
     * through readUnsignedWord.
     */
    static void writeWord(byte[] buf, int pos, int wert) {
        buf[pos] = (byte) (wert / 256);
        buf[pos + 1] = (byte) (wert % 256);
    }

    /**
     * The high byte stays signed and the low byte is lifted, giving a two's-complement value: 0xFF
     * 0xFE gives 256 * -1 + 254 = -2.
     */
    static int readSignedWord(byte[] buf, int pos) {
        return 256 * buf[pos] + toUnsigned(buf[pos + 1]);
    }

    /**
     * Fills from spezPos + 3 backwards, shifting eight bits per byte, so 0x01020304 lands as 01 02
     * 03 04; the caller must leave four bytes from spezPos.
     */
    static void writeDWord(byte[] buf, int spezPos, long wert) {
        buf[spezPos + 3] = (byte) (wert & 0x00FF);
        wert = wert >> 8;
        buf[spezPos + 2] = (byte) (wert & 0x00FF);
        wert = wert >> 8;
        buf[spezPos + 1] = (byte) (wert & 0x00FF);
        wert = wert >> 8;
        buf[spezPos] = (byte) (wert & 0x00FF);
    }

    /**
     * Maps a stored byte to 0..255, so 0xFF read as -1 becomes 255.
     */
    static int readUnsignedByte(byte[] buf, int spezPos) {
        int Dez = buf[spezPos];
        if (Dez < 0) {
            Dez += 256;
        }
        return Dez;
    }

    static int toUnsigned(byte b) {
        int n = b;
        if (n < 0) {
            n += 256;
        }
        return n;
    }

    /**
     * Low nibble plus ten times the high nibble, so 0x25 gives 5 + 20 = 25. The sum passes through
     * Byte.parseByte, so a byte whose nibbles give more than 127, such as 0xC8, throws
     * NumberFormatException.
     */
    private static byte decodeBcd(int pos, byte[] buffer) {
        if (pos + 1 > buffer.length) {
            throw new IllegalArgumentException("Not enough data in buffer at current position!");
        }
        byte[] b = new byte[1];
        System.arraycopy(buffer, pos, b, 0, 1);
        String sret =
                (b[0] & 15) + 10 * (b[0] >> 4 & 15) + "";
        return Byte.parseByte(sret);
    }

    /**
     * The whole eight-byte span is checked up front, so the per-byte checks in decodeBcd cannot
     * fail afterwards.
     */
    static Calendar readBcdDate(int spezPos, byte[] buffer) {
        if (spezPos + 8 > buffer.length) {
            throw new IllegalArgumentException("Not enough data in buffer at current position!");
        }
        int jahr = decodeBcd(spezPos, buffer);
        byte monat = decodeBcd(spezPos + 1, buffer);
        byte tag = decodeBcd(spezPos + 2, buffer);
        byte stunde = decodeBcd(spezPos + 3, buffer);
        byte min = decodeBcd(spezPos + 4, buffer);
        byte sek = decodeBcd(spezPos + 5, buffer);
        byte bcdFirstMillis = decodeBcd(spezPos + 6, buffer);
        // With 0x12 and 0x34 at offsets 6 and 7, millis becomes 12 * 10 + 34 / 10 = 123; integer
        // division drops the weekday digit.
        byte bcdLastMillis_WDay = decodeBcd(spezPos + 7, buffer);
        // byte 6 holds the first two millisecond digits; byte 7 the third (high) and the weekday
        int millis = bcdFirstMillis * 10 + bcdLastMillis_WDay / 10;
        // Jahr (98->1998, 15->2015)
        if (jahr < 90) {
            jahr += 2000;
        } else {
            jahr += 1900;
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, jahr);
        cal.set(Calendar.MONTH, monat - 1);
        cal.set(Calendar.DAY_OF_MONTH, tag);
        cal.set(Calendar.HOUR_OF_DAY, stunde);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sek);
        cal.set(Calendar.MILLISECOND, millis);
        return cal;
    }

    /**
     * Bytes 0 and 1 stay zero and the time fields fill bytes 2 to 9 in the order readBcdDate reads
     * them.
     */
    static byte[] encodeDate(Calendar cal, int spezPos) {
        byte[] buffer = new byte[10];
        DecimalFormat dform = new DecimalFormat("000");
        int jahr = cal.get(Calendar.YEAR);
        String msecond = dform.format(cal.get(Calendar.MILLISECOND));

        // The two-digit year matches the split at 90 in readBcdDate: 1995 stores 95, 2015 stores
        // 15.
        if (jahr < 1990 || jahr > 2089) {
            throw new IllegalArgumentException("Value not between 1990 and 2089!");
        }
        if (jahr < 2000) {
            jahr -= 1900;
        } else {
            jahr -= 2000;
        }
        buffer[2] = ResponseParser.parseHexByte(String.valueOf(jahr));
        buffer[3] = ResponseParser.parseHexByte(String.valueOf(cal.get(Calendar.MONTH) + 1));
        buffer[4] = ResponseParser.parseHexByte(String.valueOf(cal.get(Calendar.DATE)));
        buffer[5] = ResponseParser.parseHexByte(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        buffer[6] = ResponseParser.parseHexByte(String.valueOf(cal.get(Calendar.MINUTE)));
        buffer[7] = ResponseParser.parseHexByte(String.valueOf(cal.get(Calendar.SECOND)));
        buffer[8] = ResponseParser.parseHexByte(msecond.substring(0, 2));
        byte wday = (byte) cal.get(Calendar.DAY_OF_WEEK);
        byte millisB = Byte.parseByte(msecond.substring(2, 3));
        // The two shifts put the third millisecond digit in the high nibble: for 123 ms on a
        // Monday (DAY_OF_WEEK 2), byte 8 gets "12" and byte 9 becomes 3 << 4 plus 2 = 0x32.
        byte rest = (byte) (millisB << 3);
        rest = (byte) (rest << 1);
        buffer[9] = (byte) (rest + wday);
        return buffer;
    }

    /**
     * Counter and Timer give 28 and 29 for the five listed PLC types and 30 and 31 for any other;
     * a region without a case falls through to 132, the same as DataBlock.
     */
    static int getAreaCode(eRegion Area, ePLCType DeviceType) {
        switch (Area) {
            case Counter:
                if (DeviceType == ePLCType.S7_300_400_compatibel || DeviceType == ePLCType.S7_1200_compatibel || DeviceType == ePLCType.S7_1500_compatibel || DeviceType == ePLCType.WinAC_RTX_2010_compatibel || DeviceType == ePLCType.Logo_compatibel) {
                    return 28;
                } else {
                    return 30;
                }
            case DataBlock:
                return 132;
            case Input:
                return 129;
            case Output:
                return 130;
            case Flags_Markers:
                return 131;
            case Peripheral_IO:
                return 128;
            case Timer:
                if (DeviceType == ePLCType.S7_300_400_compatibel || DeviceType == ePLCType.S7_1200_compatibel || DeviceType == ePLCType.S7_1500_compatibel || DeviceType == ePLCType.WinAC_RTX_2010_compatibel || DeviceType == ePLCType.Logo_compatibel) {
                    return 29;
                } else {
                    return 31;
                }
            case Instance_DataBlock:
                return 133;
            case S7_200_SystemInfo:
                return 3;
            case S7_200_System_Flags_Markers:
                return 5;
        }
        return 132;
    }

    /**
     * Bit 0 is the least significant; after the increment any bitnr above 7 returns false. Value 5
     * with bitnr 2 tests mask 4 and returns true.
     */
    static boolean isBitSet(int value, byte bitnr) {//bitnr 0-7
        bitnr++;
        if (bitnr > 8) {
            return false;
        }
        if ((value & (1 << (bitnr - 1))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    // Scrambles the password: XOR each byte with 0x55, then chain-XOR the bytes
    static byte[] encodePassword(String pw)
            throws UnsupportedEncodingException {
        // The ASCII bytes go into an eight-slot array, so a password longer than eight characters
        // throws ArrayIndexOutOfBoundsException; unused slots keep the fill value.
        byte[] password = pw.getBytes("ASCII");
        byte[] Scrambled_Password = new byte[]{117, 117, 117, 117, 117, 117, 117, 117};
        byte w_HelpByte;
        int t_Cnt = 0;

        for (byte t_Char : password) {
            w_HelpByte = (byte) 85;
            w_HelpByte ^= t_Char;
            Scrambled_Password[t_Cnt++] = w_HelpByte;
        }
        // Each slot is XORed with the slot two places earlier after that slot was itself updated,
        // so slot 4 uses the new slot 2; reordering these lines changes the result.
        Scrambled_Password[2] = (byte) (Scrambled_Password[0] ^ Scrambled_Password[2]);
        Scrambled_Password[3] = (byte) (Scrambled_Password[1] ^ Scrambled_Password[3]);
        Scrambled_Password[4] = (byte) (Scrambled_Password[2] ^ Scrambled_Password[4]);
        Scrambled_Password[5] = (byte) (Scrambled_Password[3] ^ Scrambled_Password[5]);
        Scrambled_Password[6] = (byte) (Scrambled_Password[4] ^ Scrambled_Password[6]);
        Scrambled_Password[7] = (byte) (Scrambled_Password[5] ^ Scrambled_Password[7]);

        return Scrambled_Password;
    }

    public static boolean isBlank(String str) {
        if (str == null || str.trim().length() == 0) {
            return true;
        }

        return false;
    }

    static final class LicenceCheck {
        /**
         * Starts as undefiend and is replaced only by checkLicence; describeLicence runs its own
         * check without updating it.
         */
        private static LicenseType cachedType = LicenseType.undefiend;

        static boolean checkLicence() {
            LicenseResult res = ResponseParser.checkLicense(authentication.userName, authentication.serialKey, info.version);
            cachedType = res.type;
            return res.valid;
        }

        /**
         * Status 0 reports OK and adds the expiry date only when present; 12, 21 and -1 get their
         * own texts, and any other code a generic error.
         */
        static String describeLicence() {
            LicenseResult res = ResponseParser.checkLicense(authentication.userName, authentication.serialKey, info.version);
            switch (res.status) {
                case 0:
                    String message = "Licence OK!";
                    if (res.expireDate != null) {
                        message += " Expiredate = " + res.expireDate.toString();
                    }
                    return message;
                case 12:
                    return "Wrong Licence version";

                case 21:
                    return "The serial Key has expired! Expiredate = " + res.expireDate.toString();

                case -1:
                    return "Wrong username or serialkey! Please contact the Manufacturer www.vendor.example!";

                default:
                    return "Licence Error";
            }
        }

        static LicenseType getCachedType() {
            return cachedType;
        }
    }
}
