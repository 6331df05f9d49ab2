/*
 * Pull-parses XML text from a Reader one token at a time, and also holds static helpers that load
 * and scale thumbnail images. The parser keeps one character of lookahead in current; next()
 * dispatches on it to readStartTag, readEndTag or readText, each of which leaves current on the
 * character that decides the following token. Open tag names are kept in openTags to match end
 * tags, while the tag name, text buffer and attribute tables are shared state cleared at each
 * start tag. Attribute values and text are entity-decoded by unescape. The image helpers share no
 * state with the parser.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

public class XmlParser {

    private Reader reader;
    private int depth;
    private int token = 0;
    /**
     * One character of lookahead; -1 after the end of input or a read error.
     */
    private int current = 0;
    private String tagName;
    private StringBuffer text;
    /**
     * Names of start tags not yet closed, innermost last; an end tag removes the last equal entry.
     */
    private Vector openTags;
    /**
     * Attribute names in the order read; a repeated name appears twice here but once in
     * attributes, with the later value.
     */
    private Vector attributeNames;
    private Hashtable attributes;

    /**
     * Name of the last start tag, or of the last end tag after an end-tag token.
     */
    public final String getTagName() {
        return tagName.toString();
    }

    /**
     * Stores the next character in current, skipping every character below a space except newline,
     * so tab and carriage return never reach the parser: "<a\tb>" reads as tag "ab". At the end of
     * input the reader is closed and current is -1; an IOException also gives -1.
     */
    private void readChar() {
        current = -1;
        try {
            while (current < ' ' && current != '\n') {
                current = reader.read();
                if (current == -1) {
                    reader.close();
                    return;
                }
                position += 1L;
            }
            return;
        } catch (IOException e) {
            current = -1;
        }
    }
    /**
     * Characters taken from the reader, skipped ones included; starting at -1 makes the first one
     * count as 0.
     */
    private long position;
    /**
     * Named entities for unescape; numeric references go through decodeEntity.
     */
    private Hashtable entities;

    /**
     * The live table of the current start tag's attributes; the next start tag clears it.
     */
    public final Hashtable getAttributes() {
        return attributes;
    }

    /**
     * Reads the next token and returns its code. It relies on current already holding the first
     * character of that token, which the constructor and every reader method arrange.
     */
    public final int next() {
        try {
            try {
                switch (current) {

                    case -1:
                        token = 32; // end of document
                        break;

                    // '>' is left by a start tag, so text content follows.
                    case '>':
                        readChar();
                        readText();
                        break;

                    // '/' is left by a start tag ending in "/>": readEndTag then finds '>' at
                    // once, keeps tagName and closes that same tag, so "<a/>" yields a start and
                    // an end token for a.
                    case '/':
                        readEndTag();
                        break;

                    case '<':
                        readChar();
                        // "<?", "<!" and "<[" open sections that are skipped rather than parsed.
                        if (current == '?' || current == '!' || current == '[') {
                            int _save = current;
                            boolean finished = false;
                            if (current == '!') {
                                readChar();
                                int identity;
                                // "<!-" starts a comment ending in "--"; "<![" must be followed by
                                // 'C' and ends in "]]"; anything else is an IOException.
                                if (current == '-') {
                                    identity = '-';
                                } else {
                                    if (current != '[') {
                                        throw new IOException();
                                    }
                                    readChar();
                                    if (current != 'C' || current == -1) {
                                        throw new IOException();
                                    }
                                    identity = ']';
                                }
                                int _dash1 = 0;
                                int _dash2 = 0;
                                int _depth = 1;
                                // The section ends once two identity characters have been seen and
                                // the '<'/'>' count is back to zero. The opening "--" already sets
                                // both flags, but _depth is still 1 then; in "<!-- x -->" the
                                // closing "--" sets them again and '>', which leaves them set,
                                // brings _depth to 0.
                                while (!(_dash1 != 0 && _dash2 != 0 && _depth <= 0)) {
                                    switch (current) {
                                        case -1:
                                            throw new IOException();
                                        case '>':
                                            _depth--;
                                            readChar();
                                            continue;
                                        case '<':
                                            _depth++;
                                            break;
                                        case ']':
                                        case '-':
                                            if (current == identity) {
                                                if (_dash1 == 0) {
                                                    _dash1 = 1;
                                                } else if (_dash2 == 0) {
                                                    _dash2 = 1;
                                                }
                                            } else {
                                                _dash1 = 0;
                                                _dash2 = 0;
                                            }
                                            readChar();
                                            continue;
                                    }
                                    // Any other character breaks a run of identity characters.
                                    _dash1 = 0;
                                    _dash2 = 0;
                                    readChar();
                                }
                                finished = true;
                            } else {
                                // For "<?" and "<[" the scan stops at the next occurrence of the
                                // same character, such as the '?' of "?>".
                                do {
                                    readChar();
                                } while (!(current == _save || current == -1));
                            }
                            // skip up to the next '<' and report the skipped section as a comment
                            while (true) {
                                // Characters after the section, up to the next '<', are dropped,
                                // text included.
                                if (finished) {
                                    if (current != '<' && current != -1) {
                                        finished = false;
                                        continue;
                                    }
                                    token = 64; // comment
                                    // The recursive next() parses the token after the section and
                                    // normally overwrites token with its code, which this call
                                    // then returns.
                                    next();
                                    break;
                                }
                                readChar();
                                finished = true;
                            }
                            break;
                        } else {
                            if (current == '/') {
                                readEndTag();
                                break;

                            }
                        }

                        // Plain "<name" starts a tag; current is on its first character.
                        readStartTag();
                        break;

                    default:
                        readText();
                        break;

                }
            } catch (Error e) {
            }
            // Returns whatever token was last set, also when an Error was swallowed above.
            return token;
        } catch (Throwable t) {
            // Checked exceptions from the reader methods pass through undeclared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads an end tag's name up to '>' and removes the last open tag of that name, so mismatched
     * nesting is tolerated: after <a><b>, "</a>" removes a and leaves b open. An empty name closes
     * the innermost tag; a name not open, or no open tags at all, is an IOException. Text after
     * the tag up to the next '<' is skipped.
     */
    private void readEndTag() throws IOException {
        readChar();

        // tagName is cleared only when a name follows; when '>' comes at once, as after "/>", the
        // previous name is kept.
        if (current != '>') {
            tagName = "";
        }
        while (current != '>' && current != -1) {
            tagName = tagName + (char) current;
            readChar();
        }
        if (!openTags.isEmpty()) {
            if (tagName.equals("")) {
                tagName = (String) openTags.lastElement();
            }
            int position;
            if ((position = openTags.lastIndexOf(tagName)) > -1) {
                openTags.removeElementAt(position);
                depth--;

            } else {
                throw new IOException();
            }
            while (current != '<' && current != -1) {
                readChar();

            }
            token = 16; // end tag
        } else {
            throw new IOException();

        }

    }

    /**
     * Called at every start tag, so text, name and attributes hold only what belongs to the latest
     * tag.
     */
    private void reset() {
        tagName = "";
        text = new StringBuffer();
        attributeNames.removeAllElements();
        attributes.clear();
    }

    /**
     * Collects the tag name until a space or newline hands over to readAttributes, or until '/' or
     * '>' ends the tag. current is left on that '/' or '>' so next() can tell a self-closing tag
     * from one with content.
     */
    private void readStartTag() throws IOException {
        reset();

        while (true) {
            switch (current) {
                case -1:
                    throw new IOException();
                case '/':
                case '>':
                    depth++;

                    // An empty name, as in "<>", still gives a start token but is not put on
                    // openTags.
                    if (!tagName.equals("")) {
                        openTags.addElement(tagName);

                    }
                    token = 2; // start tag
                    return;
                case ' ':
                case '\n':
                    readAttributes();

                    break;
                default:
                    tagName = (tagName + (char) current);

                    readChar();

                    break;

            }
        }
    }

    /**
     * Copies characters up to the next '<' or the end of input into text, growing the buffer 1024
     * at a time. Text is appended, not replaced; only reset() at a start tag clears it. An
     * OutOfMemoryError skips the rest of the text instead.
     */
    private void readText() {
        try {
            char[] chars = new char[1024];
            int index = 0;
            while (current != '<' && current != -1) {
                if (index >= chars.length) {
                    char[] temp;
                    System.arraycopy(chars, 0, temp = new char[chars.length + 1024], 0, chars.length);

                    chars = temp;
                }
                chars[index] = (char) current;
                readChar();

                index++;
            }

            // Any character, spaces included, gives 8; 4 comes only when '<' or the end follows at
            // once, as in "<a></a>".
            if (index > 0) {
                text.append(chars, 0, index);

                token = 8; // text
            } else {
                token = 4; // whitespace only
            }
        } catch (OutOfMemoryError e) {
            while (current != '<' && current != -1) {
                readChar();
            }
            token = 4; // whitespace only

        }
    }

    /**
     * Entered with current on the space after the tag name. Reads name="value" or name='value'
     * pairs, storing the unescaped values, and returns with current on the '/' or '>' that ends
     * the tag. A value without quotes, or one whose quote is never closed, is an IOException.
     */
    private void readAttributes() throws IOException {
        readChar();

        StringBuffer attributeName = new StringBuffer();
        boolean whiteSpace = false;
        while (true) {
            switch (current) {
                case -1:
                    throw new IOException();
                case '=':
                    int delimiter;
                    StringBuffer value;
                    if (attributeName.equals("")) {
                        throw new IOException();

                    }
                    attributeNames.addElement(attributeName.toString());
                    value = new StringBuffer();

                    readChar();

                    // Spaces and newlines between '=' and the opening quote are skipped.
                    while (current == ' ' || current == '\n') {
                        readChar();
                    }
                    // The opening quote decides the closing one, so an apostrophe may sit inside
                    // double quotes.
                    if ((delimiter = current) == '"' || delimiter == '\'') {
                        while (true) {
                            readChar();
                            if (current == delimiter || current == -1) {
                                break;
                            }
                            value.append((char) current);
                        }
                        if (current == -1) {
                            throw new IOException();

                        }
                        // A repeated name overwrites the earlier value here while attributeNames
                        // gets a second entry.
                        attributes.put(attributeName.toString(), unescape(value.toString()));

                        readChar();

                        attributeName = new StringBuffer();
                        whiteSpace = false;
                    } else {
                        throw new IOException();

                    }
                    break;
                case '/':
                case '>':
                    return;
                case ' ':
                case '\n':
                    if (whiteSpace == false && !attributeName.toString().equals("")) {
                        attributeNames.addElement(attributeName.toString());
                        attributes.put(attributeName.toString(), "");
                        attributeName = new StringBuffer();

                    }
                    readChar();
                    break;
                default:
                    attributeName.append((char) current);
                    readChar();

                    whiteSpace = true;
                    break;

            }
        }
    }

    /**
     * Right after a start tag current is still on '>', so the text is read here and next() need
     * not be called first. Returns the unescaped text only when the last token is 8, otherwise "".
     */
    public final String getText() {
        if (current == '>') {
            readChar();
            readText();
        }
        return token == 8 ? unescape(text.toString()) : "";
    }

    /**
     * pos moves past the inserted text, so "&amp;lt;" becomes "&lt;" and is not decoded a second
     * time. An '&' with no later ';' stops decoding and leaves the rest as is. Unknown names stay
     * in place and the scan moves on by one character. An Error gives "".
     */
    private String unescape(String text) {
        int pos = 0;
        try {
            while ((pos = text.indexOf("&", pos)) != -1) {
                int end = text.indexOf(";", pos + 1);
                if (end == -1) {
                    return text;

                }
                // For "a&#65;b" the code is "#65", which is not in entities and decodes to "A",
                // giving "aAb".
                String code = text.substring(pos + 1, end);
                String decoded;
                // Named entities are looked up first; only names missing from the table try
                // numeric decoding.
                if ((decoded = (String) entities.get(code)) == null) {
                    decoded = decodeEntity(code);
                }
                if (decoded != null) {
                    text = text.substring(0, pos) + decoded + text.substring(end + 1);
                    pos += decoded.length();

                } else {
                    pos++;

                }
            }
        } catch (Error oom) {
            return "";
        }
        return text;
    }

    /**
     * "#x41" and "#65" both give "A"; a name without '#', or digits that don't parse, give null.
     * The char cast keeps the low 16 bits of the value.
     */
    private static String decodeEntity(String name) {
        try {
            int value;
            if (name.startsWith("#x")) {
                value = Integer.parseInt(name.substring(2), 16);
            } else {
                if (name.startsWith("#")) {
                    value = Integer.parseInt(name.substring(1));

                } else {
                    return null;
                }
            }
            return String.valueOf((char) value);
        } catch (Exception e) {
            return null;
        }
    }

    public XmlParser(Reader reader) {
        // current is primed with the first character before any token is read, and the collections
        // are created before reset(), which clears them.
        depth = -1;
        token = 0;
        current = 0;
        position = -1L;
        this.reader = reader;
        readChar();

        openTags = new Vector(5);
        attributeNames = new Vector(3);
        attributes = new Hashtable(3);
        entities = new Hashtable(7);
        entities.put("amp", "&");
        entities.put("gt", ">");
        entities.put("lt", "<");
        entities.put("apos", "'");
        entities.put("quot", "\"");
        reset();

    }

    /**
     * Builds a width by height opaque thumbnail for the file at path. Returns null when both sizes
     * are at least 200, when ImageScaler.findScaledFile(path) returns a result, when no thumbnail
     * is decoded, or on any Throwable.
     */
    public static Image loadScaledImage(String path, int width, int height, ThumbnailItem item) {
        try {
            // && binds tighter than ||, so size alone returns null only when both sizes reach 200.
            if (width >= 200 && height >= 200 || ImageScaler.findScaledFile(path) != null) {
                return null;
            }

            Image img;
            if ((img = new ImageDecoder().readThumbnail(FileItem.toFileUrl(path), item)) == null) {
                return null;
            }
            // With processAlpha false the alpha byte, left at zero by resample, is ignored.
            return Image.createRGBImage(resample(img, width, height), width, height, false);

        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Scales src to cover w by h, keeping its aspect ratio and cropping the overflow evenly, and
     * returns w*h RGB pixels from bilinear interpolation with 4-bit weights. w must be at least 2
     * and src at least 2 by 2, since neighbouring columns and rows are read.
     */
    public static int[] resample(Image src, int w, int h) {
        int scaledW;
        int scaledH;

        // keep the aspect ratio, never smaller than the requested size
        if (src.getHeight() <= src.getWidth()) {
            // For a 320 by 240 source and a 100 by 100 target: scaledH = 100 and scaledW =
            // 100*320*1000/240/1000 = 133, so 33 columns are cropped, 16 of them on the left.
            scaledH = h;
            scaledW = w * src.getWidth() * 1000 / src.getHeight() / 1000;
            if (w > scaledW) {
                scaledW = w;
            }
        } else {
            scaledW = w;
            scaledH = h * src.getHeight() * 1000 / src.getWidth() / 1000;
            if (h > scaledH) {
                scaledH = h;
            }
        }

        // 16.16 fixed point steps through the source image
        int xStep = (src.getWidth() - 2 << 16) / (scaledW < 2 ? 1 : scaledW - 1);
        int yStep = (src.getHeight() - 2 << 16) / (scaledH < 2 ? 1 : scaledH - 1);
        int srcW = src.getWidth();
        int size = w * h;
        // Offsets of the crop inside the scaled image, half the overflow on each side.
        int xOffset = (scaledW - w) / 2;
        int yOffset = (scaledH - h) / 2;
        // Room for two source rows: row yy at index 0 and the row below it at srcW.
        int[] pix = new int[srcW * 2];
        int[] returnArray = new int[size];
        int[] xx = new int[w];
        int[] xf0 = new int[w];
        int[] yy = new int[h];
        int[] yf0 = new int[h];

        // 32768 is one half in 16.16, sampling pixel centres, and starting xOffset steps in skips
        // the cropped columns. Tables are filled from the last index down and the output loops
        // also run from the last index down, so the first output pixel uses the first sample.
        int xStart = 32768 + xOffset * xStep;
        for (int i = w - 1; i > 0; i--) {
            xx[i] = xStart >>> 16;
            // Bits 12 to 15 of the position: a 4-bit fraction from 0 to 15, used as the weight of
            // the right-hand neighbour.
            xf0[i] = xStart >> 12 & 0xF;
            xStart += xStep;
        }
        // Index 0, the last output column, reuses the column of index 1 with weight 16 and takes
        // only the right neighbour; index w-1, the first, takes only the left one.
        xx[0] = xx[1];
        xf0[w - 1] = 0;
        xf0[0] = 16;

        int yStart = 32768 + yOffset * yStep;
        for (int j = h - 1; j > 0; j--) {
            yy[j] = yStart >>> 16;
            yf0[j] = yStart >> 12 & 0xF;
            yStart += yStep;
        }
        // The last output row reads the last two source rows with weight 16 on the lower, which is
        // the bottom row itself; the first output row takes only its upper row.
        yy[0] = src.getHeight() - 2;
        yf0[h - 1] = 0;
        yf0[0] = 16;

        // bilinear interpolation over two source rows, 4 bits per channel weight
        int index = 0;
        for (int y = h - 1; y >= 0; y--) {
            // Two source rows are fetched with one getRGB call for each output row.
            src.getRGB(pix, 0, srcW, 0, yy[y], srcW, 2);
            int h1 = yf0[y];
            int h0 = 16 - h1;
            for (int x = w - 1; x >= 0; x--) {
                int ix = xx[x];
                int w1 = xf0[x];
                int w0 = 16 - w1;
                int ixBelow = ix + srcW;
                // Each channel keeps its top 4 bits (0xF0F0F0 also drops alpha). With weights
                // summing to 16 a channel sum is at most 15*16 = 240, so it never carries into the
                // next channel; 0xF0F0F00 keeps the top 4 bits again before the vertical pass, and
                // >>> 8 brings the channels down unsigned, since red times 16 can set the sign
                // bit. Example: 0xFF0000 and 0x000000 at 8/8 with h0 = 16 give 0x770707, the final
                // OR setting each channel's low 3 bits.
                returnArray[index] = ((((pix[ix] & 0xF0F0F0) * w0 + (pix[ix + 1] & 0xF0F0F0) * w1) & 0xF0F0F00) * h0
                        + (((pix[ixBelow] & 0xF0F0F0) * w0 + (pix[ixBelow + 1] & 0xF0F0F0) * w1) & 0xF0F0F00) * h1)
                        >>> 8 | 0x70707;
                index++;
            }
        }
        return returnArray;
    }

    /**
     * Leaves reader, buffers and collections null; the static image helpers need no instance
     * state.
     */
    public XmlParser() {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in BinaryXmlReader: the original throwable leaves with its
        // checked type undeclared.
        throw (T) thrown;
    }
}
