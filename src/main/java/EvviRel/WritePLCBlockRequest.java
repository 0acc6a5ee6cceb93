package EvviRel;

public class WritePLCBlockRequest {

	/**
	 * Creates a request and sets the given block type and number in the buffer
	 * 
	 * @param buffer
	 * @param someType
	 * @param someNumber
	 */
	public WritePLCBlockRequest(byte[] buffer, eBlockType someType, int someNumber) {
		this.buffer = buffer;

		// blockInfo is built from the buffer before bytes 5 to 7 are overwritten.
		blockInfo = new MC7BlockInfo(this.buffer);

		blockNumber = someNumber;
		requestedBlockType = someType;
		// we must set block Type and Number in Buffer

		this.buffer[5] = eBlockType.toCode(this.requestedBlockType);
		// Only numbers 0..65535 fit these two bytes.
		this.buffer[6] = (byte) (blockNumber / 256);
		this.buffer[7] = (byte) (blockNumber % 256);
	}

	/**
	 * Creates a request with block type and number taken from the block header
	 * 
	 * @param buffer
	 */
	public WritePLCBlockRequest(byte[] buffer) {
		this.buffer = buffer;
		blockInfo = new MC7BlockInfo(this.buffer);
		blockNumber = blockInfo.getHeader().getBlockNumber();
		requestedBlockType = blockInfo.getHeader().getBlockType();
	}

	// Type of the Block
	private eBlockType requestedBlockType = eBlockType.undefiniend;
	// block Number if any
	private int blockNumber = -1;
	// bytes with User Data and PLC Commands
	private byte[] buffer;
	// block Info
	private MC7BlockInfo blockInfo = null;

	/**
	 * Gets the requested Block Type
	 */
	public eBlockType getRequestedBlockType() {
		return requestedBlockType;
	}

	/**
	 * Gets the requested Block Number
	 */
	public int getBlocknumber() {
		return blockNumber;
	}

	/**
	 * Gets the request buffer with Commands
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Gets the Block InfoObject
	 */
	public MC7BlockInfo getBlockInfo() {
		return blockInfo;
	}
}
