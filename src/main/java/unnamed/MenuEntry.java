package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Holds a title together with associated objects, commands and 
 * strings for an entry in a list or menu.
 */
public final class MenuEntry {
	
	public String hint;
	
	public Command command;
	public Command selectCommand;

	public String title;
	public Object data;
	public Object extra;
	
	public String label;
	
	public int mode;
	public int timeout;
	
	public MenuEntry(String title){
		this.title = title;
	}
	
	public MenuEntry(String title, Object data){
		this.title = title;
		this.data = data;
	}

	public MenuEntry(String title, Object data, Object extra){
		this.title = title;
		this.data = data;
		this.extra = extra;
	}
}
