/*
 * Holds the outcome of one item read and turns its raw bytes into Java values. The package fills
 * the fields through the setters. Bit items store a boolean buffer and all other items a byte
 * buffer. getValue walks that buffer from offset 0, decoding quantity values of the item's data
 * type and advancing by each type's byte size. BCD, date-time and S5 time values are built from
 * readBcdByte. The two string types use decodeString and decodeS7String, both of which fall back
 * to the platform default charset when the given charset name is rejected.
 */
package EvviRel;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReadItemResult extends OperationResult
{
	private eRegion region;
	private int db;
	private int startByte;
	/**
	 * Byte length reserved for the item: bytes rounded up from bit count for bit items, type size
	 * times quantity otherwise.
	 */
	private int len;
	private byte bit;
	private byte buffer[];
	private boolean bufferBool[];
	private Object tag;
	private boolean isBit;
	private String itemKey;
	private eDataType dataType;
	/**
	 * Number of values getValue decodes; for the plain string type it is the string's byte length
	 * instead.
	 */
	private int quantity;
	/**
	 * Position of the originating request, copied from its readRequestIndex.
	 */
	private int index;


	
	/**
	 * Decodes one packed BCD byte into its two-digit value, e.g. 0x47 gives high 4 and low 7, so
	 * 47; the bounds check throws before any copy when pos is past the end.
	 */
	private byte readBcdByte(final int pos) 
	{
	    if (pos+1 > buffer.length)
	    {
	        throw new IllegalArgumentException("Not enough data in buffer at current position!");
	    }
	    byte[] b1=new byte[1];
	    
	    System.arraycopy(buffer, pos, b1, 0, 1);
	    
	    int high=b1[0] >> 4 & 0x0F;
	    int low=b1[0] & 0x0F;
	    String str=Integer.toString(low+(10*high));
	    return Byte.parseByte(str);
	}
	/**
	 * Copies exactly maxSize bytes from start and decodes them with the named charset. A name that
	 * is malformed or unsupported (both IllegalArgumentException cases of Charset.forName) decodes
	 * with the default charset instead. Throws when the range runs past the buffer.
	 */
	private static String decodeString(int start, int maxSize, final byte buffer[], String charset, boolean invariant)
	{
	    // buffer contains a stringbuffer
	    if (start + maxSize > buffer.length)
	    {
	        throw new IllegalArgumentException("Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator") + "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
	    }
	    String retString="";
	    
	    byte[] retArray=new byte[maxSize];
	    System.arraycopy(buffer, start, retArray, 0, maxSize);
	    
	    try
	    {
	        Charset cs=Charset.forName(charset);
	        retString=new String(retArray,cs);
	    }
	    catch (IllegalCharsetNameException x)
	    {
	    	retString=new String(retArray,Charset.defaultCharset());
	    }
	    catch (IllegalArgumentException x)
	    {
	    	retString=new String(retArray,Charset.defaultCharset());
	    }

	    return retString;
	}
	/**
	 * Reads a string with a two-byte header, the first byte being the declared maximum and the
	 * second the actual length, and uses the smaller of the two. If that still runs past the
	 * buffer it is cut, e.g. a 10-byte buffer at start 0 with header 20 and 15 gives 15, then 15+2
	 * > 10 cuts it to 8.
	 */
	private static String decodeS7String(int start, final byte buffer[], String charset, boolean invariant)
	{
	    // buffer contains a stringbuffer
	    if ((buffer.length - start) < 2)
	    {
	        throw new IllegalArgumentException("Not enough Data in Buffer at spec. Position!" + System.getProperty("line.separator") + "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
	    }
	    int maxSize=buffer[start] & 0xFF; // this is max size of string
	    int len=buffer[start+1] & 0xFF; // this is actual size of string
	    
	    int actlen=0;
	    if (maxSize>len)
	    {
	    	actlen=len;
	    }
	    else
	    {
	    	actlen=maxSize;
	    }
	    
	    if ((start+actlen+2)>buffer.length)
	    {
	    	// string too long, cut it to the available data
	    	actlen=buffer.length-start-2;
	    }
	    
	    byte[] retArray=new byte[actlen];
	    System.arraycopy(buffer, start+2, retArray, 0, actlen);
	    
	    String retString="";
	    
	    try
	    {
	        Charset cs=Charset.forName(charset);
	        retString=new String(retArray,cs);
	    }
	    catch (IllegalCharsetNameException x)
	    {
	    	retString=new String(retArray,Charset.defaultCharset());
	    }
	    catch (IllegalArgumentException x)
	    {
	    	retString=new String(retArray,Charset.defaultCharset());
	    }

	    return retString;
	}
	public eRegion Region()
	{
		return region;
	}
	final void setRegion(eRegion R)
	{
		region=R;
	}
	public int DB()
	{
		return db;
	}
	final void setDb(int DB)
	{
		db=DB;
	}
	public int StartByte()
	{
		return startByte;
	}
	final void setStartByte(int startB)
	{
		startByte=startB;
	}
	public int Len()
	{
		return len;
	}
	final void setLen(int length)
	{
		len=length;
	}
	public byte Bit()
	{
		return bit;
	}
	final void setBit(byte bitNumber)
	{
		bit=bitNumber;
	}
	public byte[] Buffer()
	{
		return buffer;
	}
	public boolean[] Bufferbool()
	{
		return bufferBool;
	}
	final void setBufferBool(boolean[] b)
	{
		bufferBool=b;
	}
	final void setBuffer(byte[] b)
	{
		buffer=b;
	}
	public Object Tag()
	{
		return tag;
	}
	final void setTag(Object t)
	{
		tag=t;
	}
	public boolean IsBit()
	{
		return isBit;
	}
	final void setIsBit(boolean b)
	{
		isBit=b;
	}
	public String Itemkey()
	{
		return itemKey;
	}
	final void setItemKey(String i)
	{
		itemKey=i;
	}
	public eDataType DataType()
	{
		return dataType;
	}
	final void setDataType(eDataType d)
	{
		dataType=d;
	}
	public int Quantity()
	{
		return quantity;
	}
	final void setQuantity(int q)
	{
		quantity=q;
	}
	final int getIndex()
	{
		return index;
	}
	final void setIndex(int i)
	{
		index=i;
	}
	/**
	 * Counts entries of whichever buffer matches the item kind, so bit items report booleans and
	 * others bytes; a missing buffer counts as 0.
	 */
	public int BufferLen()
	{
		if (isBit==true)
		{
			if (bufferBool==null)
			{
				return 0;
			}
			else
			{
				return bufferBool.length;
			}
		}
		else
		{
			if (buffer==null)
			{
				return 0;
			}
			else
			{
				return buffer.length;
			}
		}
	}
	/**
	 * Decodes with the platform default charset; check is passed as true.
	 */
	public Object getValue()
	{
		return getValue(Charset.defaultCharset(),true);
	}
	/**
	 * Returns null when HasWorked() is false; otherwise an array of quantity decoded values, empty
	 * for a quantity of 0. Throws IllegalArgumentException when a value would read past the
	 * buffer.
	 */
	public Object getValue(Charset cs,boolean check) throws IllegalArgumentException
   {
       int size=0;
       Object[] retVal=null;
       // Local offset into the buffer, starting at 0 and hiding the startByte field, which holds
       // the address the data was read from.
       int startByte=0;
       if (this.HasWorked()==true)
       {
           retVal=new Object[quantity];
           for (int i=0; i<quantity; i++)
           {
               switch (dataType)
               {
                   case BIT:
                       // Bit items read from the boolean buffer, one entry per value.
                       retVal[i]=bufferBool[startByte];
                       size=1;
                       break;
                   case BCD:
                       
                       if (startByte+2>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at current position!");
                       }
                       byte[] b1=new byte[1];
                       byte[] b2=new byte[1];
                       System.arraycopy(buffer, startByte, b1, 0, 1);
                       System.arraycopy(buffer, startByte+1, b2, 0, 1);
                       
                       // Each byte is decoded as two BCD digits and the two results are joined as
                       // text, e.g. 0x12 0x34 gives "12"+"34" = 1234 and 0x12 0x05 gives 1205.
                       int high=b1[0] >> 4 & 0x0F;
                       int low=b1[0] & 0x0F;
                       String str1=Integer.toString(low+(10*high));
                       
                       high=b2[0] >> 4 & 0x0F;
                       low=b2[0] & 0x0F;
                       String str2=String.format("%02d", low+(10*high));
                       
                       str1=str1.concat(str2);
                       retVal[i]=Integer.parseInt(str1);
                       size=2;
                       break;
                   case BYTE:
                       if (startByte+1>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at spec. position!");
                       }
                       retVal[i]=buffer[startByte];
                       size=1;
                       break;
                   case INT:
                	   if (startByte+2>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at spec. position!");
                       }
                	   // Each numeric case copies its bytes into a fresh array so the parser reads
                	   // from offset 0.
                	   byte[] intBytes=new byte[2];
                	   System.arraycopy(buffer, startByte, intBytes, 0, 2);
                       retVal[i]=ResponseParser.readInt16(intBytes,0);
                       size=2;
                       break;
                   case DINT:
                	   if (startByte+4>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at spec. position!");
                       }
                	   byte[] dintBytes=new byte[4];
                	   System.arraycopy(buffer, startByte, dintBytes, 0, 4);
                       retVal[i]=ResponseParser.readInt32(dintBytes,0);
                       size=4;
                       break;
                   case WORD:
                       if (startByte+2>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at spec. position!");
                       }
                       byte[] wordBytes=new byte[2];
                	   System.arraycopy(buffer, startByte, wordBytes, 0, 2);
                	   retVal[i]=ByteUtils.readUnsignedWord(wordBytes, 0);
                       size=2;
                       break;
                   case DWORD:
                       if (startByte+4>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at spec. position!");
                       }
                       byte[] dwordBytes=new byte[4];
                	   System.arraycopy(buffer, startByte, dwordBytes, 0, 4);
                	   retVal[i]=ResponseParser.readUnsignedInt32(dwordBytes, 0);
                       size=4;
                       break;
                   case REAL:
                       if (startByte+4>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at current position!");
                       }
                       byte[] realBytes=new byte[4];
                       System.arraycopy(buffer, startByte, realBytes, 0, 4);
                       retVal[i]=ResponseParser.readFloat(realBytes, 0);
                       size=4;
                       break;
                   case RAWDATA:
                       retVal[i]=buffer[startByte];
                       size=1;
                       break;
                   case UNICODECHAR:
                       if (startByte+2>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at current position!");
                       }
                       byte[] charBytes=new byte[2];
                       System.arraycopy(buffer, startByte, charBytes, 0, 2);
                       // The unsigned 16-bit word is cast to a char, giving one UTF-16 code unit.
                       retVal[i]=(char) ByteUtils.readUnsignedWord(charBytes, 0);
                       size=2;
                       break;
                   case DATETIME:
                       if (startByte+8>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at current position!");
                       }
                       // Year is kept as an int so adding the century below cannot overflow a
                       // byte.
                       int year=readBcdByte(startByte);
                       byte month=readBcdByte(startByte+1);
                       byte day=readBcdByte(startByte+2);
                       byte hour=readBcdByte(startByte+3);
                       byte minute=readBcdByte(startByte+4);
                       byte second=readBcdByte(startByte+5);
                       // Bytes 6 and 7 combine into milliseconds, e.g. 0x12 then 0x34 give 12*10 +
                       // 34/10 = 123.
                       byte firstMillis=readBcdByte(startByte+6);
                       byte lastMillisAndWeekday=readBcdByte(startByte+7);
                       // Byte 6 holds the first two millisecond digits, the high digit of byte 7
                       // the third; its low digit is the weekday.
                       int milli=firstMillis*10+lastMillisAndWeekday/10;
                       // Two-digit years below 90 fall in the 2000s and the rest in the 1900s,
                       // e.g. 0x05 gives 2005 and 0x95 gives 1995.
                       if (year<90)
                       {
                           year+=2000;
                       }
                       else
                       {
                           year+=1900;
                       }
                       // The calendar starts from the current time in the default time zone, and
                       // every date and time field is overwritten below, so only the zone carries
                       // over.
                       Calendar c = new GregorianCalendar();
                       c.set(Calendar.YEAR, year);
                       // Calendar months are zero-based
                       c.set(Calendar.MONTH, month-1);
                       c.set(Calendar.DAY_OF_MONTH,day);
                       c.set(Calendar.HOUR_OF_DAY,hour);
                       c.set(Calendar.MINUTE,minute);
                       c.set(Calendar.SECOND,second);
                       c.set(Calendar.MILLISECOND,milli);
                       retVal[i]=c;
                       size=8;
                       break;
                   case S5TIME:
                       if (startByte+2>buffer.length)
                       {
                           throw new IllegalArgumentException("Not enough data in buffer at current position!");
                       }
                       // The low byte gives two digits and the high byte's low digit the hundreds,
                       // while its tens digit picks the multiplier. E.g. 0x21 0x50: hi 21, lo 50,
                       // so 50 + 1*100 = 150, and tens digit 2 gives 150 * 1000 = 150000. A tens
                       // digit above 3 gives 0.
                       byte lo=readBcdByte(startByte+1);
                       byte hi=readBcdByte(startByte);
                       long ms=(lo+((hi % 10)*100));
                       long mult=0;
                       switch (hi/10)
                       {
                           case 0:
                               mult=10;
                               break;
                           case 1:
                               mult=100;
                               break;
                           case 2:
                               mult=1000;
                               break;
                           case 3:
                               mult=10000;
                               break;
                           default:
                               mult=0;
                               break;
                       }

                       retVal[i]=ms*mult;
                       size=2;
                       break;
                   case STRING:
                       // The decoded length is the item quantity, and cs is passed by name, so a
                       // charset Charset.forName rejects falls back to the default.
                       retVal[i]=decodeString(startByte,quantity,buffer,cs.name(),true);
                       size=quantity;
                       // a string takes the whole quantity, so the loop ends here
                       i=quantity;
                       break;
                   case S7STRING:
                       // The S7 string takes its length from its own header; quantity only sets
                       // the step size.
                       retVal[i]=decodeS7String(startByte,buffer,cs.name(),true);
                       size=quantity;
                       // a string takes the whole quantity, so the loop ends here
                       i=quantity;
                       break;
               }
               startByte+=size;
           }
       }
       else
       {
    	   return null;
       }
       return retVal;
   }
}
