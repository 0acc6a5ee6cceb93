/*
 * Wraps one entry's raw bytes, allocated zero-filled at the given size, which setBuffer may
 * replace.
 */
package EvviRel;

public class SystemStatusListItemEntry {
	private byte[] buffer;

	SystemStatusListItemEntry(int size) {
		buffer = new byte[size];
	}

	public byte[] getBuffer() {
		return buffer;
	}

	final void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
}
