/*
 * Holds one upload provider's settings, filled either by parsing its XML description or by
 * restoring a stored record. Parser events arrive through onStart, onElementStart, onElementText
 * and onEnd. Attributes and element text set the fields, and format strings gather in a temporary
 * Vector that onEnd turns into the formats array. Start events inside the entry_options section
 * are routed to a FieldLimits object. readFrom and writeTo store and restore the same fields in
 * one fixed order.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

public class ProviderInfo extends XmlHandler implements Persistable
{

	private String serviceId = null;
	private String categoryId = null;
	private String codingId = null;

	private String configFileUrl = null;
	private String signupUrl = null;
	private String easyRegistrationUrl = null;
	private String relType = null;
	private String title = null;
	/**
	 * Accepted MIME types; null accepts every file, while an empty array accepts none.
	 */
	private String[] formats;
	private String pluginName = null;
	private String pluginVersion = null;
	private String authentication = null;
	private String endpointPath = null;
	private String roundtripEditing = null;
	private String flickrAuthUrl;
	private String flickrAuthWebUrl;


	/**
	 * Exists only while parsing, between onStart and onEnd, and only when the fixed image list is
	 * not in use.
	 */
	private Vector formatList = null;

	/**
	 * Maximum amount of horizontal pixels allowed.
	 */
	private int maxHorizontalPixels;

	/**
	 * Maximum amount of vertical pixels allowed.
	 */
	private int maxVerticalPixels;

	/**
	 * Maximum size in bytes allowed for a file.
	 */
	private long maxBytes;

	/**
	 * Entry options, parsed from the entry_options element.
	 */
	private final FieldLimits entryOptions = new FieldLimits();

	private long lastModified;

	private static final String[] imageMimeTypes = {
		"image/jpeg", "image/jpg" };

	/**
	 * Receives element start events; it points at entryOptions while inside entry_options and at
	 * this object otherwise.
	 */
	private XmlHandler currentHandler = this;

	private static final String[] iconKeys = {
		"context_pane_icon",
		"selection_list_icon",
		"icon"
	};

	public ProviderInfo()
	{
		super(null);

		// Hands the icon element names to the parent's ignored-name list.
		setIgnoredNames(ProviderInfo.iconKeys);

		// The value -1 stands until a lastModified element or a stored record sets the timestamp.
		lastModified = -1;
	}

	public final String getEndpointPath()
	{
		return endpointPath;
	}

	public final void useImageFormats(boolean mandatory)
	{
		// Fixes the list to the shared image MIME array. Code elsewhere compares formats to it by
		// reference, and while it matches, parsing and readFrom leave the list alone.
		formats = ProviderInfo.imageMimeTypes;
	}

	public final boolean supportsFormat(FileItem file)
	{
		// no format list accepts every file
		if (formats == null)
		{
			return true;
		}

		String mime = file.getMimeType();
		for (int i = 0; i < formats.length; ++i)
		{
			// The comparison ignores case, so a file reporting IMAGE/JPEG passes the image list.
			if (formats[i].equalsIgnoreCase(mime))
			{
				return true;
			}
		}

		return false;
	}

	public final String getTitle()
	{
		return title;
	}

	public final FieldLimits getEntryOptions()
	{
		return entryOptions;
	}

	public final void onStart()
	{
		// clear array, but only if it doesn't point to a static value
		if (formats != imageMimeTypes)
		{
			formatList = new Vector();
		}

		super.onStart();
	}

	public final void onEnd()
	{
		if (formats != imageMimeTypes)
		{
			// Replaces any earlier list, so a description with no format elements yields an empty
			// array that rejects every file.
			formats = new String[formatList.size()];
			formatList.copyInto(formats);
		}

		formatList = null;
		super.onEnd();
	}

	public final void onElementStart(String localName, Hashtable attributes)
	{
		if (currentHandler != this)
		{
			// Inside entry_options every start event, nested ones included, goes to entryOptions
			// until the text event for entry_options switches back.
			currentHandler.onElementStart(localName, attributes);
			return;
		}

		if (localName.equals("entry_options"))
		{
			currentHandler = entryOptions;
			return;
		}
		else if (localName.equals("configure_file"))
		{
			serviceId = (String)attributes.get("service_id");
			categoryId = (String)attributes.get("category_id");
			codingId = (String)attributes.get("coding_id");
			return;
		}
		else if (localName.equals("browserView"))
		{
			relType = (String)attributes.get("reltype");
		}
		else if (localName.equals("maximum_pixels"))
		{
			maxHorizontalPixels = parseIntAttribute(attributes, "horizontal");
			maxVerticalPixels = parseIntAttribute(attributes, "vertical");
		}
		else if (localName.equals("maximum_bytes"))
		{
			String bytes = (String)attributes.get("bytes");

			// A missing attribute gives 0; a non-numeric value throws NumberFormatException out of
			// the handler.
			maxBytes = bytes == null ? 0 : Long.parseLong(bytes);
		}
		else if (localName.equals("protocol"))
		{
			pluginName = (String)attributes.get("plugin");
			pluginVersion = (String)attributes.get("version");
			authentication = (String)attributes.get("authentication");
		}
		else if (localName.equals("lastModified"))
		{
			lastModified = DataFile.parseW3CDate((String)attributes.get("timestamp"));
		}
	}

	public final void onElementText(String localName, String text)
	{
		if (localName.equals("configure_file_URL"))
		{
			configFileUrl = text;
		}
		else if (localName.equals("signup_URL"))
		{
			signupUrl = text;
		}
		else if (localName.equals("easy_registration_URL"))
		{
			easyRegistrationUrl = text;
		} else if (localName.equals("title"))
		{
			title = text;
		}
		else if (formats != imageMimeTypes && localName.equals("format"))
		{
			formatList.addElement(text);
		}
		else if (localName.equals("endpoint_path"))
		{
			endpointPath = text;
		}
		else if (localName.equals("roundtrip_editing"))
		{
			roundtripEditing = text;
		}
		else if (localName.equals("flickrauth_url"))
		{
			flickrAuthUrl = text;
		}
		else if (localName.equals("flickrauth_web_url"))
		{
			flickrAuthWebUrl = text;
		}
		else if (localName.equals("entry_options"))
		{
			// Reached only after the earlier names fail to match; this ends the delegation begun
			// in onElementStart.
			currentHandler = this;
		}

	}

	/**
	 * Returns 0 when the attribute is absent; a non-numeric value throws NumberFormatException.
	 */
	private static int parseIntAttribute(Hashtable attributes, String name)
	{
		String value = (String)attributes.get(name);
		if (value == null)
		{
			return 0;
		}

		return Integer.parseInt(value);
	}

	public final String getFlickrAuthUrl()
	{
		return flickrAuthUrl;
	}

	public final String getFlickrAuthWebUrl()
	{
		return flickrAuthWebUrl;
	}

	public static Image createIcon(int width, int height)
	{
		return ImageScaler.loadScaledResource(
			"/provider_list_icon.png", width, height,
			false);
	}

	/**
	 * Loads the provider state
	 */
	public final void readFrom(DataInput source)
		throws IOException
	{
		// Reads fields in exactly the order writeTo writes them; a change to one must be mirrored
		// in the other, or stored records are misread.
		serviceId = SerializableUtils.readString(source);
		categoryId = SerializableUtils.readString(source);
		codingId = SerializableUtils.readString(source);

		configFileUrl = SerializableUtils.readString(source);
		signupUrl = SerializableUtils.readString(source);
		easyRegistrationUrl = SerializableUtils.readString(source);
		relType = SerializableUtils.readString(source);
		title = SerializableUtils.readString(source);

		// The count is a signed short, matching writeShort in writeTo.
		int limit = source.readShort();

		// With the fixed image list in use, stored format strings are read from the stream but not
		// kept. A count of -1 is a null list.
		if (formats != imageMimeTypes)
		{
			formats = limit < 0 ? null : new String[limit];
		}

		for (int i = 0; i < limit; ++i)
		{
			String format = source.readUTF();
			if (formats != imageMimeTypes)
			{
				formats[i] = format;
			}
		}

		maxHorizontalPixels = source.readInt();
		maxVerticalPixels = source.readInt();
		maxBytes = source.readLong();
		// entryOptions reads its own section here, so its layout must match what its writeState
		// writes.
		entryOptions.readState(source);

		pluginName = SerializableUtils.readString(source);
		pluginVersion = SerializableUtils.readString(source);

		authentication = SerializableUtils.readString(source);
		endpointPath = SerializableUtils.readString(source);

		roundtripEditing = SerializableUtils.readString(source);

		lastModified = source.readLong();

		flickrAuthUrl = SerializableUtils.readString(source);
		flickrAuthWebUrl = SerializableUtils.readString(source);
	}

	/**
	 * Saves the provider state
	 */
	public final void writeTo(DataOutput destination)
		throws IOException
	{
		SerializableUtils.writeString(serviceId, destination);
		SerializableUtils.writeString(categoryId, destination);
		SerializableUtils.writeString(codingId, destination);

		SerializableUtils.writeString(configFileUrl, destination);
		SerializableUtils.writeString(signupUrl, destination);
		SerializableUtils.writeString(easyRegistrationUrl, destination);
		SerializableUtils.writeString(relType, destination);
		SerializableUtils.writeString(title, destination);

		// A null list is written as count -1 so readFrom can restore null rather than an empty
		// array.
		if (formats == null)
		{
			destination.writeShort(-1);
		}
		else
		{
			destination.writeShort(formats.length);
			for (int i = 0; i < formats.length; ++i)
			{
				destination.writeUTF(formats[i]);
			}
		}

		destination.writeInt(maxHorizontalPixels);
		destination.writeInt(maxVerticalPixels);
		destination.writeLong(maxBytes);
		entryOptions.writeState(destination);

		SerializableUtils.writeString(pluginName, destination);
		SerializableUtils.writeString(pluginVersion, destination);

		SerializableUtils.writeString(authentication, destination);
		SerializableUtils.writeString(endpointPath, destination);

		SerializableUtils.writeString(roundtripEditing, destination);

		destination.writeLong(lastModified);

		SerializableUtils.writeString(flickrAuthUrl, destination);
		SerializableUtils.writeString(flickrAuthWebUrl, destination);

	}

}
