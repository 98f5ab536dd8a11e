/*
 * Command of type OK, priority 9, labelled ItemStateChange.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

public final class ItemStateCommand extends Command
{
	public ItemStateCommand(Item item)
	{
		super("ItemStateChange",Command.OK,9);
	}
}
