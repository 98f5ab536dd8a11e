/*
 * Keeps the licence state of a MIDP application in a scrambled byte block held in its own record
 * store, in records 1 and 4, with purchase reference, licence key and email in record 3. Codes
 * typed by the user or returned by a registration server rewrite fields of that block, such as the
 * expiry day, licence mode, upgrade level and uninstall code. checkLicence calls startup, which
 * loads or creates the block on a first or day-old launch, queues notices and starts a worker
 * thread whose run loop calls tick. tick acts on the shared state field, while resolve and process
 * handle menu choices and build screens through the shared MenuController. pause and close write
 * the block back before the stores are closed.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class LicenceManager implements Runnable, Action {

    /**
     * A null value skips the store deletion in startup; a single "*" entry there would expand to
     * every store name the midlet lists.
     */
    public static final String[] recordStoreNames = null;

    /**
     * Milliseconds that run passes to tick, and the time tick sleeps while the manager is closed
     * or disabled.
     */
    static private int pollDelay = 1000;
    /**
     * Purchase reference, licence key and email mirror record 3 at byte offsets 0, 20 and 64;
     * readKeys fills them once, while email is null, and writeKeys stores them only when dirty is
     * set.
     */
    private String purchaseReference;
    private String licenceKey;
    private String email = null;
    private boolean dirty = false;
    /**
     * Set when expiry forces the licence menu, so process leaves out its Back command; cleared
     * when the user chooses the licence menu from the uninstall dialog.
     */
    private boolean licenceRemoved;
    /**
     * Day number of the last renewal check, so tick tries a renewal at most once per day.
     */
    private int lastDayChecked = 0;

    /**
     * Copied from isSuspended during a full startup; tick only sleeps while it is set.
     */
    public boolean disabled = false;

    /**
     * 1 when microedition.platform names Sony Ericsson, otherwise 2; it is also passed as the
     * Command type of the unlock confirmation, which the MIDP constants read as SCREEN for 1 and
     * BACK for 2.
     */
    public static int platformType;

    private static final Command exitCommand, aboutCommand, licenceMenuCommand, unlockConfirmCommand;
    public static final Command yesCommand, noCommand, backCommand, resetCommand, lockCommand, unlockCommand;

    /**
     * Images keyed by resource path or by any key a caller supplies; see getImage.
     */
    private static Hashtable imageCache;

    public static int choiceType;

    static {
        // The string table is installed first, so lookupString works in the constructor and in
        // every later screen.
        StringTable table = new StringTable();
        ErrorMessages.registerMessages(table);
        StringTable.instance = table;
        platformType = 2;
        String s;
        if ((s = System.getProperty("microedition.platform")) != null
                && s.toLowerCase().indexOf("sonyericsson") > -1) {
            platformType = 1;
        }
        exitCommand = new Command("Exit", Command.BACK, 3);
        aboutCommand = new Command("About", Command.HELP, 31);
        yesCommand = MenuController.okCommand;
        noCommand = new Command("No", Command.CANCEL, 1);
        backCommand = MenuController.backCommand;
        licenceMenuCommand = new Command("Licence Menu", Command.SCREEN, 21);
        resetCommand = new Command("Reset to defaults", Command.HELP, 25);
        lockCommand = new Command("Lock", Command.SCREEN, 20);
        unlockCommand = new Command("Unlock", Command.SCREEN, 1);
        unlockConfirmCommand = new Command("Unlock", platformType, 1);
        imageCache = new Hashtable();
        choiceType = Choice.EXCLUSIVE;
    }

    /**
     * Added to the menu by addCommands only when startup found an upgrade to offer.
     */
    private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 21);

    public InfoScreen aboutForm;
    /**
     * Times of the last four About requests, oldest first; process shifts them and compares the
     * newest with the oldest.
     */
    private long[] aboutTimestamps = new long[4];

    // runtime variables
    public MenuController ui;

    public boolean refreshRequested;

    // stores for keys and licence data
    public Hashtable openStores = new Hashtable();
    /**
     * ersSuffix is appended to the application name to form the licence store name.
     */
    public String rsSuffix = " RS", ersSuffix = "ERS";
    private String recordStoreName;

    // licence data layout: 0 version, 1 store number, 3 creation time, 15 upgrade level, 16 device key,
    // 20 last message time, 29 expiry day, 31 uninstall code, 35 licence mode, 36 renewal day
    public byte[] licenceData;

    public boolean locked = false;
    /**
     * Cached result of getUniqueCode; 0 means not yet computed, and uninstall clears it after a
     * new device key is stored.
     */
    private int cachedCode;
    /**
     * Queue of {heading, message} pairs that tick shows one by one in state 1; startup creates it,
     * so addPendingMessage before a full startup fails on null.
     */
    public Vector pendingTasks;
    /**
     * Days from today to the stored expiry day; zero or negative once that day has been reached.
     */
    private int daysRemaining;

    /**
     * When set, process turns the Licence Menu into the Update Software screen.
     */
    private boolean updateRequired;

    /**
     * Only has an effect when isDemo is true; non-zero offers Stop Demo instead of the normal
     * commands.
     */
    public long demoRemaining;

    private int retryDelay = 2000;      // delay to stop user from guessing invalid codes
    /**
     * The current worker thread; run and tick leave as soon as this no longer refers to them, so
     * nulling it or starting a new worker stops the old one.
     */
    private Thread worker;

    /**
     * Worker state read by tick: 1 main screen, 2 restart, 3 engineer mode, 7 licence menu, 10
     * uninstall dialog; any other value makes tick only sleep.
     */
    public int state = 1;
    /**
     * False while checkLicence runs startup, so the run loop idles until startup is done;
     * isRunning needs it true.
     */
    public boolean busy = false;

    /**
     * Zero at first, so the first checkLicence always performs the full initialisation.
     */
    private long lastCheckTime = 0;

    /**
     * Set by pause and cleared by startup; while set, showScreen only clears the display and tick
     * only sleeps.
     */
    public boolean closed;

    /**
     * Switches the shop address and licence hint shown to the user.
     */
    public boolean alternateEdition = false;

    private String deviceId;

    private boolean trialDisabled = false;

    private boolean upgradeOffered = false;

    /**
     * Copied from byte 15 of the licence block during a full startup.
     */
    public byte upgradeLevel = 0;

    public AppContext midlet;

    private LicenceManager() {
    }

    /**
     * The store name is the application name plus "ERS"; the menu controller and About screen are
     * built here, but no record store is opened until startup.
     */
    public LicenceManager(AppContext d) {
        midlet = d;
        recordStoreName = getMidletName() + ersSuffix;
        ui = MenuController.getInstance(this);

        aboutForm = new InfoScreen(this, midlet.isColorDisplay());

        ui.addHelpText("Licence Menu", lookupString(3255));
        try {
            getMidletName();
        } catch (Throwable e) {
            reportError("load", e);
        }
    }

    /**
     * Length of the renewal period in days; 0 here keeps tick from ever attempting a renewal.
     */
    public int getRenewalDays() {
        return 0;
    }

    /**
     * Adds an expiry line only for a non-zero licence mode and 1 to 3649 remaining days; the date
     * is now plus whole days, e.g. 10 days adds 864,000,000 ms.
     */
    public final void addExpiryInfo(Vector v) {
        if (licenceData[35] > 0 && daysRemaining < 3650 && daysRemaining > 0) {
            Date future = new Date();
            long mssSinceEpoch = future.getTime();
            mssSinceEpoch += (long) daysRemaining * 24L * 60L * 60L * 1000L;
            future.setTime(mssSinceEpoch);
            v.addElement(new StringBuffer().append("\nLicensed until ").append(future).toString());
        }
    }

    /**
     * Refuses while the screen is locked unless forced; otherwise shows the wait screen, saves and
     * closes every store and drops the worker so the run loop ends.
     */
    public final boolean shutdown(boolean force) {
        if (!force && locked) {
            // we can only shutdown if we're not locked
            return false;
        }
        if (ui != null) {
            ui.showWait(null);
        }
        close();
        worker = null;
        return true;
    }

    /**
     * Does nothing when no store is open, so a second close writes nothing; each save has its own
     * handler, so record data is still written when the licence block fails.
     */
    private void saveAll() {
        if (openStores.size() == 0) {
            return;
        }

        try {
            saveLicenceData();
        } catch (Exception ex) {
            ui.showWait("Save ERS failed");
            ex.printStackTrace();
        }

        try {
            saveRecords();
        } catch (Exception ex) {
            ui.showWait("Save RS failed");
            ex.printStackTrace();
        }
    }

    /**
     * Clearing menuHandler detaches this manager from the menu controller's callbacks.
     */
    public void close() {
        saveAll();
        closeStores();
        ui.menuHandler = null;
    }

    /**
     * Writes the scrambled block to records 1 and 4; startup reads record 1 and falls back to
     * record 4.
     */
    private void saveLicenceData() throws Exception {
        if (licenceData == null) {
            return;
        }

        // fill the unused tail of the licence data with random noise
        Random r = new Random();
        int rn;
        // Bytes from 40 on are overwritten at random steps of 0 to 7; e.g. rn = 13 stores 13 and
        // advances by 5, while any even rn stores 0. rn is made non-negative after the store, so
        // the step is never negative.
        for (int i = 40; i < licenceData.length; i += (rn % 8)) {
            rn = r.nextInt();
            licenceData[i] = (byte) (rn % 2 == 0 ? 0 : rn);
            if (rn < 0) {
                rn = -rn;
            }
        }

        // The block is wrapped with a new random long on every save and then serialized.
        StreamScrambler sig = new StreamScrambler(new Random().nextLong(), licenceData);
        ObjectStreamer os = new ObjectStreamer();
        byte[] toWrite = os.serialize(sig);
        RecordStoreException error = null;
        // The same bytes go to both records; a successful write clears the error, so only a
        // failure of record 4 is rethrown.
        int[] storeRecord = {1, 4};
        for (int i = 0; i < storeRecord.length; i++) {
            try {
                saveRecord(recordStoreName, storeRecord[i], toWrite);
                error = null;
            } catch (RecordStoreException e) {
                error = e;
            }
        }

        if (error != null) {
            throw error;
        }
    }

    public void onSave() throws Exception {
    }

    public void saveRecords() throws Exception {
    }

    // *************************************************
    // * Record Store access methods begin here
    // *************************************************

    public final RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        // Registers the store in openStores so loadRecord, saveRecord and closeStores can find it
        // by name; opening a name again replaces its entry.
        RecordStore store = midlet.openRecordStore(name, create);
        openStores.put(name, store);
        return store;
    }

    /**
     * The store must have been opened through openRecordStore; otherwise a
     * RecordStoreNotOpenException is thrown.
     */
    public final byte[] loadRecord(String storeName, int record) throws RecordStoreException {
        RecordStore rs = getStore(storeName);
        if (rs == null) {
            throw new RecordStoreNotOpenException(storeName + " not yet open");
        }

        byte[] data = rs.getRecord(record);
        return data;
    }

    public final void saveRecord(String storeName, int recordId, byte[] storedBytes) throws RecordStoreException {
        RecordStore store = getStore(storeName);
        if (store == null) {
            throw new RecordStoreNotOpenException(storeName + " not known to midlet");
        }

        try {
            writeRecord(store, recordId, storedBytes);
        } catch (RecordStoreException e) {
            throw e;
        }
    }

    /**
     * Writes storedBytes at a fixed record ID, padding the store with empty records when that ID
     * does not exist yet; -1 means append. E.g. next ID 3 and record 1 gives setRecord(1); next ID
     * 2 and record 4 adds empty records 2 and 3, then the data as record 4. Null bytes write an
     * empty record.
     */
    public static void writeRecord(RecordStore rs, int record, byte[] storedBytes)
            throws RecordStoreException {
        int len = storedBytes == null ? 0 : storedBytes.length;

        int rsid = rs.getNextRecordID();
        if (record == -1) {
            record = rsid;
        }

        // IDs below the next ID are assumed to exist; a deleted ID there makes setRecord throw.
        if (rsid > record) {
            rs.setRecord(record, storedBytes, 0, len);
        } else {
            // add empty records up to the requested index
            while (rsid < record) {
                rs.addRecord(null, 0, 0);
                rsid++;
            }

            rs.addRecord(storedBytes, 0, len);
        }
    }

    public void onReset() {
    }

    public final RecordStore getStore(String name) {
        return (RecordStore) openStores.get(name);
    }

    public final void closeStores() {
        Enumeration e = openStores.keys();
        while (e.hasMoreElements()) {
            closeStore((String) e.nextElement());
        }
    }

    /**
     * Close errors are ignored; the name is removed from the map only when it was registered.
     */
    public final void closeStore(String name) {
        RecordStore s = getStore(name);
        if (s != null) {
            try {
                s.closeRecordStore();
            } catch (Exception e) {
            }
            openStores.remove(name);
        }
    }

    public static boolean isSuspended() {
        return false;
    }

    public static boolean supportsPause() {
        return false;
    }

    /**
     * Runs startup with the worker paused and decides whether it is a full initialisation; later
     * calls within a day only rebind the UI and start a new worker.
     */
    public final void checkLicence() throws Throwable {
        try {
            busy = false;
            boolean fullLaunch = true;
            long now = System.currentTimeMillis();
            // The check is against lastCheckTime, which starts at 0, so the first call and any
            // call a day after the last full start reach the initialising path.
            if (now > lastCheckTime + 24 * 60 * 60 * 1000) {
                // more than a day has passed since the last full start
                fullLaunch = false;
            }
            startup(fullLaunch);
            if (!fullLaunch) {
                lastCheckTime = now;
            }
        } finally {
            // Set in finally so the worker starts ticking even when startup threw; the exception
            // still propagates to the caller.
            busy = true;
        }
    }

    /**
     * With userActive false it initialises: deletes listed stores, reads the licence block,
     * computes expiry and queues notices; with true it only rebinds the UI. Either way it resets
     * state and closed and starts a new worker.
     */
    public void startup(boolean userActive) throws Exception {
        if (!userActive) {
            if (LicenceManager.recordStoreNames != null) {
                String[] toDelete = LicenceManager.recordStoreNames;
                int m = LicenceManager.recordStoreNames.length;
                if (m == 1 && LicenceManager.recordStoreNames[0].equals("*")) {
                    toDelete = midlet.listRecordStores();
                    m = toDelete == null ? 0 : toDelete.length;
                }
                for (int k = 0; k < m; k++) {
                    String name = toDelete[k];
                    try {
                        midlet.deleteRecordStore(name);
                    } catch (Exception e) {
                    }
                }
            }

            disabled = isSuspended();
            ui.showWait(null);
        }

        // The rebound controller replaces ui, and menuHandler is set so menu events reach this
        // manager.
        ui = ui.rebind();
        ui.menuHandler = this;

        if (!userActive) {
            // Created before loadLicenceData because initialisation codes and store failures queue
            // messages.
            pendingTasks = new Vector();

            byte[] e = null;
            String msg = null;
            try {
                // Record 1 is read first and record 4 is the spare copy; if both reads fail, e
                // stays null and loadLicenceData builds a fresh block.
                RecordStore rs = openRecordStore(recordStoreName, true);
                try {
                    try {
                        e = rs.getRecord(1);
                    } catch (RecordStoreException eb) {
                        e = rs.getRecord(4);
                    }
                } catch (RecordStoreException eb) {
                    ui.showWait("Initializing");
                }
            } catch (RecordStoreException ex) {
                addPendingMessage("Information", "Create ERS failed - " + ex);
            }

            licenceData = loadLicenceData(e);
            updateRequired = false;
            // Expiry day number in bytes 29 and 30; 0 means unset and is replaced by day 1, so a
            // block with no expiry starts expired, e.g. today 19000 gives daysRemaining -18999.
            int expiryDay = (int) readLong(licenceData, 29, 2);
            if (expiryDay == 0) {
                expiryDay = setExpiryDay(1, licenceData);
            }

            daysRemaining = expiryDay - today();
            byte licenceMode = licenceData[35];
            // From expiry day through the next two days only a notice is queued; in the last week
            // a countdown is shown unless the mode is 2; with 7 or more days left an unlicensed
            // block gets the unlicensed notice.
            if (daysRemaining <= 0) {
                updateRequired = licenceMode == 3 && getUpdateUrl() != null;
                if (!isExpired()) {
                    msg = "To continue using this application, a licence is required.";
                } else if (updateRequired) {
                }
            } else if (daysRemaining < 7) {
                if (licenceMode != 2) {
                    // E.g. 1 day left gives "... in 1 day." and 3 gives "... in 3 days.".
                    msg = "This application will stop working in " + daysRemaining + " day" + (daysRemaining == 1 ? "." : "s.");
                }
            } else if (!isLicensed()) {
                msg = unlicensedMessage();
            }

            if (msg != null) {
                addPendingMessage("Information", msg + licenceHint());
            }

            upgradeLevel = licenceData[15];
            if (supportsUpgrade() && upgradeLevel < maxUpgradeLevel()) {
                upgradeOffered = true;
                // The upgrade notice is queued again after 30 days since the last shown message
                // (bytes 20–27), or since creation (bytes 3–10) when no message was ever shown.
                long whenOfferSeen = readLong(licenceData, 20, 8);
                if (whenOfferSeen == 0) {
                    whenOfferSeen = readLong(licenceData, 3, 8);
                }
                if (System.currentTimeMillis() - whenOfferSeen > 30L * 24 * 60 * 60 * 1000) {
                    showUpgradeInfo();
                }
            }
        }
        state = 1;
        closed = false;
        (worker = new Thread(this)).start();
    }

    /**
     * Fields are cut at fixed offsets and trimmed, which also removes the zero padding left by
     * writeKeys; any failure, such as a missing record 3, sets all three to empty strings.
     */
    private void readKeys() {
        if (email == null) {
            try {
                byte[] rec = loadRecord(recordStoreName, 3);
                String info = new String(rec);
                purchaseReference = info.substring(0, 20).trim();
                licenceKey = info.substring(20, 64).trim();
                email = info.substring(64).trim();
            } catch (Exception e) {
                purchaseReference = "";
                email = "";
                licenceKey = "";
            }
        }
    }

    /**
     * Lays the three strings as UTF-8 into a 128-byte record at offsets 0, 20 and 64; dirty is
     * cleared only after a successful write, so after a failure it stays set.
     */
    private void writeKeys() {
        if (dirty) {
            try {
                byte[] store = new byte[128];
                byte[] v = purchaseReference != null ? purchaseReference.getBytes("UTF-8") : null;
                if (v != null) {
                    System.arraycopy(v, 0, store, 0, v.length);
                }
                v = licenceKey != null ? licenceKey.getBytes("UTF-8") : null;
                if (v != null) {
                    System.arraycopy(v, 0, store, 20, v.length);
                }
                v = email != null ? email.getBytes("UTF-8") : null;
                if (v != null) {
                    System.arraycopy(v, 0, store, 64, v.length);
                }
                saveRecord(recordStoreName, 3, store);
                dirty = false;
            } catch (Exception e) {
            }
        }
    }

    public static boolean supportsUpgrade() {
        return false;
    }

    public static String getUpdateUrl() {
        return null;
    }

    /**
     * 127 is also the level a bare "u" code stores.
     */
    public static byte maxUpgradeLevel() {
        return Byte.MAX_VALUE;
    }

    /**
     * The page name is the lowercased simple class name of the midlet followed by "upg.html".
     */
    public final void showUpgradeInfo() {
        String className = midlet.getMidletClassName();
        addPendingMessage("Information",
                "Please visit http://vendor.example/shop/" + className.substring(className.lastIndexOf('.') + 1).toLowerCase() + "upg.html for upgrade information");
    }

    /**
     * True only while a worker exists and startup has finished.
     */
    public final boolean isRunning() {
        return (worker != null) && busy;
    }

    // expired once three days have passed beyond the expiry day
    public final boolean isExpired() {
        int unused = 0;
        // E.g. daysRemaining -2 is still within the grace period; -3 is expired.
        return daysRemaining + 3 <= 0;
    }

    // licensed as trial or full, and not expired
    public final boolean isLicensed() {
        int unused = 0;
        // Byte 35 holds the licence mode: 0 none, and 1, 2 or 3 as written by the "l", "sl" and
        // "t" codes in applyCode.
        boolean flag = licenceData[35] > 0;
        return flag & !isExpired();
    }

    public String unlicensedMessage() {
        return "This application is not yet licenced. Functionality may be restricted.";
    }

    /**
     * The hint is appended to a notice after a blank line.
     */
    private String licenceHint() {
        if (alternateEdition) {
            return "\n\nFull version keys can be obtained from www.handango.com";
        } else {
            return "\n\nLicences can be obtained from " + getShopUrl();
        }
    }

    public String getProductCode() {
        return null;
    }

    public final String getShopUrl() {
        return alternateEdition ? "handango.com" : "http://vendor.example/shop.html";
    }

    public final byte[] loadLicenceData(byte[] e) {
        // A fresh block is 100 bytes: byte 0 the marker 118, bytes 1–2 layout version 3, bytes
        // 3–10 the creation time and bytes 16–19 the device key check.
        if (e == null) {
            e = new byte[100];
            writeLong(118L, e, 0, 1);
            writeLong(3L, e, 1, 2);

            long time = System.currentTimeMillis();
            writeLong(time, e, 3, 8);
            storeDeviceKey(e);

            // Assigned before codes are applied because applyCode rejects a null block and writes
            // into licenceData directly.
            licenceData = e;
            applyInitCode("IslColdValue");

            // A licence built into the application is applied against the device's own code; any
            // failure leaves the block unlicensed.
            String userCode = BuildInfo.licence;
            if (userCode != null) {
                try {
                    processCode("" + getUniqueCode(), userCode);
                } catch (Exception ex) {
                }
            }
        } else {
            // unscramble retained record store bytes
            try {
                ObjectStreamer os = new ObjectStreamer();
                StreamScrambler sig = (StreamScrambler) os.deserialize(e);
                e = (byte[]) sig.payload;
            } catch (Exception ex) {
                // When unscrambling fails, raw bytes whose first byte is the 118 marker are kept
                // as they are; anything else is replaced by a fresh block.
                int version = (int) readLong(e, 0, 1);
                if (version != 118) {
                    e = loadLicenceData(null);
                }
            }

            // Bytes 1–2 hold the layout version; a value of 2 or more is restamped as 3 before
            // use.
            int version = (int) readLong(e, 1, 2);
            if (version < 2) {
                loadLicenceData(null);
            } else {
                writeLong(3L, e, 1, 2);
            }
            licenceData = e;
            // IslWarmValue is applied each time an existing block is loaded, IslColdValue only
            // when a block is created.
            applyInitCode("IslWarmValue");
        }
        return e;
    }

    /**
     * Processes the named system property as a code against the fixed phone code 475475; an
     * invalid value queues a message and blocks the calling thread for 30 seconds.
     */
    private void applyInitCode(String sysPropName) {
        String initMessage = System.getProperty(sysPropName);
        if (initMessage != null) {
            try {
                processCode("475475", initMessage);
            } catch (Exception ex) {
                addPendingMessage("", "Invalid Initialization code 1");
                try {
                    Thread.currentThread().sleep(30000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Whole days since the epoch; e.g. 1,641,600,000,000 ms gives day 19000.
     */
    private static int today() {
        long now = System.currentTimeMillis();
        return (int) (now / (1000L * 60L * 60L * 24L));
    }

    /**
     * Zero or a negative day counts from today, e.g. -30 with today 19000 stores 19030 and leaves
     * daysRemaining 30; a positive value is stored as an absolute day number.
     */
    private int setExpiryDay(int day, byte[] a) {
        int unused = 0;
        int today = today();

        if (day <= 0) {
            // set from today
            day = today + (-day);
        }
        // Only two bytes are stored, so day numbers above 65535 wrap.
        writeLong(day, a, 29, 2);
        daysRemaining = day - today;
        return day;
    }

    // ****
    // Menu methods begin
    // ****

    public final Displayable getMainForm() {
        // An empty form titled with the application name; buildMenu supplies its commands.
        return new Form(getMidletName());
    }

    /**
     * Runs only once until startup clears closed again; it saves all data and rebinds the UI.
     */
    public void pause() {
        if (!closed) {
            saveAll();
            ui.rebind();
            closed = true;
        }
    }

    /**
     * State 2 makes tick restart the manager after onReset; declining returns to the main screen
     * state.
     */
    public final void resetToDefaults() {
        if (confirm("Reset to defaults", "Do you want to reset all settings?")) {
            ui.showWait(null);
            onReset();
            state = 2;
        } else {
            state = 1;
        }
    }

    public final void restart() throws Exception {
        restartWith("Restarting");
    }

    /**
     * Dropping the worker first ends the current run loop, and pause saves before checkLicence
     * runs. A reload of the licence block happens only when a day has passed since the last full
     * start; otherwise the restart just rebinds the UI and starts a fresh worker.
     */
    public final void restartWith(String waitForm) throws Exception {
        worker = null;
        ui.showWait(waitForm);

        // stop and start again
        pause();
        try {
            checkLicence();
        } catch (Throwable e) {
            reportError("restart", e);
        }
    }

    public final void requestRefresh() {
        refreshRequested = true;
    }

    /**
     * While closed only the display is cleared; otherwise process fills the entry with the main
     * form and the commands from buildMenu, bit 0x10 of its mode is set, and ui shows it.
     */
    public final void showScreen() {
        if (closed) {
            midlet.clearDisplay();
            return;
        }
        MenuEntry ent = new MenuEntry(getMidletName());
        try {
            process(ent);
            ent.mode |= 0x10;
            ui.showMenu(ent);
        } catch (Exception e) {
            ui.showException(ent.title, e);
        }
    }

    /**
     * A locked screen offers only Unlock and a running demo only Stop Demo; otherwise addCommands
     * builds the full list. Entries are Commands or plain label strings.
     */
    public final Vector buildMenu() {
        Vector keys = new Vector();

        if (locked) {
            keys.addElement(unlockCommand);
        } else if (isDemo() && demoRemaining != 0) {
            keys.addElement("Stop Demo");
        } else {
            addCommands(keys);
        }
        return keys;
    }

    /**
     * The Licence Menu entry appears while unlicensed or when fewer than 14 days remain.
     */
    public void addCommands(Vector keys) {
        if (!locked) {
            keys.addElement(lockCommand);
        } else {
            keys.addElement(unlockCommand);
        }

        if (upgradeOffered) {
            keys.addElement(upgradeCommand);
        }

        keys.addElement(aboutCommand);

        if (!isLicensed() || daysRemaining < 14) {
            keys.addElement(licenceMenuCommand);
        }

        keys.addElement(exitCommand);

        if (hasReset()) {
            keys.addElement(resetCommand);
        }
        if (isDemo()) {
            keys.addElement("Demo");
        }
    }

    public static boolean hasReset() {
        return true;
    }

    /**
     * Maps a chosen menu entry to an action by its hint and the screen title and returns the name
     * of the next screen, or null. Strings are compared with ==, so labels and titles must be the
     * same interned literals the menus were built from.
     */
    public String resolve(MenuEntry command) throws Exception {
        String nextScreen = null;

        String label = command.hint;
        String title = command.title;

        if (label == "Lock") {
            locked = true;
            requestRefresh();

        } else if (label == "Unlock") {
            // Waits for confirmation with a 5000 timeout; any other result leaves the screen
            // locked.
            Command result = ui.showItemMenu("\n\nUnlock screen?", unlockConfirmCommand, 5000);
            if (result == unlockConfirmCommand) {
                locked = false;
                requestRefresh();
            }

        } else if (label == "Exit") {
            exitApp();
            // may not be executed
            state = 1;
        } else if (label == "Uninstall Licence") {
            uninstall();

        } else if (label == "Stop Demo") {
            demoRemaining = 0;

        } else if (label == "Reset to defaults") {
            resetToDefaults();

        } else if (label == "Setup") {
            refreshRequested = true;

        }

        // ******************************
        // Licence Entry Screen Menu
        // ******************************
        else if (title == "Licence Menu" && (label == "OK" || command.command == List.SELECT_COMMAND)) {
            // The chosen list entry becomes the next screen; when a licence key is already stored
            // and something else was picked, a choice dialog lets the user go to Set Licence Key
            // instead.
            String selected = nextScreen = licenceList.getString(licenceList.getSelectedIndex());
            readKeys();

            if (selected != "Set Licence Key" && licenceKey.length() > 0) {
                StringBuffer warning = new StringBuffer();
                warning.append(lookupString(3252) + "\n");
                warning.append(lookupString(3904) + "\n\n");
                warning.append("Set Licence Key?");
                Command ans = ui.showChoice("Licence Menu", warning.toString(),
                        new Object[]{"Set Licence Key", selected});
                nextScreen = ans.getLabel();
            }

        }

        // ******************************
        // Code / Licence Key Entry Screen
        // ******************************
        else if ((title == "Engineer Mode" || title == "Set Licence Key") && label == "OK") {

            String key = null;
            // The field label, Code or Licence Key, names the input in success and error messages.
            String example = ((Item) codeField).getLabel();
            String keyIn = codeField.getString();
            if (keyIn.length() == 0) {
                // if no data then don't process input
                nextScreen = "Back";
            } else {
                if (title == "Set Licence Key") {
                    // a decimal code stands for the stored licence key when it matches the key's hash
                    try {
                        // Non-numeric input throws here and is used as typed.
                        int code = Integer.parseInt(keyIn);
                        readKeys();
                        if (licenceKey.length() > 0) {
                            int exCode = hashKey(licenceKey);
                            if (exCode == code) {
                                keyIn = licenceKey;
                            }
                        }
                    } catch (Exception e) {
                        // not a code, process as key (normal case)
                    }
                }

                try {
                    // On success the stored purchase reference and licence key are cleared and
                    // record 3 is saved, so a processed key is not kept.
                    key = processCode("" + getUniqueCode(), keyIn);
                    retryDelay = 2000;
                    purchaseReference = "";
                    licenceKey = "";
                    dirty = true;
                    writeKeys();

                    // Set Licence Key moves to state 2 so tick restarts with the new licence;
                    // Engineer Mode just returns.
                    if (command.title == "Set Licence Key") {
                        state = 2;
                        nextScreen = "Main";
                    } else {
                        nextScreen = "Back";
                    }
                    if (key == null) {
                        // processCode returns null for ordinary codes, so the confirmation reads
                        // e.g. "Licence Key OK".
                        key = example + " OK";
                    }

                } catch (Exception e) {
                    // The wait grows after each failure: 2000, 3000, 4500, then 6750 ms, so the
                    // fourth consecutive failure is the first to show the warning.
                    String warning = "Invalid " + example + "!\n";
                    int retryWait;
                    retryWait = retryDelay;
                    if (retryWait > 5000) {
                        warning += "WARNING Invalid entries may damage the application";
                    }
                    // Integer growth by half, capped at 60 seconds; a success resets it to 2000.
                    retryDelay = retryDelay * 3 / 2;
                    if (retryDelay > 60 * 1000) {
                        retryDelay = 60 * 1000;
                    }
                    Displayable warnForm = ui.buildScreen(new MenuEntry(label, warning));
                    ui.showScreen(8, warnForm);
                    Thread.currentThread().sleep(retryWait);
                    key = null;
                    nextScreen = "Back";
                }
                if (key != null) {
                    showMessage(title, key);
                }
            }
        }

        // ******************************
        // OTA Key Request Screen
        // ******************************
        else if (((title == "Update Software") && label == "OK")) {
            String updateUrl = getUpdateUrl();
            if (updateUrl != null) {
                midlet.platformRequest(updateUrl);
            }
            destroyApp();
        } else if (((title == "Request Licence Key" || title == "Request Trial Key") && label == "OK")) {

            boolean isTrial = title == "Request Trial Key";
            String purchaseCode = purchaseField.getString().trim();
            String email = emailField.getString().trim();

            boolean opened = false;
            try {
                // A changed purchase reference or email is saved before the server is contacted,
                // so the entries survive a failed attempt.
                if (!(purchaseCode.equals(purchaseReference) && email.equals(this.email))) {
                    purchaseReference = purchaseCode;
                    this.email = email;
                    dirty = true;
                    writeKeys();
                }
                // On success the confirmation is shown and the manager restarts to apply the new
                // licence.
                opened = tryRegister(isTrial, 0, email);
                if (opened) {
                    showMessage(title, lookupString(3266));
                    restart();
                }
            } catch (Exception e) {
                // until is fixed before the error is shown, so the total pause from the failure
                // equals the delay before it grew, minus the time spent on the error dialog.
                long until = System.currentTimeMillis() + retryDelay;
                retryDelay = retryDelay * 3 / 2;
                if (retryDelay > 60 * 1000) {
                    retryDelay = 60 * 1000;
                }
                // A SecurityException, as raised when network access is refused, shows where to
                // register and ends the application.
                if (e instanceof SecurityException) {
                    showMessage("Registration", new Object[]{lookupString(3207),
                            lookupString(593086) + "http://" + getDomain()});
                    destroyApp();
                } else {
                    ServiceException e1 = ServiceException.wrap(32, e);
                    ui.showException("OTA registration", e1);
                }
                int retryWait = (int) (until - System.currentTimeMillis());
                if (retryWait > 0) {
                    ui.showWait(null);
                    Thread.currentThread().sleep(retryWait);
                }
            }
            nextScreen = "Back";

        } else if (label == "Upgrade") {
            // Upgrade sets state 3, so tick next runs the Engineer Mode screen.
            state = 3;

        } else if (label == "Timeout") {
            // a timeout leaves the state unchanged
        } else {
            // Any other selection returns the worker to the main screen state.
            state = 1;
        }

        return nextScreen;
    }

    /**
     * Input widgets of the screen process built last; resolve reads them when OK is pressed.
     */
    private TextField codeField, purchaseField, emailField;
    private List licenceList;

    /**
     * Asks the server for a key and applies the answer; returns true only when the payload was
     * processed as a code.
     */
    private boolean tryRegister(boolean isTrial, int jumpMask, String email) throws Exception {
        boolean opened = false;
        // Trial requests send the literal TRIAL in place of the purchase reference.
        Vector data = queryServer(email, isTrial ? "TRIAL" : purchaseReference);
        String payload = (String) data.elementAt(0);
        Object message = data.elementAt(1);
        // Reply layout: element 0 key or code, 1 message, 2 Integer flag bits; bit 1 means the
        // payload is a licence key to store rather than a code to apply.
        Integer offer = (Integer) data.elementAt(2);
        int jumpNext = offer.intValue();
        if (payload != null) {
            if ((jumpNext & 1) != 0) {
                // the server sent a licence key to store
                licenceKey = payload;
                dirty = true;
                writeKeys();
            } else {
                try {
                    processCode("" + getUniqueCode(), payload);
                    opened = true;
                } catch (Exception ex) {
                    throw new Exception("OTA registration failure 3");
                }
            }
        }

        if (message != null) {
            // jumpMask 0 always shows the message; tick passes 8, so renewal messages appear only
            // when the server sets that bit.
            if (jumpMask == 0 || (jumpMask & jumpNext) != 0) {
                showMessage("Registration", message);
            }
        }
        return opened;
    }

    private Vector queryServer(String email, String key) throws
            Exception {
        // settings.baseUrl is overwritten with the product code before the request is built; a
        // missing device key is sent as an empty string.
        ServerConfig settings = getSettings();
        settings.baseUrl = getProductCode();

        String deviceRef = getPhoneCode();
        Integer licenceMode = new Integer(settings.variant);
        String product = settings.baseUrl;

        String deviceKey = getDeviceKey();
        if (deviceKey == null) {
            deviceKey = "";
        }
        String comment = System.getProperty("microedition.platform");
        TrackInfo data = new TrackInfo(deviceRef, licenceMode, product,
                deviceKey, email, key,
                comment, "7");
        return sendRequest(data);
    }

    /**
     * Sends six TrackInfo fields plus the system properties, wrapped under a random key, and
     * accepts only a reply whose wrapper has the same key as the request.
     */
    private Vector sendRequest(TrackInfo data) throws Exception {
        RequestSender sender = new RequestSender();
        Vector values = new Vector();

        values.addElement(data.key);
        values.addElement(data.index);
        values.addElement(data.label);
        values.addElement(data.category);
        values.addElement(data.author);
        values.addElement(data.source);
        values.addElement(midlet.getSystemProperties());

        StreamScrambler sig = new StreamScrambler(new Random().nextLong(), values);
        Vector record = RequestSender.buildHeader((byte) 1, midlet);
        record.addElement(sig);

        long then = System.currentTimeMillis();

        ui.showWait("Checking application status");

        sender.send(new Long(then), getRegistrationUrl(), record);
        ObjectStreamer response;
        response = sender.awaitResult(10000L);
        // Waits 10 seconds, then polls once a second for up to 50 more with a Cancel command
        // offered, about a minute at most.
        if (response == null) {
            // keep polling for up to 50 seconds unless the user cancels
            MenuController.addCancelCommand();
            for (int soFar = 0; soFar < 50000; soFar += 1000) {
                response = sender.awaitResult(0);
                if (response != null) {
                    break;
                } else {
                    Command c = ui.waitForCommand(null, 1000);
                    if (c == MenuController.cancelCommand) {
                        break;
                    }
                }
            }
        }
        if (response == null) {
            throw new Exception("Connection timeout or cancelled");
        } else {
            StreamScrambler sig2;
            try {
                // A reply of any other type is reported as failure 1.
                sig2 = (StreamScrambler) response.readObject();
            } catch (ClassCastException cce) {
                throw new Exception("OTA registration failure 1");
            }

            if (!sig2.sameKey(sig)) {
                // the reply does not answer this request
                throw new Exception("OTA registration failure 2");
            } else {
                Vector r = (Vector) sig2.payload;
                return r;
            }
        }
    }

    /**
     * Worker loop: waits for startup, calls tick, and redraws the main screen whenever a refresh
     * was requested.
     */
    public void run() {
        refreshRequested = true;
        while (worker == Thread.currentThread()) {
            try {
                // busy is false during checkLicence, so the loop idles in 50 ms steps until
                // startup finishes.
                if (!isRunning()) {
                    Thread.currentThread().sleep(50);
                    continue;
                }
                tick(pollDelay);
                // tick may restart the manager, which installs a new worker; this thread must then
                // leave at once.
                if (worker != Thread.currentThread()) {
                    break;
                }
                if (refreshRequested) {
                    refreshRequested = false;
                    showScreen();
                }
            } catch (RecordStoreError e) {
                // In the main state a RecordStoreError ends the thread; in any other state it
                // returns to the main state and continues.
                if (state == 1) {
                    // shutdown silently normal
                    break;
                }
                state = 1;
            } catch (Throwable e) {
                if (worker != Thread.currentThread()) {
                    break;
                }

                // Other failures are shown under the current state number, and the loop resumes on
                // a redrawn main screen.
                String mode = "process " + state;

                try {
                    ui.showException(mode, e);
                } catch (Exception e2) {
                    System.out.println("run exception " + e);
                }
                state = 1;
                refreshRequested = true;
            }

        }
    }

    /**
     * Rethrows only unchecked throwables; a checked exception returns normally, which reportError
     * relies on to throw its own Error.
     */
    public static void rethrow(Throwable ex) {
        if (ex instanceof Error) {
            throw (Error) ex;
        } else if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
    }

    // *************************************************
    // * tick updates all worker data
    // *************************************************

    public void tick(long delay) throws Throwable {
        // A thread that is no longer the worker returns without doing anything.
        if (worker != Thread.currentThread()) {
            return;
        }
        if (delay < 0) {
            delay = 0;
        }

        if (closed || disabled) {
            Thread.currentThread().sleep(pollDelay);
            return;
        }

        switch (state) {

            // main screen
            case 1:
                // Each queued message is shown in order, and its display time is stored in bytes
                // 20–27, which startup uses to space upgrade notices.
                if (pendingTasks.size() > 0) {
                    while (pendingTasks.size() > 0) {
                        Object[] msg = (Object[]) pendingTasks.elementAt(0);
                        showMessage((String) msg[0], msg[1]);
                        pendingTasks.removeElementAt(0);
                        writeLong(System.currentTimeMillis(), licenceData, 20, 8);
                    }
                    state = 1;
                }

                if (isTrialVersion()) {
                    throw new Exception("trial version?");
                }

                // A stored uninstall code means the licence was removed; state 10 makes tick show
                // the uninstall dialog again.
                int keyResetValue = (int) readLong(licenceData, 31, 4);
                if (keyResetValue != 0) {
                    state = 10;
                } else {
                    boolean expired = isExpired();
                    int renew = 0;
                    int days = 0;
                    // Renewal is checked only for licensed installs with a positive renewal
                    // period, once per day.
                    if ((days = getRenewalDays()) > 0 && isLicensed()) {
                        int today = today();
                        if (today != lastDayChecked) {
                            lastDayChecked = today;
                            int renewed = (int) readLong(licenceData, 36, 2);
                            // 65535 disables renewal; otherwise renewal is due when today lies
                            // outside renewed to renewed+days-1, e.g. renewed 19000 and days 7:
                            // today 19006 is fine, 19007 is due. A zero field in a new block makes
                            // it due.
                            if (renewed != 65535) {
                                renew = renewed + days > today && renewed <= today ? 0 : 1;
                            }
                            if (renew != 0) {
                                try {
                                    readKeys();
                                    // Only installs without a stored licence key re-register; the
                                    // day is written whether or not the request succeeded, so a
                                    // failure is retried only on a later renewal day.
                                    if (licenceKey.length() == 0) {
                                        boolean success = tryRegister(false, 8, email);
                                        writeLong(today, licenceData, 36, 2);
                                        if (success) {
                                            restart();
                                            return;
                                        }
                                        refreshRequested = true;
                                    }
                                } catch (Exception ex) {
                                    writeLong(today, licenceData, 36, 2);
                                    refreshRequested = true;
                                }
                            }
                        }
                    }

                    // An expired licence goes straight to the licence menu, which then has no Back
                    // command.
                    if (expired) {
                        licenceRemoved = true;
                        state = 7;
                    }
                }

                if (delay < 1) {
                    delay = 1;
                }
                ui.handleCommand(null, (int) delay);
                return;

            // restart
            case 2:
                state = 1;
                restart();
                return;

            // engineer mode
            case 3:
                // Runs the Engineer Mode screen to completion, then redraws the main screen.
                ui.runMenu(this, "Engineer Mode");
                refreshRequested = true;
                state = 1;
                return;

            // licence menu
            case 7:
                // The state stays 7, so the licence menu returns on every tick until resolve or
                // uninstall changes it.
                ui.runMenu(this, "Licence Menu");
                return;

            // uninstall
            case 10:
                uninstall();
                return;

            default:
                Thread.currentThread().sleep(delay);
                return;
        }
    }

    /**
     * supportsPause is false in this class, so exiting destroys the application.
     */
    public final void exitApp() {
        if (supportsPause()) {
            pause();
            midlet.notifyPaused();
        } else {
            destroyApp();
        }
    }

    /**
     * A forced shutdown ignores the lock, then the midlet is told it is destroyed.
     */
    public final void destroyApp() {
        shutdown(true);
        midlet.notifyDestroyed();
    }

    /**
     * Removes a valid licence after confirmation and shows the phone code and uninstall code; a
     * code stored earlier is shown again without asking.
     */
    private void uninstall() {
        int code = (int) readLong(licenceData, 31, 4);
        if (code == 0 && isLicensed()) {
            if (!confirm("Uninstall Licence", "WARNING - This will uninstall the licence and disable " + getMidletName() + ", confirm?")) {
                state = 1;
                return;
            }
            byte[] a = licenceData;
            // Cleared so getUniqueCode reads the new device key just written to bytes 16–19.
            cachedCode = 0;
            storeDeviceKey(a);
            code = computeUninstallCode(getUniqueCode());
            writeLong(code, a, 31, 4);

            // Expiry day 0 means today, so daysRemaining becomes 0, and mode 0 makes isLicensed
            // false.
            setExpiryDay(0, a);
            licenceData[35] = 0;
        }
        if (code != 0) {
            // show code request message
            Command override = ui.showChoice("Licence Removed",
                    new Item[]{
                            new StringItem(getMidletName(), null),
                            new StringItem("Phone Code", getPhoneCode()),
                            new StringItem("Uninstall Code", "" + code + "\n")
                    }, new Command[]{licenceMenuCommand, exitCommand, backCommand});
            // Licence Menu goes to state 7 with Back allowed again, Exit ends the application, and
            // Back leaves the state as it was.
            if (override == licenceMenuCommand) {
                licenceRemoved = false;
                state = 7;
            } else if (override == exitCommand) {
                destroyApp();
            }
        }
    }

    private int computeUninstallCode(int phoneKey) {
        return CodeUtil.generateNumericCode(phoneKey, getMidletName());
    }

    /**
     * Checks a typed or received code against the phone code and applies its command to the
     * licence block; returns text to show only for an information command, otherwise null.
     */
    private final String processCode(String phoneCode, String codeString) throws Exception {
        try {
            codeString = codeString.toLowerCase();
            String cmd = null;
            // Codes shorter than three characters fail here and are reported as invalid. A "gpj"
            // prefix selects an information command by the next digits; number 1 returns the phone
            // code with a checksum of the seed.
            if ((codeString.toCharArray()[1] == 'p') && (codeString.toCharArray()[2] == 'j') && (codeString.toCharArray()[0] == 'g')) {
                int cnum = Integer.parseInt(codeString.substring(3, Math.min(codeString.length(), 6)));
                switch (cnum) {
                    case 1:
                        return getPhoneCode() + " " + CodeUtil.checksum(getSeed());

                }
            }
            String code = null;
            try {
                // The entry is verified as typed first; if that fails and it is a decimal number,
                // its hex form is tried, and the first error is rethrown when both fail.
                code = requestCode(phoneCode, codeString);
            } catch (Exception e0) {
                try {
                    code = requestCode(phoneCode, CodeUtil.toHexString(Long.parseLong(codeString)));
                } catch (Exception e1) {
                }

                if (code == null) {
                    throw e0;
                }
            }
            // trim last digit
            applyCode(code.substring(0, code.length() - 1));
        } catch (Throwable e) {
            // Every failure, including those raised by applyCode, becomes ServiceException 3204.
            throw new ServiceException(3204, null);
        }
        return null;
    }

    /**
     * Executes a verified command against the licence block; each branch is chosen by the
     * command's prefix.
     */
    private final void applyCode(String code) throws Exception {
        if (licenceData == null) {
            throw new Exception("Missing ERS");
        }
        // "d" discards the stored licence store and starts a fresh block; "s" saves the block;
        // "ul" runs uninstall.
        if (code.equals("d")) {
            closeStore(recordStoreName);
            midlet.deleteRecordStore(recordStoreName);
            licenceData = loadLicenceData(null);
            return;

        } else if (code.equals("s")) {
            saveLicenceData();
            return;

        } else if (code.equals("ul")) {

            uninstall();
            return;

        } else if (code.startsWith("v")) {
            // view licence data bytes
            code = code.substring("v".length());
            // Two hex digits of address, one of count, e.g. "v1f4" shows bytes 31 to 34.
            int addr = Integer.parseInt(code.substring(0, 2), 16);
            int num = Integer.parseInt(code.substring(2, 3), 16);
            StringBuffer out = new StringBuffer();

            for (int k = addr; k < addr + num; k++) {
                int i = licenceData[k] & 0xff;
                out.append((i < 16 ? " 0" : " ") + Integer.toHexString(i));
            }
            showMessage("Engineer View", new Item[]{new StringItem(Integer.toHexString(addr), out.toString())});
            return;
        } else if (code.startsWith("w")) {
            // write licence data bytes
            code = code.substring("w".length());
            // Two hex digits of address, then hex byte pairs, e.g. "w1dff00" writes 0xff to byte
            // 29 and 0x00 to byte 30.
            int addr = Integer.parseInt(code.substring(0, 2), 16);
            for (int k = 2; k < code.length(); k += 2) {
                String firstDigit = code.substring(k);
                if (firstDigit.length() > 2) {
                    firstDigit = firstDigit.substring(0, 2);
                }

                int i = Integer.parseInt(firstDigit, 16);
                licenceData[addr++] = (byte) i;
            }
            return;
        } else if (code.startsWith("l") || code.startsWith("sl") || code.startsWith("t")) {
            String slkey = "l";
            if (code.startsWith("sl")) {
                slkey = "sl";
            } else if (code.startsWith("t")) {
                slkey = "t";
            }
            int days;
            // A bare "l" uses 32767, which setExpiryDay takes as an absolute day; other numbers
            // after the prefix follow setExpiryDay's rule, so "sl-30" gives mode 2 and expiry 30
            // days from today.
            if (code.equals("l")) {
                days = 32767;
            } else {
                days = Integer.parseInt(code.substring(slkey.length()));
            }

            // Codes starting with "t" keep any stored uninstall code; the other two clear it.
            if (slkey != "t") {
                writeLong(0L, licenceData, 31, 4);       // reset the uninstall code
            }
            writeLong((slkey == "l") ? 1L : (slkey == "t") ? 3L : 2L, licenceData, 35, 1);
            int today = today();
            // The renewal day is set to today, so tick's renewal window starts now.
            writeLong(today, licenceData, 36, 2);
            days = setExpiryDay(days, licenceData);

        } else if (code.startsWith("u")) {

            // A bare "u" stores the maximum level; otherwise the number after it, cast to a byte.
            byte mask = maxUpgradeLevel();
            if (!code.equals("u")) {
                code = code.substring("u".length());
                mask = (byte) Integer.parseInt(code);
            }
            licenceData[15] = mask;
            return;
        } else {
            // Unknown commands are accepted only if isCodeHandled reports true, which it never
            // does in this class.
            if (isCodeHandled()) {
                return;
            } else {
                throw new Exception("Invalid code");
            }
        }
    }

    public static boolean isCodeHandled() throws Exception {
        return false;
    }

    /**
     * Returns a 16-bit value, 0 to 65535; with the default seed "?", hashCode 63 gives check 63.
     * resolve accepts a matching decimal in place of the stored key.
     */
    private int hashKey(String code) throws Exception {
        int check = (getSeed().hashCode() % 47547) & 0xffff;
        int cd = CodeUtil.computeCheck(check, code) & 0xffff;
        return cd;
    }

    /**
     * Writes a 4-byte check derived from the seed and the digits of the device key to bytes 16–19.
     */
    private void storeDeviceKey(byte[] a) {
        int check = Integer.MAX_VALUE;
        String deviceKey = getDeviceKey();
        if (deviceKey != null) {
            deviceKey = CodeUtil.digitsOnly(deviceKey);
            try {
                String prefix = getSeed();
                check = prefix.hashCode() % 47547;
                check = CodeUtil.computeCheck(check, deviceKey);
            } catch (Exception e) {
            }
        }
        // Integer.MAX_VALUE marks that no check was computed; a random value is stored instead so
        // the install still gets its own code.
        if (check == Integer.MAX_VALUE) {
            check = hashCode() + new Random().nextInt();
        }
        writeLong(check, a, 16, 4);
    }

    /**
     * Uses the device ID, else the Bluetooth address; an ID made only of zeros, e.g. "000000",
     * becomes blank after trimming and is treated as absent.
     */
    private String getDeviceKey() {
        String id = getDeviceId();
        if (id == null) {
            id = getBluetoothAddress();
        }
        if (id != null) {
            String fields = id.replace('0', ' ').trim();
            if (fields.length() == 0) {
                id = null;
            }
        }
        return id;
    }

    /**
     * Derived from bytes 16–19 and reduced modulo 999999, then cached; a computed 0 is recomputed
     * on each call.
     */
    public final int getUniqueCode() {
        if (cachedCode == 0) {
            int intCached = (int) readLong(licenceData, 16, 4);
            cachedCode = CodeUtil.fitToDigits(intCached, 6) % 999999;
        }
        return cachedCode;
    }

    /**
     * The unique code prefixed with 1, e.g. 123456 gives "1123456".
     */
    private String getPhoneCode() {
        return "1" + getUniqueCode();
    }

    /**
     * Passes the seed and both strings to a CodeVerifier built from the platform settings;
     * processCode treats any exception as an invalid entry.
     */
    private String requestCode(String licenceCode, String phoneKey) throws Exception {
        CodeVerifier cv = new CodeVerifier(getSettings());
        return cv.deriveCode(getSeed(), licenceCode, phoneKey);
    }

    public abstract String formatKey(boolean purchased);

    public abstract String getProductName();

    public abstract String getVendorName();

    // implement method to set up Platform object with platform specific data
    public abstract ServerConfig getSettings();

    public boolean isTrialAllowed() {
        return false;
    }

    public final void showMessage(String heading, Object msg) {
        ui.showChoice(heading, msg, yesCommand);
    }

    /**
     * Only an explicit Yes returns true; No or any other result returns false.
     */
    public final boolean confirm(String heading, String question) {
        return ui.showChoice(heading, question, new Command[]{yesCommand, noCommand}) == yesCommand;
    }

    /**
     * Default seed used by hashKey, storeDeviceKey and the information command.
     */
    public String getSeed() {
        return "?";
    }

    public final String getMidletName() {
        return midlet.getAppName();
    }

    /**
     * E.g. a class named a.b.Foo gives "Foo".
     */
    public static String getShortName(Class cls) {
        String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * String keys missing from the cache are loaded as resource images and cached; a failed load
     * returns null and caches nothing.
     */
    public static Image getImage(Object key) {
        Image image = (Image) imageCache.get(key);
        if (image == null && key instanceof String) {
            String path = (String) key;
            try {
                image = Image.createImage(path);
                putImage(path, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    public static void putImage(Object key, Image image) {
        imageCache.put(key, image);
    }

    public static boolean isTrialVersion() {
        return false;
    }

    // little-endian store of the low bytes of a value
    public static void writeLong(long value, byte[] data, int offset, int length) {
        for (int k = 0; k < length; k++) {
            // E.g. writeLong(0x1234, data, 29, 2) stores 0x34 at 29 and 0x12 at 30; bits beyond
            // length bytes are dropped.
            data[offset++] = (byte) (int) (value & 0xffL);
            value >>>= 8;
        }
    }

    /**
     * Little-endian read matching writeLong; e.g. bytes 0x34, 0x12 give 4660. Each byte is masked
     * to 0–255 so none adds a sign.
     */
    public static long readLong(byte[] data, int offset, int length) {
        long value = 0L;
        for (int k = 0; k < length; k++) {
            long b = data[offset++] & 0xff;
            value += b << 8 * k;
        }
        return value;
    }

    // reverses the order of the first eight bytes
    public static void reverseBytes(byte[] data) {
        // The array needs at least eight bytes; bytes 0–7 end up in order 7 to 0.
        for (int k = 0; k < 4; k++) {
            byte b = data[k];
            data[k] = data[7 - k];
            data[7 - k] = b;
        }
    }

    /**
     * Messages appear when tick next runs in state 1, in the order queued.
     */
    public final void addPendingMessage(String heading, Object msg) {
        pendingTasks.addElement(new Object[]{heading, msg});
    }

    /**
     * Always ends by throwing: unchecked throwables are rethrown as they are, anything else is
     * wrapped in an Error carrying its text.
     */
    public final void reportError(String operation, Throwable t) {
        ui.showException(getMidletName() + " " + operation, t);
        rethrow(t);
        throw new Error(t.toString());
    }

    /**
     * Fills a menu entry for the named screen: data holds its content and extra its commands;
     * titles other than the application name are matched by identity.
     */
    public void process(MenuEntry entry) throws Exception {
        String title = entry.title;
        if (title.equals(getMidletName())) {
            entry.data = getMainForm();
            entry.extra = buildMenu();
            return;
        }
        if (title == "About") {
            // four About requests within a minute offer the engineer mode
            long now = System.currentTimeMillis();
            // E.g. About requests at 0, 10, 20 and 30 s give 30 - 0 < 60000, so Engineer Mode is
            // offered; the initial zeros never qualify.
            for (int k = 0; k < 3; k++) {
                aboutTimestamps[k] = aboutTimestamps[k + 1];
            }
            aboutTimestamps[3] = now;
            if (now - aboutTimestamps[0] < 60000L) {
                entry.extra = new Object[]{"Engineer Mode", backCommand};
            } else {
                entry.extra = backCommand;
            }
            entry.data = aboutForm.buildItems();
            return;
        }
        if (title == "Licence Menu") {
            // An update requirement replaces the licence menu with the Update Software screen.
            if (updateRequired) {
                entry.title = "Update Software";
                entry.data = new Object[]{lookupString(3264), lookupString(593078), new StringItem("", getShopUrl()),
                        lookupString(68801)};
                entry.extra = new Object[]{"About", yesCommand, "Exit"};
                return;
            }
            String helpTopic = null;
            String[] choices;
            // Trial and purchase requests are listed unless trialDisabled is set; only then does
            // the menu carry a help topic.
            if (!trialDisabled) {
                choices = new String[]{"Request Trial Key", "Request Licence Key", "Set Licence Key"};
                helpTopic = "Licence Menu";
            } else {
                choices = new String[]{"Set Licence Key"};
            }
            licenceList = new List("Licence Menu", List.IMPLICIT, choices, null);
            entry.data = licenceList;
            if (licenceRemoved) {
                entry.extra = new Object[]{"About", "Exit"};
            } else {
                entry.extra = new Object[]{"About", backCommand, "Exit"};
            }
            entry.selectCommand = yesCommand;
            entry.label = helpTopic;
            return;
        }
        if (title != "Engineer Mode" && title != "Set Licence Key") {
            if (title == "Request Licence Key" || title == "Request Trial Key") {
                boolean isTrial = title == "Request Trial Key";
                readKeys();
                String deviceKey;
                // An automatic trial is requested with an anonymous address only when trials are
                // allowed, no licence mode is set and a device key exists; success restarts the
                // manager.
                if (isTrial && isTrialAllowed() && licenceData[35] == 0 && (deviceKey = getDeviceKey()) != null) {
                    // request the trial automatically with an anonymous address
                    String anonEmail = deviceKey + "@anon.licence.example";
                    showMessage("Request Trial Key", lookupString(3263));
                    if (tryRegister(true, 0, anonEmail)) {
                        state = 1;
                        restart();
                        return;
                    }
                }
                // Cut to 19 characters because the field below is created with a maximum size of
                // 19, and MIDP rejects longer initial text.
                if (purchaseReference.length() > 19) {
                    purchaseReference = purchaseReference.substring(0, 19);
                }
                purchaseField = new TextField("Purchase Reference", purchaseReference, 19, TextField.NON_PREDICTIVE);
                emailField = new TextField("Email", email, 127, TextField.EMAILADDR);
                Object reference;
                // For trials the purchase field is created but not shown, so resolve can still
                // read it for both request types.
                if (isTrial) {
                    reference = "";
                } else {
                    reference = purchaseField;
                }
                entry.data = new Object[]{emailField, reference,
                        lookupString(527548) + (isTrial ? lookupString(527549) : lookupString(527541)),
                        lookupString(593086) + "http://" + getDomain(), lookupString(593078),
                        new StringItem("", getShopUrl())};
                entry.extra = new Object[]{MenuController.okCommand, MenuController.backCommand};
            }
            return;
        }
        // Engineer Mode and Set Licence Key share one entry screen showing the code field, the
        // application name and the phone code.
        boolean setKey = title == "Set Licence Key";
        String fieldLabel = !setKey ? "Code" : "Licence Key";
        StringItem phoneItem = new StringItem("Phone Code ", getPhoneCode());
        codeField = new TextField(fieldLabel, "", 64, TextField.NON_PREDICTIVE);
        entry.data = new Item[]{codeField, new StringItem(null, getMidletName()), phoneItem};
        entry.extra = new Object[]{yesCommand, backCommand};
    }

    /**
     * Cached after the first non-null result; a null ID is asked for again on each call.
     */
    public final String getDeviceId() {
        if (deviceId == null) {
            deviceId = normalizeImei(midlet.getDeviceID());
        }

        return deviceId;
    }

    /**
     * Drops a leading "imei" in any case and trims, e.g. "IMEI 123" gives "123"; blank input gives
     * null.
     */
    private static String normalizeImei(String id) {
        if (id != null) {
            if (id.toLowerCase().startsWith("imei")) {
                id = id.substring(4);
            }
            id = id.trim();
            if (id.length() == 0) {
                id = null;
            }
        }
        return id;
    }

    public static String getDomain() {
        return "licence.example";
    }

    private String getRegistrationUrl() {
        String scheme = "http://";
        // The registration servlet address on getDomain, with the query AC=D.
        String result = scheme + getDomain() + "/servlet/registration" + "?" + "AC=D";
        return result;
    }

    public static boolean isDemo() {
        return false;
    }

    public final String getBluetoothAddress() {
        return midlet.getBluetoothAddress();
    }

    /**
     * Expects yyyyMMdd, optionally followed by one separator, HH, one separator, mm and optionally
     * a separator and ss; any parse failure becomes a RuntimeException naming the input.
     */
    public static Date parseDate(String dateString) throws RuntimeException {
        dateString = dateString.trim();
        try {
            int unused = 0;
            int year = Integer.parseInt(dateString.substring(0, 4));
            int month = Integer.parseInt(dateString.substring(4, 6));
            int day = Integer.parseInt(dateString.substring(6, 8));
            int hour = 0;
            int minute = 0;
            int second = 0;
            if (dateString.length() > 8) {
                hour = Integer.parseInt(dateString.substring(9, 11));
                minute = Integer.parseInt(dateString.substring(12, 14));
                if (dateString.length() > 15) {
                    second = Integer.parseInt(dateString.substring(15, 17));
                }
            }

            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DATE, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
            c.set(Calendar.MILLISECOND, 0);

            return c.getTime();
        } catch (Exception e) {
            throw new RuntimeException("Date format incorrect, " + dateString);
        }
    }

    /**
     * Produces yyyyMMdd with the year zero-padded to four digits, and with includeTime appends the
     * time in parentheses, e.g. "(09:05:07)".
     */
    public static String formatDate(Date date, boolean includeTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        StringBuffer sd = new StringBuffer();
        String year = "" + c.get(Calendar.YEAR);
        while (year.length() < 4) {
            year = "0" + year;
        }
        sd.append(year);
        sd.append(pad2(c.get(Calendar.MONTH) + 1));
        sd.append(pad2(c.get(Calendar.DAY_OF_MONTH)));
        if (includeTime) {
            sd.append("(" + formatTime(c) + ")");
        }
        return sd.toString();
    }

    public static String formatTime(Calendar c) {
        StringBuffer sd = new StringBuffer();
        sd.append(pad2(c.get(Calendar.HOUR_OF_DAY)) + ":");
        sd.append(pad2(c.get(Calendar.MINUTE)) + ":");
        sd.append(pad2(c.get(Calendar.SECOND)));
        return sd.toString();
    }

    /**
     * Pads single-character numbers with one leading zero, e.g. 7 gives "07".
     */
    public static String pad2(int i) {
        String s = Integer.toString(i);
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    public static String lookupString(int item) {
        return StringTable.lookup(item);
    }
}
