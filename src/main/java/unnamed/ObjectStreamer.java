/*
 * Encodes objects into a compact tagged byte format and decodes them back. Each entry starts with
 * a control byte. With the top bit clear, it begins a one-, two- or four-byte integer. Otherwise
 * it is a type tag from 128 to 137 followed by a payload, and vectors and arrays recurse through
 * writeObject and readObject. serialize and deserialize swap in temporary byte-array streams and
 * restore the current ones afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ObjectStreamer 
{
	private DataOutputStream outputStream = null;
	private DataInputStream inputStream = null;
	
	/**
	 * Set when setOutputStream(null) creates an in-memory target; toByteArray reads from it.
	 */
	private ByteArrayOutputStream byteOutputStream= null;	

	public ObjectStreamer()
	{
	}
	
	/**
	 * A null argument means write into a new in-memory buffer. The previous stream is closed
	 * first, even one a caller supplied.
	 */
	public final void setOutputStream(DataOutputStream outputStream)
	{
		closeOutputStream();
		if(outputStream==null)
		{
			byteOutputStream = new ByteArrayOutputStream();
			this.outputStream = new DataOutputStream(byteOutputStream);
		}
		else
			this.outputStream = outputStream;
	}
	
	public final void setInputStream(DataInputStream inputStream)
	{
		closeInputStream();
		this.inputStream = inputStream;
	}
	
	public final void setInputBytes(byte[] bytes)
	{
		setInputStream(new DataInputStream(new ByteArrayInputStream(bytes)));
	}
	
	private void closeInputStream()
	{
		if(inputStream!=null)
		{	
			try{inputStream.close();}
			catch(Exception ex){} // Ignore already closed
			inputStream = null;
		}
	}
	
	private void closeOutputStream()
	{
		if(outputStream!=null)
		{	
			try{outputStream.close();}
			catch(Exception ex){} // Ignore already closed
			outputStream = null;
		}	
	}
	
	/**
	 * Null until setOutputStream(null) has created an in-memory buffer.
	 */
	public final byte[] toByteArray()
	{
		if(byteOutputStream != null)
			return byteOutputStream.toByteArray();
		else
			return null;
	}	
	
	public final byte[] serialize(Object value) throws IOException
	{
		DataOutputStream outStream = this.outputStream;
		ByteArrayOutputStream byteOutputStream = this.byteOutputStream;
		
		try
		{
			// Cleared before setOutputStream so that its closeOutputStream leaves the saved stream
			// open; the finally block restores both saved fields.
			this.outputStream = null;
			this.setOutputStream((DataOutputStream)null); // Create
			writeObject(value);
			this.outputStream.flush();
			return this.byteOutputStream.toByteArray();
		}
		finally
		{
			this.outputStream = outStream;
			this.byteOutputStream = byteOutputStream;
		}
	}
	
	public final Object deserialize(byte[] bytes) throws Exception
	{
		DataInputStream inStream = this.inputStream;
		try
		{
			// Cleared for the same reason as in serialize, so setInputStream does not close the
			// saved stream.
			this.inputStream = null;
			this.setInputBytes(bytes);
			return readObject();	
		}
		finally
		{
			this.inputStream = inStream;			
		}
	}
	
	public final Object readObject() throws Exception
	{
		Object obj=null;
		int control = inputStream.readUnsignedByte();
		
		// Is value small int?
		if((control & 0x80) == 0)  // Most significant bit of byte not set?
			obj = readSmallInteger(control);
		else
			obj = readObjectOfType(control);
			
		// DEBUG:
		new StringBuffer().append("R:").append(obj).toString();

		return obj;
	}
	
	private Object readObjectOfType(int control) throws Exception
	{
		Object obj = null;
		
		// Read based up control byte
		switch (control)
		{
			case 128: // Null
				obj=null;
				break;
		
			case 129: // Byte array
				// The length is a two-byte unsigned value, matching the 65535 limit in
				// writeObject.
				int byteArrayLen = inputStream.readUnsignedShort();
				byte[] bytes = new byte[byteArrayLen];
				inputStream.readFully(bytes);
				obj=bytes;
				break;
			
			case 130: // Vector
				// The element count is a single unsigned byte, which is why writeObject refuses
				// vectors of more than 255 elements.
				int size = inputStream.readUnsignedByte();
				Vector vector = new Vector(size);
				for(int n=0;n<size;n++)
					vector.addElement(readObject());
				obj=vector;
				break;
				
			case 131: // Exception
				// The entry holds an error code and a detail object. Throwing here also fails the
				// read of any enclosing vector or array.
				int serviceErrorCode=readInt();
				Object detail=readObject();
				throw new ServiceException(serviceErrorCode, detail);
			
			case 132: // String
				obj = inputStream.readUTF();
				break;
	
			case 133: // Full long
				obj = new Long(inputStream.readLong());
				break;
				
			case 135: // Int array
				obj = readIntArray();
				break;			

			case 136: // Scrambled stream
				StreamScrambler scrambler=new StreamScrambler(this);
				obj = scrambler;
				break;
			
			case 137: // Object array
				// Unlike vectors, the length is a variable-size integer checked by readLength.
				int arrayLen = readLength();
				Vector elements = new Vector();
				for(int n=0;n<arrayLen;n++)
					elements.addElement(readObject());
				Object[] objs = new Object[arrayLen];
				elements.copyInto(objs);
				obj=objs;
				break;
			
			default:
				// Abort if unsupported type found
				throw new IOException("Streamer unsupported object type: "+control);
		};
		
		return obj;
	}

	/**
	 * Undoes writeLong's offsets. Control 0-63 holds value+32 directly, so 37 gives 5. Control
	 * 64-95 keeps 5 high bits, adds one more byte and subtracts 4096: the bytes 0x50, 0x64 give
	 * (16<<8)+100-4096=100. Control 96 and up keeps 5 high bits plus three bytes, less 268435456.
	 */
	private Integer readSmallInteger(int control) throws IOException
	{
		Integer value;
		if((control & 0x40) == 0) // One byte
		{
			value = new Integer(control-32);
		}
		else if((control & 0x60) == 64) // 64-95: two bytes
		{
			int a = (control&0x1F)<<8;
			int intValue=a + inputStream.readUnsignedByte();
			value = new Integer(intValue-4096);
		}
		else // 96+: four bytes
		{
			int a = (control&0x1F)<<24;
			int b = a + (inputStream.readUnsignedByte()<<16);
			int c = b + (inputStream.readUnsignedByte()<<8);
			int d = c + (inputStream.readUnsignedByte());
			value = new Integer(d-268435456);
		}
		return value;
	}
	
	private int[] readIntArray() throws Exception 
	{
		int len = readLength();
		Vector values = new Vector();
		for(int n=0;n<len;n++)
			values.addElement(new Integer(readInt()));
		int[] array = new int[len];
		for(int n=0;n<len;n++)
			array[n] = ((Integer)values.elementAt(n)).intValue();
		return array;
	}
	
	private int readLength() throws Exception
	{
		long len = readLong();
		if(len<0 || len>Integer.MAX_VALUE)
			throw new IOException("Stream corrupt");
		return (int)len;
	}
	
	/**
	 * Narrows by cast, so a decoded long outside int range keeps only its low 32 bits.
	 */
	public final int readInt() throws Exception
	{
		return (int)readLong();
	}	
	
	/**
	 * Accepts only integer entries, small or full eight-byte. Anything else, including null, is
	 * reported as a corrupt stream.
	 */
	public final long readLong() throws Exception
	{
		Object obj=readObject();
		if(obj instanceof Integer)
			return ((Integer)obj).intValue();
		else if(obj instanceof Long)
			return ((Long)obj).longValue();
		else
			throw new IOException("Stream corrupt");
	}
	
	private void writeException(Throwable throwable) throws IOException
	{
		writeByte(131);
		ServiceException exception=ServiceException.wrap(3003,throwable);
		// A null detail is replaced so that a string entry always follows the error code.
		writeLong(exception.errorCode);
		Object detail=exception.detail;
		if(detail==null)
			detail="";
		writeObject(detail);
	}
	
	public final void writeObject(Object value) throws IOException
	{
		if(value==null)
			writeByte(128);
		else if(value instanceof Byte)
			writeLong(((Byte)value).byteValue());
		else if(value instanceof Short)
			writeLong(((Short)value).shortValue());
		else if(value instanceof Integer)
		{
			// Byte, Short and Integer share this integer encoding. They read back as Integer, or
			// as Long when beyond the four-byte range.
			writeLong(((Integer)value).longValue());
		}
		else if(value instanceof Long)
			writeLong(((Long)value).longValue());
		else if(value instanceof SkippedObject) // Not streamed
			return;
		else if(value instanceof byte[])
		{
			byte[] array=(byte[])value;
			int len = array.length;
			
			if(len>65535)
				throw new IOException("Object too large to stream");
			writeByte(129);
			writeShort(len);
			writeBytes((byte[])value);
		}
		else if(value instanceof int[])
		{
			writeIntArray((int[])value);
		}
		else if(value instanceof Object[])
		{
			Object[] array=(Object[])value;
			writeByte(137);
			int len = array.length;
			// The length uses the variable integer encoding. A failing element is written in place
			// as an exception entry, or as its error text if even that fails, so the reader still
			// finds one entry per element.
			writeLong(len);
			for(int n=0;n<len;n++)
				try {writeObject(array[n]);} catch(Exception ex){try{writeException(ex);} catch(Exception ex2){writeString(ex2.toString());}}
		}
		else if(value instanceof Vector)
		{
			Vector vector = (Vector)value;
			int size=vector.size(); 
			// Checked before anything is written, since the count must fit the single byte the
			// reader expects.
			if(size>255)
				throw new IOException("Too many objects to stream");
			writeByte(130);
			writeByte(size);
			for(int n=0;n<size;n++)
			{
				try {writeObject(vector.elementAt(n));} catch(Exception ex){try{writeException(ex);} catch(Exception ex2){writeString(ex2.toString());}}
			}
		}
		else if(value instanceof StreamScrambler)
		{
			writeByte(136);
			StreamScrambler scrambler = (StreamScrambler)value;
			scrambler.writeTo(this);
		}
		else // Assume string
		{
			// Any other type is written as its toString text and reads back as a String.
			writeString(value.toString());
			
			if(!(value instanceof String))
				System.out.println("ObjectStreamer using String for class "+value.getClass().getName());
		}
	}
	
	public final void writeLong(long value) throws IOException
	{
		// Each band adds an offset to make the value non-negative and puts its high bits in the
		// control byte. For 5000: 5000+268435456 is 0x10001388, so the bytes are 16+96=112, 0x00,
		// 0x13, 0x88. Values outside the four-byte band get tag 133 and eight raw bytes.
		if(value>=-32 && value<32) // [-32,31] in one byte
		{
			value+=32;
			writeByte((int)value);
		}
		else if(value>=-4096 && value<4096) // [-4096,4095] in two bytes
		{	
			value+=4096;
			// After the offset, value>>8 is 0-31, so the control byte stays in 64-95 and never
			// sets the top bit.
			writeByte((byte)((value>>8)+64)); // 64-95
			writeByte((byte)(value&0xFF));
		}
		else if(value>=-268435456 && value<268435456) // [-268435456,268435455] in four bytes
		{
			value+=268435456;
			writeByte((byte)((value>>24)+96)); // 96-111
			writeByte((byte)((value>>16)&0xFF));
			writeByte((byte)((value>>8)&0xFF));
			writeByte((byte)(value&0xFF));
		}
		else // 8 bytes
		{
			writeByte(133);
			writeFullLong(value);
		}
	}
		
	private void writeString(String value) throws IOException
	{
		writeByte(132);
		writeUTF(value);
	}

	private void writeIntArray(int[] array) throws IOException
	{
		writeByte(135);
		writeLong(array.length);
		for(int n=0;n<array.length;n++)
			writeLong(array[n]);
	}
	
	
	private void writeByte(int value) throws IOException
	{
		String dbg=" B:"+Integer.toHexString(value);
		outputStream.writeByte(value);
	}

	private void writeShort(int value) throws IOException 
	{
		String dbg=" SH:"+Integer.toHexString(value);
		outputStream.writeShort(value);
	}

	private void writeFullLong(long value) throws IOException
	{
		String dbg=" L8:"+Integer.toHexString((int)value>>16)+"_"+Integer.toHexString((int)value&0xffff);
		outputStream.writeLong(value);
	}
	
	private void writeUTF(String value) throws IOException
	{
		outputStream.writeUTF(value);
	}	
	
	private void writeBytes(byte[] bytes) throws IOException
	{
		new StringBuffer().append("Byte array length: ").append(bytes.length).toString();
		outputStream.write(bytes);
	}	
}
