/*
 * RecordComparator whose compare always throws IllegalStateException, so any record enumeration
 * that sorts with it fails.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

public final class UnsupportedRecordComparator implements RecordComparator {

    public final int compare(byte[] arg0, byte[] arg1) {
        throw new IllegalStateException();
    }

}
