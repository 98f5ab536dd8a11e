package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A choice: a key shown as a label, and its values.
 * If the key is a Command, its label is used.
 */
public final class ChoiceEntry {
	public Object key;
	public Object[] values;

	public ChoiceEntry( Object theName, Object[] theArgs ) {
		key = theName;
		values = theArgs;
	}

	public static String labelOf( Object choiceKey )
	{
		if( choiceKey == null )
			return null;
		else if( choiceKey instanceof Command )
			return((Command) choiceKey).getLabel();
		else
			return choiceKey.toString();
	}
}
