package EvviRel;

/**
 * One item of a ReadItemRequestCollection, found again in the results under its item key.
 */
public class ReadItemRequest implements Comparable<ReadItemRequest>
{
	private String itemKey;
	private eRegion region;
	private int db;
	private int startByte;
	private byte bit;
	private eDataType dataType;
	private int quantity;
	private Object tag;
	// set by ReadItemRequestCollection.buildRequests
	long sortKey;
	int readRequestIndex;

	final String getItemKey()
	{
		return itemKey;
	}
	public void setItemKey(String key)
	{
		itemKey=key;
	}
	final eRegion getRegion()
	{
		return region;
	}
	public void setRegion(eRegion R)
	{
		region=R;
	}
	final int getDB()
	{
		return db;
	}
	public void setDB(int DB)
	{
		// Accepts 0 to 9999 inclusive. Any other number throws and leaves the earlier DB
		// unchanged.
		if (DB>=0 && DB<=9999)
		{
			db=DB;
		}
		else
		{
			throw new IllegalArgumentException("Value not between 0 and 9999");
		}
	}
	final int getStartByte()
	{
		return startByte;
	}
	public void setStartByte(int startB)
	{
		startByte=startB;
	}
	final byte getBit()
	{
		return bit;
	}
	public void setBit(byte bitNumber) throws IllegalArgumentException
	{
		// A bit within one byte, 0 to 7. Out of range throws and keeps the earlier bit.
		if (bitNumber>=0 && bitNumber<=7)
		{
			bit=bitNumber;
		}
		else
		{
			throw new IllegalArgumentException("Bit out of range! Value not between 0 and 7!");
		}
	}
	final eDataType getDataType()
	{
		return dataType;
	}
	public void setDataType(eDataType t)
	{
		dataType=t;
	}
	final int getQuantity()
	{
		return quantity;
	}
	public void setQuantity(int q)
	{
		quantity=q;
	}
	final Object getTag()
	{
		return tag;
	}
	public void setTag(Object t)
	{
		tag=t;
	}
	@Override
	public int compareTo(ReadItemRequest other)
	{
		// Orders by sortKey alone, so the order means something only after buildRequests has set
		// it. Items with equal keys compare as equal.
		return Long.compare(sortKey, other.sortKey);
	}
}
