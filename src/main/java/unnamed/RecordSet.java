package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Object-oriented interface to a set of flat records.
 */
public class RecordSet {

	private RecordStoreCache store;
	private int maxRecords;
	public ItemCodec format;
	private int baseCount;  // records not counted against the maximum

	/**
	 * Constructor copies parameters
	 */
	public RecordSet( RecordStoreCache theStore, ItemCodec theFormat, int max )
	{
		store = theStore;
		format = theFormat;
		maxRecords = max;
	}

	/**
	 * Open the underlying store with this set's format
	 * @return always 3
	 * @throws Exception if the underlying store fails
	 */
	public final int prepare() throws Exception {
		store.open(format);
		return 3;
	}

	public void close() {
		store.close();
	}

	public final ItemCodec getSerializer() throws Exception {
		return format;
	}

	public final Item[] readItems(Object n, ItemCodec s) throws Exception {
		return s.decodeItems(store.loadRecord(n));
	}

	public final void writeItems(Object n, ItemCodec s, Item[] buf) throws Exception {
		s.loadItems(store.loadRecord(n), buf);
	}

	public final Item readItem(Object n, int index) throws Exception {
		if (index == -1)
			index = 0;
		return format.decodeItem(store.loadRecord(n), index);
	}

	// ---- Setup
	public final void deleteAll() throws Exception {
		store.deleteAll();
	}


	public final Object addItems(ItemCodec srlzr, Item[] buf)
			throws Exception {

		int used = store.getNumRecords() - baseCount;
		if (used >= maxRecords) {
			throw new Exception("A maximum of " + maxRecords + " records is allowed.");
		}
		byte[] r = srlzr.serialize(buf);
		return store.storeNew(r);
	}


	// ---- Direct access operations
	public final void deleteRecord(Object n) throws Exception {
		store.deleteObject(n);
	}

	public final void updateRecord(Object n, ItemCodec s, Item[] buf)
			throws Exception {

		byte[] r = s.serialize(buf);
		store.saveRecord(n, r);
	}

	public final int getRecordCount() throws Exception {
		return store.getFreeSpace();
	}

	public final Item findItem(String itemLabel) {
		return store.createGauge(itemLabel);
	}
	
	public final Enumeration enumerate(RecordFilter f, RecordComparator c) throws Exception {
		return store.enumerate(f, c);
	}
	
	public final ParameterMap getStore() {
		return store.metadata;
	}

	public final void truncate( int newRecordCount ) throws Exception {
		store.setWriteMode( newRecordCount );
	}
}
