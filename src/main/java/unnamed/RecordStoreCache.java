/*
 * Wraps a RecordStore whose header record holds fixed header bytes followed by a metadata string,
 * parsed into a ParameterMap, and serves the other records by ids relative to recordOffset,
 * caching their bytes in a Hashtable. open must run first: it opens or creates the store, writes
 * or reads the header record, and creates the cache. flush rewrites the header record when the
 * metadata text has changed or dirty is set, and close flushes, then closes the store. On Nokia
 * platforms the header record is padded so that rewrites keep at least its stored size. enumerate
 * hands out ids either through RecordEnumeration2 or through a store enumeration shifted by the
 * offset.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Record store access with an in-memory cache of loaded records.
 * Record 1 holds a header followed by the metadata string.
 */
public class RecordStoreCache {
	/**
	 * Matches "nokia" anywhere in the platform property, ignoring case; computed once when the
	 * class loads.
	 */
	public static final boolean isNokia = 
		(System.getProperty("microedition.platform") != null) && (System.getProperty("microedition.platform").toLowerCase().indexOf("nokia") != -1);
	
	public Hashtable cache = null;
	private Gauge gauge;

	/**
	 * The first four bytes are compared on read, byte 4 holds the version, byte 5 is returned as
	 * the level, and flush warns when byte 6 is zero.
	 */
	private static byte[] defaultHeader = new byte[] {0x7f, 'r', 's', 'm', 3, 0x01, 0, 0, 0, 0, 0, 0};
	private static int defaultHeaderLength = defaultHeader.length;

	public int recordId;
	public boolean dirty;
	public byte[] data = null;
	/**
	 * Added to caller ids to get store record ids; for example, an offset of 1 maps id 5 to record
	 * 6.
	 */
	public int recordOffset;

	/**
	 * -1 after reset, and 1 after open creates a new header record.
	 */
	public int state;
	public int writeMode = 1;
	public String recordName;

	private RecordStore recordStore;
	private AppContext storeProvider;

	public ParameterMap metadata;
	private String lastMetadata;
	private byte version = 3;
	public ItemCodec listener;

	public RecordStoreCache(AppContext context, String recordStoreName) {
		recordName = recordStoreName;
		storeProvider = context;
	}
	
	public void reset() {
		state = -1;
	}

	public final void open(ItemCodec itemCodec) throws Exception {
		reset();
		listener = itemCodec;
		
		recordStore = storeProvider.openRecordStore(recordName, true);
		// A next id of 1 means no record was ever added, so the header record is created.
		if (recordStore.getNextRecordID()==1) {
			recordOffset = createNewRecord();
			state = 1;
		} else {
			recordOffset = readExistingRecord();
		}
		cache = new Hashtable();

		// Raises an older version to 3 in the header bytes and marks it dirty so flush writes it
		// back.
		while (version<3) {
			version++;
			data[4] = version;
			dirty=true;
		}
	}

	/**
	 * On Nokia the first record is written as 200 bytes with the header at the front, which flush
	 * later pads up to.
	 */
	public int createNewRecord() throws RecordStoreException {
		data = new byte[defaultHeaderLength];
		for (int i=0;i<defaultHeaderLength;i++) {
			data[i] = defaultHeader[i];
		}
		lastMetadata = "";
		metadata=new ParameterMap(lastMetadata);
		byte[] toWrite = data;
		if (isNokia) {
			toWrite = new byte[200];
			System.arraycopy(data, 0, toWrite, 0, data.length);
		}
		recordId = recordStore.addRecord(toWrite, 0, toWrite.length);
		return recordId;
	}

	public int readExistingRecord() throws RecordStoreException {
		int level=0;
		lastMetadata = "";
		
		recordId = 1;

		// The header is always record 1; a record too short for the four-byte check counts as
		// corrupt.
		byte[] ar = readRecord(recordId);
		boolean corrupt=false;
		try {
			for (int i = 0; i<4; i++) {
				if (ar[i]!=defaultHeader[i]) {
					corrupt=true;
					break;
				}
			}
		} catch (Exception e) {
			corrupt = true;
		}
		// A corrupt header leaves data null, so flush writes nothing and the level is 0.
		if (corrupt) {
			data = null;
		} else {
			level = ar[5];
			data = ar;
			version = ar[4];
			// A version 1 header is bumped to 2 and its metadata is not read.
			if (ar[4]==1) {// version 1
				ar[4]=2;
				dirty = true;
			} else {
				// Metadata is the bytes after the 12-byte header, decoded with the platform
				// default charset.
				lastMetadata = new String(ar, defaultHeaderLength, ar.length - defaultHeaderLength);
			}
		}
		
		metadata = new ParameterMap(lastMetadata);
		return level;
	}

	/**
	 * Reopens with the same listener; any failure is rethrown as a plain Exception carrying the
	 * cause's text.
	 */
	public final void deleteAll() throws Exception {
		try {
			close();
			storeProvider.deleteRecordStore(recordName);
			open(listener);
		} catch (Exception rsne) {
			throw new Exception("Failed deleteAll "+rsne);
		}
	}

	public final void close() {
		if (recordStore!=null) {
			
			// Flush errors are swallowed so the store still closes, and close errors are swallowed
			// too.
			try { try { flush(); } catch (Exception e) {} recordStore.closeRecordStore(); } catch (Exception e) {}
			recordStore=null;
		}
		cache = null;
	}

	public void flush() throws RecordStoreException {
		if (data!=null) {
			String md = metadata.toString();
			// A metadata change rebuilds data as the header followed by the new text, and forces a
			// write.
			if (!md.equals(lastMetadata)) {
				dirty = true;
				byte[] b = md.getBytes();
				byte[] dat = new byte[defaultHeader.length+b.length];
				System.arraycopy(data, 0, dat, 0, defaultHeaderLength);
				System.arraycopy(b, 0, dat, defaultHeaderLength, b.length);
				data = dat;
				lastMetadata = md;
			}

			if (dirty) {
				if (data[6]==0) {
					System.out.println("**** WARNING recsPerBlockZero "+recordName);
				}

				byte[] writeableBytes = data;
				int wlen = data.length;
				// On Nokia a shorter header is padded with zeros up to the size the stored record
				// already has.
				if (isNokia) {
					int maxLen = getRecordSize(recordId);
					if (wlen<maxLen) {
						writeableBytes = new byte[maxLen];
						System.arraycopy(data, 0, writeableBytes, 0, wlen);
					}
					wlen=maxLen;
				}
				writeRecord(recordId, writeableBytes, 0, wlen);

				dirty = false;
			}
		}
	}

	/**
	 * On OutOfMemoryError, drops every cached entry and retries once; a second error propagates.
	 */
	public final void cachePut(Object id, byte[] data) {
		try {
			cache.put(id, data);
		} catch (OutOfMemoryError e) {
			clearCache();
			cache.put(id, data);
		}
	}

	public final void clearCache() {
		System.out.println("Clearing RecordStoreRecordProvider cache on OutOfMemory");
		cache = null;
		cache = new Hashtable();
	}

	public int toRecordId(Object searchId) {
		int lookupId = ((Integer) searchId).intValue();
		return recordOffset + lookupId;
	}

	public int getNumRecords() throws RecordStoreException {
		return recordStore.getNumRecords()-recordOffset;
	}

	public byte[] loadRecord(Object id) throws Exception {
		// A cache miss reads from the store and caches the result.
		byte[] ret = (byte[]) cache.get(id);
  		if (ret == null) {
			ret = readRecord(toRecordId(id));
			cachePut(id, ret);
		}
		
		return ret;
	}

	/**
	 * The store write comes first, so a failing write leaves the cache unchanged.
	 */
	public void saveRecord(Object id, byte[] data) throws Exception {
		writeRecord(toRecordId(id), data, 0, data.length);
		cachePut(id, data);
	}

	public final byte[] readRecord(int newId) throws RecordStoreException {
		byte[] ret = recordStore.getRecord(newId);
		return ret;
	}

	public final void writeRecord(int rId, byte[] data, int start, int len) throws RecordStoreException {
		recordStore.setRecord(rId, data, start, len);
	}

	public final int addNewRecord(byte[] data, int start, int length) throws RecordStoreException {
		return recordStore.addRecord(data, start, length);
	}

	public final void removeRecord(int rId) throws RecordStoreException {
		recordStore.deleteRecord(rId);
	}

	public int getNextRecordID() throws RecordStoreException {
		return recordStore.getNextRecordID();
	}

	public Object storeNew(byte[] newData) throws Exception {
		int nextRecordID = addNewRecord(newData, 0, newData.length);
		// Store id minus offset, the inverse of toRecordId.
		Integer id = new Integer(nextRecordID-recordOffset);
		cachePut(id, newData);
		return id;
	}

	public void deleteObject(Object id) throws Exception {
		removeRecord(toRecordId(id));
		cache.remove(id);
	}
	
	/**
	 * -1 when the store is closed; otherwise keeps 50 bytes in reserve, so 1000 available gives
	 * 950.
	 */
	public final int getFreeSpace() throws Exception {
		if (recordStore==null) return -1;
		int maxSize=50;
		return getSizeAvailable()-maxSize;
	}

	public final int getSizeAvailable() throws RecordStoreNotOpenException {
		return recordStore.getSizeAvailable();
	}
	
	public final int getRecordSize(int num) throws RecordStoreException {
		return recordStore.getRecordSize(num);
	}
	
	
	/**
	 * A non-interactive gauge over 0 to 10 that enumerate advances.
	 */
	public final Item createGauge(String title) {
		gauge = new Gauge(title, false, 10, 0);
		return gauge;
	}
	
	public final void setGaugeValue(int value) {
		if (gauge!=null) {
			gauge.setValue(value);			
		}
	}
	public Enumeration enumerate(RecordFilter filter, RecordComparator comparator) throws Exception {
		Enumeration ids = null;
		setGaugeValue(1);
		
		// This comparator type enumerates through RecordEnumeration2; otherwise the store
		// enumeration is not kept updated, and its ids are shifted back by recordOffset.
		if (comparator instanceof UnsupportedRecordComparator) {
			ids = new RecordEnumeration2(this);
			setGaugeValue(10);
		} else {
			setGaugeValue(6);
			RecordEnumeration records = recordStore.enumerateRecords(filter, comparator, false);
			ids = new RecordIdEnumeration(records, recordOffset);
			setGaugeValue(8);
			setGaugeValue(10);
		}
		
		return ids;
	}

	public final void setWriteMode(int mode) throws Exception {
		// Switching to mode 1 flushes pending header changes first.
		if (mode==1) {
			flush();
		}
		writeMode = mode;
	}
	
}
