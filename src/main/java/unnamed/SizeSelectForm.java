/*
 * Shows a popup of image sizes for a server profile and builds a copy of the profile with the
 * chosen size. sizes is a flat array of width/height pairs: populateChoices turns each pair into
 * one entry and preselects the entry matching the profile's current size, and getSelectedTarget
 * maps the selected index back to its pair.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import com.nokia.mid.appl.sa.upload.Messages;

/**
 * Lets user select the size of resized images.
 */
public final class SizeSelectForm extends BaseForm {
	private ServerProfile target;
	private StringItem hintItem;
	private ChoiceGroup choiceGroup;
	private int[] sizes;
	
        public SizeSelectForm(ServerProfile target, int[] sizes, boolean allowSkip) {
		super("");
		setTitle(Messages.getString(66));
		// set server profile associated with this form

		this.target = target;
		this.sizes = sizes;
				
		if (allowSkip) {
			this.addCommand(new ActionCommand((short) 3, (short) 88, 7, 1));
		} else {
			this.addCommand(new ActionCommand((short) 1, (short) 88, 2, 1));
		}
		
		// compose form components
		this.choiceGroup = new ChoiceGroup(Messages.getString(68), Choice.POPUP);
		append(choiceGroup);
		this.hintItem = new StringItem(null, Messages.getString(61), Item.BUTTON);
		this.hintItem.setLayout(Item.LAYOUT_CENTER);
		this.hintItem.setItemCommandListener(this);
		this.hintItem.addCommand(new ActionCommand((short) 50, (short) 102, 4, 1));
		append(this.hintItem);
		
		populateChoices();
	}
	
	private void populateChoices() {
		this.choiceGroup.deleteAll();
		int selected = -1;
		// Steps two elements per entry, so sizes is expected to have an even length.
		for (int i = 0; i < this.sizes.length; i += 2) {
			int width = this.sizes[i];
			int height = this.sizes[i + 1];
			// A pair of -1 and -1 is shown as message text instead of dimensions.
			this.choiceGroup.append(
				width == -1 && height == -1 ? Messages.getString(67) :
					new StringBuffer().append(width).append('x').append(height).toString(),
				null);
			if (width == target.getImageWidth() && height == target.getImageHeight())
				selected = i / 2;
		}
		// When no pair matches the profile, the popup keeps its default selection.
		if (selected > -1) this.choiceGroup.setSelectedIndex(selected, true);
	}
	
	public final ServerProfile getSelectedTarget() {
		// The size is set on a new profile, so target itself is not changed here.
		ServerProfile newTarget = new ServerProfile(target.getId());
		newTarget.copyFrom(target);
		int idx = this.choiceGroup.getSelectedIndex();
		// Entry idx maps to elements 2*idx and 2*idx+1; for example idx 1 reads sizes[2] and
		// sizes[3].
		newTarget.setImageWidth(this.sizes[idx << 1]);
		newTarget.setImageHeight(this.sizes[(idx << 1) + 1]);
		return newTarget;
	}
}
