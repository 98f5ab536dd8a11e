/*
 * A record list screen for alert settings, built on RecordListScreen with View and Search removed
 * and Copy, Paste, New, Other Settings and Edit added. Each list row is built from fields 0 to 3
 * of a record. "Other Settings" opens a Setup form of item copies, loads seven stored values into
 * it, and then writes the edited values back to the AlertSettings store and to SetBrowser's shared
 * items. Choice changes labelled "Sound" and "End Sound" play a preview through the SetBrowser.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

// -settings screen-
public final class SettingsScreen extends RecordListScreen implements ItemStateListener {
    private Command editCommand = new Command("Edit", Command.SCREEN, 2);
    private Command newCommand = new Command("New", Command.SCREEN, 3);
    private Command otherSettingsCommand = new Command("Other Settings", Command.SCREEN, 4);
    private Command okCommand = new Command("OK", Command.BACK, 2);
    /**
     * Kept to play sound previews when a sound choice changes.
     */
    private SetBrowser app;
    private RecordItemComparator screen;
    /**
     * These copies are what the Setup form shows; the shared SetBrowser items are only updated
     * after the form returns.
     */
    private ChoiceGroup vibrateChoice;
    private ChoiceGroup countdownChoice;
    private ScaledGauge volumeSlider;
    private ChoiceGroup repeatChoice;
    private ChoiceGroup backlightChoice;
    private ChoiceGroup backgroundChoice;
    private ChoiceGroup endSoundChoice;

    public SettingsScreen(SetBrowser browser, String caption) throws Exception {
        super(browser, caption);
        this.app = browser;
        super.actions.remove("View");
        super.actions.remove("Search");
        addAction("Copy", null, null);
        addAction("Paste", null, null);
        addAction("New", this.newCommand, new Object[]{this.okCommand});
        addAction("Other Settings", this.otherSettingsCommand, new Object[]{this.okCommand});
        addAction("Edit", this.editCommand, new Object[]{this.okCommand});
    }
    public final void close() {
        super.close();
    }
    public final void applySettings(AlertSettings settings) throws Exception {
        setRecordStore(settings);
    }
    public final void setScreen(RecordItemComparator comparator) {
        this.screen = comparator;
        // The list is sorted on field 0 with descending set to 0, and the same comparator is
        // installed for the base class.
        this.screen.setSortField(0);
        this.screen.descending = 0;
        super.comparator = comparator;
    }
    public final void addCommands(Vector commands) {
        super.addCommands(commands);
        List list;
        if ((list = super.recordList) != null) {
            getRecordCount();
            addCommand(commands, "Other Settings");
        }
    }
    public final List createList(String title) {
        return super.createList(title);
    }
    /**
     * Edit is the select command when the list has rows; New is used when it is empty or not yet
     * built.
     */
    public final Command getSelectCommand() {
        Command command;
        if ((super.recordList) != null && super.recordList.size() > 0) {
            command = editCommand;
        } else {
            command = newCommand;
        }
        return command;
    }
    /**
     * Row text is number, duration with unit, and description. For example "3", "5", "m", "Tea"
     * gives "3:    5m Tea": "3: " is padded to 4 characters, and "5m" is left-padded to "  5m". An
     * empty duration shows as "0". An index of -1 appends a row; otherwise the row is replaced.
     */
    public final int updateListItem(int index, List list, RecordSet recordSet, ItemCodec codec, Object itemIndex) throws Exception {
        StringBuffer buffer = new StringBuffer();
        String number = ItemCodec.itemToString(recordSet.readItem(itemIndex, 0));
        String duration = ItemCodec.itemToString(recordSet.readItem(itemIndex, 1));
        String unit = ItemCodec.itemToString(recordSet.readItem(itemIndex, 2));
        String description = ItemCodec.itemToString(recordSet.readItem(itemIndex, 3));
        if (duration.trim().length() == 0) {
            duration = "0";
        }
        padText(buffer, new StringBuffer().append(number).append(": ").toString(), -4);
        String label;
        for (label = new StringBuffer().append(duration).append(unit).toString(); label.length() < 4; label = new StringBuffer().append(" ").append(label).toString()) { }
        buffer.append(new StringBuffer().append(label).append(" ").toString());
        buffer.append(description);
        String text;
        if ((text = buffer.toString().trim()).length() == 0) {
            text = "Blank";
        }
        if (index == -1) {
            index = list.append(text, null);
        } else {
            list.set(index, text, null);
        }
        return index;
    }
    public final String validate(Item[] items) {
        return DurationForm.validateDuration(items);
    }
    // a negative width pads the text with spaces up to that width; the text is then cut to the width
    private static void padText(StringBuffer buffer, String s, int width) {
        if (width < 0) {
            width = -width;
            while (s.length() < width) {
                s = new StringBuffer().append(s).append(" ").toString();
            }
        }
        if (s.length() > width) { s = s.substring(0, width); }
        buffer.append(s);
    }
    public final String resolve(MenuEntry entry) throws Exception {
        String result = null;
        String hint = entry.hint;
        if (super.recordList != null) {
            super.recordList.getSelectedIndex();
        }
        // The hint is compared by reference, so this branch is taken only when entry.hint is the
        // very same string instance as this literal.
        if (hint == "Other Settings") {
            this.vibrateChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.vibrateChoice);
            this.countdownChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.countdownChoice);
            this.volumeSlider = SetBrowser.volumeGauge.copy();
            this.repeatChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.repeatChoice);
            this.backlightChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.backlightChoice);
            this.backgroundChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.backgroundChoice);
            // Unlike the other items, End Sound is built fresh from the sound names list rather
            // than copied.
            this.endSoundChoice = new ChoiceGroup("End Sound", LicenceManager.choiceType, SetBrowser.soundNamesWithDefault, null);
            Item[] fields;
            // When supportsFeature is false the backlight choice is left out of the form, but its
            // copy still holds the stored value, so values[4] is written back unchanged.
            if (session.supportsFeature()) {
                fields = new Item[]{countdownChoice, repeatChoice, vibrateChoice, volumeSlider, backgroundChoice, backlightChoice, endSoundChoice};
            } else {
                fields = new Item[]{countdownChoice, repeatChoice, vibrateChoice, volumeSlider, backgroundChoice, endSoundChoice};
            }
            int[] values;
            AlertSettings store = (AlertSettings)super.recordStore;
            // Stored order is vibrate, countdown, volume, repeat, backlight, background, end
            // sound, which differs from the order of the items on the form.
            values = store.getSettings();
            this.vibrateChoice.setSelectedIndex(values[0], true);
            this.countdownChoice.setSelectedIndex(values[1], true);
            this.volumeSlider.setMappedValue(values[2]);
            this.repeatChoice.setSelectedIndex(values[3], true);
            this.backlightChoice.setSelectedIndex(values[4], true);
            this.backgroundChoice.setSelectedIndex(values[5], true);
            this.endSoundChoice.setSelectedIndex(values[6], true);
            showSetupForm(fields); // show setup form
            // Whatever the copies hold when showSetupForm returns is read back and stored.
            values[0] = this.vibrateChoice.getSelectedIndex();
            values[1] = this.countdownChoice.getSelectedIndex();
            values[2] = this.volumeSlider.getValue();
            values[3] = this.repeatChoice.getSelectedIndex();
            values[4] = this.backlightChoice.getSelectedIndex();
            values[5] = this.backgroundChoice.getSelectedIndex();
            values[6] = this.endSoundChoice.getSelectedIndex();
            // values[6] goes only to the store; there is no shared SetBrowser item for it to
            // update.
            store.setSettings(values);
            SetBrowser.vibrateChoice.setSelectedIndex(values[0], true);
            SetBrowser.countdownChoice.setSelectedIndex(values[1], true);
            SetBrowser.volumeGauge.setMappedValue(values[2]);
            SetBrowser.repeatChoice.setSelectedIndex(values[3], true);
            SetBrowser.backlightChoice.setSelectedIndex(values[4], true);
            SetBrowser.backgroundChoice.setSelectedIndex(values[5], true);
        } else {
            result = super.resolve(entry);
        }
        return result;
    }
    public final void process(MenuEntry entry) throws Exception {
        super.process(entry);
    }
    private void showSetupForm(Item[] items) {
        Command cmd = MenuController.backCommand;
        Form dialog = null;
        MenuEntry node;
        // The form reports changes to this screen, so choosing End Sound plays a preview.
        dialog = new Form("Setup", items);
        dialog.setItemStateListener(this);
        (node = new MenuEntry("", dialog, cmd)).mode = 6;
        context.showMenu(node);
        context.returnToPrevious();
    }
    public final boolean supportsSearch() {
        return false;
    }
    /**
     * The listener is set only on forms that contain a ChoiceGroup labelled "Sound".
     */
    public final void decorateItem(Form form, Item item) { 
        if (item instanceof ChoiceGroup && item.getLabel().equals("Sound")) {
            form.setItemStateListener(this);
        }
    }
    public final void itemStateChanged(Item item) {
        if (item.getLabel().equals("Sound")) {
            ChoiceGroup choice;
            int index;
            choice = (ChoiceGroup)item;
            index = choice.getSelectedIndex();
            this.app.playIndex(index);
            return;
        }
        // End Sound appears only in the Setup form that resolve builds, and resolve has set
        // volumeSlider before that form is shown.
        if (item.getLabel().equals("End Sound")) {
            ChoiceGroup choice;
            int index;
            int volume;
            choice = (ChoiceGroup)item;
            index = choice.getSelectedIndex();
            volume = this.volumeSlider.getValue();
            this.app.playWithVolume(index, volume);
        }
    }
}
