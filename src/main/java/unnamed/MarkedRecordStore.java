/*
 * Record store that tags records with a one-byte definition marker and, on every create or read,
 * applies that marker to its ItemRecord listener so the matching item layout is used.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class MarkedRecordStore extends BlockRecordStore {

    private byte marker;

    public MarkedRecordStore(AppContext context, String filePrefix, byte marker) {
        super(context, filePrefix, (byte)10);
        this.marker = marker;
    }

    public final int createNewRecord() throws RecordStoreException {
        int index = super.createNewRecord();
        // A marker of -1 writes no tag; otherwise the returned index is that of the tag record,
        // for example 0x83 for marker 3.
        if (marker != -1) {
            byte[] markerRecord =
            { (byte)(marker | 0x80) };
            index = super.addNewRecord(markerRecord, 0, markerRecord.length);
        }
        saveMarker();
        return index;
    }
    
    
    public final int readExistingRecord() throws RecordStoreException {
        int index = super.readExistingRecord();
        try {
            // The record after the base index is treated as the tag; if it is unmarked, marker
            // becomes -1, and if it cannot be read, the current marker is kept and the index is
            // not advanced.
            marker = ItemRecord.parseDefinitionIndex(readRecord(index + 1));
            if (marker != -1) index++;
        }
        catch (RecordStoreException e) {
        }
        // Apply the record definition selected by the marker
        saveMarker();
        return index;
    }

    private void saveMarker() throws RecordStoreException {
        // The inherited listener must be an ItemRecord or this cast fails; errors from selecting a
        // definition surface as RecordStoreException.
        ItemRecord itemDefinitions = (ItemRecord)listener;
        try {
            itemDefinitions.selectDefinition(marker);
        }
        catch (Exception e) {
            throw new RecordStoreException(e.getMessage());
        }
    }

    public final int getBlockPadding() {
        return 700;
    }

}
