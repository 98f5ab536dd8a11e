/*
 * Enumerates a RecordStoreCache's record ids from 1 up to, but not including, its next record id,
 * as Integer objects, skipping ids whose load throws. hasMoreElements does the advancing and
 * nextElement only returns the id it found, so each nextElement call must follow a hasMoreElements
 * call.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public final class RecordEnumeration2
    implements Enumeration
{

    public RecordEnumeration2(RecordStoreCache store)
        throws RecordStoreException
    {
        this.store = store;
        nextIndex = 1;
        // Read once here, which fixes the upper bound for the life of the enumeration.
        nextRecordId = store.getNextRecordID();
    }

    public final boolean hasMoreElements()
    {
        current = null;
        boolean found = false;
        // Skips record ids that cannot be loaded
        while(nextIndex < nextRecordId) {
            try {
                Integer id = new Integer(nextIndex++);
                store.loadRecord(id);
                current = id;
                found = true;
            } catch(InvalidRecordIDException e) {
                continue;
            } catch(Exception e) {
                continue;
            }
            break;
        }
        return found;
    }

    public final Object nextElement()
    {
        return current;
    }

    private RecordStoreCache store;
    private int nextIndex;
    private int nextRecordId;
    private Object current;
}
