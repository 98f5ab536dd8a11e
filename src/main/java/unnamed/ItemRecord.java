/*
 * Switches an ItemCodec between a default item layout and layouts registered in an ItemRegistry,
 * chosen by a definition index that can be read from a marker byte.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public final class ItemRecord extends ItemCodec {

    /**
     * Static, so each new ItemRecord replaces the registry used by every instance.
     */
    private static ItemRegistry registry;

    private byte definitionIndex;
    private Item[] defaultItems;
    private int recordSize;

    
    public ItemRecord(ItemRegistry listener, Item[] defaultItems) {
        registry = listener;
        this.defaultItems = defaultItems;
        setItems(defaultItems);
    }
    
    public static byte parseDefinitionIndex(byte[] header) {
        // A marker byte has its high bit set and carries the index in the low seven bits, so 0x83
        // gives 3; an empty or null header, or an unmarked first byte, gives -1.
        if (header != null && header.length > 0)
            if ((header[0] & 0x80) != 0) return (byte)(header[0] & 0x7f);
        return -1;
    }

    public final void selectDefinition(int index) throws Exception {
        definitionIndex = (byte)index;
        Item[] itemDefinition;
        // -1 restores the default items, and an index the registry does not know throws.
        if (index == -1)
            setItems(defaultItems);
        else {
            itemDefinition = registry.getItems(definitionIndex);
            if (itemDefinition == null) throw new Exception("Invalid recordDefinitionIndex " + index);
            setItems(itemDefinition);
        }
    }

    public final byte[] serialize(Item[] items) throws Exception {
        return super.serialize(items);
    }

    public final int getHeaderSize() {
        return recordSize;
    }


}
