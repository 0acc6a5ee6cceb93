package EvviRel;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Collects one write request: region, DB number, start byte, optional bit offset and the payload.
 * The payload is either a list of bits (bit mode) or a byte buffer. Once bit mode is on, every
 * byte-adding method throws. Once an S7 string is added, every add method throws. Values are
 * appended in call order, which is the byte order returned by getBuffer.
 */
public class WriteRequest {

    // Region PUBLIC PROPERTIES
    private eRegion region;

    final eRegion getRegion() {
        return region;
    }

    public void setRegion(eRegion region) {
        this.region = region;
    }

    /** Data block (DB) number
     *
     */
    private int db;

    final int getDB() {
        return db;
    }

    /**
     * Accepts 0 to 9999 inclusive; any other value throws and keeps the previous number.
     */
    public void setDB(int db){
        if (db >= 0 && db <= 9999){
            this.db = db;
        } else {
            throw new IllegalArgumentException("Value not between 0 and 9999");
        }
    }

    /**
     * addBit fills only bits, and every other add method fills only buffer.
     */
    private ArrayList<Byte> buffer = new ArrayList<>();
    private ArrayList<Boolean> bits = new ArrayList<>();

    /** Gets read / written bits in a {@code bool}-array.
     *
     * @return bit array
     */
    final boolean[] getBits(){
        // Returns a new array, so changing it does not affect the request.
        boolean[] ret = new boolean[this.bits.size()];
        for(int i = 0; i <this.bits.size(); i++){
            ret[i] = this.bits.get(i);
        }
        return ret;
    }

    /** Boolean-Flag to distinguish between bit values and other values.
     *
     */
    private boolean bitMode = false;
    private boolean s7StringMode = false;

    /** Tells you whether the current query deals with single bit values.
     *
     * @return {@code true} for bit mode
     */
    final boolean isBitMode(){
        return this.bitMode;
    }

    /** Tells you whether the current query deals with the s7-string datatype.
     *
     * @return {@code true} for s7-string mode
     */
    final boolean isS7StringMode(){
        return this.s7StringMode;
    }

    /** Byte offset in data block in PLC
     *
     */
    private int startByte;

    final int getStartByte() {
        return startByte;
    }

    public void setStartByte(int startByte) {
        this.startByte = startByte;
    }

    /** Bit offset in {@code startByte} (only used for bit values)
     *
     */
    private Byte bit;

    /**
     * The field is a boxed Byte that starts as null, so unboxing throws NullPointerException if
     * setBit was never called.
     */
    final byte getBit(){
        return this.bit;
    }

    public void setBit(byte bit){
        this.bit = bit;
    }

    private Object tag;

    final Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Gets the write raw-buffer.
     *
     * @return buffer containing the datas for data trasfer
     */
    final byte[] getBuffer(){
        // Returns a new array, so changing it does not affect the request.
        byte[] ret = new byte[this.buffer.size()];
        for(int i = 0; i < buffer.size(); i++){
            ret[i] = buffer.get(i);
        }
        return ret;
    }

    /** Sets the read-/write raw-buffer.
     *
     * @param buffer raw-buffer
     */
    public void setBuffer(byte[] buffer){
        // Replaces the whole buffer rather than appending to it. Null throws before anything
        // changes. Bit mode rejects the call, while s7StringMode is neither checked nor cleared.
        if(buffer != null){
            if(!this.bitMode){
                this.bitMode = false;
                this.buffer.clear();
                this.buffer.trimToSize();
                for(int i = 0; i < buffer.length; i++){
                    this.buffer.add(buffer[i]);
                }
            } else {
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else {
            throw new NullPointerException();
        }
    }
    // EndRegion PUBLIC PROPERTIES

    // Region PUBLIC FUNCTIONS
    /** Adds another single bit value.
     *
     * @param bitVal bit-value
     */
    public void addBit(boolean bitVal){
        if(!this.s7StringMode){
            // Bits are accepted while no byte value is held or bit mode is already on. Bit mode
            // then stays on for the life of the request.
            if(this.buffer.size() == 0 || this.bitMode){
                this.bitMode = true;
                this.bits.add(bitVal);
            } else {
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with single bit values.
     *
     * @param bits bit-values
     */
    public void addBit(boolean[] bits){
        if(!this.s7StringMode){
            if(this.buffer.size() == 0 || this.bitMode){
                // Bit mode is switched on even for an empty array, so an empty call still blocks
                // later byte values.
                this.bitMode = true;
                for (boolean bit : bits){
                    this.bits.add(bit);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another byte value.
     *
     * @param byteVal byte value
     */
    public void addByte(byte byteVal){
        if(!this.s7StringMode){
            if(!this.bitMode){
                this.buffer.add(byteVal);
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with byte values.
     *
     * @param bytes array with byte values
     */
    public void addByte(byte[] bytes){
        if(!this.s7StringMode){
            if(!this.bitMode){
                for (byte b: bytes) {
                    this.buffer.add(b);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another word value.
     *
     * @param wordVal word value
     */
    public void addWord(int wordVal){
        if(!this.s7StringMode){
            if(!this.bitMode){
                // Only indexes 2 and 3 of the intToBytes result are appended, so a word always
                // takes two bytes.
                byte[] bytesOfInt = ResponseParser.intToBytes(wordVal);
                this.buffer.add(bytesOfInt[2]);
                this.buffer.add(bytesOfInt[3]);
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with word values.
     *
     * @param wordValues word values
     */
    public void addWord(int[] wordValues){
        if(!this.s7StringMode){
            if(!this.bitMode){
                for (int wordValue : wordValues) {
                    byte[] bytesOfInt = ResponseParser.intToBytes(wordValue);
                    this.buffer.add(bytesOfInt[2]);
                    this.buffer.add(bytesOfInt[3]);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another double-word value.
     *
     * @param dwordVal double-word value
     */
    public void addDWord(long dwordVal){
        if(!this.s7StringMode){
            if(!this.bitMode){
                // Only the first four bytes of the longToBytes result are appended.
                byte[] bytesOfInt = ResponseParser.longToBytes(dwordVal);
                // a double word takes four bytes
                for (int i = 0; i < 4; i++) {
                    this.buffer.add(bytesOfInt[i]);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with double-word values.
     *
     * @param dwordValues double-word values
     */
    public void addDWord(long[] dwordValues){
        if(!this.s7StringMode){
            if(!this.bitMode){
                for (long dwordValue : dwordValues) {
                    byte[] bytesOfInt = ResponseParser.longToBytes(dwordValue);
                    // a double word takes four bytes
                    for (int i = 0; i < 4; i++) {
                        this.buffer.add(bytesOfInt[i]);
                    }
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    // Region INT

    /** Adds another signed short value.
     *
     * @param intVal short-value
     */
    public void addInt(short intVal){
        if(!s7StringMode){
            if(!bitMode){
                // The high byte is appended first. For example, 0x1234 gives 0x12 then 0x34, and
                // -2 gives 0xFF then 0xFE.
                byte values[] = new byte[] {(byte) intVal, (byte) (intVal >> 8)};
                this.buffer.add(values[1]);
                this.buffer.add(values[0]);
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with signed integer values.
     *
     * @param intValues int values
     */
    public void addInt(int[] intValues){
        if(!s7StringMode){
            if(!bitMode){
                for (int intVal : intValues) {
                    // two bytes per value, as in addInt(short)
                    byte[] bytesOfInt = ResponseParser.intToBytes(intVal);
                    buffer.add(bytesOfInt[2]);
                    buffer.add(bytesOfInt[3]);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // endRegion

    // Region DINT

    /** Adds another signed double-int value.
     *
     * @param dintVal double-int value
     */
    public void addDInt(int dintVal){
        if(!s7StringMode){
            if(!bitMode){
                byte[] bytesOfInt = ResponseParser.intToBytes(dintVal);
                for (int i = 0; i < 4; i++) {
                    buffer.add(bytesOfInt[i]);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another signed double-int value.
     *
     * @param dintVal double-int value
     */
    public void addDInt(long dintVal){
        if(!s7StringMode){
            if(!bitMode){
                byte[] value = ResponseParser.intToBytes((int) dintVal);
                for (byte b:value) {
                    buffer.add(b);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        }else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with signed double-int values.
     *
     * @param dintValues double-int values
     */
    public void addDInt(int[] dintValues){
        if(!s7StringMode){
            if(!bitMode){
                for (int intVal : dintValues) {
                    byte[] value = ResponseParser.intToBytes(intVal);
                    for (byte b:value) {
                        buffer.add(b);
                    }
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with signed double-int values.
     *
     * @param dintValues double-int values
     */
    public void addDInt(long[] dintValues){
        if(!s7StringMode){
            if(!bitMode){
                for (long intVal : dintValues) {
                    byte[] value = ResponseParser.intToBytes((int) intVal);
                    for (byte b:value) {
                        buffer.add(b);
                    }
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else {
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // endRegion

    // Region REAL

    /** Adds another single presicion floating point value.
     *
     * @param realVal float value
     */
    public void addReal(float realVal){
        if(!s7StringMode){
            if(!bitMode){
                byte[] value = ResponseParser.floatToBytes(realVal);
                for (byte b:value) {
                    this.buffer.add(b);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with single presicion floating point values.
     *
     * @param realValues float values
     */
    public void addReal(float[] realValues){
        if(!s7StringMode){
            if(!bitMode){
                for (float realVal : realValues) {
                    byte[] value = ResponseParser.floatToBytes(realVal);
                    for (byte b:value) {
                        this.buffer.add(b);
                    }
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // endRegion

    // Region UniCodeSingle
    /** Adds another UniCode character.
     *
     * @param charVal UniCode-character
     */
    public void addUniCodeChar(char charVal){
        if(!s7StringMode){
            if(!bitMode){
                // Only the first two bytes of the charToBytes result are appended, so each char
                // takes two bytes.
                byte[] bytesOfChar = ResponseParser.charToBytes(charVal);
                for (int i = 0; i < 2; i++) {
                    buffer.add(bytesOfChar[i]);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with UniCode characters.
     *
     * @param charVal UniCode-characters
     */
    public void addUniCodeChar(char[] charVal){
        if(!s7StringMode){
            if(!bitMode){
                for (char ch : charVal) {
                    byte[] bytesOfChar = ResponseParser.charToBytes(ch);
                    for (int i = 0; i < 2; i++) {
                        buffer.add(bytesOfChar[i]);
                    }
                }
            } else {
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // endRegion

    // Region Bcd8
    /** Adds another bcd8-byte to the write buffer (Siemens unlimited)
     *
     * The buffer length is fixed to 1 byte (bcd8).
     *
     * @param bcd8Val bcd8-value
     */
    public void addBCD8(short bcd8Val) {
        if(!s7StringMode) {
            if (!bitMode) {
                // The decimal digits are re-read as hex digits, so 42 becomes 0x42 (66). The 0–99
                // range keeps every digit a valid hex digit and the result within one byte. 99
                // becomes 0x99, which is stored as byte -103 with the same bits.
                if (bcd8Val <= 99 && bcd8Val >= 0) {
                    String decimalDigits = String.valueOf(bcd8Val);
                    int vHex = Integer.parseInt(decimalDigits, 16);
                    this.buffer.add((byte) vHex);
                } else {
                    throw new IllegalArgumentException("Value not between 0 and 99");
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with bcd8-bytes to the write buffer (Siemens unlimited)
     *
     * The buffer length is fixed to 1 byte (bcd8) per value.
     *
     * @param bcd8Values bcd8-values
     */
    public void addBCD8(short[] bcd8Values) {
        if(!s7StringMode) {
            if (!bitMode) {
                for (short bcd8Val : bcd8Values) {
                    // Each value is checked only when its turn comes, so an out-of-range value
                    // throws after the earlier values were already appended.
                    if (bcd8Val <= 99 && bcd8Val >= 0) {
                        String decimalDigits = String.valueOf(bcd8Val);
                        int vHex = Integer.parseInt(decimalDigits, 16);
                        this.buffer.add((byte) vHex);
                    } else {
                        throw new IllegalArgumentException("Value not between 0 and 99");
                    }
                }
            }else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else {
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // endRegion

    // Region Bcd16
    /** Adds another bcd16-byte to the write buffer (Siemens unlimited)
     *
     * @param Bcd16Val bcd16-value
     */
    public void addBCD16(short Bcd16Val) {
        if(!s7StringMode) {
            if (!bitMode) {
                // 1234 becomes 0x1234 (4660). 9999 becomes 0x9999 (39321), which exceeds the short
                // range, so the hex value stays an int until shortToBytes. Each value takes two
                // bytes.
                if (Bcd16Val <= 9999 && Bcd16Val >= 0) {
                    String decimalDigits = String.valueOf(Bcd16Val);
                    int vHex = Integer.parseInt(decimalDigits, 16);
                    byte[] bcd16Bytes = ResponseParser.shortToBytes(vHex);
                    for (int i = 0; i < 2; i++) {
                        this.buffer.add(bcd16Bytes[i]);
                    }
                } else {
                    throw new IllegalArgumentException("Value not between 0 and 9999");
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with bcd16-bytes to the write buffer (Siemens unlimited)
     *
     * @param Bcd16Values bcd16-values
     */
    public void addBCD16(short[] Bcd16Values) {
        if(!s7StringMode) {
            if (!bitMode) {
                for (short Bcd16Val : Bcd16Values) {
                    // An out-of-range value throws after the earlier values in the array were
                    // already appended.
                    if (Bcd16Val <= 9999 && Bcd16Val >= 0) {
                        String decimalDigits = String.valueOf(Bcd16Val);
                        int vHex = Integer.parseInt(decimalDigits, 16);
                        byte[] bcd16Bytes = ResponseParser.shortToBytes(vHex);
                        for (int i = 0; i < 2; i++) {
                            this.buffer.add(bcd16Bytes[i]);
                        }
                    } else {
                        throw new IllegalArgumentException("Value not between 0 and 9999");
                    }
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // endRegion

    // Region Date_And_Time
    /** Adds another Date_And_Time value to the write buffer (Siemens unlimited)
     *
     * @param dtVal Date_And_Time value
     */
    public void addDATE_AND_TIME(Calendar dtVal){
        if(!s7StringMode) {
            if (!bitMode) {
                // Eight bytes in this order: year, month, day, hour, minute, second, two
                // millisecond digits, then the last millisecond digit together with the weekday.
                byte[] rbuffer = new byte[8];

                DecimalFormat df3 = new DecimalFormat("000");

                int iyear = dtVal.get(Calendar.YEAR);
                // DecimalFormat("000") pads the 0–999 milliseconds to three digits, for example 7
                // becomes "007". This guarantees that the substrings 0..2 and 2..3 below always
                // exist.
                String milisecond = df3.format(dtVal.get(Calendar.MILLISECOND));

                // date
                if (iyear < 1990 || iyear > 2089) {
                    throw new IllegalArgumentException("Value not between 1990 and 2089!");
                }
                // Years 1990–1999 become 90–99 and 2000–2089 become 0–89. For example, 1995 gives
                // "95" and 2024 gives "24".
                if (iyear < 2000) {
                    iyear = iyear - 1900;
                } else {
                    iyear = iyear - 2000;
                }

                rbuffer[0] = ResponseParser.parseHexByte(String.valueOf(iyear));
                // Calendar.MONTH is zero-based, so +1 turns it into 1–12.
                rbuffer[1] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.MONTH) + 1));
                rbuffer[2] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.DAY_OF_MONTH)));

                // time
                rbuffer[3] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.HOUR_OF_DAY)));
                rbuffer[4] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.MINUTE)));
                rbuffer[5] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.SECOND)));

                // first two digits of the milliseconds
                rbuffer[6] = ResponseParser.parseHexByte(milisecond.substring(0, 2));

                // last millisecond digit in the high nibble, weekday in the low nibble
                byte msDigitAndWeekday = (byte) Integer.parseInt(milisecond.substring(2, 3));
                // The two shifts move the digit left by 4 bits in total. For example, 123 ms puts
                // "12" into byte 6 and 3 here becomes 0x30.
                msDigitAndWeekday = (byte) (msDigitAndWeekday << 3);
                msDigitAndWeekday = (byte) (msDigitAndWeekday << 1);
                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), as S7 counts. Sunday
                // with 123 ms therefore gives 0x31.
                msDigitAndWeekday = (byte) (msDigitAndWeekday + (byte) dtVal.get(Calendar.DAY_OF_WEEK));
                rbuffer[7] = msDigitAndWeekday;

                // write to buffer
                for (byte b : rbuffer) {
                    this.buffer.add(b);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with Date_And_Time values to the write buffer (Siemens unlimited)
     *
     * @param dtValues Date_And_Time values
     */
    public void addDATE_AND_TIME(Calendar[] dtValues){
        if(!s7StringMode) {
            // Bit mode is checked inside the loop, so an empty array never throws in bit mode. If
            // a later value fails the year check, the values before it stay appended.
            for (Calendar dtVal : dtValues) {
                if (!bitMode) {
                    byte[] rbuffer = new byte[8];

                    DecimalFormat df3 = new DecimalFormat("000");

                    int iyear = dtVal.get(Calendar.YEAR);
                    String milisecond = df3.format(dtVal.get(Calendar.MILLISECOND));

                    // date
                    if (iyear < 1990 || iyear > 2089) {
                        throw new IllegalArgumentException("Value not between 1990 and 2089!");
                    }
                    if (iyear < 2000) {
                        iyear = iyear - 1900;
                    } else {
                        iyear = iyear - 2000;
                    }

                    rbuffer[0] = ResponseParser.parseHexByte(String.valueOf(iyear));
                    rbuffer[1] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.MONTH) + 1));
                    rbuffer[2] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.DAY_OF_MONTH)));

                    // time
                    rbuffer[3] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.HOUR_OF_DAY)));
                    rbuffer[4] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.MINUTE)));
                    rbuffer[5] = ResponseParser.parseHexByte(String.valueOf(dtVal.get(Calendar.SECOND)));

                    // first two digits of the milliseconds
                    rbuffer[6] = ResponseParser.parseHexByte(milisecond.substring(0, 2));

                    // last millisecond digit in the high nibble, weekday in the low nibble
                    byte msDigitAndWeekday = (byte) Integer.parseInt(milisecond.substring(2, 3));
                    msDigitAndWeekday = (byte) (msDigitAndWeekday << 3);
                    msDigitAndWeekday = (byte) (msDigitAndWeekday << 1);
                    msDigitAndWeekday = (byte) (msDigitAndWeekday + (byte) dtVal.get(Calendar.DAY_OF_WEEK));
                    rbuffer[7] = msDigitAndWeekday;

                    // write to buffer
                    for (byte b : rbuffer) {
                        this.buffer.add(b);
                    }
                } else {
                    throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
                }
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // endRegion

    /** Adds another S5TIME value (in milliseconds) to the write buffer
     *
     * @param s5timeVal S5TIME value
     */
    public void addS5TIME(long s5timeVal) {
        if(!s7StringMode) {
            if (!bitMode) {
                byte[] rbuffer = new byte[2];
                byte timeBase = 0;
                long remainValue = 0;
                // Branches are tried in order, so each range only sees values the earlier ones
                // skipped. Under 10 ms gives count 0 with base 0, and negative values land here
                // too. 10–9990 counts tens (base 0). 9991–99900 counts hundreds (base 1).
                // 99901–999999 counts seconds (base 2). 1000000–9990999 counts tens of seconds
                // (base 3). Anything larger falls to base 3 with count 0.
                if (s5timeVal < 10) {
                    timeBase = 0;
                } else if (s5timeVal >= 10 && s5timeVal <= 9990) {
                    timeBase = 0;
                    remainValue = (s5timeVal / 10);
                } else if (s5timeVal >= 100 && s5timeVal <= 99900) {
                    timeBase = 1;
                    remainValue = (s5timeVal / 100);
                } else if (((s5timeVal / 1000) >= 1) && ((s5timeVal / 1000) <= 999)) {
                    timeBase = 2;
                    remainValue = (s5timeVal / 1000);
                } else if (((s5timeVal / 1000) >= 10) && ((s5timeVal / 1000) <= 9990)) {
                    timeBase = 3;
                    remainValue = ((s5timeVal / 1000) / 10);
                } else {
                    timeBase = 3;
                    remainValue = 0;
                }

                // The first byte's text is the time base followed by the hundreds digit of the
                // count, and the second is the last two digits. For example, 1234 ms gives base 0
                // and count 123, so the strings are "1" and "23". 5000000 ms gives base 3 and
                // count 500, so the strings are "35" and "0".
                rbuffer[0] = ResponseParser.parseHexByte(String.valueOf((timeBase * 10) + (remainValue / 100)));
                rbuffer[1] = ResponseParser.parseHexByte(String.valueOf(remainValue % 100));

                // write to buffer
                for (byte b : rbuffer) {
                    this.buffer.add(b);
                }
            } else {
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another array with S5TIME values (in milliseconds) to the write buffer
     *
     * @param s5timeValue S5TIME values
     */
    public void addS5TIME(long[] s5timeValue) {
        if(!s7StringMode) {
            if (!bitMode) {
                // Each value is encoded exactly as in addS5TIME(long); no value is rejected,
                // because out-of-range values fall into the zero-count branches.
                for (long s5timeVal : s5timeValue) {
                    byte[] rbuffer = new byte[2];
                    byte timeBase = 0;
                    long remainValue = 0;
                    if (s5timeVal < 10) {
                        timeBase = 0;
                    } else if (s5timeVal >= 10 && s5timeVal <= 9990) {
                        timeBase = 0;
                        remainValue = (s5timeVal / 10);
                    } else if (s5timeVal >= 100 && s5timeVal <= 99900) {
                        timeBase = 1;
                        remainValue = (s5timeVal / 100);
                    } else if (((s5timeVal / 1000) >= 1) && ((s5timeVal / 1000) <= 999)) {
                        timeBase = 2;
                        remainValue = (s5timeVal / 1000);
                    } else if (((s5timeVal / 1000) >= 10) && ((s5timeVal / 1000) <= 9990)) {
                        timeBase = 3;
                        remainValue = ((s5timeVal / 1000) / 10);
                    } else {
                        timeBase = 3;
                        remainValue = 0;
                    }

                    rbuffer[0] = ResponseParser.parseHexByte(String.valueOf((timeBase * 10) + (remainValue / 100)));
                    rbuffer[1] = ResponseParser.parseHexByte(String.valueOf(remainValue % 100));

                    // write to buffer
                    for (byte b : rbuffer) {
                        this.buffer.add(b);
                    }
                }
            } else {
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds the string to the write buffer (Siemens unlimited)
     *
     * The platform's default charset is used.
     *
     * @param strVal string value
     */
    public void addString(String strVal){
        if(!s7StringMode) {
            if (!bitMode) {
                // The bytes depend on the platform's default charset; no length prefix or
                // terminator is added.
                byte[] bytesOfStr = strVal.getBytes(Charset.defaultCharset());
                for (byte b : bytesOfStr) {
                    this.buffer.add(b);
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds the string to the write buffer (Siemens unlimited).
     *
     * If the charset can't be used and fallback is set, the platform's default charset is used instead.
     *
     * @param strVal string value
     * @param charsetName the name of the requested charset; may be either a canonical name or an alias; e.g. UTF-8, ISO-8859-1, Big5, etc.
     * @param fallback in case charsetName doesn't apply, the default charset is used instead (otherwise: exception).
     */
    public void addString(String strVal, String charsetName, boolean fallback){
        if(!s7StringMode) {
            if (!bitMode) {
                byte[] bytesOfStr;
                // A charset failure is thrown by Charset.forName before any byte is appended, so
                // without fallback the buffer is unchanged.
                try {
                    bytesOfStr = strVal.getBytes(Charset.forName(charsetName));
                    for (byte b : bytesOfStr) {
                        this.buffer.add(b);
                    }
                }catch (IllegalCharsetNameException e){
                    if(fallback){
                        bytesOfStr = strVal.getBytes(Charset.defaultCharset());
                            for (byte b : bytesOfStr) {
                                this.buffer.add(b);
                            }
                    } else {
                        throw e;
                    }
                } catch (IllegalArgumentException e){
                    if(fallback){
                        bytesOfStr = strVal.getBytes(Charset.defaultCharset());
                        for (byte b : bytesOfStr) {
                            this.buffer.add(b);
                        }
                    } else {
                        throw e;
                    }
                }
            } else{
                throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
            }
        } else{
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another S7-string (array of chars with a maximum length of 254 characters; Siemens unlimited)
     *
     * @param strVal string value
     */
    public void addS7String(String strVal){
        if(!s7StringMode) {
            // The 254 limit counts the String's chars, not the encoded bytes, so a multi-byte
            // charset can produce more than 254 bytes. A null string throws NullPointerException
            // here.
            if (strVal.length() <= 254) {
                if (!bitMode) {
                    byte[] bytesOfStr = strVal.getBytes(Charset.defaultCharset());
                    // The byte count goes before the text, as maximum and as actual length.
                    this.buffer.add((byte) bytesOfStr.length);
                    this.buffer.add((byte) bytesOfStr.length);
                    for (byte b : bytesOfStr) {
                        this.buffer.add(b);
                    }
                    // The mode is set last, so an exception above leaves it off. From here on
                    // every add method throws, including another addS7String, so a request holds
                    // at most one S7 string and it ends the buffer.
                    this.s7StringMode = true;
                } else {
                    throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
                }
            } else {
                throw new IllegalArgumentException("the maximum string length of 254 characters was exceeded");
            }
        } else {
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }

    /** Adds another S7-string (array of chars with a maximum length of 254 characters; Siemens unlimited).
     *
     * If the charset can't be used and fallback is set, the platform's default charset is used instead.
     *
     * @param strVal string value
     * @param charsetName the name of the requested charset; may be either a canonical name or an alias; e.g. UTF-8, ISO-8859-1, Big5, etc.
     * @param fallback in case charsetName doesn't apply, the default charset is used instead (otherwise: exception).
     */
    public void addS7String(String strVal, String charsetName, boolean fallback){
        if(!s7StringMode) {
            if (strVal.length() <= 254) {
                if (!bitMode) {
                    byte[] bytesOfStr;
                    try {
                        // Encoding happens before the two prefix bytes are appended, so a rejected
                        // charset without fallback leaves the buffer unchanged.
                        bytesOfStr = strVal.getBytes(Charset.forName(charsetName));
                    } catch (IllegalCharsetNameException e) {
                        if(fallback){
                            bytesOfStr = strVal.getBytes(Charset.defaultCharset());
                        } else {
                            throw e;
                        }
                    } catch (IllegalArgumentException e){
                        if(fallback){
                            bytesOfStr = strVal.getBytes(Charset.defaultCharset());
                        } else {
                            throw e;
                        }
                    }
                    this.buffer.add((byte) bytesOfStr.length);
                    this.buffer.add((byte) bytesOfStr.length);
                    for (byte b : bytesOfStr) {
                        this.buffer.add(b);
                    }
                    this.s7StringMode = true;

                } else {
                    throw new IllegalArgumentException("Boolean values can’t transfer with other data types!");
                }
            } else {
                throw new IllegalArgumentException("the maximum string length of 254 characters was exceeded");
            }
        } else {
            throw new IllegalArgumentException("S7-Strings values can’t transfer with other data!");
        }
    }
    // EndRegion PUBLIC FUNCTIONS
}
