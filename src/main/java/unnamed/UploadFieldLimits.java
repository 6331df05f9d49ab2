/*
 * Holds per-field upload rules taken from parsed field descriptions and stored as a fixed binary
 * record. parseField picks the field by its id and fills the matching mode, maximum length, count
 * or size; load and save read and write every value in the same order, so the two must change
 * together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * User-specific service upload limits and disabled form fields.
 */
public final class UploadFieldLimits extends ParserTarget {
	
	/**
	 * Mode fields start at 0, a value parseMode never returns, so 0 marks a field not yet
	 * described.
	 */
	private int captionMode = 0;
	private int captionMaxLength = 0;
	
	private int bodyMode = 0;
	private int bodyMaxLength = 0;
	
	private int titleMode = 0;
	private int titleMaxLength = 0;
	
	private int tagsMode = 0;

	private boolean privacyRequired = false;
	
	/**
	 * Item counts start at 1 until max_items or min_items supply a value.
	 */
	private int maxItems = 1;
	private int minItems = 1;

	private long maxSize = 0;
	
	public UploadFieldLimits() {
		super(null);
	}
	
	public final int getBodyMaxLength() {
		return bodyMaxLength;
	}
	
	public final int getBodyMode() {
		return bodyMode;
	}
	
	public final int getCaptionMaxLength() {
		return captionMaxLength;
	}
	
	public final int getCaptionMode() {
		return captionMode;
	}
		
	public final int getTagsMode() {
		return tagsMode;
	}
	
	public final int getTitleMaxLength() {
		return titleMaxLength;
	}
	
	public final int getTitleMode() {
		return titleMode;
	}
	
	/**
	 * An absent or "0" present gives 4; otherwise an absent or "0" required gives 2; otherwise 1.
	 * For example present "1" with required "1" yields 1, and present "1" without required yields
	 * 2.
	 */
	private static int parseMode(Hashtable att) {
		String writable = (String)att.get("present");
		String required = (String)att.get("required");
		
		if (writable == null || writable.equals("0")) {
			return 4;
		} else if (required == null || required.equals("0")) {
			return 2;
		} else {
			return 1;
		}
	}
	
	/**
	 * A missing maxlength yields 0; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	private static int parseMaxLength(Hashtable data) {
		String atrValue = (String)data.get("maxlength");
		if (atrValue == null) {
			return 0;
		} else {
			return Integer.parseInt(atrValue);
		}
	}
	
	/**
	 * Ids that match no branch are ignored and leave all values as they were.
	 */
	public final void parseField(String fieldId, Hashtable fieldAtts) {
		if (fieldId.equals("caption_text")) {
			this.captionMode = parseMode(fieldAtts);
			this.captionMaxLength = parseMaxLength(fieldAtts);
		} else if (fieldId.equals("body_text")) {
			this.bodyMode = parseMode(fieldAtts);
			this.bodyMaxLength = parseMaxLength(fieldAtts);
		} else if (fieldId.equals("title_text")) {
			this.titleMode = parseMode(fieldAtts);
			this.titleMaxLength = parseMaxLength(fieldAtts);
		} else if (fieldId.equals("tags")) {
			tagsMode = parseMode(fieldAtts);
		} else if (fieldId.equals("privacy_levels")) {
			String atrValue = (String)fieldAtts.get("required");
			// Only the exact value "1" makes privacy required; a missing attribute resets it to
			// false.
			privacyRequired = atrValue != null && atrValue.equals("1");
		} else if (fieldId.equals("max_items")) {
			String atrValue = (String)fieldAtts.get("items");
			// A missing items attribute keeps the earlier count.
			if (atrValue != null) {
				maxItems = Integer.parseInt(atrValue);
			}
		} else if (fieldId.equals("min_items")) {
			String atrValue = (String)fieldAtts.get("items");
			if (atrValue != null) {
				minItems = Integer.parseInt(atrValue);
			}
		} else if (fieldId.equals("max_size")) {
			String atrValue = (String)fieldAtts.get("size");
			if (atrValue != null) {
				maxSize = Long.parseLong(atrValue);
			}
		}
	}

	/**
	 * Expects the 45-byte layout written by save, nine ints, one boolean and one long in this
	 * order; a shorter stream makes DataInputStream throw EOFException.
	 */
	public final void load(DataInputStream is) throws IOException {
		captionMode = is.readInt();
		captionMaxLength = is.readInt();
		bodyMode = is.readInt();
		bodyMaxLength = is.readInt();
		titleMode = is.readInt();
		titleMaxLength = is.readInt();
		tagsMode = is.readInt();
		privacyRequired = is.readBoolean();
		maxItems = is.readInt();
		minItems = is.readInt();
		maxSize = is.readLong();
	}

	public final void save(DataOutputStream os) throws IOException {
		os.writeInt(captionMode);
		os.writeInt(captionMaxLength);
		os.writeInt(bodyMode);
		os.writeInt(bodyMaxLength);
		os.writeInt(titleMode);
		os.writeInt(titleMaxLength);
		os.writeInt(tagsMode);
		os.writeBoolean(privacyRequired);
		os.writeInt(maxItems);
		os.writeInt(minItems);
		os.writeLong(maxSize);
	}
}
