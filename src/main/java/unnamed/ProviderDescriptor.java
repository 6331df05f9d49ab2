/*
 * Holds one upload provider's settings. They are filled from configuration elements through the
 * ParserTarget callbacks applyAttributes, applyValue, beginFormats and endFormats, and are saved
 * and restored with writeTo and readFrom, which must keep the same field order. Between the
 * entry_options attributes callback and the matching entry_options value callback, attribute calls
 * go to entryOptions instead of this object. A null formats array accepts any attachment. Once
 * formats is the shared DEFAULT_FORMATS array, parsing and loading leave it unchanged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.DateTools;
import com.nokia.mid.appl.sa.upload.ImageScaler;

public class ProviderDescriptor extends ParserTarget implements Storable {
    private String serviceId = null;

    private String categoryId = null;

    private String codingId = null;

    private String configureFileUrl = null;

    private String signupUrl = null;

    private String easyRegistrationUrl = null;

    private String relType = null;

    private String title = null;

    private Image icon = null;

    private Image selectionIcon = null;

    private String[] formats;

    private Vector formatList = null;

    private int maxPixelsHorizontal;

    private int maxPixelsVertical;

    private long maxBytes;

    private final UploadFieldLimits entryOptions = new UploadFieldLimits();

    private String pluginName = null;

    private String pluginVersion = null;

    private String authentication = null;

    private String endpointPath = null;

    private String roundtripEditing = null;

    private long lastModified;

    private String flickrAuthUrl;

    private String flickrAuthWebUrl;

    /**
     * Checked by identity (==) as a marker that the default list is pinned, so it must never be
     * replaced by an equal copy.
     */
    private static final String[] DEFAULT_FORMATS = {"image/jpeg", "image/jpg"};

    /**
     * Receiver of attribute callbacks: this object, or entryOptions while inside entry_options.
     */
    private ParserTarget attributeTarget = this;

    private static final String[] ICON_KEYS = {"context_pane_icon", "selection_list_icon", "icon"};

    public ProviderDescriptor() {
        super(null);
        super.setElementNames(ICON_KEYS);
        // -1 stands for "no timestamp yet" until a lastModified element, setLastModified or
        // readFrom sets it.
        this.lastModified = -1L;
    }

    /**
     * formats gets a new array, so the two objects don't share it. A pinned DEFAULT_FORMATS list
     * loses its marker identity in the copy, so later parsing can replace it. Images are shared,
     * and entryOptions and formatList are not copied.
     */
    public final void copyFrom(ProviderDescriptor other) {
        this.serviceId = other.serviceId;
        this.categoryId = other.categoryId;
        this.codingId = other.codingId;
        this.configureFileUrl = other.configureFileUrl;
        this.signupUrl = other.signupUrl;
        this.easyRegistrationUrl = other.easyRegistrationUrl;
        this.relType = other.relType;
        this.title = other.title;
        this.icon = other.icon;
        this.selectionIcon = other.selectionIcon;
        String[] formats = other.formats == null ? null : new String[other.formats.length];
        if (formats != null) {
            System.arraycopy(other.formats, 0, formats, 0, formats.length);
        }
        this.formats = formats;
        this.maxPixelsHorizontal = other.maxPixelsHorizontal;
        this.maxPixelsVertical = other.maxPixelsVertical;
        this.maxBytes = other.maxBytes;
        this.pluginName = other.pluginName;
        this.pluginVersion = other.pluginVersion;
        this.authentication = other.authentication;
        this.endpointPath = other.endpointPath;
        this.roundtripEditing = other.roundtripEditing;
        this.lastModified = other.lastModified;
        this.flickrAuthUrl = other.flickrAuthUrl;
        this.flickrAuthWebUrl = other.flickrAuthWebUrl;
    }

    public final String getConfigureFileUrl() {
        return this.configureFileUrl;
    }

    public final String getEndpointPath() {
        return this.endpointPath;
    }

    /**
     * After this, beginFormats, endFormats, applyValue and readFrom no longer change formats.
     */
    public final void setDefaultFormats(boolean useDefault) {
        this.formats = DEFAULT_FORMATS;
    }

    /**
     * null formats accepts everything and an empty array accepts nothing. Otherwise the match
     * ignores case, so "IMAGE/JPG" passes the default list.
     */
    public final boolean isSupported(Attachment attachment) {
        if (this.formats == null) {
            return true;
        } else {
            String mimeType = attachment.getMimeType();

            for (int i = 0; i < this.formats.length; i++) {
                if (this.formats[i].equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final String getTitle() {
        return this.title;
    }

    public final UploadFieldLimits getEntryOptions() {
        return this.entryOptions;
    }

    /**
     * Starts a fresh list that applyValue fills from each format element, unless the defaults are
     * pinned.
     */
    public final void beginFormats() {
        if (this.formats != DEFAULT_FORMATS) {
            this.formatList = new Vector();
        }
        super.beginFormats();
    }

    /**
     * Must follow beginFormats, which creates formatList. A format block with no format elements
     * leaves an empty array, which rejects every attachment.
     */
    public final void endFormats() {
        if (this.formats != DEFAULT_FORMATS) {
            this.formats = new String[this.formatList.size()];
            this.formatList.copyInto(this.formats);
        }
        this.formatList = null;
        super.endFormats();
    }

    /**
     * The entry_options element's own attributes are not applied; it only switches forwarding on.
     * Missing numeric attributes give 0, and non-numeric ones throw NumberFormatException.
     */
    public final void applyAttributes(String elementName, Hashtable attributes) {
        if (this.attributeTarget != this) {
            this.attributeTarget.applyAttributes(elementName, attributes);
        } else if (elementName.equals("entry_options")) {
            this.attributeTarget = this.entryOptions;
        } else if (elementName.equals("configure_file")) {
            this.serviceId = (String)attributes.get("service_id");
            this.categoryId = (String)attributes.get("category_id");
            attributes.get("version");
            this.codingId = (String)attributes.get("coding_id");
        } else if (elementName.equals("browserView")) {
            this.relType = (String)attributes.get("reltype");
        } else if (elementName.equals("maximum_pixels")) {
            this.maxPixelsHorizontal = parseIntAttribute(attributes, "horizontal");
            this.maxPixelsVertical = parseIntAttribute(attributes, "vertical");
        } else if (elementName.equals("maximum_bytes")) {
            String bytesStr = (String)attributes.get("bytes");
            this.maxBytes = bytesStr == null ? 0L : Long.parseLong(bytesStr);
        } else if (elementName.equals("protocol")) {
            this.pluginName = (String)attributes.get("plugin");
            this.pluginVersion = (String)attributes.get("version");
            this.authentication = (String)attributes.get("authentication");
        } else if (elementName.equals("lastModified")) {
            // The timestamp is converted by DateTools.parseW3CDateTime.
            this.lastModified = DateTools.parseW3CDateTime((String)attributes.get("timestamp"));
        }
    }

    /**
     * Text values are stored by element name. The entry_options value switches attribute
     * forwarding back to this object, so the entry_options value callback must follow its nested
     * elements.
     */
    public final void applyValue(String elementName, String value) {
        if (elementName.equals("configure_file_URL")) {
            this.configureFileUrl = value;
        } else if (elementName.equals("signup_URL")) {
            this.signupUrl = value;
        } else if (elementName.equals("easy_registration_URL")) {
            this.easyRegistrationUrl = value;
        } else if (elementName.equals("title")) {
            this.title = value;
        } else if (this.formats != DEFAULT_FORMATS && elementName.equals("format")) {
            this.formatList.addElement(value);
        } else if (elementName.equals("endpoint_path")) {
            this.endpointPath = value;
        } else if (elementName.equals("roundtrip_editing")) {
            this.roundtripEditing = value;
        } else if (elementName.equals("flickrauth_url")) {
            this.flickrAuthUrl = value;
        } else if (elementName.equals("flickrauth_web_url")) {
            this.flickrAuthWebUrl = value;
        } else if (elementName.equals("entry_options")) {
            this.attributeTarget = this;
        }
    }

    /**
     * Absent gives 0, "640" gives 640, anything non-numeric throws NumberFormatException.
     */
    private static int parseIntAttribute(Hashtable attributes, String name) {
        String value = (String)attributes.get(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public final void setLastModified(long timestamp) {
        this.lastModified = timestamp;
    }

    public final long getLastModified() {
        return this.lastModified;
    }

    public final String getFlickrAuthUrl() {
        return this.flickrAuthUrl;
    }

    public final String getFlickrAuthWebUrl() {
        return this.flickrAuthWebUrl;
    }

    /**
     * The same bundled resource is used for every provider, scaled to the given size.
     */
    public static Image loadProviderIcon(int width, int height) {
        return ImageScaler.scaleResourceImage("/provider_list_icon.png", width, height, false);
    }

    /**
     * Reads fields in exactly the order writeTo wrote them. A format count of -1 restores null
     * formats and the loop then does nothing. With the defaults pinned, format strings are still
     * read to keep the stream position but are discarded.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        this.serviceId = StreamUtil.readString(input);
        this.categoryId = StreamUtil.readString(input);
        this.codingId = StreamUtil.readString(input);
        this.configureFileUrl = StreamUtil.readString(input);
        this.signupUrl = StreamUtil.readString(input);
        this.easyRegistrationUrl = StreamUtil.readString(input);
        this.relType = StreamUtil.readString(input);
        this.title = StreamUtil.readString(input);
        short formatCount = input.readShort();

        if (this.formats != DEFAULT_FORMATS) {
            this.formats = formatCount < 0 ? null : new String[formatCount];
        }

        for (int i = 0; i < formatCount; i++) {
            String format = input.readUTF();
            if (this.formats != DEFAULT_FORMATS) {
                this.formats[i] = format;
            }
        }

        this.maxPixelsHorizontal = input.readInt();
        this.maxPixelsVertical = input.readInt();
        this.maxBytes = input.readLong();
        // entryOptions reads its own block here, between maxBytes and pluginName, matching save in
        // writeTo.
        this.entryOptions.load(input);
        this.pluginName = StreamUtil.readString(input);
        this.pluginVersion = StreamUtil.readString(input);
        this.authentication = StreamUtil.readString(input);
        this.endpointPath = StreamUtil.readString(input);
        this.roundtripEditing = StreamUtil.readString(input);
        this.lastModified = input.readLong();
        this.flickrAuthUrl = StreamUtil.readString(input);
        this.flickrAuthWebUrl = StreamUtil.readString(input);
    }

    /**
     * Icons and formatList are not stored; readFrom leaves the icon fields as they were.
     */
    public final void writeTo(DataOutputStream output) throws IOException {
        StreamUtil.writeString(this.serviceId, output);
        StreamUtil.writeString(this.categoryId, output);
        StreamUtil.writeString(this.codingId, output);
        StreamUtil.writeString(this.configureFileUrl, output);
        StreamUtil.writeString(this.signupUrl, output);
        StreamUtil.writeString(this.easyRegistrationUrl, output);
        StreamUtil.writeString(this.relType, output);
        StreamUtil.writeString(this.title, output);

        // -1 encodes null formats, so a reload tells "accept all" apart from an empty list.
        if (this.formats == null) {
            output.writeShort(-1);
        } else {
            output.writeShort(this.formats.length);
            for (int i = 0; i < this.formats.length; i++) {
                output.writeUTF(this.formats[i]);
            }
        }

        output.writeInt(this.maxPixelsHorizontal);
        output.writeInt(this.maxPixelsVertical);
        output.writeLong(this.maxBytes);
        this.entryOptions.save(output);
        StreamUtil.writeString(this.pluginName, output);
        StreamUtil.writeString(this.pluginVersion, output);
        StreamUtil.writeString(this.authentication, output);
        StreamUtil.writeString(this.endpointPath, output);
        StreamUtil.writeString(this.roundtripEditing, output);
        output.writeLong(this.lastModified);
        StreamUtil.writeString(this.flickrAuthUrl, output);
        StreamUtil.writeString(this.flickrAuthWebUrl, output);
    }
}
