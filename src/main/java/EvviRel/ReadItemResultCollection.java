/*
 * Builds and stores read results keyed by item key, each created from a read request with its byte
 * length precomputed from the data type and quantity. Lookup by key reports through a one-element
 * flag array whether the key was present.
 */
package EvviRel;

import java.util.HashMap;
import java.util.Map;

public class ReadItemResultCollection extends OperationResult
{
	private boolean optimize=false;
	private Map<String,ReadItemResult> results=new HashMap<>();

	/**
	 * A later request with the same item key replaces the earlier result.
	 */
	final void addItem(final ReadItemRequest req)
	{
		ReadItemResult item=new ReadItemResult();
		item.setDb(req.getDB());
		item.setTag(req.getTag());
		item.setIsBit((req.getDataType()==eDataType.BIT));
		if (item.IsBit()==true)
		{
			// Bit length is rounded up to whole bytes, e.g. a sum of 10 gives 10/8 = 1 with
			// remainder 2, so 2.
			int divresult=((req.getQuantity()+req.getBit())/8);
			int mod=((req.getQuantity()+req.getBit())%8);
			int res=0;
			if (mod>0)
			{
				res=1;
			}
			else
			{
				res=0;
			}
			item.setLen(divresult+res);
		}
		else
		{
			// Non-bit length is type size times quantity, e.g. 3 DINT values give 4*3 = 12 bytes.
			int size=getTypeSize(req.getDataType());
			item.setLen(size*req.getQuantity());
		}
		item.setBit(req.getBit());
		item.setStartByte(req.getStartByte());
		item.setRegion(req.getRegion());
		item.setItemKey(req.getItemKey());
		item.setQuantity(req.getQuantity());
		item.setDataType(req.getDataType());
		item.setIndex(req.readRequestIndex);
		results.put(item.Itemkey(), item);
	}
	/**
	 * Types not listed, such as the string types, count as 1 byte each; a null type throws inside
	 * the switch and is caught, giving 0.
	 */
	private static int getTypeSize(final eDataType dataType)
	{
		int size=0;
		try
		{
			switch (dataType)
			{
				case BYTE:
					size=1;
					break;
				case BIT:
					size=1;
					break;
				case BCD:
					size=2;
					break;
				case INT:
					size=2;
					break;
				case DINT:
					size=4;
					break;
				case WORD:
					size=2;
					break;
				case DWORD:
					size=4;
					break;
				case REAL:
					size=4;
					break;
				case RAWDATA:
					size=1;
					break;
				case UNICODECHAR:
					size=2;
					break;
				case DATETIME:
					size=8;
					break;
				case S5TIME:
					size=2;
					break;
				default:
					size=1;
					break;
			}
		}
		catch (Exception e)
		{
			size=0;
		}
		return size;
	
	}
	final Map<String,ReadItemResult>  getResults()
	{
		return results;
	}
	/**
	 * res must hold at least one element. res[0] tells whether the key was found, since a missing
	 * key still returns a new, empty result rather than null.
	 */
	public ReadItemResult getReadItemResult(final String itemKey,final Boolean[] res)
	{
		ReadItemResult retVal=new ReadItemResult();
		boolean found=results.containsKey(itemKey);
		if (found==true)
		{
			 retVal=results.get(itemKey);
			 res[0]=true;
		}
		else
		{
			res[0]=false;
		}
		return retVal;
	}
	
	/**
	 * Order follows the hash map's iteration, not the order items were added.
	 */
	public ReadItemResult[] getReadItemResult()
	{
		return results.values().toArray(new ReadItemResult[results.values().size()]);
	}
	public boolean getIsOptimize()
	{
		return optimize;
	}
	final void setIsOptimize(boolean b)
	{
		optimize=b;
	}
	
}
