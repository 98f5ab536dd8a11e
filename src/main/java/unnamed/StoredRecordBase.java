/*
 * Holds one byte array, recordData, in record 1 of a record store named from the MIDlet name plus
 * rsSuffix. startup opens or creates the store and fills recordData through onSave, and
 * saveRecords writes it back. The accessors read and write fields at fixed offsets inside
 * recordData.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

// --stored record base--
public abstract class StoredRecordBase extends BrandedScreen {
    public byte[] recordData;
    public String storeName;

    public StoredRecordBase(AppContext context) {
        super(context);
        this.storeName = new StringBuffer().append(getMidletName()).append(rsSuffix).toString();
    }
    public static int minDataLength() {
        return 100;
    }
    public void startup(boolean exists) throws Exception {
        super.startup(exists);
        // Runs only when no store of this name is already held open.
        if (getStore(this.storeName) == null) {
            boolean flag = false;
            try {
                openRecordStore(this.storeName, true);
                try {
                    onSave();
                    flag = true;
                } catch (RecordStoreException ex) {
                    // If reading fails, the store is deleted and created again empty; flag stays
                    // false, so onReset runs below.
                    closeStore(this.storeName);
                    try {
                        midlet.deleteRecordStore(this.storeName);
                    } catch (Exception exx) { }
                    openRecordStore(this.storeName, true);
                }
            } catch (Exception x) { }
            // Data that is missing or shorter than 100 bytes also triggers onReset.
            if (!flag || this.recordData == null || this.recordData.length < minDataLength()) {
                onReset();
            }
        }
    }
    public void onSave() throws Exception {
        super.onSave();
        this.recordData = loadRecord(this.storeName, 1);
    }
    public void saveRecords() throws Exception {
        super.saveRecords();
        saveRecord(this.storeName, 1, this.recordData);
    }
    // access shorthands
    public final void setByte(int index, int value) {
        this.recordData[index] = (byte)value;
    }
    public final int getByte(int index) {
        byte value = this.recordData[index];
        // The byte is sign-extended, so a stored 200 reads back as -56.
        return (int)value;
    }
    public final void writeLong(int offset, int length, long value) {
        LicenceManager.writeLong(value, this.recordData, offset, length);
    }
    public final long readLong(int offset, int length) {
        return LicenceManager.readLong(this.recordData, offset, length);
    }
}
