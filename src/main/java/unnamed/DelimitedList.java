package unnamed;

import java.util.Vector;

public final class DelimitedList extends Vector {

	/**
	 * Create a vector from a delimited line of text.
	 * For example, the text "abc;def;" splits in this:
	 * <code>
	 *   [0]="abc"
	 *   [1]="def"
	 *   [2]=""
	 * </code>
	 * Unlike java.util.StringTokenizer, this keeps
	 * the empty string tokens.
	 */

	public DelimitedList(String s, char delimiter) {
		int pos = 0;
		int newPos = 0;
		int stringLength = 0;

		// Find occurrences of delimiter in the line.
		// The distance between occurrences is a token string.

		stringLength = s.length();
		if (stringLength > 0) {
			while (pos < stringLength) {
				for (newPos = pos; newPos<stringLength && s.charAt(newPos) != delimiter; ++newPos)
					;
				addElement(s.substring(pos, newPos));
				pos = newPos + 1;
			}
			if (s.charAt(stringLength - 1) == delimiter)
				addElement("");
		}
	}
}
