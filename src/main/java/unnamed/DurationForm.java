/*
 * Builds one shared set of input items for a timed interval and turns a filled-in set back into
 * duration, description and sound index. Items are read by position (1 duration text, 2 unit
 * choice, 3 description, 4 sound), so the constructor, parseDuration and validateDuration all
 * depend on the order built in the static block.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class DurationForm {
	
	public int soundIndex;
	
	public int duration;
	public String description;	

	private static ChoiceGroup unitChoice = new ChoiceGroup
	("Mins or Secs", LicenceManager.choiceType, 
			new String[]{"m", "s"}, null);

	private static ChoiceGroup soundChoice;
	
	public static Item[] items;
	
	static {
		unitChoice.setSelectedIndex(0, true);		
		
		soundChoice = new ChoiceGroup("Sound", LicenceManager.choiceType, SetBrowser.soundNames, null);

		items = new Item[]{new PositionField("Interval No.", ""), 
				new TextField("Duration", "", 4, TextField.DECIMAL),
				unitChoice, 
				new TextField("Description", "", 50, TextField.ANY),
				soundChoice};
	}

	public DurationForm (Item[] items){
		try {
			// If parsing throws, duration keeps its default of 0 while description and sound are
			// still read.
			this.duration = parseDuration(items);
		} catch (Exception e){

		}
		
		this.description = ((TextField)items[3]).getString();
		this.soundIndex = ((ChoiceGroup)items[4]).getSelectedIndex();
	}

	private static int parseDuration (Item[] items) throws Exception {
		String text = ((TextField)items[1]).getString();

		int units = 1;
		boolean minutes = ((ChoiceGroup)items[2]).getSelectedIndex() == 0;
		// Index 0 of the unit choice is "m", so minutes pass a factor of 60 to scaleBy and seconds
		// a factor of 1.
		if (minutes) units = 60;

		int result = new DecimalNumber(text).scaleBy(units);
		
		// A zero result rewrites the text field to "1" in minutes or "60" in seconds, but this
		// call still returns 0.
		if (result == 0){
			((TextField)items[1]).setString(minutes ? "1" : "60");
			
		} else if (result < 0){ 
			throw new NumberFormatException();
		}	
		return result;
	}
	
	public static String validateDuration(Item[] items) {
		String msg = null;
		String duration = "";
		try {
			parseDuration(items);
		} catch (Exception e) {
			msg = "Invalid Duration " + duration +"\n"
			+"Please enter number of minutes or seconds"; 
		}
		return msg;
	}
}
