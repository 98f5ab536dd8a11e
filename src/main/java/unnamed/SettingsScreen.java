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
    private SetBrowser app;
    private RecordItemComparator screen;
    private ChoiceGroup soundChoice;
    private ChoiceGroup vibrationChoice;
    private ScaledGauge volumeSlider;
    private ChoiceGroup backlightChoice;
    private ChoiceGroup keyClickChoice;
    private ChoiceGroup ledChoice;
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
        List list;
        return (list = super.createList(title)) != null ? list : list;
    }
    public final Command getSelectCommand() {
        Command command;
        if ((super.recordList) != null && super.recordList.size() > 0) {
            command = editCommand;
        } else {
            command = newCommand;
        }
        return command;
    }
    public final int updateListItem(int index, List list, RecordSet recordSet, ItemCodec codec, Object itemIndex) throws Exception {
        StringBuffer buffer = new StringBuffer();
        String sound = ItemCodec.itemToString(recordSet.readItem(itemIndex, 0));
        String dataList = ItemCodec.itemToString(recordSet.readItem(itemIndex, 1));
        String repeats = ItemCodec.itemToString(recordSet.readItem(itemIndex, 2));
        String binary = ItemCodec.itemToString(recordSet.readItem(itemIndex, 3));
        if (dataList.trim().length() == 0) {
            dataList = "0";
        }
        padText(buffer, new StringBuffer().append(sound).append(": ").toString(), -4);
        String label;
        for (label = new StringBuffer().append(dataList).append(repeats).toString(); label.length() < 4; label = new StringBuffer().append(" ").append(label).toString()) { }
        buffer.append(new StringBuffer().append(label).append(" ").toString());
        buffer.append(binary);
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
        if (hint == "Other Settings") {
            this.soundChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.vibrateChoice);
            this.vibrationChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.countdownChoice);
            this.volumeSlider = SetBrowser.volumeGauge.copy();
            this.backlightChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.repeatChoice);
            this.keyClickChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.backlightChoice);
            this.ledChoice = (ChoiceGroup)ItemCodec.copyItem(SetBrowser.backgroundChoice);
            this.endSoundChoice = new ChoiceGroup("End Sound", LicenceManager.choiceType, SetBrowser.soundNamesWithDefault, null);
            Item[] fields;
            if (((ActionNode)this).session.supportsFeature()) {
                fields = new Item[]{vibrationChoice, backlightChoice, soundChoice, volumeSlider, ledChoice, keyClickChoice, endSoundChoice};
            } else {
                fields = new Item[]{vibrationChoice, backlightChoice, soundChoice, volumeSlider, ledChoice, endSoundChoice};
            }
            int[] values;
            AlertSettings store = (AlertSettings)super.recordStore;
            values = ((AlertSettings)store).getSettings();
            this.soundChoice.setSelectedIndex(values[0], true);
            this.vibrationChoice.setSelectedIndex(values[1], true);
            this.volumeSlider.setMappedValue(values[2]);
            this.backlightChoice.setSelectedIndex(values[3], true);
            this.keyClickChoice.setSelectedIndex(values[4], true);
            this.ledChoice.setSelectedIndex(values[5], true);
            this.endSoundChoice.setSelectedIndex(values[6], true);
            showSetupForm(fields); // show setup form
            int index2 = this.soundChoice.getSelectedIndex();
            values[0] = index2;
            int index3 = this.vibrationChoice.getSelectedIndex();
            values[1] = index3;
            values[2] = this.volumeSlider.getValue();
            int index4 = this.backlightChoice.getSelectedIndex();
            values[3] = index4;
            int index5 = this.keyClickChoice.getSelectedIndex();
            values[4] = index5;
            int index6 = this.ledChoice.getSelectedIndex();
            values[5] = index6;
            int index7 = this.endSoundChoice.getSelectedIndex();
            values[6] = index7;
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
        dialog = new Form("Setup", items);
        dialog.setItemStateListener(this);
        (node = new MenuEntry("", dialog, cmd)).mode = 6;
        ((ActionNode) this).context.showMenu(node);
        ((ActionNode) this).context.returnToPrevious();
    }
    public final boolean supportsSearch() {
        return false;
    }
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
            (this.app).playIndex(index);
            return;
        }
        if (item.getLabel().equals("End Sound")) {
            ChoiceGroup choice;
            int index;
            int volume;
            choice = (ChoiceGroup)item;
            index = choice.getSelectedIndex();
            volume = this.volumeSlider.getValue();
            (this.app).playWithVolume(index, volume);
        }
    }
}
