package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.JadProperties;

/**
 * Test helper: starts the Intervals MIDlet in MicroEmulator (headless, in memory record stores, system
 * class loader, so that its classes are the tests' own) once per JVM, with the app properties of the
 * built JAD, and drives it as the phone's keys do. Started from the JAD, MicroEmulator 2.0.4 loads the
 * MIDlet through its own class loader whatever --appclassloader says, so it is started by class name.
 */
public final class Phone {

	public static BaseMidlet midlet;
	public static SetBrowser core;

	public static synchronized void start() throws Exception {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.Intervals"});
			Field instance = Common.class.getDeclaredField("instance");
			instance.setAccessible(true);
			Field jad = Common.class.getDeclaredField("jad");
			jad.setAccessible(true);
			InputStream in = new FileInputStream("target/Intervals.jad");
			((JadProperties) jad.get(instance.get(null))).read(in);
			in.close();
			for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
				Thread.sleep(50);
			}
			midlet = (BaseMidlet) MIDletBridge.getCurrentMIDlet();
			core = (SetBrowser) midlet.core;
		}
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	// waits for a screen with this title to be current
	public static Displayable await(String title) throws Exception {
		for (int i = 0; i < 300; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle())) {
				Thread.sleep(100);
				if (d == current()) {
					return d;
				}
			}
			Thread.sleep(50);
		}
		Displayable d = current();
		throw new AssertionError("expected screen " + title + ", shown: " + (d == null ? null : d.getClass().getName() + " " + d.getTitle())
				+ (d instanceof Form ? " " + text() : ""));
	}

	// waits until the current screen is of this type
	public static Displayable awaitType(Class type) throws Exception {
		for (int i = 0; i < 300; i++) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("expected a " + type.getName() + ", shown: " + current());
	}

	// the text of the StringItems of the current Form
	public static String text() {
		StringBuffer text = new StringBuffer();
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				text.append(((StringItem) form.get(i)).getText()).append('\n');
			}
		}
		return text.toString();
	}

	// types into the first text field of the current Form
	public static void type(String text) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField) {
				((TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no text field in " + form.getTitle());
	}

	public static void press(Command command) throws Exception {
		Thread.sleep(100);
		core.ui.commandAction(command, current());
	}

	// the commands of the current screen
	public static Vector commands() throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector shown = (Vector) commands.invoke(current());
		return shown == null ? new Vector() : shown;
	}

	public static String labels() throws Exception {
		StringBuffer labels = new StringBuffer();
		Vector shown = commands();
		for (int i = 0; i < shown.size(); i++) {
			labels.append(i == 0 ? "" : ",").append(((Command) shown.elementAt(i)).getLabel());
		}
		return labels.toString();
	}

	// a soft key or menu command with this label: the current screen's own, if it has one
	public static void press(String label) throws Exception {
		Thread.sleep(100);
		Vector shown = commands();
		for (int i = 0; i < shown.size(); i++) {
			if (((Command) shown.elementAt(i)).getLabel().equals(label)) {
				press((Command) shown.elementAt(i));
				return;
			}
		}
		press(new Command(label, Command.SCREEN, 1));
	}

	// the select key on the item with this text of the current List
	public static void select(String item) throws Exception {
		select(item, List.SELECT_COMMAND);
	}

	// the same, on a List whose select command was set to another one
	public static void select(String item, Command selectCommand) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				press(selectCommand);
				return;
			}
		}
		throw new AssertionError(item + " not in " + list.getTitle());
	}

	// begins behind the licence check: the licence bytes as applyCode sets them, then a start after a day
	public static void license() throws Exception {
		int today = (int) (System.currentTimeMillis() / 86400000L);
		core.licenceData[35] = 1;
		LicenceManager.writeLong(today + 365, core.licenceData, 29, 2);
		LicenceManager.writeLong(today, core.licenceData, 36, 2);
		core.pause();
		core.busy = false;
		core.startup(false);
		core.busy = true;
	}

	// the main list of Sets, behind the licence
	public static List mainList() throws Exception {
		start();
		if (!core.isLicensed()) {
			license();
		}
		return (List) await("Intervals");
	}

	// a new Set of this name, made from the main list and left in the editor
	public static List newSet(String name) throws Exception {
		mainList();
		press("New");
		await("New");
		type(name);
		press("OK");
		return (List) await(name);
	}

	// moves the main list's selection to this Set
	public static void highlight(String name) throws Exception {
		List list = mainList();
		list.setSelectedIndex(java.util.Arrays.asList(items(list)).indexOf(name), true);
	}

	// opens a Set of the main list in the editor
	public static List open(String name) throws Exception {
		highlight(name);
		press("Open");
		return (List) await(name);
	}

	// a new Interval entered in the Set editor
	public static void newInterval(String duration, int unit, String description) throws Exception {
		press("New");
		Form form = (Form) await("New");
		((TextField) form.get(1)).setString(duration);
		((ChoiceGroup) form.get(2)).setSelectedIndex(unit, true);
		((TextField) form.get(3)).setString(description);
		press("OK");
	}

	// waits until the condition holds
	public static void until(String what, Condition condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	// waits for the current List to show this many lines
	public static List lines(final int count) throws Exception {
		until(count + " lines", new Condition() {
			public boolean holds() {
				return current() instanceof List && ((List) current()).size() == count;
			}
		});
		return (List) current();
	}

	public static String[] items(List list) {
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getString(i);
		}
		return items;
	}
}
