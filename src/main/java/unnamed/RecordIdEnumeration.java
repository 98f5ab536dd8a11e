/*
 * Walks a RecordEnumeration and yields each record id above minId as an Integer offset by minId,
 * skipping lower ids and ids whose read throws. hasMoreElements does the advancing, so call it
 * exactly once before each nextElement.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;

public final class RecordIdEnumeration implements Enumeration {
	private RecordEnumeration records;
	private int minId;
	private Object next;
	public RecordIdEnumeration (RecordEnumeration records, int minId) throws Exception {
		this.records = records;
		this.minId = minId;
	}
	public final boolean hasMoreElements() {
		boolean b;
		next = null;
		
		while ((b = records.hasNextElement())) {
			try {
				int id = records.nextRecordId();
				
				if (id > minId){
					// For example, id 12 with minId 10 yields 2.
					next = new Integer(id - minId);
					
					break;
				} else {
					continue;
				}
			} catch (Exception e) {
				;
			}
		}
		return b;
	}
	public final Object nextElement() {
		return next;
	}
}
