/*
 * Converts between form items and a byte record whose fields are separated by '|' bytes. The
 * template array set by setItems decides, for each index, how that field is encoded. serialize and
 * writeItem build a record, fieldOffset and fieldBytes cut field i out of it, applyValue turns
 * those bytes or a parsed token into a new or given item, and extractValue turns them into plain
 * values for readValue. Dates are stored as 8 reversed bytes, choices as one bitmask byte, and all
 * other items as UTF-8 text. setItems must run before any instance method that reads the
 * templates.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// -data model serializer/formatter-
public class ItemCodec {
    /**
     * Shared empty array used in place of a null record, so a null record decodes as every field
     * empty.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Templates: the type of items[i] fixes the encoding of field i, and new items are copied from
     * it.
     */
    private Item[] items;
    private int itemCount;
    /**
     * itemCount is taken once from the array length and bounds every loop over fields.
     */
    public final void setItems(Item[] newItems) {
        this.items = newItems;
        this.itemCount = newItems.length;
    }
    /**
     * Gives the displayed text of an item, and never null: a missing value becomes "".
     */
    public static String itemToString(Item item) {
        String s = null;
        if (item instanceof TextField) {
            s = ((TextField)item).getString();
        } else if (item instanceof StringItem) {
            s = ((StringItem)item).getText();
        } else if (item instanceof DateField) {
            Date date = ((DateField)item).getDate();
            s = "";
            if (date != null) {
                try {
                    boolean dateTimeFormat = true;
                    // Input mode 1 is DateField.DATE, so date-only fields are formatted without
                    // the time; a formatting failure leaves "".
                    if (((DateField)item).getInputMode() == 1) {
                        dateTimeFormat = false;
                    }
                    s = LicenceManager.formatDate(date, dateTimeFormat);
                } catch (Exception x) { }
            }
        } else if (item instanceof ChoiceGroup) {
            ChoiceGroup group;
            int index;
            group = (ChoiceGroup)item;
            index = group.getSelectedIndex();
            if (index >= 0) {
                s = group.getString(index);
            } else {
                s = "";
            }
        } else {
            s = item.toString();
        }
        if (s == null) {
            s = "";
        }
        return s;
    }
    public static Item[] toStringItems(Item[] source) {
        StringItem[] result = new StringItem[source.length];
        for (int i = 0; i < source.length; i++) {
            Item src = source[i];
            result[i] = new StringItem(src.getLabel(), itemToString(src));
        }
        return result;
    }
    /**
     * Builds a fresh item for each template index, so the result always has itemCount entries,
     * whatever the record holds.
     */
    public final Item[] decodeItems(byte[] record) {
        if (record == null) {
            record = EMPTY_BYTES;
        }
        Item[] result = new Item[itemCount];
        for (int i = 0; i < itemCount; i++) {
            result[i] = decodeItem(record, i);
        }
        return result;
    }
    /**
     * Writes decoded values into the given items in place; target must not be longer than the
     * template array, because templates are looked up by the same index.
     */
    public final void loadItems(byte[] data, Item[] target) {
        if (data == null) {
            data = EMPTY_BYTES;
        }
        for (int i = 0; i < target.length; i++) {
            applyValue(fieldBytes(data, i), i, target[i]);
        }
    }
    public final Item decodeItem(byte[] data, int index) {
        return applyValue(fieldBytes(data, index), index, null);
    }
    /**
     * raw is either a record slice (byte[]) or a token from parseItems (a String). With a null
     * prototype a new item is copied from the template; otherwise the value goes into the
     * prototype.
     */
    private Item applyValue(Object raw, int index, Item prototype) {
        Item template = this.items[index];
        Item result = prototype;
        String text = null;
        byte[] dataBytes = null;
        try {
            if (raw instanceof byte[]) {
                dataBytes = (byte[])raw;
            } else {
                text = raw.toString();
            }
            if (template instanceof TextField) {
                TextField textField = (TextField)template;
                if (dataBytes != null) {
                    text = toText(dataBytes);
                }
                // Text longer than the template's maximum size is cut to fit, for example "abcdef"
                // with a maximum of 4 becomes "abcd".
                if (text.length() > textField.getMaxSize()) {
                    text = text.substring(0, textField.getMaxSize());
                }
                if (template instanceof PositionField) {
                    if (result == null) {
                        result = createItem(index);
                    }
                    ((PositionField)result).setString(text);
                } else {
                    if (result == null) {
                        result = createItem(index);
                    }
                    ((TextField)result).setString(text);
                }
            } else if (template instanceof StringItem) {
                if (dataBytes != null) {
                    text = toText(dataBytes);
                }
                if (result == null) {
                    result = createItem(index);
                }
                ((StringItem)result).setText(text);
            } else if (template instanceof DateField) {
                if (result == null) {
                    result = createItem(index);
                }
                // An empty field leaves the date of the item unset.
                if ((dataBytes != null && dataBytes.length > 0) || (text != null && text.length() > 0)) {
                    Date value;
                    if (text != null) {
                        value = LicenceManager.parseDate(text);
                    } else {
                        // reverseBytes works in place, but the slice is a copy made by fieldBytes,
                        // so the record itself is left unchanged.
                        LicenceManager.reverseBytes(dataBytes);
                        long tms = LicenceManager.readLong(dataBytes, 0, dataBytes.length);
                        value = new Date(tms);
                    }
                    ((DateField)result).setDate(value);
                }
            } else if (template instanceof ChoiceGroup) {
                ChoiceGroup choice = (ChoiceGroup)template;
                int count = choice.size();
                boolean[] flags = new boolean[count];
                boolean loaded = false;
                // A text token selects the first option whose string matches it, ignoring case.
                if (text != null && text.length() > 0) {
                    String lower = text.toLowerCase();
                    for (int i = 0; i < count; i++) {
                        if (lower.equals(choice.getString(i).toLowerCase())) {
                            loaded = true;
                            flags[i] = true;
                            break;
                        }
                    }
                }
                // Bit i of the first byte selects option i, for example 0x05 selects options 0 and
                // 2.
                if (dataBytes != null && dataBytes.length > 0) {
                    int mask = dataBytes[0];
                    for (int i = 0; i < count; i++) {
                        if ((mask & (1 << i)) != 0) {
                            loaded = true;
                            flags[i] = true;
                        }
                    }
                }
                if (result == null) {
                    result = createItem(index);
                }
                // When neither the text nor the mask selected anything, the template's current
                // selection is copied.
                if (!loaded) {
                    choice.getSelectedFlags(flags);
                }
                ((ChoiceGroup)result).setSelectedFlags(flags);
            } else {
                result = null;
            }
        } catch (Exception x) {
            // Any failure, such as a bad date string, yields null, which parseItems reports as an
            // error for that token.
            result = null;
        }
        return result;
    }

    /**
     * Uses the same decoding rules as applyValue but returns plain values: a String for text
     * items, a Date for date fields (epoch 0 when the field is empty), or the selection flags for
     * choices.
     */
    private Object extractValue(Object raw, int index) {
        Item template = this.items[index];
        String text = null;
        byte[] dataBytes = null;
        Object result;
        try {
            if (raw instanceof byte[]) {
                dataBytes = (byte[])raw;
            } else {
                text = raw.toString();
            }
            if (template instanceof TextField) {
                TextField textField = (TextField)template;
                if (dataBytes != null) {
                    text = toText(dataBytes);
                }
                if (text.length() > textField.getMaxSize()) {
                    text = text.substring(0, textField.getMaxSize());
                }
                result = text;
            } else if (template instanceof StringItem) {
                if (dataBytes != null) {
                    text = toText(dataBytes);
                }
                result = text;
            } else if (template instanceof DateField) {
                Date dateValue = null;
                if ((dataBytes != null && dataBytes.length > 0) || (text != null && text.length() > 0)) {
                    if (text != null) {
                        dateValue = LicenceManager.parseDate(text);
                    } else {
                        LicenceManager.reverseBytes(dataBytes);
                        long tms = LicenceManager.readLong(dataBytes, 0, dataBytes.length);
                        dateValue = new Date(tms);
                    }
                } else {
                    dateValue = new Date(0L);
                }
                result = dateValue;
            } else if (template instanceof ChoiceGroup) {
                ChoiceGroup choice = (ChoiceGroup)template;
                int count = choice.size();
                boolean[] flags = new boolean[count];
                boolean loaded = false;
                if (text != null && text.length() > 0) {
                    String lower = text.toLowerCase();
                    for (int i = 0; i < count; i++) {
                        if (lower.equals(choice.getString(i).toLowerCase())) {
                            loaded = true;
                            flags[i] = true;
                            break;
                        }
                    }
                }
                if (dataBytes != null && dataBytes.length > 0) {
                    int mask = dataBytes[0];
                    for (int i = 0; i < count; i++) {
                        if ((mask & (1 << i)) != 0) {
                            loaded = true;
                            flags[i] = true;
                        }
                    }
                }
                if (!loaded) {
                    int selected = choice.getSelectedIndex();
                    flags[selected] = true;
                }
                result = flags;
            } else {
                result = null;
            }
        } catch (Exception x) {
            result = null;
        }
        return result;
    }
    public final Item createItem(int index) {
        return ItemCodec.copyItem(this.items[index]);
    }
    /**
     * PositionField is tested first, so it is rebuilt as a PositionField from its label and text
     * only.
     */
    public static Item copyItem(Item source) {
        Item result;
        if (source instanceof PositionField) {
            PositionField pf = (PositionField)source;
            result = new PositionField(pf.getLabel(), pf.getString());
        } else if (source instanceof TextField) {
            TextField tf = (TextField)source;
            result = new TextField(tf.getLabel(), tf.getString(), tf.getMaxSize(), tf.getConstraints());
        } else if (source instanceof StringItem) {
            StringItem sf = (StringItem)source;
            result = new StringItem(sf.getLabel(), sf.getText());
        } else if (source instanceof DateField) {
            DateField df = (DateField)source;
            // The copy keeps the input mode but not the date.
            result = new DateField(df.getLabel(), df.getInputMode());
        } else if (source instanceof ChoiceGroup) {
            ChoiceGroup choice = (ChoiceGroup)source;
            // The copy uses LicenceManager.choiceType and the source's strings and images, but not
            // its selection.
            result = new ChoiceGroup(choice.getLabel(), LicenceManager.choiceType);
            for (int i = 0; i < choice.size(); i++) {
                ((ChoiceGroup)result).append(choice.getString(i), choice.getImage(i));
            }
        } else if (source instanceof Gauge) {
            Gauge g = (Gauge)source;
            result = new Gauge(g.getLabel(), g.isInteractive(), g.getMaxValue(), g.getValue());
        } else {
            result = null;
        }
        return result;
    }
    public final Item[] createItems() {
        Item[] items = new Item[itemCount];
        for (int i = 0; i < itemCount; i++) {
            items[i] = createItem(i);
        }
        return items;
    }
    /**
     * Unpacks the offsets from fieldOffset and copies that range, so callers may change the slice
     * without touching the record.
     */
    private byte[] fieldBytes(byte[] rec, int index) {
        int r = fieldOffset(rec, index);
        int start = r & 0xffff;
        int end = r >>> 16;
        byte[] subRecord = new byte[end - start];
        if (subRecord.length > 0) {
            System.arraycopy(rec, start, subRecord, 0, subRecord.length);
        }
        return subRecord;
    }
    // returns the field's end in the high 16 bits and its start in the low 16 bits
    public final int fieldOffset(byte[] subRecord, int index) {
        int recordOffset = getHeaderSize();
        if (subRecord == null) {
            recordOffset = 0;
            subRecord = EMPTY_BYTES;
        }
        // Example with templates TextField, DateField and no header, and the record "ab|" followed
        // by 8 date bytes and '|': for index 1, field 0 ends at 2, field 1 starts at 3, the date
        // skip moves to 11, where '|' stops the scan, so the method returns 3 + (11 << 16).
        int itemIdx = -1 + recordOffset;
        for (int j = 0; j <= index; j++) {
            recordOffset = itemIdx + 1;
            itemIdx = recordOffset;
            Item item = this.items[j];
            if (item instanceof DateField) {
                // Date bytes can contain the value of '|', so a date that is present is skipped
                // whole before looking for the separator.
                if (itemIdx >= subRecord.length || subRecord[itemIdx] == '|') {
                    // no date skip
                } else {
                    itemIdx += 8;
                }
            } else if (item instanceof ChoiceGroup) {
                // The single mask byte of a choice may equal '|', so it is skipped before
                // scanning.
                ++itemIdx;
            }
            for (; itemIdx < subRecord.length && subRecord[itemIdx] != '|'; ++itemIdx) {
            }
            // When a date skip runs past the end of a short record, the field collapses to an
            // empty range at its start.
            if (itemIdx > subRecord.length) {
                itemIdx = recordOffset;
            }
        }
        // Both offsets are packed into one int, so they are only recovered correctly below 65536.
        return recordOffset + (itemIdx << 16);
    }
    /**
     * Separators go only between items, so "a" and "b" become "a|b". A failure is rethrown with
     * the item's index.
     */
    public byte[] serialize(Item[] record) throws Exception {
        byte[] result = null;
        ByteArrayOutputStream stream = null;
        stream = new ByteArrayOutputStream();
        for (int i = 0; i < record.length; i++) {
            try {
                if (i > 0) {
                    stream.write(124);
                }
                writeItem(record[i], stream);
            } catch (Exception x) {
                throw new Exception(new StringBuffer().append("failed to process item ").append(i).append(", exception: ").append(x).toString());
            }
        }
        result = stream.toByteArray();
        try {
            stream.close();
        } catch (IOException iox) { }
        return result;
    }
    public static void writeItem(Item item, ByteArrayOutputStream stream) throws Exception {
        // A date field with no date writes nothing, which decodes as an empty field and leaves the
        // date unset.
        if (item instanceof DateField) {
            Date dateValue = null;
            DateField dateField = (DateField)item;
            if ((dateValue = dateField.getDate()) != null) {
                long tms = dateValue.getTime();
                byte[] buffer = new byte[8];
                // The 8 bytes are written and then reversed; decoding reverses them back before
                // calling readLong.
                LicenceManager.writeLong(tms, buffer, 0, 8);
                LicenceManager.reverseBytes(buffer);
                stream.write(buffer, 0, 8);
            }
            return;
        }
        if (item instanceof ChoiceGroup) {
            ChoiceGroup choice = (ChoiceGroup)item;
            int count = choice.size();
            boolean[] selected = new boolean[count];
            choice.getSelectedFlags(selected);
            int mask = 0;
            for (int i = 0; i < count; i++) {
                if (selected[i]) {
                    mask |= 1 << i;
                }
            }
            // Only options 0 to 7 can be stored in the one mask byte.
            stream.write(mask & 0xff);
            return;
        }
        String formatted = ItemCodec.itemToString(item);
        byte[] textBytes = ItemCodec.toBytes(formatted);
        // a '|' of the text is stored as 0xff, a byte that UTF-8 never holds, so that it splits no field
        for (int i = 0; i < textBytes.length; i++) {
            if (textBytes[i] == '|') {
                textBytes[i] = (byte)0xff;
            }
        }
        stream.write(textBytes);
    }

    /**
     * Number of bytes before the first field that fieldOffset skips; zero here.
     */
    public int getHeaderSize() {
        return 0;
    }

    public final boolean isNumeric(int index) {
        boolean result = false;
        Item item = this.items[index];
        if (item instanceof TextField) {
            TextField tf = (TextField)item;
            // Constraint value 2 is TextField.NUMERIC; a numeric field with extra modifier flags
            // does not equal 2 and is not counted.
            if (tf.getConstraints() == 2) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A numeric text field yields an Integer. Any other field, or a number that fails to parse
     * (for example an empty field), yields the raw slice bytes.
     */
    public final Object readValue(byte[] data, int index) {
        Object result = null;
        byte[] slice = fieldBytes(data, index);
        try {
            Item item = this.items[index];
            if (item instanceof TextField) {
                TextField tf = (TextField)item;
                if (tf.getConstraints() == 2) {
                    String text = (String)extractValue(slice, index);
                    Integer n = new Integer(Integer.parseInt(text));
                    result = n;
                }
            }
        } catch (Exception x) { }
        if (result == null) {
            result = slice;
        }
        return result;
    }

    /**
     * Index of the first PositionField template, or -1 when there is none.
     */
    public final int findEditableIndex() {
        int editableIndex = -1;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] instanceof PositionField) {
                editableIndex = i;
                break;
            }
        }
        return editableIndex;
    }

    /**
     * Tokens beyond itemCount are ignored and missing ones count as "". A null item, or any
     * runtime failure for a token, stops parsing with an error naming the token.
     */
    public final Item[] parseItems(String delimited, char delimiter) throws Exception {
        Item[] result = new Item[itemCount];
        Vector tokens = new DelimitedList(delimited, delimiter);
        int i = 0;
        while (i < itemCount) {
            String token = null;
            try {
                if (i < tokens.size()) {
                    token = (String)tokens.elementAt(i);
                } else {
                    token = "";
                }
                Item parsed = createItemFromText(token, i);
                if (parsed == null) {
                    throw new IllegalArgumentException();
                }
                result[i] = parsed;
                ++i;
            } catch (RuntimeException runtimeException) {
                // The delimiter is replaced with spaces in the message text.
                String original = delimited.replace(delimiter, ' ');
                throw new Exception(new StringBuffer().append("Error (").append(token).append(") in ").append(original).append(", ").append(runtimeException).toString());
            }
        }
        return result;
    }

    private Item createItemFromText(String text, int index) {
        return applyValue(text, index, null);
    }
    /**
     * Falls back to the platform default encoding if UTF-8 is not supported.
     */
    public static byte[] toBytes(String s) {
        byte[] result = null;
        try {
            result = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            result = s.getBytes();
        }
        return result;
    }
    /**
     * Restores the '|' bytes that writeItem stored as 0xff; this changes the given array in place
     * before decoding it.
     */
    public static String toText(byte[] b) {
        String result = null;
        for (int i = 0; i < b.length; i++) {
            if (b[i] == (byte)0xff) {
                b[i] = '|';
            }
        }
        try {
            result = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            result = new String(b);
        }
        return result;
    }
}
