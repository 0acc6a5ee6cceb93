package EvviRel;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Result of a read request. Byte data sits in buffer and bit data in bufferBits, and isBit picks
 * which one BufferLen, DataAvailable and NumberOfAvailableBytes measure. The cursor getters
 * advance position, while the getters that take an index leave it unchanged.
 */
public class ReadResult extends OperationResult {

	/**
	 * Region the first Selection is to read
	 */
	private eRegion region;

	/**
	 * if the reading  row is an DB then this declares the DBNumber
	 */
	private int db; 

	/**
	 * if we read more at least one complete byte this declares the first position in the buffer
	 */
	private int startByte;

	/**
	 * how many bytes (not bits) we haven read
	 */
	private int len; 

	/**
	 * if the first reading operation is an bit this declares the bit number
	 */
	private byte bit;

	/**
	 * if we have read at least one complete Byte this is the buffer
	 * with the complete bytes
	 */
	private byte[] buffer;

	/**
	 * if we read only one or more bits this is the buffer otherwise null
	 */
	private boolean[] bufferBits;

	/**
	 * this is a tag where the user can identify what he have done on request level because 
	 * the order of the responses will be not the same as requests
	 */
	private Object tag;

	/**
	 * if we have read ony bits true otherwise false
	 */
	private boolean isBit;

	/**
	 * actual read position inside the buffer
	 */
	private int position;

	/**
	 * Gets the region from response
	 */
	public eRegion Region( ) { return region; }
	final void setRegion(eRegion value) { this.region = value; }

	/**
	* Gets the DB from response
	*/ 
	public int DB() { return db; }   final void setDB(int value) { this.db = value; }

	/**
	* Gets the StartByte from response
	*/ 
	public int StartByte() { return startByte; }   final void setStartByte(int value) { this.startByte = value; }

	/**
	* Gets the Len from response
	*/ 
	public int Len() { return len; }   final void setLen(int value) { this.len = value; }

	/**
	* Gets the Bit from response
	*/ 
	public byte Bit() { return bit; }   final void setBit(byte value) { this.bit = value; }

	/**
	* Gets the Bytes from response as Byte
	* @return
	*/
	public byte[] Buffer() { return buffer; }  

	/**
	 * Gets the Bytes from response as Boolean
	 * @return
	 */
	public boolean[] Bufferbool() { return bufferBits; }   final void setBufferBits(boolean[] value) { this.bufferBits  = value; }
	 
	final void setBuffer(byte[] value) { this.buffer = value; }

	/**
	* Tag
	*/
	public  Object Tag() { return tag; }     final void setTag(Object value) { this.tag = value; }

	/**
	* IsBit
	*/
	public boolean IsBit() { return isBit; }     final void setIsBit(boolean value) { this.isBit = value; }

	/**
	 * Decodes length bytes starting at offset and leaves position alone. Throws when offset plus
	 * length runs past the buffer. With useFallback set, an illegal or unsupported charset name
	 * falls back to the platform default charset; otherwise the exception is rethrown.
	 */
	private static String readStringAt(int offset, int length, byte[] buffer, String charsetName, boolean useFallback) {
		if (offset + length > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		// The slice is copied so the String is decoded from exactly length bytes and nothing
		// beyond them.
		byte[] data = new byte[length];

		System.arraycopy(buffer, offset, data, 0, length);
		String theValue;

		try {
			Charset charset = Charset.forName(charsetName);
			theValue = new String(data, charset);
		} catch (IllegalCharsetNameException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		} catch (IllegalArgumentException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		}

		return theValue;
	}

	/**
	 * Cursor version of readStringAt. position is advanced before the bounds check, so a failed
	 * read still leaves the cursor moved forward by length.
	 */
	private String readStringAtCursor(int length, byte[] buffer, String charsetName, boolean useFallback) {
		position += length;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] data = new byte[length];
		// position already points past the string, so the data begins at position - length.
		System.arraycopy(buffer, position - length, data, 0, length);
		String theValue;

		try {
			Charset charset = Charset.forName(charsetName);
			theValue = new String(data, charset);
		} catch (IllegalCharsetNameException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		} catch (IllegalArgumentException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		}

		return theValue;
	}

	/**
	 * An S7 string starts with two length bytes, declared length then actual length, followed by
	 * the characters. At least two bytes must be available at offset.
	 */
	private static String decodeS7StringAt(int offset, byte[] buffer, String charsetName, boolean useFallback) {
		if (buffer.length - offset < 2) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		int declaredLength = buffer[offset] & 0xFF;
		int actualLength = buffer[offset + 1] & 0xFF;
		int l;
		// the first 2 bytes hold the length information, the smaller length is used
		if (declaredLength > actualLength) {
			l = actualLength;
		} else {
			l = declaredLength;
		}
		// The length is clipped to the bytes actually present. For example, with offset 0, lengths
		// 10 and 8, and a 6-byte buffer, only 4 characters are decoded.
		if (offset + l + 2 > buffer.length) {
			l = buffer.length - offset - 2;
		}
		byte[] data = new byte[l];
		System.arraycopy(buffer, offset + 2, data, 0, l);
		String theValue;

		try {
			Charset charset = Charset.forName(charsetName);
			theValue = new String(data, charset);
		} catch (IllegalCharsetNameException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		} catch (IllegalArgumentException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		}

		return theValue;
	}

	/**
	 * Cursor version of decodeS7StringAt. On success position moves past the two length bytes and
	 * the decoded characters.
	 */
	private String readS7StringAtCursor(byte[] buffer, String charsetName, boolean useFallback) {
		if (buffer.length - position < 2) {
			position += 2;
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		int l;
		int declaredLength = buffer[position] & 0xFF;
		int actualLength = buffer[position + 1] & 0xFF;
		if (declaredLength > actualLength) {
			l = actualLength;
		} else {
			l = declaredLength;
		}
		// the first 2 bytes hold the length information
		if (position + l + 2 > buffer.length) {
			l = buffer.length - position - 2;
		}
		// The check comes after the cursor is advanced, so on failure position stays past the end.
		position += l + 2;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] data = new byte[l];
		System.arraycopy(buffer, position - l, data, 0, l);
		String theValue;

		try {
			Charset charset = Charset.forName(charsetName);
			theValue = new String(data, charset);
		} catch (IllegalCharsetNameException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		} catch (IllegalArgumentException e) {
			if (useFallback) {
				theValue = new String(data, Charset.defaultCharset());
			} else {
				throw e;
			}
		}

		return theValue;
	}
	/**
	 * Returns the Number of Bits Bytes or Words in Buffer
	 * * @return
	 */
	public int BufferLen() {
		if (isBit) {
			if (bufferBits == null)
				return 0;
			else
			return  bufferBits.length;
		}
		else
		{
			if (buffer == null)
				return 0;
			else
			return buffer.length;
		}
	}

	/**
	 * return true when data are available at buffer otherwise false
	 * @return
	 */
	public boolean DataAvailable() {
		if (isBit) {
			if (bufferBits == null)
				return false;
			else if (position < bufferBits.length)
				return true;
			else
			return false;
		}
		else
		{
			if (buffer == null)
				return false;
			else if (position < buffer.length)
				return true;
			else
			return false;
		}
	}

	/**
	 * Returns the units left after the cursor, bits or bytes depending on isBit. This is never
	 * negative, even when position has run past the end.
	 */
	public int NumberOfAvailableBytes() {
		if (isBit) {
			if (bufferBits == null)
				return 0;
			else if (bufferBits.length - position > 0) {
				return (bufferBits.length - position);
			} else
				return 0;
			} 
			else
			{
			if (buffer == null)
				return 0;
			else if (buffer.length - position > 0) {
				return (buffer.length - position);
			} else
			return 0;
		}
	}

	/** 
	 * Get a SINGLE Byte from actual Position inside the Buffer
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public byte get_Byte() {
		// The cursor moves before the check. A read that throws still consumes the byte, so
		// DataAvailable reports false afterwards.
		position++;
		if (position > buffer.length) {
		
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}		
		return buffer[position - 1];
	}

	/**
	 * Get a SINGLE Byte at Position
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @param positionIndex
	 * @return
	 */
	public byte get_Byte(int positionIndex) {
		if (positionIndex + 1 > buffer.length) {		
			throw new IllegalArgumentException("Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator")
						+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		
		return buffer[positionIndex];
	}

	/**
	 * Get a INTEGER from the Actual Position and increases the Position by 2 (16bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public int get_INT() {
		// Every cursor getter follows the same pattern: advance position, check it against the
		// buffer end, then read from position minus the width.
		position += 2;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
	
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, position - 2, buffer2, 0, 2);
		return ResponseParser.readInt16(buffer2, 0);
	}

	/**
	 * Get a INTEGER from the given Position by 2 (16bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @param positionIndex
	 * @return
	 */
	public int get_INT(int positionIndex) {
		if (positionIndex + 2 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, positionIndex, buffer2, 0, 2);
		return ResponseParser.readInt16(buffer2, 0);
	}

	/**
	 * Get a long value from the actual position and increases the position by 4(32bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public long get_DINT() {
		position += 4;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer4 = new byte[4];
		System.arraycopy(buffer, position - 4, buffer4, 0, 4);
		return ResponseParser.readInt32(buffer4, 0);
	}

	/**
	 * Get a long value from the given position (32bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public long get_DINT(int positionIndex) {
		if (positionIndex + 4 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer4 = new byte[4];
		System.arraycopy(buffer, positionIndex, buffer4, 0, 4);
		return ResponseParser.readInt32(buffer4, 0);
	}

	/**
	 * Get a long value from the actual position and increases the position by 4(32bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public long get_DWORD() {
		position += 4;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer4 = new byte[4];
		System.arraycopy(buffer, position - 4, buffer4, 0, 4);
		return ResponseParser.readUnsignedInt32(buffer4, 0);
	}

	/**
	 * Get a long value from the given position (32bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public long get_DWORD(int positionIndex) {
		if (positionIndex + 4 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer4 = new byte[4];
		System.arraycopy(buffer, positionIndex, buffer4, 0, 4);
		return ResponseParser.readUnsignedInt32(buffer4, 0);
	}

	/**
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Get a value of max 16 bits but dotn convert this to int (its possible
	 * that the original data where not signed so we can get here wrong values
	 * @param positionIndex
	 * @return
	 */
	public int get_WORD(int positionIndex) {
		if (positionIndex + 2 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, positionIndex, buffer2, 0, 2);
		return ByteUtils.readUnsignedWord(buffer2, 0);
	}

	/**
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Get a from actual position a value of max 16 bits but don't convert this to int (its possible
	 * that the original data where not signed so we can get here wrong values
	 * @return
	 */
	public int get_WORD() {
		position += 2;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, position - 2, buffer2, 0, 2);
		return ByteUtils.readUnsignedWord(buffer2, 0);
	}

	/**
	 * get a UniCode char from given Position
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public char get_UniCodeChar(int positionIndex) {
		if (positionIndex + 2 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, positionIndex, buffer2, 0, 2);
		return (char) ByteUtils.readUnsignedWord(buffer2, 0);
	}

	/**
	 * get a UniCode char from Actual position
	 * and increase the Position by 2 (16Bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * @return
	 */
	public char get_UniCodeChar() {
		position += 2;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, position - 2, buffer2, 0, 2);
		return (char) ByteUtils.readUnsignedWord(buffer2, 0);
	}

	/**
	 * get a float value from actual position and increase the position by 4(32 bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Get a REAL Value from a PLCS7 Buffer
	 * @return
	 */
	public float get_REAL() {
		position += 4;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer4 = new byte[4];
		System.arraycopy(buffer, position - 4, buffer4, 0, 4);
		return ResponseParser.readFloat(buffer4, 0);
	}

	/**
	 * get a float value from given position(32 bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Get a REAL Value from a PLCS7 Buffer
	 * @param positionIndex
	 * @return
	 */
	public float get_REAL(int positionIndex) {
		if (positionIndex + 4 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer4 = new byte[4];
		System.arraycopy(buffer, positionIndex, buffer4, 0, 4);
		return ResponseParser.readFloat(buffer4, 0);
	}

	/**
	 * get a BCD 16 value from actual position and increase the Position by  2 (16 Bits)
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 */
	public int get_BCD16() {
		position += 2;
		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, position - 2, buffer2, 0, 2);
		// Each nibble is one decimal digit, so 0x12 0x34 gives "12" and "34", which parse to 1234,
		// and 0x12 0x05 gives "12" and "05", so 1205.
		String firstPart = Integer.toString((buffer2[0] & 0x0f) + 10 * ((buffer2[0] >> 4) & 0x0f));
		String secondPart = String.format("%02d", (buffer2[1] & 0x0f) + 10 * ((buffer2[1] >> 4) & 0x0f));

		int out;
		try {
			out = Integer.parseInt(firstPart.concat(secondPart));
		} catch (NumberFormatException e) {
			throw new NumberFormatException(e.getMessage() + System.getProperty("line.separator") + "the bcd value ("
					+ firstPart.concat(secondPart) + ") from buffer is to big for a int value"
					+ System.getProperty("line.separator") + "Please check your values in PLC");
		}
		return out;
	}

	/**
	 * get a BCD 16 value from given position
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 */
	public int get_BCD16(int positionIndex) {
		if (positionIndex + 2 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[2];
		System.arraycopy(buffer, positionIndex, buffer2, 0, 2);
		String firstPart = Integer.toString((buffer2[0] & 0x0f) + 10 * ((buffer2[0] >> 4) & 0x0f));
		String secondPart = String.format("%02d", (buffer2[1] & 0x0f) + 10 * ((buffer2[1] >> 4) & 0x0f));
		int out;
		try {
			out = Integer.parseInt(firstPart.concat(secondPart));
		} catch (NumberFormatException e) {
			throw new NumberFormatException(e.getMessage() + System.getProperty("line.separator") + "the bcd value ("
					+ firstPart.concat(secondPart)
					+ ") from buffer is to big for a int value" + System.getProperty("line.separator")
					+ "Please check your values in PLC");
		}
		return out;
	}

	/**
	 * Reads one BCD byte at the cursor and advances by 1. For example, 0x45 gives 45. Nibbles
	 * above 9 can produce values over 127, which Byte.parseByte rejects.
	 */
	private byte readBcdByte() {
		position += 1;

		if (position > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[1];
		System.arraycopy(buffer, position - 1, buffer2, 0, 1);
		String Part1 = Integer.toString((buffer2[0] & 0x0f) + 10 * ((buffer2[0] >> 4) & 0x0f));
		byte out;
		try {
			out = Byte.parseByte(Part1);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(e.getMessage() + System.getProperty("line.separator") + "the bcd value ("
					+ Integer.parseInt(Part1) + ") from buffer is to big for a byte value"
					+ System.getProperty("line.separator") + "Please check your values in PLC");
		}
		return out;
	}

	/**
	 * Same decoding as readBcdByte but at a fixed offset. The cursor is not touched.
	 */
	private byte readBcdByteAt(int offset) {
		if (offset + 1 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		byte[] buffer2 = new byte[1];
		System.arraycopy(buffer, offset, buffer2, 0, 1);
		String Part1 = Integer.toString((buffer2[0] & 0x0f) + 10 * ((buffer2[0] >> 4) & 0x0f));
		byte out;
		try {
			out = Byte.parseByte(Part1);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(e.getMessage() + System.getProperty("line.separator") + "the bcd value ("
					+ Integer.parseInt(Part1) + ") from buffer is to big for a byte value"
					+ System.getProperty("line.separator") + "Please check your values in PLC");
		}
		return out;
	}

	/**
	 * Gets a date (PLC Type Date And TIME) from actual position the position will me moved by 8 Bytes
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()	 * 
	 */
	public Calendar get_DATE_AND_TIME() {
		// All eight bytes are checked up front, so a short buffer throws before the cursor moves.
		if (position + 8 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		// Layout is eight BCD bytes: year, month, day, hour, minute, second, then two bytes
		// holding the milliseconds.
		int year = readBcdByte();
		byte month = readBcdByte();
		byte day = readBcdByte();
		byte hour = readBcdByte();
		byte minute = readBcdByte();
		byte second = readBcdByte();
		// The seventh byte holds the first two millisecond digits. For example, 0x12 gives 120.
		int msec = readBcdByte() * 10;
		int ms2 = readBcdByte();
		byte ms1 = 0;
		// When ms2 has two digits, its tens digit is taken. For example, 34 gives 3, so msec
		// becomes 123. A one-digit ms2 adds 0.
		if (ms2 > 9) {
			String ms2a = String.valueOf(ms2);
			ms1 = Byte.parseByte(ms2a.substring(0, 1));
		}
		msec += ms1;
		// Two-digit years below 90 are taken as 20xx and the rest as 19xx. For example, 5 becomes
		// 2005 and 95 becomes 1995.
		if (year < 90) {
			year += 2000;
		} else {
			year += 1900;
		}
		// The calendar starts from the current time in the default zone and then has each field
		// overwritten.
		Calendar theCal = new GregorianCalendar();
		theCal.set(Calendar.YEAR, year);
		// Calendar months are zero-based, so BCD month 1 maps to January.
		theCal.set(Calendar.MONTH, month - 1);
		theCal.set(Calendar.DAY_OF_MONTH, day);
		theCal.set(Calendar.HOUR_OF_DAY, hour);
		theCal.set(Calendar.MINUTE, minute);
		theCal.set(Calendar.SECOND, second);
		theCal.set(Calendar.MILLISECOND, msec);
		return theCal;
	}

	/**
	 * Gets a date (PLC Type Date And TIME) from given position, the actual position is not changed
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()	 * 
	 */
	public Calendar get_DATE_AND_TIME(int position) {
		if (position + 8 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}
		int year = readBcdByteAt(position);
		byte month = readBcdByteAt(position + 1);
		byte day = readBcdByteAt(position + 2);
		byte hour = readBcdByteAt(position + 3);
		byte minute = readBcdByteAt(position + 4);
		byte second = readBcdByteAt(position + 5);
		int msec = readBcdByteAt(position + 6) * 10;
		int ms2 = readBcdByteAt(position + 7);
		// the upper digit of the last byte is the last millisecond digit
		int ms1 = ms2 / 10;
		msec += ms1;
		if (year < 90) {
			year += 2000;
		} else {
			year += 1900;
		}
		Calendar theCal = new GregorianCalendar();
		theCal.set(Calendar.YEAR, year);
		theCal.set(Calendar.MONTH, month - 1);
		theCal.set(Calendar.DAY_OF_MONTH, day);
		theCal.set(Calendar.HOUR_OF_DAY, hour);
		theCal.set(Calendar.MINUTE, minute);
		theCal.set(Calendar.SECOND, second);
		theCal.set(Calendar.MILLISECOND, msec);
		return theCal;
	}

	/**
	 * Function to decode a S5 Time Inclusive the time base to an Long Value in ms
	 * 
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable() 
	 * @return
	 */
	public long get_S5TIME() {
		if (position + 2 > buffer.length) {
			throw new IllegalArgumentException(
					"Not enough Data in Buffer at current Position!" + System.getProperty("line.separator")
							+ "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		}

		byte LB = readBcdByteAt(position + 1);
		byte HB = readBcdByteAt(position);
		// LB is already decimal 0..99, so the high byte's low digit is added as the hundreds.
		int wValue = LB + ((HB % 10) * 100);
		//
		// the upper digit of the high byte is the TimeBase (0 - 3)
		//
		byte TB = (byte) (HB / 10);

		long out = 0;
		switch (TB) {
		case 0:
			out = wValue * 10;
			break;
		case 1:
			out = wValue * 100;
			break;
		case 2:
			out = wValue * 1000;
			break;
		case 3:
			out = wValue * 10000;
			break;
		// A time base above 3 returns 0, and the cursor is not advanced.
		default:
			// Error
			return 0;
		}
		// The cursor moves only after a successful decode.
		position += 2;
		return out;
	}

	/**
	 * Same decoding as get_S5TIME() at a fixed offset, without moving the cursor.
	 */
	public long get_S5TIME(int offset) {
		if (offset + 2 > buffer.length) {
			throw new IllegalArgumentException("Not enough data in buffer at current position!");
		}
		byte lb = readBcdByteAt(offset + 1);
		byte hb = readBcdByteAt(offset);
		int wValue = lb + ((hb % 10) * 100);

		byte tb = (byte) (hb / 10);
		long out = 0;

		switch (tb) {
		case 0:
			out = wValue * 10;
			break;
		case 1:
			out = wValue * 100;
			break;
		case 2:
			out = wValue * 1000;
			break;
		case 3:
			out = wValue * 10000;
			break;
		default:
			return 0;
		}
		return out;
	}

	/**
	 * Gets a String from actual position and set the Position to the next unread Byte
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Use the default Charset
	 * @param length
	 * @return
	 */
	public String getString(int length) {
		// Java's platform default charset with no fallback. Throws if the read would pass the end
		// of the buffer.
		return readStringAtCursor(length, buffer, Charset.defaultCharset().name(), false);
	}

	/**
	 * Gets a String from given position but don't change the actual Position
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Use the default Charset
	 * @param positionIndex
	 * @param length
	 * @return
	 * 
	 */
	public String getString(int positionIndex, int length) {
		return readStringAt(positionIndex, length, buffer, Charset.defaultCharset().name(), false);
	}

	/**
	 * Gets a String from given position but don't change the actual Position
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Use the charsetName parameter as the charset
	 * @param positionIndex
	 * @param length
	 * @param charsetName
	 * @param useFallbackCharset  if true the default charset will be used 
	 * if charsetName will produce an exception
	 * @return
	 */
	public String getString(int positionIndex, int length, String charsetName, boolean useFallbackCharset) {
		return readStringAt(positionIndex, length, buffer, charsetName, useFallbackCharset);
	}

	/**
	 * Gets a String from actual position and set the Position to the next unread Byte
	 * Use the charsetName parameter as the charset
	 * @param length
	 * @param charsetName as java String
	 * @param useFallbackCharset  if true the default charset will be used 
	 * if charsetName will produce an exception
	 * @return
	 */

	public String getString(int length, String charsetName, boolean useFallbackCharset) {
		return readStringAtCursor(length, buffer, charsetName, useFallbackCharset);
	}

	/**
	 * Read a native S7 String from given position
	 * This is always a >= 2 Byte Value with Length Information inside ( Max Size, Act Size) 
	 * 
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Use the default Charset
	 * @param positionIndex
	 * @return
	 */
	public String getS7String(int positionIndex) {
		return decodeS7StringAt(positionIndex, buffer, Charset.defaultCharset().name(), false);
	}

	/**
	 * Read a native S7 String from actual position
	 * This is always a >= 2 Byte Value with Length Information inside ( Max Size, Act Size) 
	 * Note: please check available Bytes in buffer before try to read more
	 * Use function DataAvailable()
	 * Use the default Charset
	 * @return
	 */
	public String getS7String() {
		return readS7StringAtCursor(buffer, Charset.defaultCharset().name(), false);
	}

	/**
	 * @param positionIndex as java int
	 * @param charsetName as java String
	 * @param useFallbackCharset  if true the default charset will be used 
	 * if charsetName will produce an exception
	 * @return
	 */
	public String getS7String(int positionIndex, String charsetName, boolean useFallbackCharset) {
		return decodeS7StringAt(positionIndex, buffer, charsetName, useFallbackCharset);
	}

	/**
	 * @param charsetName as java String
	 * @param useFallbackCharset  if true the default charset will be used 
	 * if charsetName will produce an exception
	 * @return
	 */
	public String getS7String(String charsetName, boolean useFallbackCharset) {
		return readS7StringAtCursor(buffer, charsetName, useFallbackCharset);
	}

}
