/*
 * Runs MIDP screens as blocking menus: a screen is built from a MenuEntry, shown, and the calling
 * thread waits in waitForCommand until a listener callback stores a command or changed item and
 * calls notifyAll. runMenu installs an Action that fills MenuEntry objects for requests, and
 * runMenuRequest loops over the chosen commands, opening nested menus or following names returned
 * by resolve until Back, Main or a nested Main ends it. A stack of screens paired with their help
 * keys lets returnToPrevious go back, and one static wait form shows progress between screens. One
 * controller exists per LicenceManager in a static table; rebind replaces it and wakes the old
 * instance's waiter so that it throws.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class MenuController implements CommandListener, ItemCommandListener, ItemStateListener, Runnable {

	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 2);
	public static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);
	public static final Command helpCommand = new Command("Help", Command.HELP, 30);

	/**
	 * Returned by waitForCommand when the wait ends without a command, and by awaitShown when the
	 * screen never appears.
	 */
	private static final Command timeoutCommand = new Command("Timeout", Command.OK, 9);

	private static Hashtable instances = new Hashtable();

	private LicenceManager midlet;
	
	private AppContext appContext;
	private Display display;
	
	public Action menuHandler;

	/**
	 * Set only by rebind; once true, setCurrent does nothing and waitForCommand throws
	 * RecordStoreError.
	 */
	private boolean disposed = false;

	/**
	 * Maps an Integer of a screen's hashCode to the array of commands last added to that screen,
	 * so unchanged commands are not removed and added again.
	 */
	private Hashtable commandCache = new Hashtable();
	
	/*
	 * Help texts by key
	 */
	private HelpMap textLookup;
	
	/**
	 * Keys of the current screen that have help text, or null when there are none, which also
	 * keeps the Help command off the screen.
	 */
	private Vector helpKeys;
	
	/**
	 * The three last* fields are written by the command listeners and read and cleared by
	 * waitForCommand under this object's lock.
	 */
	private Displayable lastDisplayable;
	private Item lastItem;
	private Command lastCommand;
	private Item pendingItem;

	/**
	 * Shared by all instances; items are at index 0 the logo or a blank line, 1 a spacer, 2 the
	 * progress item and 3 the extra item.
	 */
	private static Form waitForm;
	private static Item progressGauge;

	/**
	 * Each element is an Object[] of the screen and the help keys that were current when it was
	 * pushed.
	 */
	private Stack screenStack = new Stack();

	private Thread worker;

	public static MenuController getInstance(LicenceManager midlet) {
		MenuController m = (MenuController) instances.get(midlet);
		if (m == null)
			instances.put(midlet, m = new MenuController(midlet));
		return m;
	}

	private MenuController(LicenceManager midlet) {
		this.midlet = midlet;

		textLookup = new HelpMap();
		
		appContext = this.midlet.midlet;
		display = appContext.getDisplay();
		DisplayRegistry.setDisplay(display);
	}

	/**
	 * The new instance takes over the help texts and command cache; this one is marked disposed
	 * and a worker calls run, whose notifyAll wakes any thread blocked in this instance's
	 * waitForCommand so it throws RecordStoreError.
	 */
	public MenuController rebind() {
		instances.remove(midlet);
		MenuController m = getInstance(midlet);
		m.textLookup = textLookup;
		m.commandCache = commandCache;
		disposed = true;
		worker = new Thread(this);
		worker.start();
		return m;
	}

	public void run() {
		if (disposed)
			synchronized (this) {
				notifyAll();
			}
		worker = null;
	}

	/**
	 * Data that is already a Displayable is used as is; an Item[] becomes the form content, an
	 * Object[] is converted element by element, and any other value becomes a single item. Help
	 * keys are rebuilt from the entry label, item labels and choice strings.
	 */
	public Displayable buildScreen(MenuEntry entry) {
		String h = entry.title;
		Object i = entry.data;
		Displayable screen = null;
		Item[] content = null;

		synchronized (this) {
			helpKeys = null;
			addHelpKey(entry.label);

			if (i instanceof Displayable) {
				screen = (Displayable) i;

			} else {
				if (i instanceof Item[]) {
					content = (Item[]) i;

				} else if (i instanceof Object[]) {
					Object list[] = (Object[]) i;
					content = new Item[list.length];
					for (int j = 0; j < list.length; j++) {
						content[j] = toItem(list[j]);
					}

				} else {
					content = new Item[] { toItem(i) };
				}

				screen = new Form(h, content);
			}

			// Collect help keys from the form's items
			if (screen instanceof Form) {
				Form form = (Form) screen;
				for (int i1 = 0; i1 < form.size(); i1++) {
					Item x = form.get(i1);
					addHelpKey(x.getLabel());
					if (x instanceof ChoiceGroup) {
						ChoiceGroup choices = (ChoiceGroup) x;
						for (int j = 0; j < choices.size(); j++) {
							addHelpKey(choices.getString(j));
						}
					}
				}

				// Listen for item changes
				if ((entry.mode & 0x200) > 0) {
					((Form) screen).setItemStateListener(this);
				}
			}

			setScreenCommands(screen, entry.extra, entry.selectCommand);
			// A later call with the same entry takes the Displayable branch and returns this
			// screen.
			entry.data = screen; // Remember so that we don't rebuild the menu
									// next time
		}
		return screen;
	}

	public void setScreenCommands(Displayable screen, Object extra,
			Command select) {
		synchronized (commandCache) {
			Integer key = new Integer(screen.hashCode());

			// Collect help keys from the requested commands
			Object[] newCommands = toArray(extra);
			for (int i = 0; i < newCommands.length; i++) {
				Object o = newCommands[i];
				if (o != null) {
					if (o instanceof Command) {
						o = ((Command) o).getLabel();
					} else {
						o = o.toString();
					}
					addHelpKey(o);
				}
			}

			// See if these are different from last time
			Object cached[] = (Object[]) commandCache.get(key);
			boolean flag = true;
			if (cached != null && cached.length == newCommands.length) {
				flag = false;
				for (int j = 0; j < newCommands.length; j++) {
					if (newCommands[j] != cached[j]) {
						flag = true;
						break;
					}
				}
			}

			if (flag) {
				// Remove old commands
				if (cached != null) {
					for (int i = 0; i < cached.length; i++) {
						Command cmd = (Command) cached[i];
						if (cmd != null) {
							screen.removeCommand(cmd);
						}
					}
					// Help is removed with the old commands and added back only if the rebuilt
					// help keys are not null.
					screen.removeCommand(helpCommand);
				}
				// Add the new ones
				for (int i = 0; i < newCommands.length; i++) {
					if (newCommands[i] != null) {
						Command cmd = toCommand(newCommands[i], i);
						newCommands[i] = cmd;
						screen.addCommand(cmd);
					}
				}
				if (helpKeys != null) {
					screen.addCommand(helpCommand);
				}

				// Bind the select command if passed
				if (select != null) {
					if (screen instanceof List) {
						appContext.bindListCommand((List) screen, select);
					}
				}

				// Remember these commands
				commandCache.put(key, newCommands);
			}
		}

	}

	/**
	 * For a Vector, each element is shown in turn through the same entry; null or OK moves on to
	 * the next element, and any other command stops the sequence and is returned. Only the 4 bit
	 * blocks for a command: a timeout of 0 waits up to five seconds for the screen to appear and
	 * then without limit.
	 */
	public Command showMenu(MenuEntry entry) {
		int mode = entry.mode;
		Object i = entry.data;
		Command command = null;

		// Compound screen descriptor
		if (i instanceof Vector) {
			Vector v = (Vector) i;
			for (int j = 0; j < v.size(); j++) {
				entry.data = ((Vector) i).elementAt(j);
				command = showMenu(entry);
				if (command == null || command == okCommand) {
					continue;
				} else {
					break;
				}
			}
			return command;
		}

		Displayable screen = buildScreen(entry);
		if (screen == null) {
			return null;
		}

		try {
			synchronized (this) {
				showScreen(mode, screen);

				// Block until a command is given
				if ((mode & 4) > 0) {
					if (entry.timeout == 0) {
						command = awaitShown(screen);
					} else {
						command = waitForCommand(screen, entry.timeout);
					}
				}
			}
			return command;

		} finally {
			// Runs even when waiting throws, so forms marked for clearing are emptied.
			clearForm(mode, screen);
		}
	}

	private static void clearForm(int mode, Displayable screen) {
		// With the 0x80 bit, items are deleted from the last index down until the form is empty.
		if ((mode & 0x80) > 0) {
			if (screen instanceof Form) {
				Form form = (Form) screen;
				int n;
				while ((n = form.size()) > 0) {
					form.delete(n - 1);
				}
			}
		}
	}

	public void showWait(String title) {
		showWaitScreen(title, null, null);
	}

	public void showWaitScreen(String title, Item progress, Item extra) {
		if (waitForm == null) {
			buildWaitForm();
		}
		updateWaitForm(title, progress, extra);
		if (appContext.getCurrentScreen() != waitForm) {
			// Mode 1 has none of the 0x10, 8 or 2 bits, so the wait form is never pushed on the
			// screen stack.
			showScreen(1, waitForm);
		}
		// Yields so the UI thread can paint the wait form before the caller continues.
		Thread.yield();
	}

	private void buildWaitForm() {
		waitForm = new Form(null);
		Image logoImg = LicenceManager.getImage(midlet.formatKey(true));
		ImageItem logo = null;
		if (logoImg != null) {
			logo = new ImageItem(null, logoImg, ImageItem.LAYOUT_CENTER
					| ImageItem.LAYOUT_NEWLINE_BEFORE
					| ImageItem.LAYOUT_NEWLINE_AFTER, null);
		}
		waitForm.append(logo != null ? (Item) logo : (Item) new StringItem(
				null, "\n"));
		waitForm.append(new StringItem(null, "\n"));
		if (progressGauge == null) {
			progressGauge = new Gauge(null, false, Gauge.INDEFINITE,
					Gauge.CONTINUOUS_RUNNING);
			progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND);
		}
		waitForm.append(progressGauge);
		waitForm.append(""); // reserve slot for the extra item
	}

	private static void updateWaitForm(String title, Item progress, Item extra) {
		// Cancel is dropped on every update, so addCancelCommand must be called after each
		// showWaitScreen that should offer it.
		waitForm.removeCommand(cancelCommand);
		if (title == null) {
			title = "Please wait";
		}

		// Use the gauge if no progress indicator is given
		if (progress == null) {
			((Gauge) progressGauge).setLabel(title);
			progress = progressGauge;
		}

		if (waitForm.get(2) != progress) {
			waitForm.set(2, progress);
		}

		if (extra == null) {
			extra = new StringItem(null, "");
		}
		if (waitForm.get(3) != extra) {
			waitForm.set(3, extra);
		}
	}

	public static void addCancelCommand() {
		waitForm.addCommand(cancelCommand);
	}

	public Command showChoice(String title, Object data, Object extra) {
		MenuEntry entry = new MenuEntry(title, data, extra);
		if (entry.extra == null) {
			entry.extra = okCommand;
		}
		// Mode 6 is bits 2 and 4: the screen is pushed and the call blocks; returnToPrevious then
		// pops it.
		entry.mode = 6;
		Command command = showMenu(entry);
		returnToPrevious();
		return command;
	}

	public void showFormAndWait(Object i, int timeout) {
		MenuEntry menu = new MenuEntry(null, i, okCommand);
		Displayable screen = buildScreen(menu);
		synchronized (this) {
			showScreen(2, screen);
			// A timeout of 0 makes Object.wait block until a listener calls notifyAll.
			waitForCommand(screen, timeout);
			returnToPrevious();
		}
	}

	public Command showItemMenu(String title, Object item, int timeout) {
		StringItem h = new StringItem(null, title);
		h.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_VCENTER
				| Item.LAYOUT_CENTER);

		// The centred title is the form content and item serves as the commands.
		MenuEntry menu = new MenuEntry(null, h, item);
		menu.mode = 6;
		menu.timeout = timeout;

		Command command = showMenu(menu);
		returnToPrevious();

		return command;
	}

	public void runMenu(Action r, String request) throws Exception {
		Action previousHandler = menuHandler;
		try {
			menuHandler = r;
			MenuEntry menu;
			if ((menu = loadMenuRequest(request)) != null) {
				runMenuRequest(menu);
			}
		} finally {
			// Restoring the previous handler lets runMenu calls nest.
			menuHandler = previousHandler;
		}
	}

	private MenuEntry loadMenuRequest(String request) throws Exception {
		MenuEntry menu = new MenuEntry(request);
		menuHandler.process(menu);
		// The handler signals an unknown request by leaving data null.
		if (menu.data != null) {
			return menu; // Found it
		}
		return null;
	}

	private boolean runMenuRequest(MenuEntry menu) throws Exception {
		boolean flag = false;

		synchronized (this) {
			if (menuHandler == null || menu.title == null) {
				return false; // No menu handler or menu title
			}
			boolean rebuild = true;
			Displayable screen = null;
			Command command = null;
			String cmd = null;

			try {

				while (menuHandler != null) {

					// Reload a menu that asks for refreshing
					if ((menu.mode & 0x100) > 0 && screen != null) {
						// Menu already staged. See if it needs to be rebuilt
						Object data = menu.data;
						menuHandler.process(menu);
						if (menu.data != data) {
							// Changed: replace the screen on the stack
							menu.mode |= 8;
							rebuild = true;
						}
					}

					if (rebuild) {
						screen = buildScreen(menu);
						// Bit 2 forces a push, after a pop when bit 8 is set; bit 8 is then
						// cleared so later rebuilds push normally.
						showScreen(menu.mode | 2, screen);
						rebuild = false;
					}
					if ((menu.mode & 8) > 0) {
						menu.mode &= ~8;
					}

					// Show this screen and wait for something
					command = waitForCommand(screen, menu.timeout);
					// Each command other than Back or Main is first tried as a nested menu by its
					// label; otherwise resolve may name a follow-up command, which goes round the
					// loop again, and null ends the chain.
					while (command != null
							&& !(cmd = command.getLabel()).equals("Back")
							&& !cmd.equals("Main")) {

						// See if there is a menu for this command
						menu.command = command;
						menu.hint = cmd;
						MenuEntry m2 = null;
						boolean handled;
						if (handled = cmd != null
								&& ((m2 = loadMenuRequest(cmd)) != null)) {
							command = null;
							// A nested menu with bit 8 takes over this loop in place of the
							// current one; any other runs recursively, and its true result (Main
							// chosen) ends this level too, so Main unwinds every level.
							if ((m2.mode & 8) > 0) {
								menu = m2;
								rebuild = true;
							} else {
								flag = runMenuRequest(m2);
							}
						}

						if (!handled) {
							String s2;
							if ((s2 = menuHandler.resolve(menu)) != null) {
								command = toCommand(s2, 0);
								cmd = command.getLabel();
								continue;
							}
							command = null;
						}
					}

					// Test for exit condition
					if (cmd.equals("Back") || cmd.equals("Main") || flag) {
						break; // back to previous screen
					}
				}
			} catch (RecordStoreError trs) {
				// RecordStoreError from disposal or interruption is passed up to unwind the menus;
				// any other throwable is shown as an exception screen naming the menu and last
				// command.
				throw trs;
			} catch (Throwable t1) {
				showException("menu: " + menu.title
						+ ((menu.hint != null && menu.hint != "OK") ? ("\ncommand: "
								+ menu.hint)
								: "") + "\n", t1);
			} finally {
				if (screen != null) {
					clearForm(menu.mode, screen);
					returnToPrevious();
				}
			}

			if ("Main".equals(cmd)) {
				return true;
			}
		}
		return flag;
	}

	public boolean returnToPrevious() {
		Displayable screen;
		// popScreen drops the top and returns the one below: with stack [A, B], A is shown and [A]
		// remains; when nothing is left below, the wait form is shown.
		if ((screen = popScreen()) == null) {
			showWait(null);
			return false;
		}
		setCurrent(screen);
		return true;
	}

	public void showScreen(int mode, Displayable screen) {
		synchronized (this) {
			// Clear the screen stack
			if ((mode & 0x10) > 0) {
				screenStack.setSize(0);
			}
			// Replace the top screen but keep the current help keys
			if ((mode & 8) > 0) {
				Vector keys = helpKeys;
				popScreen();
				helpKeys = keys;
			}
			if ((mode & 0x1a) > 0) {
				pushScreen(screen);
			}
			// Set on every show so commands from reused screens reach this instance.
			screen.setCommandListener(this);
			setCurrent(screen);
		}
	}

	private void setCurrent(Displayable screen) {
		// Keeps a disposed instance from changing the display after rebind.
		if (disposed) {
			return;
		}
		appContext.setScreen(screen);
	}

	private void pushScreen(Displayable screen) {
		synchronized (this) {
			Object[] entry = { screen, helpKeys };
			screenStack.push(entry);
		}
	}

	// Drops the top screen and returns the one below it, if any
	private Displayable popScreen() {
		Displayable screen = null;
		synchronized (this) {
			helpKeys = null;
			if (!screenStack.empty()) {
				screenStack.pop();
				if (!screenStack.empty()) {
					Object[] entry = (Object[]) screenStack.peek();
					screen = (Displayable) entry[0];
					helpKeys = (Vector) entry[1];
				}
			}
		}
		return screen;
	}

	public void showException(String context, Throwable t) {
		Command details = new Command("Details", Command.HELP, 1);
		String name = WordSplitter.splitCamelCase(LicenceManager
				.getShortName(t.getClass()));
		if (!(t instanceof NullPointerException) && name.length() < 4) {
			new StringBuffer().append("Exception ").append(name).toString();
		}
		StringBuffer text = new StringBuffer(t.toString());
		if (context != null && context.length() > 0) {
			text.append("\nduring " + context);
		}
		String message;
		Command[] commands;
		// With a non-empty message, the first screen shows only the message and offers Details for
		// the full text and context; otherwise it shows the full text with Back alone.
		if ((message = t.getMessage()) != null && message.length() > 0) {
			commands = new Command[] { details, backCommand };
		} else {
			message = text.toString();
			commands = new Command[] { backCommand };
		}
		if (showChoice("Exception", message, commands) == details) {
			showChoice(details.getLabel(), text.toString(), backCommand);
		}
	}

	public void handleCommand(Displayable screen, int timeout) throws Exception {
		synchronized (this) {
			Command command;
			// Unless the wait timed out, the chosen label is followed: a nested menu runs and ends
			// the chain, otherwise resolve is asked with an entry titled by the last screen's
			// title, until it returns null or a Back command.
			if ((command = waitForCommand(screen, timeout)) != timeoutCommand) {
				String next;
				for (String cmd = command.getLabel(); cmd != null; cmd = next) {
					MenuEntry entry;
					if ((entry = loadMenuRequest(cmd)) != null) {
						runMenuRequest(entry);
						break;
					}
					String x = cmd;
					if (lastDisplayable != null) {
						x = appContext.getScreenTitle(lastDisplayable);
					}
					entry = new MenuEntry(x);
					entry.command = command;
					entry.hint = cmd;
					if ((next = menuHandler.resolve(entry)) == null
							|| (command = toCommand(next, 0)).getLabel()
									.equals("Back")) {
						break;
					}
				}
			}
		}
	}

	private Command awaitShown(Displayable screen) {
		Command c = null;
		// Polls isShown every 100 ms for up to five seconds.
		long timeout = System.currentTimeMillis() + (5 * 1000);
		
		while (!screen.isShown()) {
			if (System.currentTimeMillis() < timeout) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			} else {
				return timeoutCommand;
			}
		}
		
		synchronized (this) {
			c =  waitForCommand(screen, 0);
		}
		return c;
	}

	public Command waitForCommand(Displayable screen, int timeout) {
		// Forget a command that was given for another screen
		if (screen != null && lastDisplayable != screen) {
			lastCommand = null;
			lastDisplayable = null;
			lastItem = null;
		}

		Command cmd = null;
		boolean flag = false;
		try { // flag is set when the wait is interrupted
			while (true) {
				if (disposed) {
					throw new RecordStoreError();
				}
				
				
				synchronized (this) {
					// Wait until a command for this screen arrives
					if (lastCommand == null
							|| (screen != null && screen != lastDisplayable && lastItem == null)) {
						
						wait(timeout);
						// An item change wins over a command; no command after the wait means the
						// timeout ran out.
						if (pendingItem != null) {
							ItemStateCommand cmd2 = new ItemStateCommand(
									pendingItem);
							pendingItem = null;
							return cmd2;
						}
						if (lastCommand == null) {
							return timeoutCommand; // flag for timeout
						}
						continue;

					}
					// Help is answered here by showing the help screen, and the wait then
					// continues for this screen.
					if (textLookup != null && lastCommand == helpCommand) {
						showHelp();
						lastDisplayable = null;
						lastCommand = null;
					} else {
						break;
					}
				}
			}
			cmd = lastCommand;
			lastCommand = null;
			
		} catch (InterruptedException iex) {
			flag = true;
		} finally {
			if (flag) {
				throw new RecordStoreError();
			}
		}

		return cmd;
	}

	public void commandAction(Command command, Displayable screen) {
		// While locked, only commands labelled Unlock or No pass; others show an alert and are
		// dropped.
		if(isLocked(command)){
			showLockAlert();
			return;
		}

		synchronized (this) {
			lastCommand = command;
			lastDisplayable = screen;
			this.notifyAll();
		}
	}

	public void commandAction(Command command, Item item) {
		if(isLocked(command)){
			showLockAlert();
			return;
		}
		
		synchronized (this) {
			lastCommand = command;
			lastItem = item;
			this.notifyAll();
		}
	}
	
	public void itemStateChanged(Item item) {
		// Item changes have no command, so they are always blocked while locked.
		if(isLocked(null)){
			showLockAlert();
			return;
		}
		
		synchronized (this) {
			pendingItem = item;
			this.notifyAll();
		}
	}
	
	private boolean isLocked(Command command){
		boolean isLocked = false;
		if(midlet.locked){
			if(command==null || (command.getLabel() != "Unlock" && command.getLabel() != "No"))
				isLocked = true;			
		}
		return isLocked;
	}
	
	private void showLockAlert(){
		Alert alert = new Alert("","Screen locked. Press Unlock",null,AlertType.INFO);
		// The alert closes after 2000 ms.
		alert.setTimeout(2000);
		display.setCurrent(alert);
	}

	private static Item toItem(Object list) {
		if (!(list instanceof Item)) {
			// An Integer is looked up in StringTable; if missing, the text is "(id)" plus the
			// heading at id / 100, for example 1203 gives "(1203)" and the text of 12 if present.
			if (list instanceof Integer) { // Look up the text of a resource id
				int id = ((Integer) list).intValue();
				if ((list = StringTable.lookup(id)) == null) {
					String heading = StringTable.lookup(id / 100);
					list = "(" + id + ")" + (heading != null ? " " + heading
							: "");
				}
			}
			list = new StringItem(null, list.toString());
		}
		return (Item) list;
	}

	private static Command toCommand(Object extra, int j) {
		if (extra instanceof String) {
			// Priority 3 + j keeps converted commands in their array order; a value that is
			// neither String nor Command fails the cast.
			extra = new Command((String) extra, Command.SCREEN, 3 + j);
		}
		return (Command) extra;
	}

	private static Object[] toArray(Object extra) {
		Object c[] = null;

		if (extra instanceof Vector) {
			Vector v = (Vector) extra;
			c = new Object[v.size()];
			v.copyInto(c);

		} else if (extra instanceof Object[]) {
			// The caller's array is returned itself, not copied; any other value, including null,
			// becomes a one-element array.
			c = (Object[]) extra;

		} else {
			c = new Object[] { extra };
		}
		return c;
	}

	public void addHelpText(Object key, Object value) {
		textLookup.put(key, value);
	}

	// Key lookups
	private void addHelpKey(Object key) {
		// Only keys that have help text are kept, each once.
		if (key != null && textLookup != null && textLookup.containsKey(key)) {
			if (helpKeys == null) {
				helpKeys = new Vector();
			}
			if (!helpKeys.contains(key)) {
				helpKeys.addElement(key);
			}
		}
	}

	public void showHelp() {
		Object key;
		StringBuffer str = new StringBuffer();
		if (helpKeys != null) {
			// Help for each key is joined with blank lines; with none, the "Main Help" text is
			// used.
			for (int i = 0; i < helpKeys.size(); i++) {
				key = helpKeys.elementAt(i);
				key = textLookup.getHelpFor(key);
				if (key != null) {
					str.append(key + "\n\n");
				}
			}
		}
		if (str.length() == 0) {
			//show default help screen
			str.append(textLookup.getHelpFor("Main Help"));
		}
		// showChoice pushes and then pops the help screen, which restores the previous screen's
		// help keys from the stack.
		showChoice("Help", str.toString(), backCommand);
	}

}
