/*
 * Abstract LCDUI form that passes item commands on to one optional listener, which can be replaced
 * at any time. It also keeps one Item reference for callers, and onUpdate is an empty hook that
 * subclasses may override.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

abstract class CommandForm extends Form implements ItemCommandListener
{
	private ItemCommandListener listener;
	private Item item;

	CommandForm( String title )
	{
		super( title );
	}

	public void commandAction( Command command, Item item )
	{
		// With no listener set, commands are dropped silently.
		if( listener != null )
			listener.commandAction( command, item );
	}

	public final void setListener( ItemCommandListener listener )
	{
		this.listener = listener;
	}

	public void onUpdate()
	{
	}

	public final void setItem( Item item )
	{
		this.item = item;
	}

	public final Item getItem()
	{
		return item;
	}
}
