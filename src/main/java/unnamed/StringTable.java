package unnamed;

import java.util.Hashtable;

/**
 * <p>A simple wrapper around a Hashtable allowing strings to be
 * added through integer 'handles' and to be retrieved 
 * using the same method. In addition to the handle 
 * the Id used to store the string can be flagged
 * with formating bits, which will be interpreted when 
 * the string is retrieved: bits 16 and 17 add the separator
 * before and after, bits 18 and 19 add a space before and after.
 * </p>
 */

public final class StringTable extends Hashtable {
	
	public static StringTable instance = new StringTable();
	
	private String separator = "\n";
	
	public final void addString (int id, String value){
		super.put(new Integer(id), value);
	}
	
	public static String lookup(int id){
		String s;
		s = instance.getString(id);
		
		return s;
	}
	
	private String getString(int id){
		String result;

		result = resolve(new Integer(id));

		return result;
	}
	
	private String resolve(Integer handleInteger){
		String result;

		int id;
		int bits;
		
		if ((bits = (id = handleInteger.intValue()) & 0xFFFF0000) == 0){
			result = (String)super.get(handleInteger);		
		} else {
			handleInteger = new Integer(id & 0xFFFF);

			StringBuffer buffer = new StringBuffer((String)super.get(handleInteger));

			if ((bits & 0x10000) != 0) buffer.insert(0, separator);
			if ((bits & 0x20000) != 0) buffer.append(separator);
			if ((bits & 0x40000) != 0) buffer.insert(0, " ");
			if ((bits & 0x80000) != 0) buffer.append(" ");
			result = buffer.toString();
		}
		
		return result;
	}
}
