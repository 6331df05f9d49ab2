package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

/**
 * FieldLimits holds field limit values parsed from XML element attributes.
 *
 */
public final class FieldLimits extends XmlHandler {

    private int captionMode         = 0;
    private int captionMaxLength    = 0;
    private int bodyMode            = 0;
    private int bodyMaxLength       = 0;
    private int titleMode           = 0;
    private int titleMaxLength      = 0;
    private int tagsMode            = 0;
    private boolean privacyRequired = false;
    private int maxItems            = 1;
    private int minItems            = 1;
    private long maxSize            = 0;

    public FieldLimits() {
        super(null);
    }

    /**
     * Returns the maximum length of the content in the document body.
     * Zero if there is no length limit.
     *
     * @return maximum length of the body content.
     */
    public final int getBodyMaxLength() {
        return bodyMaxLength;
    }

    /**
     * Returns the modes of the document body.
     *
     * @return the modes of the document body.
     */
    public final int getBodyMode() {
        return bodyMode;
    }

    /**
     * Returns the maximum length of the caption field.
     * Zero if there is no length limit.
     *
     * @return The maximum length of caption field.
     */
    public final int getCaptionMaxLength() {
        return captionMaxLength;
    }

    /**
     * Returns the value of captionMode.
     *
     * @return captionMode
     */
    public final int getCaptionMode() {
        return captionMode;
    }

    /**
     * Returns the mode of the document's tags.
     *
     * @return tags mode
     */
    public final int getTagsMode() {
        return tagsMode;
    }

    /**
     * Returns the maxium length of the content in document's title.
     * Zero if there is no limit.
     *
     * @return the maxium length of the content in document's title.
     */
    public final int getTitleMaxLength() {
        return titleMaxLength;
    }

    /**
     * Returns the mode of the document's title.
     *
     * @return mode of the document's title.
     */
    public final int getTitleMode() {
        return titleMode;
    }

    /**
     * Parses the mode value of the specified XML element.
     * @param attr Attributes of the element.
     * @return 1 if the field is required, 2 if it is optional, 4 if it is not present
     */
    private static int parseMode(Hashtable attr) {
        String present = (String) attr.get("present");
        String required = (String) attr.get("required");
        if (present != null && !present.equals("0")) {
            if (required != null && !required.equals("0")) {
                return 1;
            }
            else {
                return 2;
            }
        }
        return 4;
    }

    /** Parses maxlength attribute (if it is present) of the specified XML element. */
    private static int parseMaxLength(Hashtable attr) {
        String maxlength = (String) attr.get("maxlength");
        if (maxlength == null) {
            return 0;
        }
        return Integer.parseInt(maxlength);
    }

    public final void onElementStart(String element, Hashtable attributes) {
        if (element.equals("caption_text")) {
            captionMode = parseMode(attributes);
            captionMaxLength = parseMaxLength(attributes);
        }
        else if (element.equals("body_text")) {
            bodyMode = parseMode(attributes);
            bodyMaxLength = parseMaxLength(attributes);
        }
        else if (element.equals("title_text")) {
            titleMode = parseMode(attributes);
            titleMaxLength = parseMaxLength(attributes);
        }
        else if (element.equals("tags")) {
            tagsMode = parseMode(attributes);
        }
        else if (element.equals("privacy_levels")) {
            String required = (String) attributes.get("required");
            privacyRequired = required != null && required.equals("1");
        }
        else if (element.equals("max_items")) {
            String items;
            if ((items = (String) attributes.get("items")) != null) {
                maxItems = Integer.parseInt(items);
            }
        }
        else if (element.equals("min_items")) {
            String items;
            if ((items = (String) attributes.get("items")) != null) {
                minItems = Integer.parseInt(items);
            }
        }
        else if (element.equals("max_size")) {
            String size;
            if ((size = (String) attributes.get("size")) != null) {
                maxSize = Long.parseLong(size);
            }
        }
    }

    public final void readState(final DataInput in) throws IOException {
        captionMode         = in.readInt();
        captionMaxLength    = in.readInt();
        bodyMode            = in.readInt();
        bodyMaxLength       = in.readInt();
        titleMode           = in.readInt();
        titleMaxLength      = in.readInt();
        tagsMode            = in.readInt();
        privacyRequired     = in.readBoolean();
        maxItems            = in.readInt();
        minItems            = in.readInt();
        maxSize             = in.readLong();
    }

    public final void writeState(final DataOutput out) throws IOException {
        out.writeInt(captionMode);
        out.writeInt(captionMaxLength);
        out.writeInt(bodyMode);
        out.writeInt(bodyMaxLength);
        out.writeInt(titleMode);
        out.writeInt(titleMaxLength);
        out.writeInt(tagsMode);
        out.writeBoolean(privacyRequired);
        out.writeInt(maxItems);
        out.writeInt(minItems);
        out.writeLong(maxSize);
    }

}
