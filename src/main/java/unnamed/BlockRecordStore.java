package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public class BlockRecordStore extends RecordStoreCache
{
	private int currentBlockIndex;
	private BlockBuffer currentBlock;
	private int recordsPerBlock;
	private int recordCount;
	private boolean blockDirty;
	
	public BlockRecordStore(AppContext context, String filename, byte recordsPerBlock)
	{
		super(context,filename);
		this.recordsPerBlock=recordsPerBlock; 
	}
	
	public final void reset()
	{
		currentBlockIndex=-1;
		currentBlock=null;
		blockDirty=false;
		dirty=false;
		recordCount=0;
		
		super.reset();
	}
	
	public int createNewRecord() throws RecordStoreException
	{
		int recordID=super.createNewRecord();
		
		// Set records per block
		data[6]=(byte)recordsPerBlock;
		
		dirty=true;
		
		return recordID;
	}
	
	public int readExistingRecord() throws RecordStoreException
	{
		// Read (or create file header)
		int recordID;
		if((recordID=super.readExistingRecord())==0)
		{
			recordsPerBlock=1;
		}
		else
		{
			// Use existing number?
			byte existingRecordsPerBlock=data[6];
			if(existingRecordsPerBlock==0)
				data[6]=(byte)recordsPerBlock; // No, set records per block to cached one
			else
				recordsPerBlock=existingRecordsPerBlock; // Yes, use it instead of cache one
				
			// Read record count
			recordCount=(int)LicenceManager.readLong(data,8,4);   // Note: ignored if recordsPerBlock==1
		}
		return recordID;
	}
	
	public final void flush() throws RecordStoreException
	{
		// Write current block
		if(currentBlock!=null)
			if(blockDirty)
			{
				// Write object as block
				byte[] blockData=currentBlock.toByteArray();
				int blockDataLen=blockData.length;
								
				int blockSizeOnDisk=getBlockPadding(); 

				// If creating, end of file, then create and store, otherwise write
				int recordID=currentBlockIndex+recordOffset;
				if(recordID==super.getNextRecordID())
				{				
					// Padding to block size?
					if(RecordStoreCache.isNokia && blockSizeOnDisk>blockDataLen)
					{ 
						// Yes, add padding to byte array
						byte[] tmpBlockData=blockData;
						blockData=new byte[blockSizeOnDisk];
						System.arraycopy(tmpBlockData,0,blockData,0,blockDataLen);
					}
				
					// Add the new record
					super.addNewRecord(blockData,0,blockData.length);
				}
				else
				{
					// Padding to existing record size?
					if(RecordStoreCache.isNokia && blockSizeOnDisk!=0)
					{ 
						// Yes, add padding 0's  to byte array
						int existingRecordSize=getRecordSize(recordID);
						
						if(blockDataLen<existingRecordSize)
						{			
							byte[] tmpBlockData=blockData;
							blockData=new byte[existingRecordSize];
							System.arraycopy(tmpBlockData,0,blockData,0,blockDataLen);
						}
					}

					super.writeRecord(recordID,blockData,0,blockData.length);										
				}
				blockDirty=false;
			}

		// Flush record count
		if(dirty)
			LicenceManager.writeLong(recordCount,data,8,4);
			
		super.flush();
	}
	
	public int getBlockPadding()
	{
		// No padding by default
		return 0;
	}
	
	public final int toRecordId(Object recordKey)
	{
		return (recordOffset+getBlockIndex(recordKey));
	}
	
	private int getBlockIndex(Object recordKey)  
	{
		int _recordID=((Integer)recordKey).intValue();
		return ((_recordID-1)/recordsPerBlock)+1;
	}
	
	private int getIndexInBlock(Object recordKey)  
	{
		int _recordID=((Integer)recordKey).intValue();
		return (_recordID-1)%recordsPerBlock;
	}
	
	private void loadBlock(int blockIndex) throws RecordStoreException 
	{
		if(blockIndex!=currentBlockIndex)
		{
			// Flush any changes to current block
			flush();
			
			// New block? Then init, otherwise read existing data
			int recordID=recordOffset+blockIndex;
			if(recordID==super.getNextRecordID())
			{
				// Create buffer (recordsPerBlock)
				currentBlock=new BlockBuffer(recordsPerBlock);
			}
			else
			{
				byte[] blockData=null;
				try
				{
					blockData=super.readRecord(recordID);
					currentBlock=new BlockBuffer(blockData);
				}
				catch(RecordStoreException ex)
				{
					throw new RecordStoreException("Failed to load block "+blockIndex);
				}
			}

			// Set current block index to new block to load  
			currentBlockIndex=blockIndex;
		}
	}
		
	public final int getNumRecords() throws RecordStoreException 
	{
		if(recordsPerBlock==1)
			return super.getNumRecords();
		else
		{
			// Record count is tracked in header (DO not pass to super method)
			return recordCount;
		}
	}
	
	public final byte[] loadRecord(Object recordKey) throws Exception
	{	
		byte[] recordData=(byte[])cache.get(recordKey);
		if(recordData==null)
		{
			if(recordsPerBlock==1)
				recordData=readRecord(toRecordId(recordKey));
			else
			{
				loadBlock(getBlockIndex(recordKey));
				int index=getIndexInBlock(recordKey);
				recordData=currentBlock.getRecord(index); 
			}
			cachePut(recordKey,recordData);
		}
		return recordData;
	}
	
	public final void saveRecord(Object recordKey, byte[] recordData) throws Exception 
	{		
		if(recordsPerBlock==1)
			super.saveRecord(recordKey,recordData);
		else
		{
			loadBlock(getBlockIndex(recordKey));
			int index=getIndexInBlock(recordKey);
			currentBlock.setRecord(index,recordData,0,recordData.length); 	
			blockDirty=true;
				
			// Flush immediately if write mode requires it
			if(writeMode==1)
				flush();
			
			cachePut(recordKey,recordData);
		}
	}
	
	public final int getNextRecordID() throws RecordStoreException
	{
		if(recordsPerBlock==1)
			return super.getNextRecordID();
		else
		{
			if(state==-1)
			{
				int headerNextRecordID=super.getNextRecordID()-1;
				int lastBlockIndex=headerNextRecordID-recordOffset;	
				if(lastBlockIndex==0)
					state=1;
				else
				{
					// Load latest block
					loadBlock(lastBlockIndex);
					int currentBaseOffset=currentBlock.getBaseOffset();
		
					// Calculate next record ID
					state=currentBaseOffset+(((lastBlockIndex-1)*recordsPerBlock)+1);
				}			
			}
			return state;	
		}
	}	
	
	public final Object storeNew(byte[] recordData) throws Exception 
	{	
		int recordLen=recordData.length;
		
		Object recordKey=null;
		if(recordsPerBlock==1)
		{
			recordKey=super.storeNew(recordData);
		}
		else
		{
			int lastNextRecordID=getNextRecordID();

			recordKey=new Integer(lastNextRecordID);
			loadBlock(getBlockIndex(recordKey));
			
			int index=currentBlock.addRecord(recordData,0,recordLen);
			
			// Note that index in block starts at zero BUT recordID starts at 1
			int addedRecordID=((currentBlockIndex-1)*recordsPerBlock)+(index+1);
			
			// Check that the added record matches the expected next record ID
			if(lastNextRecordID!=addedRecordID)
				throw new Exception("Expected nextRecordID: "+lastNextRecordID+" <> addedRecordID:"+addedRecordID);
				
			recordCount++;
			blockDirty=true;
			dirty=true;
			
			
			// Increment state
			state++;
	
			// Flush immediately if write mode requires it
			if(writeMode==1)
				flush();
	
			cachePut(recordKey,recordData);
		}
		
		return recordKey;
	}
	
	public final void deleteObject(Object recordKey) throws Exception 
	{
		if(recordsPerBlock==1)
			super.deleteObject(recordKey);
		else
		{	
			// Delete object
			loadBlock(getBlockIndex(recordKey));
			int index=getIndexInBlock(recordKey);
			currentBlock.delete(index);
			blockDirty=true;
			
			recordCount--;
			dirty=true;
			
			if(writeMode==1)
				flush();
			
			cache.remove(recordKey);
		}
	}

	public final Enumeration enumerate(RecordFilter filter, RecordComparator comparator) throws Exception
	{
		Enumeration sortedRecords=null;

		setGaugeValue(1);

		// Convert to recordID's
		if(comparator instanceof UnsupportedRecordComparator)
			sortedRecords=new RecordEnumeration2(this);
		else
		{
			// Enumerate: Unfiltered/Unsorted (used to detect incorrect record count)
			Enumeration enumerator=new RecordEnumeration2(this);

			Vector selectedRecords=new Vector();
			Integer recordKey=null;
			byte[] recordData=null;
			
			int gaugeStep=1;
			int n=0;
			
			int percent=getNumRecords()/5;
			
			while(enumerator.hasMoreElements())
			{
				// Get next raw recordID
				recordKey=(Integer)enumerator.nextElement();
				
				// Get record data
				recordData=loadRecord(recordKey);
				
				// Keep if no filter or matches filter
				if((filter==null) || (filter.matches(recordData)))
					selectedRecords.addElement(recordKey);
				
				// Update UI?
				n++;
				if(percent>0 && (n % percent == 0))
				{
					gaugeStep++;
					setGaugeValue(gaugeStep);
				}
				
			}
			
			// Should previously enumerated up to numRecords
			int selectedSize=n;
			if(selectedSize!=getNumRecords())
			{
				// Repair by updating header count
				recordCount=selectedSize;
				dirty=true;
			}
			setGaugeValue(6);
			

			if(comparator==null)
				sortedRecords=selectedRecords.elements();
			else
			{
				// Sort data
				sortedRecords=sortRecords(selectedRecords,comparator).elements();				
			}
		}
		setGaugeValue(9);
		return sortedRecords;
	}
	
	public final Vector sortRecords(Vector unsortedRecords,RecordComparator comparator) throws Exception
	{
		Enumeration unsortedEnumertor=unsortedRecords.elements();
		Vector sortedRecords=null;
		int n;
		int numRecords=unsortedRecords.size();
		
		// Calculate the best thread count to minimise the number of comparisions
		long minOperations=Long.MAX_VALUE;
		int optimalThreadCount=0;

		for(n=1;n<20;n++)
		{
			long operations=((numRecords/n)+n-2)*numRecords/2;
			if(operations<minOperations)
			{
				minOperations=operations;
				optimalThreadCount=n;
			}
		}
		int lastOptimalThread=optimalThreadCount;
		
		for(int numThreads=optimalThreadCount;numThreads<=lastOptimalThread;numThreads++)
		{			
			int recordsPerThread=numRecords/numThreads+1;
			Object[][] mergeThreads=new Object[numThreads][recordsPerThread];
			
			// Sort records into threads
			for(n=0;n<numThreads;n++)
			{
				setGaugeValue(7);

				Object[] mergeThreadA=(Object[])mergeThreads[n];
				
				// Insertion sort
				Object insertRecordKey;
				byte[] insertRecord;
				int insertIndex;
				
				Object mergeRecordKey;
				byte[] mergeRecord;
				
				int recordsInThread=0;
				for(int k=0;k<recordsPerThread && unsortedEnumertor.hasMoreElements();k++)
				{
					insertRecordKey=unsortedEnumertor.nextElement();
					insertRecord=loadRecord(insertRecordKey);
					
					// Reposition the existing records
					insertIndex=0;
					for(int i=recordsInThread-1;i>=0;i--)
					{
						mergeRecordKey=mergeThreadA[i];
						mergeRecord=loadRecord(mergeRecordKey);
						
						// Compare the value (compare(srcValue,dstValue)
						int result=comparator.compare(insertRecord, mergeRecord);

						// Shift into next slot
						if(result==RecordComparator.FOLLOWS) 
						{
							insertIndex=i+1;
							break;
						}
						else
							mergeThreadA[i+1]=mergeRecordKey;
					}
					// Set the new value in the correct place
					mergeThreadA[insertIndex]=insertRecordKey; 
					
					recordsInThread++;	
				}
			}
			setGaugeValue(8);
			
			Vector completelySortedRecordKeys=new Vector(numRecords);
			
			// Fill buffer
	        Object[] currentRecordKeys=new Object[numThreads];
	        Object[] currentRecords=new Object[numThreads];
	        
	        int[] currentIndexes=new int[numThreads];
		
	        // Init
			int thread;								
			for(thread=0;thread<numThreads;thread++)
			{
				currentIndexes[thread]=0;
				
				Object recordKey=null;
				byte[] record=null;
				
				Object threadObject=mergeThreads[thread][currentIndexes[thread]];
				if(threadObject!=null)
				{
					recordKey=threadObject;
					record=loadRecord(recordKey);
				}
				
				currentRecordKeys[thread]=recordKey;
				currentRecords[thread]=record;
	        }
			
			int recordsInBuffer=0;
			byte[] minRecord=null;

			Object recordKey=null;
			byte[] record=null;

			while(recordsInBuffer<numRecords)
			{
				int threadContainingMinRecord=0;
				minRecord=(byte[])currentRecords[0];
				
				// Find minRecord (from entire buffer as no object will be less than them)
				byte[] currentRecord=null;
				for(thread=1;thread<numThreads;thread++)
		        {
					currentRecord=(byte[])currentRecords[thread];
					
		        	// Skip past empty slots
					if(currentRecord!=null)
					{
		        		// First record?
		        		if(minRecord==null)
		        		{
		        			minRecord=currentRecord;
		        			threadContainingMinRecord=thread;
		        		}
		        		else
		        		{
		        			int result=comparator.compare(minRecord,currentRecord);
			        		if(result==RecordComparator.FOLLOWS)
		        			{
			        			minRecord=currentRecord;
			        			threadContainingMinRecord=thread;
			        		}
		        		}
					}
	        	}
				
				// Copy it to array
	        	completelySortedRecordKeys.addElement(currentRecordKeys[threadContainingMinRecord]);
				
	        	// Add next element in thread
	        	recordKey=null;
				record=null;

				int nextIndex=currentIndexes[threadContainingMinRecord]+1;
				if(nextIndex<recordsPerThread)
				{
					currentIndexes[threadContainingMinRecord]=nextIndex;
					recordKey=mergeThreads[threadContainingMinRecord][nextIndex];
					if(recordKey!=null)
						record=loadRecord(recordKey);
		        }
				
				// Update arrays
				currentRecordKeys[threadContainingMinRecord]=recordKey;
				currentRecords[threadContainingMinRecord]	=record;
				
				recordsInBuffer++;
			}
			
			sortedRecords=completelySortedRecordKeys;
		}
		return sortedRecords;
	}
}
