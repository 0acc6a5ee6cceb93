/*
 * Describes one read target: region, block number, start byte, length, bit and a caller tag. Only
 * the block number and bit are range-checked when set; the getters are visible only inside the
 * package.
 */
package EvviRel;

public class ReadRequest
{
	private eRegion region;
	private int db;
	private int startByte;
	private int len;
	private byte bit;
	private Object tag;
	private boolean isBit;
	
	final eRegion getRegion()
	{
		return region;
	}
	public void setRegion(eRegion R)
	{
		region=R;
	}
	final int getDb()
	{
		return db;
	}
	/**
	 * Accepts 0 to 9999 inclusive and throws otherwise, keeping the old value.
	 */
	public void setDB(int DB)
	{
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
	final int getLen()
	{
		return len;
	}
	public void setLen(int length)
	{
		len=length;
	}
	final Byte getBit()
	{
		return bit;
	}
	/**
	 * Bit index within a byte, 0 to 7; anything else throws and keeps the previous bit.
	 */
	public void setBit(byte bitNumber) throws IllegalArgumentException
	{
		if (bitNumber>=0 && bitNumber<=7)
		{
			bit=bitNumber;
		}
		else
		{
			throw new IllegalArgumentException("Bit out of range! Value not between 0 and 7!");
		}
	}
	final Object getTag()
	{
		return tag;
	}
	public void setTag(Object t)
	{
		tag=t;
	}
	final boolean isBit()
	{
		return isBit;
	}
	public void setIsBit(boolean b)
	{
		isBit=b;
	}
	
}
