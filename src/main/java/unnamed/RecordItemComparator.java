/*
 * Orders raw record bytes for a record store sort, on the column chosen by setSortField or on the
 * whole record when the column is -1. Numeric columns compare decoded values through the codec;
 * other columns compare their byte range as unsigned bytes.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;

public final class RecordItemComparator implements RecordComparator {
	
	private ItemCodec codec;
	private int sortColumn;
	public int descending = 0;
	private Item sortItem;

	public RecordItemComparator(ItemCodec codec){
		this.codec = codec;
	}

	public final void setSortField(int n){
		sortColumn = n;
		sortItem = null;

		// sortItem is only built for numeric columns, and its being non-null is what selects value
		// comparison in compare.
		if (sortColumn != -1 && codec.isNumeric(sortColumn)){

			sortItem = codec.createItem(sortColumn);
		}
	}
	
	public final int compare(byte[] b1, byte[] b2){
		int result = 0;

		// Swapping the arguments reverses the whole order without touching any of the comparisons
		// below.
		if (descending != 0){
			byte[] temp = b1;
			b1 = b2;
			b2 = temp;
		}		
		if (b1 == null){
			if (b2 == null){
				return 0;
			}			
			return -1;
		} 			
		if (b2 == null){
			return 1;
		}			
		if (sortItem != null){			
			Object c1 = codec.readValue(b1, sortColumn);
			Object c2  = codec.readValue(b2, sortColumn);
			
			if (c1 instanceof Integer && c2 instanceof Integer){
				int i1 = ((Integer)c1);			
				int i2 = ((Integer)c2);			

				if (i1 < i2) result = -1;
				if (i1 > i2) result = +1;
			
			} else {
				result = c1.toString().compareTo(c2.toString());	
			}
			
			
			if (result < 0){
				return -1;
			} else if (result > 0){
				return +1;
			}
		} else {			
			int c1;
			int d1;
			int c2;
			int d2;

			if (sortColumn != -1){
				int o1;
				int o2;

				o1 = codec.fieldOffset(b1, sortColumn);
				o2 = codec.fieldOffset(b2, sortColumn);

				// fieldOffset packs the field's start in the low 16 bits and its end in the high
				// 16 bits; 0x000A0004 gives start 4 and length 6.
				d1 = o1 & 0xFFFF;
				d2 = o2 & 0xFFFF;

				c1 = (o1 >>> 0x10) - d1;
				c2 = (o2 >>> 0x10) - d2;
			} else {
				c1 = b1.length;
				d1 = 0;
				c2 = b2.length;
				d2 = 0;
			}

			int min = Math.min(c1, c2);

			for (int i = 0; i < min; i++){
				int first = b1[i + d1] & 0xFF;
				int second = b2[i + d2] & 0xFF;				
				
				if (first < second) return -1;
				if (first > second) return +1;
			}			
			
			// When one field is a prefix of the other, the shorter sorts first.
			if (c1 < c2) return -1;
			if (c1 > c2) return +1;
		}
		
		return 0;
	}
}
