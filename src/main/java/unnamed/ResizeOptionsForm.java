/*
 * A form that lets the user pick an image size for a ServerConfig from a list of width and height
 * pairs. populateChoices builds one popup entry per pair and preselects the one matching the
 * current settings. getSelectedSettings returns a new ServerConfig copied from those settings and
 * carrying the chosen pair, without calling setters on the original.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

public final class ResizeOptionsForm extends CommandForm
{
	private ServerConfig settings;
	/**
	 * Flat pairs: even index width, odd index height. Choice i uses elements 2i and 2i+1, so
	 * the length must be even.
	 */
	private int[] sizePairs;

	private ChoiceGroup sizeChoices;
	private StringItem applyItem;

	public ResizeOptionsForm(ServerConfig settings, int[] resizePairs, boolean cancelable)
	{
		super("");

		setTitle(TextResources.getString(88));
		this.settings = settings;
		this.sizePairs = resizePairs;

		// A cancelable form offers an EXIT command with id 3, otherwise a BACK command with id 1.
		if (cancelable)
		{
			addCommand(new IdCommand(
				(short) 3, (short) 2,
				Command.EXIT, 1));
		}
		else
		{
			addCommand(new IdCommand(
				(short) 1, (short) 2,
				Command.BACK, 1));
		}

		// field constructors
		sizeChoices = new ChoiceGroup(
			TextResources.getString(90),
			Choice.POPUP);

		append(sizeChoices);

		applyItem = new StringItem(null, TextResources.getString(82), StringItem.BUTTON);
		applyItem.setLayout(Item.LAYOUT_CENTER);
		applyItem.setItemCommandListener(this);
		applyItem.addCommand(new IdCommand((short) 50, (short) 18, Command.OK, 1));

		append(applyItem);

		populateChoices();
	}

	private void populateChoices()
	{
		sizeChoices.deleteAll();
		int activeSetIndex = -1;

		for (int i = 0; i < sizePairs.length; i += 2)
		{
			// Populate choice group
			int width = sizePairs[i];
			int height = sizePairs[i + 1];

			String label;
			// A pair of -1 and -1 gets a text resource label instead of digits.
			if (width == -1 && height == -1)
			{
				label = TextResources.getString(89);
			}
			else
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append(width).append('x').append(height);
				label = buffer.toString();
			}

			sizeChoices.append(label, null);

			if (width == settings.getImageWidth() &&
				height == settings.getImageHeight())
			{
				// Pair index i maps to choice i/2, so elements 4 and 5 become choice 2.
				activeSetIndex = i / 2;
			}
		}

		// If no pair matches the current size, no selection is made here.
		if (activeSetIndex > -1)
		{
			sizeChoices.setSelectedIndex(activeSetIndex, true);
		}
	}

	public final ServerConfig getSelectedSettings()
	{
		ServerConfig temp = new ServerConfig(settings.getRevision());
		temp.copyFrom(settings);

		int choiceIndex = sizeChoices.getSelectedIndex();

		// Inverse of the mapping in populateChoices: choice 2 reads elements 4 and 5.
		temp.setImageWidth(sizePairs[choiceIndex << 1]);
		temp.setImageHeight(sizePairs[(choiceIndex << 1) + 1]);

		return temp;
	}
}
