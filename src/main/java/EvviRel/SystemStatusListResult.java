/*
 * Holds a raw byte buffer, an ordered list of entries and an item index that starts at zero;
 * getRawBytes and getRawDataBuffer both return the same array.
 */
package EvviRel;

import java.util.ArrayList;

public class SystemStatusListResult extends OperationResult {

	private byte[] rawDataBuffer;
	/**
	 * Created empty, so getSZLItemEntrys never returns null; entries keep the order of
	 * addItemEntry calls.
	 */
	private ArrayList<SystemStatusListItemEntry> szlItemEntrys = new ArrayList<SystemStatusListItemEntry>();
	private int itemIndex = 0;

	public ArrayList<SystemStatusListItemEntry> getSZLItemEntrys() {
		return szlItemEntrys;
	}

	final void addItemEntry(SystemStatusListItemEntry entry) {
		szlItemEntrys.add(entry);
	}

	final byte[] getRawBytes() {
		return rawDataBuffer;
	}

	final int getItemIndex() {
		return itemIndex;
	}

	final void setItemIndex(int value) {
		itemIndex = value;
	}

	public byte[] getRawDataBuffer() {
		return rawDataBuffer;
	}

	final void setRawDataBuffer(byte[] value) {
		rawDataBuffer = value;
	}
}
