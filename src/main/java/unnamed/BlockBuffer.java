package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

// One record store record that holds up to recordsPerBlock records
public final class BlockBuffer
{
	private byte[][] slots;
	private int used;	// slots used so far, deleted ones included

	public BlockBuffer(int recordsPerBlock)
	{
		slots=new byte[recordsPerBlock][];
	}

	// Reads back what toByteArray() wrote: capacity, used, then each slot's length (-1 when deleted) and bytes
	public BlockBuffer(byte[] blockData) throws RecordStoreException
	{
		try
		{
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(blockData));
			slots=new byte[in.readUnsignedByte()][];
			used=in.readUnsignedByte();
			for(int i=0;i<used;i++)
			{
				int length=in.readInt();
				if(length>=0)
				{
					slots[i]=new byte[length];
					in.readFully(slots[i]);
				}
			}
		}
		catch(IOException ex)
		{
			throw new RecordStoreException("Corrupt block");
		}
	}

	public byte[] toByteArray()
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		try
		{
			out.writeByte(slots.length);
			out.writeByte(used);
			for(int i=0;i<used;i++)
			{
				if(slots[i]==null)
					out.writeInt(-1);
				else
				{
					out.writeInt(slots[i].length);
					out.write(slots[i]);
				}
			}
		}
		catch(IOException ex)
		{
		}
		return bytes.toByteArray();
	}

	public byte[] getRecord(int index) throws InvalidRecordIDException
	{
		if(index<0 || index>=used || slots[index]==null)
			throw new InvalidRecordIDException("Slot "+index);
		return slots[index];
	}

	public void setRecord(int index, byte[] data, int offset, int length)
	{
		byte[] copy=new byte[length];
		System.arraycopy(data,offset,copy,0,length);
		slots[index]=copy;
		if(index>=used)
			used=index+1;
	}

	public int addRecord(byte[] data, int offset, int length)
	{
		int index=used;
		setRecord(index,data,offset,length);
		return index;
	}

	public void delete(int index)
	{
		slots[index]=null;
	}

	public int getBaseOffset()
	{
		return used;
	}
}
