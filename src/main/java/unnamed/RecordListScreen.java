/*
 * Shows the records of a RecordSet as a selectable list and drives the search, view, new, edit,
 * paste, delete and delete-all screens for it. process fills a MenuEntry with the list, form or
 * items for an action, and resolve handles the command pressed on that screen and returns the
 * label to navigate to. The list is filled on a background thread started by startLoading, and
 * records holds the record handles in the same order as the list rows, so row i maps to element i.
 * When the schema has a position field, moveRecord renumbers positions after inserts, moves and
 * deletes, and a renumbering forces a full reload.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public class RecordListScreen extends ActionNode implements Runnable {

    /**
     * Registers each action name with the commands its screen offers. Every key is null, so
     * getCommandItem returns the name itself. addCommand offers only names registered here.
     */
    public RecordListScreen(LicenceManager licenceManager, String s) {
        super(licenceManager, s);
        actions = new Hashtable();
        emptyFilterAllowed = false;
        filterText = "";
        flags = 0;
        records = new Vector();
        addAction("Search", null, new Object[]{"Search", MenuController.backCommand});
        addAction("View", null, new Object[]{MenuController.backCommand});
        addAction("New", null, new Object[]{MenuController.okCommand, MenuController.cancelCommand});
        addAction("Edit", null, new Object[]{MenuController.okCommand, MenuController.cancelCommand});
        addAction("Delete", null, new Object[]{"Delete Now", MenuController.cancelCommand});
        addAction("Delete ALL", null, new Object[]{"Delete ALL Now", MenuController.cancelCommand});
        addAction("Refresh", null, null);
    }

    /**
     * Clearing loadThread makes a running loader stop at its next check. Resetting flags to 0
     * makes the next process call reopen the store.
     */
    public void close() {
        loadThread = null;
        if(recordStore != null) {
            recordStore.close();
            flags = 0;
        }
    }

    /**
     * Closes any previous store before switching, then prepares the new one at once.
     */
    public final void setRecordStore(RecordSet store) throws Exception {
        if(recordStore != null) {
            recordStore.close();
            flags = 0;
        }
        recordStore = store;
        open();
    }

    /**
     * Fills flags, recordSchema and settings from the store, and does nothing when no store is
     * set. A prepare result of 0 leaves process reopening the store on every call.
     */
    private void open()
        throws Exception {
        if(recordStore != null) {
            flags = recordStore.prepare();
            recordSchema = recordStore.getSerializer();
            settings = recordStore.getStore();
        }
    }

    /**
     * s must not be null, since it is trimmed first. The text is saved under the "filter"
     * parameter, which showSearchForm offers as the next default. Empty text removes filtering,
     * and any other text installs a SubstringRecordFilter built from it.
     */
    public final void setFilter(String s) {
        s = s.trim();
        filterText = s;
        if(s != null) {
            settings.setParam("filter", s);
        }
        if(filterText.length() == 0) {
            filter = null;
        } else {
            filter = new SubstringRecordFilter(filterText);
        }
    }

    /**
     * Search stays while a filter is set, even with no matches, so the filter can be changed. View
     * needs a loaded record, the editing commands need bit value 2 in flags, and Refresh appears
     * after in-place edits.
     */
    public void addCommands(Vector vector) {
        vector.addElement(MenuController.backCommand);
        if(getRecordCount() > 0 || filter != null) {
            addCommand(vector, "Search");
        }
        if(getRecordCount() > 0) {
            addCommand(vector, "View");
        }
        if((flags & 2) > 0) {
            addCommand(vector, "New");
            if(getRecordCount() > 0) {
                addCommand(vector, "Edit");
                addCommand(vector, "Copy");
                if(clipboard != null) {
                    addCommand(vector, "Paste");
                }
                addCommand(vector, "Delete");
                addCommand(vector, "Delete ALL");
            }
        }
        if(needsRefresh) {
            addCommand(vector, "Refresh");
        }
    }

    /**
     * Hook for a subclass command tied to row selection. Returning null makes resolve treat
     * selecting a row as View.
     */
    public Command getSelectCommand() {
        return null;
    }

    private Command getCommand() {
        return getSelectCommand();
    }

    /**
     * Names with no entry in actions are left out.
     */
    public final void addCommand(Vector vector, String s) {
        if(actions.containsKey(s)) {
            vector.addElement(getCommandItem(s));
        }
    }

    /**
     * Returns the registered key when one was given, and otherwise the name itself, which also
     * covers unregistered names.
     */
    private Object getCommandItem(String s) {
        Object item = s;
        ChoiceEntry entry;
        if((entry = (ChoiceEntry)actions.get(s)) != null && (item = entry.key) == null) {
            item = s;
        }
        return item;
    }

    private String getCommandLabel(String s) {
        return ChoiceEntry.labelOf(getCommandItem(s));
    }

    /**
     * For example, label "Tasks" with filter "call" gives "Tasks '..call..'".
     */
    public final String getTitle() {
        StringBuffer buffer = new StringBuffer(label);
        if(filterText.length() > 0) {
            buffer.append(new StringBuffer().append(" '..").append(filterText).append("..'").toString());
        }
        return buffer.toString();
    }

    /**
     * IMPLICIT lists fire List.SELECT_COMMAND when a row is chosen, and resolve maps that to View.
     */
    public List createList(String s) {
        return new List(s, List.IMPLICIT);
    }

    /**
     * Handles the command in entry.hint pressed on the screen named by entry.title, and returns
     * "Back", null to stay, or ActionNode's answer. Titles and hints are compared with ==, so they
     * must be the same String instances as the literals and labels used here. i is the selected
     * row, or -1 when there is no list.
     */
    public String resolve(MenuEntry entry)
        throws Exception {
        String s = null;
        String title = entry.title;
        String hint = entry.hint;
        int i = -1;
        if(recordList != null) {
            i = recordList.getSelectedIndex();
        }
        if(entry.command == List.SELECT_COMMAND && getSelectCommand() != null) {
            return getSelectCommand().getLabel();
        }
        // While a load runs, Cancel only stops it by clearing loadThread and keeps the screen;
        // otherwise it goes back.
        if(hint == "Cancel") {
            if(loadThread == null) {
                return "Back";
            }
            loadThread = null;
            return null;
        }
        if(entry.command == List.SELECT_COMMAND) {
            return "View";
        }
        // Copy keeps the selected record handle and rebuilds the commands, so Paste can be
        // offered.
        if(hint == getCommandLabel("Copy")) {
            clipboard = getRecord(i);
            refreshList();
            return s;
        }
        // New with OK saves the form items held in currentItems, while Paste saves a copy of the
        // clipboard record's items.
        if((title == getCommandLabel("New") && hint == "OK") || clipboard != null && hint == getCommandLabel("Paste")) {
            boolean paste = hint == getCommandLabel("Paste");
            int positionIndex = recordSchema.findEditableIndex();
            if(paste) {
                currentItems = loadItems(clipboard);
                // Positions are 1-based and i is the 0-based selection, so i + 2 places the copy
                // just after the selected row. Selecting row 0 (position 1) gives position 2.
                if(positionIndex != -1) {
                    ((PositionField)currentItems[positionIndex]).setPosition(i + 2);
                }
            }
            String error;
            // On a validation message the message is shown, the screen is kept and nothing is
            // stored.
            if((error = validate(currentItems)) != null) {
                context.showFormAndWait(error, 5000);
                return s;
            }
            Object record = recordStore.addItems(recordSchema, currentItems);
            boolean moved = false;
            // The new position can collide with another record's position. moveRecord shifts the
            // others and reports whether it rewrote any.
            if(positionIndex != -1) {
                moved = moveRecord(record, positionIndex);
            }
            // A rewrite changes the row order, so the whole list is reloaded instead of patched.
            if(moved) {
                startLoading();
            } else {
                // The new row goes right after the selection. With 3 rows and row 2 selected, i
                // becomes 3 and the record is appended, with i = -1 telling updateListItem to
                // append. With row 0 selected, a blank row is inserted at 1 and updateListItem
                // then fills it.
                if(++i >= recordList.size()) {
                    records.addElement(record);
                    i = -1;
                } else {
                    records.insertElementAt(record, i);
                    recordList.insert(i, "", null);
                }
                int selected = updateListItem(i, recordList, recordStore, recordSchema, record);
                recordList.setSelectedIndex(selected, true);
                // needsRefresh makes addCommands offer Refresh, since the patched list may differ
                // from a full reload.
                needsRefresh = true;
                refreshList();
            }
            currentRecord = record;
            // A paste stays on the list, while a new record returns from its form.
            if(!paste) {
                s = "Back";
            }
            return s;
        }
        // Edit with OK validates the form items and writes them back to currentRecord, then leaves
        // the form.
        if(title == getCommandLabel("Edit") && hint == "OK") {
            String error;
            if((error = validate(currentItems)) != null) {
                context.showFormAndWait(error, 5000);
                return s;
            }
            saveRecord(currentItems);
            return "Back";
        }
        // The record to delete is currentRecord, set when process built the confirmation screen.
        if(title == getCommandLabel("Delete")) {
            if(hint == getCommandLabel("Delete Now")) {
                if(!isReadOnly()) {
                    recordStore.deleteRecord(currentRecord);
                    int positionIndex;
                    // With a position field, renumbering closes the gap and the list is reloaded.
                    // Otherwise the row at i and its records entry are removed together to keep
                    // them aligned.
                    if((positionIndex = recordSchema.findEditableIndex()) != -1) {
                        moveRecord(null, positionIndex);
                        startLoading();
                    } else {
                        recordList.delete(i);
                        records.removeElementAt(i);
                    }
                } else {
                    saveRecord(recordSchema.decodeItems(null));
                }
            }
            return "Back";
        }
        // Only the exact "Delete ALL Now" confirmation empties the store; any other hint just goes
        // back.
        if(title == getCommandLabel("Delete ALL")) {
            if(hint == "Delete ALL Now") {
                recordStore.deleteAll();
                startLoading();
            }
            return "Back";
        }
        // Applies the lowercased search text as the new filter and reloads. Blank text, meaning
        // all records, is accepted unless emptyFilterAllowed is set. Clearing searchField makes
        // the next Search show the form again.
        if(hint == "Search" && searchField != null) {
            String text = searchField.getString().toLowerCase();
            if(!emptyFilterAllowed || text.length() != 0) {
                setFilter(text);
                recordList.setTitle(getTitle());
                startLoading();
                s = "Back";
                searchField = null;
            }
        } else if(hint == "Refresh") {
            startLoading();
        } else {
            // Anything not handled here falls through to ActionNode.
            return super.resolve(entry);
        }
        return s;
    }

    /**
     * Fills entry for the screen named by entry.title: data holds the list, form or items to show,
     * and extra holds the commands. The store is reopened first when flags is 0, as after close.
     */
    public void process(MenuEntry entry)
        throws Exception {
        String title = entry.title;
        if(flags == 0) {
            showStatus(new StringBuffer().append("Opening ").append(label).toString());
            open();
        }
        int i = -1;
        if(recordList != null) {
            i = recordList.getSelectedIndex();
        }
        // Search takes two calls. The first shows the search form and keeps its field in
        // searchField. The next, if no list exists yet, creates the filtered list and starts
        // loading; with a list already present, resolve applies the search instead.
        if(title == getCommandLabel("Search")) {
            if(searchField == null) {
                showSearchForm(entry);
                return;
            }
            if(recordList == null) {
                String text = searchField.getString().toLowerCase();
                if(!emptyFilterAllowed || text.length() != 0) {
                    setFilter(text);
                    recordList = createList(getTitle());
                    entry.data = recordList;
                    entry.mode = 8;
                    Vector commands;
                    addCommands(commands = new Vector());
                    entry.extra = commands;
                    entry.selectCommand = getCommand();
                    startLoading();
                    searchField = null;
                    return;
                }
            }
        } else {
            // On the first visit the list is created, unless emptyFilterAllowed is set and no
            // filter text exists yet, in which case the search form comes first under the screen's
            // label. Later visits reuse the list and reload it.
            if(title == "(Main Menu)") {
                if(recordList == null) {
                    if(emptyFilterAllowed && filterText.length() == 0) {
                        entry.title = label;
                        showSearchForm(entry);
                        return;
                    }
                    recordList = createList(getTitle());
                    entry.data = recordList;
                    Vector commands;
                    addCommands(commands = new Vector());
                    entry.extra = commands;
                    entry.selectCommand = getCommand();
                    startLoading();
                    return;
                }
                entry.data = recordList;
                startLoading();
                return;
            }
            if(title == getCommandLabel("New")) {
                // A new record starts from the items the schema decodes from null, and its
                // position field, if any, is preset to follow the selected row as in resolve.
                currentItems = recordSchema.decodeItems(null);
                int positionIndex;
                if((positionIndex = recordSchema.findEditableIndex()) != -1) {
                    ((PositionField)currentItems[positionIndex]).setPosition(i + 2);
                }
                Form form = createForm(title, currentItems);
                int available;
                // supportsSearch gates an "Available size" line showing the store's record count
                // when that count is above zero.
                if(supportsSearch() && (available = recordStore.getRecordCount()) > 0) {
                    form.append(new StringItem("Available size", new StringBuffer().append(" ").append(available).toString()));
                }
                entry.data = form;
                entry.extra = ((ChoiceEntry)actions.get(title)).values;
                return;
            }
            // View, Edit and Delete act on the selected row's record, kept in currentRecord for
            // resolve. View and Delete show its items as string items.
            if(title == getCommandLabel("View")) {
                currentRecord = getRecord(i);
                loadCurrentItems();
                // If reading yields no items, nothing is placed in entry.
                if(currentItems != null) {
                    entry.data = ItemCodec.toStringItems(currentItems);
                    entry.extra = ((ChoiceEntry)actions.get(title)).values;
                    return;
                }
            } else if(title == getCommandLabel("Edit")) {
                currentRecord = getRecord(i);
                if(currentRecord != null) {
                    loadCurrentItems();
                    Form form = createForm(title, currentItems);
                    int available;
                    if(supportsSearch() && (available = recordStore.getRecordCount()) > 0) {
                        form.append(new StringItem("Available size", new StringBuffer().append("").append(available).toString()));
                    }
                    entry.data = form;
                    entry.extra = ((ChoiceEntry)actions.get(title)).values;
                    return;
                }
            } else if(title == getCommandLabel("Delete")) {
                currentRecord = getRecord(i);
                if(currentRecord != null) {
                    loadCurrentItems();
                    entry.data = ItemCodec.toStringItems(currentItems);
                    currentRecord = getRecord(i);
                    entry.extra = ((ChoiceEntry)actions.get(title)).values;
                    return;
                }
            } else {
                // Delete ALL only shows a warning; resolve does the deletion on confirmation.
                if(title == getCommandLabel("Delete ALL")) {
                    entry.data = (new Item[]{
                        new StringItem(null, "This will delete ALL")
                    });
                    entry.extra = ((ChoiceEntry)actions.get(title)).values;
                    return;
                }
                // Unrecognised titles go to ActionNode.
                super.process(entry);
                return;
            }
        }
    }

    /**
     * Writes items over currentRecord. If the schema has a position field and its value changed,
     * the records are renumbered and the list is reloaded, whatever moveRecord returns. Otherwise
     * only the selected row's text is updated in place.
     */
    public final void saveRecord(Item[] items)
        throws Exception {
        boolean moved = false;
        int positionIndex;
        if((positionIndex = recordSchema.findEditableIndex()) != -1) {
            // The stored position is read before updateRecord overwrites it, so a move can be
            // detected.
            PositionField oldField = (PositionField)recordStore.readItem(currentRecord, positionIndex);
            PositionField newField = (PositionField)items[positionIndex];
            moved = oldField.getPosition() != newField.getPosition();
        }
        recordStore.updateRecord(currentRecord, recordSchema, items);
        if(moved) {
            moveRecord(currentRecord, positionIndex);
        }
        if(moved) {
            startLoading();
        } else {
            updateListItem(recordList.getSelectedIndex(), recordList, recordStore, recordSchema, currentRecord);
            needsRefresh = true;
            refreshList();
        }
    }

    /**
     * Hook for subclasses: return an error message to block saving, or null to accept.
     */
    public String validate(Item[] items) {
        return null;
    }

    /**
     * Prefills the field with the last filter saved by setFilter. The field takes up to 20
     * characters with no input constraints.
     */
    private void showSearchForm(MenuEntry entry) {
        String s;
        if((s = settings.getParam("filter")) == null) {
            s = "";
        }
        searchField = new TextField("Search", s, 20, 0);
        // The prompt says a blank search lists all records, and that part is left out when
        // emptyFilterAllowed is set.
        entry.data = new Object[]{
            searchField, new StringBuffer().append("Enter search text").append(emptyFilterAllowed ? "" : ", or set blank for all records.").toString(), "Only records containing this text will be shown."
        };
        entry.extra = ((ChoiceEntry)actions.get("Search")).values;
    }

    /**
     * Counts the records loaded into the list so far, not the records in the store.
     */
    public final int getRecordCount() {
        return records.size();
    }

    /**
     * Each item passes through the decorateItem hook after the form is built.
     */
    private Form createForm(String s, Item[] items) {
        Form form = new Form(s, items);
        for(int i = 0; i < items.length; i++) {
            decorateItem(form, items[i]);
        }

        return form;
    }

    public void decorateItem(Form form, Item item) {
    }

    public static boolean isReadOnly() {
        return false;
    }

    /**
     * Returns null for an index outside records, such as -1 when nothing is selected.
     */
    public final Object getRecord(int i) {
        try {
            return records.elementAt(i);
        }
        catch(Exception e) {
            return null;
        }
    }

    private void loadCurrentItems()
        throws Exception {
        currentItems = recordStore.readItems(currentRecord, recordSchema);
    }

    private Item[] loadItems(Object record)
        throws Exception {
        return recordStore.readItems(record, recordSchema);
    }

    /**
     * Maps the name to its key and screen commands, replacing any earlier entry. Returns the label
     * that resolve compares against.
     */
    public final String addAction(String s, Object key, Object values[]) {
        actions.put(s, new ChoiceEntry(key, values));
        return getCommandLabel(s);
    }

    // Renumbers the position field of all records so they run 1, 2, 3, ...
    private boolean moveRecord(Object record, int fieldIndex) {
        // Returns true when any record was rewritten. record, if given, is the one just added or
        // edited, and its toString key identifies it during the scan.
        boolean moved = false;
        String recordKey = null;
        int oldPosition = -1;
        try {
            // oldPosition is the record's stored position; with no record it stays -1.
            if(record != null) {
                PositionField oldField = (PositionField)recordStore.readItem(record, fieldIndex);
                oldPosition = oldField.getPosition();
                recordKey = record.toString();
            }
            RecordItemComparator sorter;
            (sorter = new RecordItemComparator(recordSchema)).setSortField(fieldIndex);
            Vector unpositioned = new Vector();
            int nextPosition = 1;
            recordStore.truncate(2);
            // Walks every record in position order, with nextPosition as the slot the next record
            // should hold.
            for(Enumeration enumeration = recordStore.enumerate(null, sorter); enumeration.hasMoreElements();) {
                Object current = enumeration.nextElement();
                boolean update = false;
                PositionField field;
                int position = (field = (PositionField)recordStore.readItem(current, fieldIndex)).getPosition();
                // The given record keeps its position unless it lies outside 1 to the list size;
                // in that case it takes the current slot.
                if(record != null && current.toString().equals(recordKey)) {
                    if(position > recordList.size() || position <= 0) {
                        update = true;
                    }
                } else if(position == -1) {
                    unpositioned.addElement(current);
                    continue;
                } else {
                    // When the counter reaches the given record's old position held by another
                    // record, the counter skips a slot and that record is pushed up. Every later
                    // record out of step is renumbered, so with no given record, positions 1, 2, 4
                    // become 1, 2, 3.
                    if(position == oldPosition && nextPosition == oldPosition) {
                        nextPosition++;
                    }
                    if(position == oldPosition || position != nextPosition) {
                        update = true;
                    }
                }
                if(update) {
                    Item items[];
                    ((PositionField)(items = recordStore.readItems(current, recordSchema))[fieldIndex]).setPosition(nextPosition);
                    recordStore.updateRecord(current, recordSchema, items);
                    moved = true;
                }
                nextPosition++;
            }

            // Appends the set-aside records; after the example above, one such record gets
            // position 4.
            for(int n = 0; n < unpositioned.size(); n++) {
                Object pending = unpositioned.elementAt(n);
                Item items[];
                ((PositionField)(items = recordStore.readItems(pending, recordSchema))[fieldIndex]).setPosition(nextPosition);
                recordStore.updateRecord(pending, recordSchema, items);
                moved = true;
                nextPosition++;
            }

            recordStore.truncate(1);
        }
        catch(Exception e) { }
        return moved;
    }

    /**
     * Replacing loadThread makes any older loader return at its next check, so only the newest
     * load fills the list.
     */
    public final void startLoading() {
        reloadPending = true;
        (loadThread = new Thread(this)).start();
    }

    /**
     * Reloads the records into recordList on the thread from startLoading, showing the list early
     * when rows arrive in their final order.
     */
    public void run() {
        // A newer load thread has taken over before this one began
        if(loadThread != null && Thread.currentThread() != loadThread) {
            return;
        }
        // With no pending reload or no list there is nothing to do, and clearing loadThread marks
        // loading as finished.
        if(!reloadPending || recordList == null) {
            loadThread = null;
            return;
        }
        boolean shown = false;
        try {
            reloadPending = false;
            needsRefresh = false;
            String message = new StringBuffer().append("Loading ").append(label).toString();
            if(filterText.trim().length() > 0) {
                message = new StringBuffer().append("Searching for ").append(filterText).toString();
            }
            if(recordStore != null) {
                showStatus(message);
            } else {
                context.showWait(message);
            }
            // Empties records so its indexes stay aligned with the rows appended below.
            records.setSize(0);
            session.configureList(recordList);
            if(recordStore != null) {
                enumerator = recordStore.enumerate(filter, comparator);
            }
            do {
                // A null loadThread means the load was cancelled or the screen was closed.
                if(enumerator == null || loadThread == null) {
                    break;
                }
                // A newer load thread has taken over
                if(Thread.currentThread() != loadThread) {
                    // Returning here still runs the finally block below.
                    return;
                }
                if(enumerator.hasMoreElements()) {
                    try {
                        Object record = enumerator.nextElement();
                        int index = updateListItem(-1, recordList, recordStore, recordSchema, record);
                        // Without a comparator the rows arrive in their final order, so the list
                        // is shown as soon as the first record loads; with a comparator it is
                        // shown only at the end.
                        if(records.size() == 0 && comparator == null) {
                            refreshList();
                            context.showScreen(8, recordList);
                            shown = true;
                        }
                        records.addElement(record);
                        // Selects the first row, and later the previously current record, so a
                        // reload keeps the selection.
                        if(index == 0 || currentRecord != null && currentRecord.equals(record)) {
                            recordList.setSelectedIndex(index, true);
                        }
                        continue;
                    }
                    catch(Exception e) {
                        // A record that fails to load is left out of records; isReadOnly decides
                        // between a "?" row and a printed stack trace.
                        if(isReadOnly()) {
                            recordList.append("?", null);
                        } else {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

                enumerator = null;
                break;
            } while(true);
            // An empty result is reported, worded by whether a filter was active.
            if(getRecordCount() == 0) {
                context.showItemMenu(filter == null ? "0 records" : "0 records found", null, 2000);
            }
        }
        catch(Throwable t) {
            context.showException(new StringBuffer().append("load ").append(label).toString(), t);
        }
        finally {
            // Whatever happened, the title and commands are refreshed and the list is shown if it
            // was not shown yet.
            recordList.setTitle(getTitle());
            refreshList();
            if(!shown) {
                context.showScreen(8, recordList);
            }
        }
        // Clears loadThread only if no newer load replaced it in the meantime.
        if(Thread.currentThread() == loadThread) {
            loadThread = null;
        }
    }

    /**
     * Shows a wait screen with the store's item for the message when findItem supplies one, and
     * the plain text otherwise, then adds the cancel command.
     */
    private void showStatus(String s) {
        Item item = null;
        String text = null;
        if(recordStore != null) {
            item = recordStore.findItem(s);
        }
        if(item == null) {
            text = s;
        }
        context.showWaitScreen(text, item, null);
        MenuController.addCancelCommand();
    }

    /**
     * Recomputes the commands for the current state and attaches them to recordList. Call it after
     * anything that changes the record count, the clipboard or needsRefresh.
     */
    private void refreshList() {
        Vector commands;
        addCommands(commands = new Vector());
        context.setScreenCommands(recordList, commands, getCommand());
    }

    /**
     * The row text is readItem(record, -1) rendered by ItemCodec.itemToString, or "Unknown" when
     * blank. An index of -1 appends a row and any other index replaces that row; the row index
     * used is returned.
     */
    public int updateListItem(int index, List list, RecordSet store, ItemCodec codec, Object record)
        throws Exception {
        String text;
        if((text = ItemCodec.itemToString(store.readItem(record, -1))).length() == 0) {
            text = "Unknown";
        }
        if(index == -1) {
            index = list.append(text, null);
        } else {
            list.set(index, text, null);
        }
        return index;
    }

    /**
     * Hook that enables the "Available size" line on the New and Edit forms.
     */
    public boolean supportsSearch() {
        return true;
    }
    /**
     * The live loader thread; replacing it supersedes older loaders, and setting it to null
     * cancels loading.
     */
    private Thread loadThread;
    public RecordSet recordStore;
    public RecordComparator comparator;
    public javax.microedition.lcdui.Item currentItems[];
    public List recordList;
    public TextField searchField;
    public Hashtable actions;

    private ParameterMap settings;
    private RecordFilter filter;
    /**
     * Record handles in list row order, so row i of recordList corresponds to element i.
     */
    private Vector records;
    /**
     * Set to false in the constructor. When true, a blank search is refused and the main menu
     * opens the search form first while no filter is set.
     */
    private boolean emptyFilterAllowed;
    /**
     * 0 until open runs prepare; bit value 2 enables New, Edit, Copy, Paste and both deletes.
     */
    private int flags;
    private ItemCodec recordSchema;
    /**
     * The record shown by View, Edit or Delete, or the last one added; it is reselected after a
     * reload.
     */
    private Object currentRecord;
    private Object clipboard;
    /**
     * Set after the list is patched in place, and offers Refresh until the next load clears it.
     */
    private boolean needsRefresh;
    /**
     * Set by startLoading and consumed by run.
     */
    private boolean reloadPending;
    private Enumeration enumerator;
    /**
     * Never null: the trimmed text of the active filter, or empty when there is none.
     */
    public String filterText;
}
