package EvviRel;

/**
 * Result of a write request. It keeps the target address and the caller's tag so the result can be
 * matched to its request.
 */
public class WriteResult extends OperationResult {

	/**
	 * Region the first Selection is to write
	 */
	private eRegion region;

	/**
	 * if the written row is an DB then this declares the DBNumber
	 */
	private int db;

	/**
	 * the first byte position of the written data
	 */
	private int startByte;

	/**
	 * if the first writing operation is an bit this declares the bit number
	 */
	private byte bit;

	/**
	 * this is a tag where the user can identify what he have done on request level because 
	 * the order of the responses will be not the same as requests
	 */
	private Object tag;

	/**
	 * Gets the region from response
	 */
	public eRegion Region() {
		return region;
	}

	final void setRegion(eRegion value) {
		this.region = value;
	}

	/**
	 * Gets the DB from response
	 */
	public int DB() {
		return db;
	}

	final void setDB(int value) {
		this.db = value;
	}

	/**
	 * Gets the StartByte from response
	 */
	public int StartByte() {
		return startByte;
	}

	final void setStartByte(int value) {
		this.startByte = value;
	}

	/**
	 * Gets the Bit from response
	 */
	public byte Bit() {
		return bit;
	}

	final void setBit(byte value) {
		this.bit = value;
	}

	/**
	 * Tag
	 */
	public Object Tag() {
		return tag;
	}

	final void setTag(Object value) {
		this.tag = value;
	}

	/**
	 * IsBit : Will ever - false-
	 */
	public boolean IsBit() {
		return false;
	}
}
