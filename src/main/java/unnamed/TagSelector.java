package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

/**
 * Tag picking form. Item 0 is the search field, item 1 is either the tag choice group or the
 * empty-list text, and item 2 is the new-tag button. setTags swaps item 1 in place, so this order
 * must hold.
 */
public final class TagSelector extends CommandForm
{

	private TextField searchField;
	private StringItem newTagItem;
	private Command deselectAllCommand;
	private Command doneCommand;
	private Command selectAllCommand;
	private Command confirmCommand;
	private ChoiceGroup tagChoices;
	private String[] allTags;
	private TagList tagStore;
	/** Selected tags that the search filter hides; a listing that shows them selects them again. */
	private Vector hiddenSelections = new Vector();

	private final ItemStateWatcher itemListener =
		new ItemStateWatcher(this);

	private final StringItem emptyItem =
		new StringItem(null, TextResources.getString(68)+"\n");

	/**
	 * Last command set applied: 1 all tags selected, 2 some, 3 none, -1 unknown. -1 makes the next
	 * updateCommands apply a set again.
	 */
	private int commandState = -1;

	public TagSelector(String[] tags)
	{
		super(TextResources.getString(99));

		tagChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		setItemStateListener(itemListener);

		// Field used to filter the list of tags
		searchField = new TextField(
			TextResources.getString(87),
			"", 128, 0);

		newTagItem = new StringItem(null, TextResources.getString(66), StringItem.BUTTON);
		newTagItem.setLayout(Item.LAYOUT_CENTER);

		newTagItem.addCommand(new IdCommand(
			(short) 27, (short) 18,
			Command.OK, 1));
		newTagItem.setItemCommandListener(this);

		addCommand(new IdCommand(
			(short) 1, (short) 2,
			Command.BACK, 1));

		addCommand(new IdCommand(
			(short) 27, (short) 65,
			Command.OK, 2));

		// adding command behaviour:
		// when there is at least one tag selected, deselect all and done
		// are available; select all is available unless every tag is selected
		deselectAllCommand = new IdCommand(
			(short) 31, (short) 25,
			Command.OK, 1);

		doneCommand = new IdCommand(
			(short) 30, (short) 40,
			Command.OK, 3);

		selectAllCommand = new IdCommand(
			(short) 9, (short) 63,
			Command.OK, 10);

		confirmCommand = new IdCommand((short) 10,
				(short) 103, Command.OK, 11);

		tagStore = TagList.getInstance();

		append(searchField);

		// Appended at index 1 as the placeholder that setTags later replaces with the choice
		// group.
		emptyItem.setLayout(Item.LAYOUT_CENTER);
		append(emptyItem);
		append(newTagItem);

		allTags = tags;
		setTags(allTags);

		updateCommands();
	}


	/**
	 * Adds a new choice to tag choice group
	 * @param tag
	 */
	public final void insertTag(int index, String tag)
	{
		// An index equal to size() appends at the end. A larger index is only logged.
		if (tagChoices != null && index <= tagChoices.size())
		{
			Log.log("[TagSelector.insertNewTag] inserting '"+tag+"' at index "+index);
			tagChoices.insert(index, tag, null);
			// Forces the next updateCommands to reapply commands, but this method does not call it
			// itself.
			commandState = -1;
		}
		else
		{
			Log.log("[TagSelector.insertNewTag] inserting '"+
					tag+"' failed! Index was "+index);
		}
	}


	/**
	 * Replaces the choices with the given tags, keeping the earlier
	 * selections. If the given set does not contain any tags, then
	 * "empty tag listing" text is shown on the screen.
	 *
	 * @param tags
	 */
	public final void setTags(String[] tags)
	{
		// Extract old selections, keeping those an earlier listing hid
		String[] oldSelections = getSelectedTags();
		for (int i = 0; i < oldSelections.length; ++i)
		{
			hiddenSelections.addElement(oldSelections[i]);
		}
		if (tags == null || tags.length == 0)
		{
			tagChoices.deleteAll();

			if (get(1) != emptyItem)
			{
				set(1, emptyItem);
			}
		}
		else
		{
			tagChoices.deleteAll();

			// Add new entries
			for (int i = 0; i < tags.length; ++i)
			{
				tagChoices.append(tags[i], null);
			}

			// Apply old selections to the new listing; those it does not show stay kept
			if (hiddenSelections.size() != 0)
			{
				for (int i = 0; i < tagChoices.size(); ++i)
				{
					String tag = tagChoices.getString(i);
					boolean selected = false;
					for (int j = 0; j < hiddenSelections.size(); ++j)
					{
						// Case-insensitive, so "Cat" in the new list keeps an earlier "cat"
						// selection.
						if (((String)hiddenSelections.elementAt(j)).equalsIgnoreCase(tag))
						{
							selected = true;
							hiddenSelections.removeElementAt(j);
							break;
						}
					}

					tagChoices.setSelectedIndex(i, selected);
				}
			}

			if (get(1) != tagChoices)
			{
				set(1, tagChoices);
			}
		}

		// Without a filter nothing is hidden: selections of tags no longer listed are dropped.
		if (searchField.getString().trim().length() == 0)
		{
			hiddenSelections.removeAllElements();
		}
		// Reset so the command set is rebuilt even if the selection count matches the previous
		// state.
		commandState = -1;
		updateCommands();
	}


	public final void selectNone()
	{
		tagChoices.setSelectedFlags(flagsFilled(false));
		updateCommands();
	}

	public final void selectAll()
	{
		tagChoices.setSelectedFlags(flagsFilled(true));
		updateCommands();
	}


	/**
	 * One flags array is shared by updateCommands, flagsFilled and getSelectedTags. It is reused
	 * while the tag count is unchanged, so callers must not keep it across calls.
	 */
	private boolean[] arrayCache = null;
	private final boolean[] ensureFlags(int flagCount)
	{
		if (arrayCache == null || arrayCache.length != flagCount)
		{
			arrayCache = new boolean[flagCount];
		}

		return arrayCache;
	}

	private final void updateCommands()
	{
		// check selections
		int tagCount = tagChoices == null ? 0 : tagChoices.size();
		// With no tags the commands are left as they were.
		if (tagCount == 0)
		{
			return;
		}

		// getSelectedFlags fills the flags and returns how many are set.
		int selections = tagChoices.getSelectedFlags(ensureFlags(tagCount));
		if (selections == tagCount)
		{
			// The state check stops the commands being re-added or removed on every item change.
			if (commandState != 1)
			{
				addCommand(deselectAllCommand);
				addCommand(doneCommand);

				addCommand(confirmCommand);

				removeCommand(selectAllCommand);

				commandState = 1;
			}
		}
		else if (selections > 0)
		{
			if (commandState != 2)
			{
				addCommand(deselectAllCommand);
				addCommand(doneCommand);
				addCommand(selectAllCommand);

				addCommand(confirmCommand);

				commandState = 2;
			}
		}
		else if (commandState != 3)
		{
			removeCommand(confirmCommand);
			removeCommand(deselectAllCommand);
			removeCommand(doneCommand);

			addCommand(selectAllCommand);

			commandState = 3;
		}
	}

	/**
	 * Generates a boolean flags array filled with the same value.
	 *
	 * @param value	value of the flags, either selected or deselected.
	 *
	 * @return	boolean array filled with a single value.
	 */
	private final boolean[] flagsFilled(boolean value)
	{
		boolean[] flags = ensureFlags(tagChoices.size());

		for (int i = 0; i < flags.length; ++i)
		{
			flags[i] = value;
		}

		return flags;
	}

	/**
	 * Returns all selected tags.
	 *
	 * @return	the selected tags as an array of strings.
	 */
	public final String[] getSelectedTags()
	{
		boolean[] flags = ensureFlags(tagChoices.size());

		// Sized by the selection count from the same call that fills the flags.
		String[] selectedTags = new String[tagChoices.getSelectedFlags(flags)];
		int writeIndex = 0;

		for (int i = 0; i < flags.length; ++i)
		{
			if (flags[i])
			{
				selectedTags[writeIndex++] = tagChoices.getString(i);
			}
		}

		return selectedTags;
	}

	static TextField getSearchField(TagSelector tagSelector)
	{
		return tagSelector.searchField;
	}

	/**
	 * Case-insensitive substring match. For example, filter "ca" keeps "Cat" and "vacation". A
	 * blank or whitespace-only filter shows every tag.
	 */
	static void applyFilter(TagSelector tagSelector)
	{
		// filter the shown tags
		String filter = tagSelector.searchField.getString().trim();

		Vector filtered = new Vector();
		// Only the counts are compared, so store changes that keep the same count are not picked
		// up here.
		if (tagSelector.allTags.length != tagSelector.tagStore.size())
		{
			tagSelector.allTags = tagSelector.tagStore.getTags();
		}

		if (filter != null && filter.length() > 0)
		{
			for (int i = 0; i < tagSelector.allTags.length; ++i)
			{
				if (tagSelector.allTags[i].toLowerCase().indexOf(filter.toLowerCase()) > -1)
				{
					filtered.addElement(tagSelector.allTags[i]);
				}
			}

			String[] tags = new String[filtered.size()];
			filtered.copyInto(tags);

			tagSelector.setTags(tags);
		}
		else
		{
			tagSelector.setTags(tagSelector.allTags);
		}
	}

	static void refreshCommands(TagSelector tagSelector)
	{
		tagSelector.updateCommands();
	}

	static ItemStateWatcher getItemListener(TagSelector tagSelector)
	{
		return tagSelector.itemListener;
	}
}
