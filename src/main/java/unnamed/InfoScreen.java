package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class InfoScreen {

	private static Font largeFont;
	private LicenceManager source;
	private boolean supportMode;

	public InfoScreen(LicenceManager app, boolean inHelpMode) {
		source = app;
		supportMode = inHelpMode;
	}


	public final Object[] buildItems() {
		if (largeFont == null) {
			largeFont = Font.getFont(
				Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD,
				Font.SIZE_LARGE);

			final Font mediumFont = Font.getFont(
				Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);

			final Font smallFont = Font.getFont(
				Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		}
		
		Vector elements = new Vector();
		String imagePath = source.formatKey(supportMode);
		Image logo = LicenceManager.getImage(imagePath);
		if (logo != null) {
			elements.addElement(new ImageItem("", logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, null));
		}
		addHeaderItems(elements);
		source.addExpiryInfo(elements);

		String devId = source.getDeviceId();
		String idText = devId != null ? ("\nID " + devId) : "";
		elements.addElement(idText);
		elements.addElement(source.getProductName());
		elements.addElement("http://" + source.getVendorName());
		int count = elements.size();
		for (int j = 0; j < count; ++j) {
			Object content = elements.elementAt(j);
			if (content instanceof String) {
				StringItem stringItem = new StringItem(null, (String) content);
				stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_EXPAND);
				elements.setElementAt(stringItem, j);
			}
		}
		Object[] items = new Object[elements.size()];
		elements.copyInto(items);
		return items;
	}


	private void addHeaderItems(Vector items) {
		AppContext ms = source.midlet;
		final String midletVersion = ms.getVersion();
		final String displayName = ms.getAppName();
		final String copyright = BuildInfo.appVersion;
		String category = "";
		if (source instanceof Titled) {
			category = ((Titled)source).describe();
		}
		String timeString = Integer.toString(BuildInfo.buildTime);
		while(timeString.length() < 4) timeString = "0" + timeString;
		StringBuffer v = new StringBuffer(BuildInfo.buildDate + " " + timeString);
		v.insert(4,'-');
		v.insert(7,'-');
		v.insert(13,':');
		items.addElement(displayName);
		items.addElement(" " +
				(midletVersion!=null ? ("v" + midletVersion) : "" ) +
				(copyright.length() == 0 ? "" : " " + copyright) +
				" " + category);
		items.addElement(v.toString());
	}
}
