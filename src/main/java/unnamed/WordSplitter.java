/*
 * Splits camel-case names into words by inserting a space before an uppercase letter that follows
 * any non-uppercase character.
 */
package unnamed;

public final class WordSplitter {
	
	/**
	 * Runs of capitals stay together: "parseHTTPData" gives "parse HTTPData", and an empty string
	 * gives "".
	 */
	public static String splitCamelCase(String name) {
		StringBuffer sb = new StringBuffer();
		
		boolean lastLowercase = false;
		for (int i=0;i<name.length();i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (lastLowercase) {
					sb.append(' ');
					lastLowercase = false;
				}
			} else {
				lastLowercase = true;
			}
			 sb.append(c);
		}
		
		return sb.toString();
	}
	
}
