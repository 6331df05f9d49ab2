/*
 * Keeps one shared list of tag strings and saves it whole to "tags.dat" as a one-element vector
 * whenever it changes. loadTags must run before getInstance returns non-null. After reset,
 * replaceTag and the insert path throw IllegalStateException until loadTags builds a new instance.
 * splitQuoted and joinQuoted convert between a space-separated line, with optional quotes, and an
 * array of parts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TagStore implements Storable {
    private static TagStore sharedInstance;
    private Vector tags = new Vector();
    private static Class tagStoreClass;

    public static TagStore getInstance() {
        return sharedInstance;
    }

    /**
     * Loads only while no instance exists. An empty load result leaves the new, empty vector in
     * place, and the Class object is looked up once and then cached.
     */
    public static void loadTags() {
        if (sharedInstance == null) {
            // The shared field is set before the file is read, so getInstance already returns this
            // object during the load.
            TagStore instance = sharedInstance = new TagStore();
            Vector stores = new Vector();
            if (tagStoreClass == null) {
                tagStoreClass = classForName("unnamed.TagStore");
            }
            StreamUtil.load("tags.dat", stores, tagStoreClass);
            if (stores.size() > 0) {
                instance.tags = ((TagStore)stores.elementAt(0)).tags;
            }
        }
    }

    private void saveTags() {
        Vector stores = new Vector();
        stores.addElement(this);
        StreamUtil.save("tags.dat", stores);
    }

    /**
     * Drops both the list and the shared instance; the next loadTags reads the file again.
     */
    public final synchronized void reset() {
        this.tags = null;
        sharedInstance = null;
    }

    public final synchronized String[] getTags() {
        String[] result = null;

        if (this.tags == null) {
            result = new String[0];
        } else {
            result = new String[this.tags.size()];
            this.tags.copyInto(result);
        }

        return result;
    }

    /**
     * Each part removes at most one exactly equal tag, compared case-sensitively. The file is
     * written once, and only if at least one tag went.
     */
    public final synchronized void removeTags(String[] tagParts) {
        boolean gone = false;
        if (tagParts == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < tagParts.length; i++) {
            if (this.removeTag(tagParts[i])) {
                gone = true;
            }
        }
        if (gone) {
            this.saveTags();
        }
    }

    private synchronized boolean removeTag(String tagPart) {
        int index = this.tags.indexOf(tagPart);
        if (index != -1) {
            this.tags.removeElementAt(index);
        }
        return index != -1;
    }

    /**
     * A tag that is not present is ignored and nothing is saved.
     */
    public final synchronized void replaceTag(String oldTag, String newTag) {
        if (this.tags == null) {
            throw new IllegalStateException();
        }
        int index = this.tags.indexOf(oldTag);
        if (index == -1) {
            return;
        }
        // The new tag takes the old index as given; the sorting and duplicate check of insertTag
        // are not applied here.
        this.tags.setElementAt(newTag, index);
        this.saveTags();
    }

    public final synchronized void addTag(String tag) {
        this.insertTag(tag, true);
    }

    /**
     * Returns false and changes nothing when a tag equal ignoring case is already present;
     * otherwise returns true.
     */
    private synchronized boolean insertTag(String tag, boolean save) {
        int insertIndex = -1;
        if (this.tags == null) {
            throw new IllegalStateException();
        }

        // The loop runs over the whole list even after a position is found, because the duplicate
        // check has to see every tag.
        for (int i = 0; i < this.tags.size(); i++) {
            String existingTag = (String)this.tags.elementAt(i);
            if (existingTag.equalsIgnoreCase(tag)) {
                return false;
            }

            // Placement uses case-sensitive compareTo against the first larger tag. Example: with
            // [apple, banana], "Cherry" goes to index 0, because 'C' sorts before 'a'.
            if (insertIndex == -1 && tag.compareTo(existingTag) < 0) {
                insertIndex = i;
            }
        }

        if (insertIndex == -1) {
            this.tags.addElement(tag);
        } else {
            this.tags.insertElementAt(tag, insertIndex);
        }

        if (save) {
            this.saveTags();
        }
        return true;
    }

    public final synchronized void addTags(String[] newTagParts) {
        boolean changed = false;
        for (int i = 0; i < newTagParts.length; i++) {
            // The non-short-circuit | makes every insertTag run; with ||, later tags would be
            // skipped once changed is true. The list is then saved once at the end.
            changed = changed | this.insertTag(newTagParts[i], false);
        }
        if (changed) {
            this.saveTags();
        }
    }

    // Splits a space separated line into parts; quoted parts may contain spaces.
    // Each part is stored at the index given by its recursion depth.
    public static String[] splitQuoted(String data, int startIndex, int partIndex) {
        // Example: for a "b c" d from 0, the parts are a, then b c (quote closed at index 6 before
        // a space), then d, and the base call at index 10 returns a new String[3].
        int endIndex;
        for (; startIndex < data.length() && data.charAt(startIndex) == ' '; startIndex++) {
            // skip leading spaces
        }

        // A lone '"' as the last non-space character also ends parsing and adds no part.
        if (startIndex >= data.length() || startIndex == data.length() - 1 && data.charAt(startIndex) == '"') {
            return new String[partIndex];
        }

        endIndex = -1;
        boolean delimiterNeeded = true;
        if (data.charAt(startIndex) == '"') {
            startIndex++;
            int strLen = data.length();

            for (int i = startIndex; i < strLen; i++) {
                if (data.charAt(i) == '"' && (i + 1 == strLen || data.charAt(i + 1) == ' ')) {
                    endIndex = i;
                    break;
                }
            }

            delimiterNeeded = endIndex == -1;
        }

        if (delimiterNeeded && (endIndex = data.indexOf(' ', startIndex)) == -1) {
            endIndex = data.length();
        }

        // The recursion runs first, so the array already has its final size when this level fills
        // its slot. A quote with no closing partner is cut at the next space, so "ab cd gives ab
        // and cd.
        String[] result = splitQuoted(data, endIndex + 1, partIndex + 1);
        result[partIndex] = data.substring(startIndex, endIndex);
        return result;
    }

    // Joins the parts into one line of at most 1000 characters, quoting parts that contain spaces.
    public static String joinQuoted(String[] parts, int maxLength) {
        // Each part costs its length, plus 2 for quotes if it contains a space, plus 1 for the
        // separator unless it is last. Example: [a b, c] costs 6 and then 1, giving "a b" c.
        StringBuffer sb = new StringBuffer();
        int totalLength = 0;
        boolean needsSpace;
        boolean hasSpace = true;
        int i = 0;

        while (i < parts.length) {
            String part = parts[i];
            needsSpace = part.indexOf(' ') != -1;
            int partLen = part.length() + (needsSpace ? 2 : 0);

            if (i == parts.length - 1) {
                hasSpace = false;
            } else {
                partLen++;
            }

            // When a part would exceed 1000, the trailing space already written is removed and
            // output stops, so no part is cut in half.
            if (totalLength + partLen > 1000) {
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                break;
            }

            if (needsSpace || part.length() != parts[i].length()) {
                sb.append('"');
                sb.append(part);
                sb.append('"');
            } else {
                sb.append(part);
            }

            if (hasSpace) {
                sb.append(' ');
            }

            totalLength += partLen;
            i++;
        }

        return sb.toString();
    }

    /**
     * Appends to any tags already held; a count of zero or below reads nothing more.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        int tagCount = input.readInt();

        for (int i = tagCount; i > 0; i--) {
            String tag = input.readUTF();
            this.tags.addElement(tag);
        }
    }

    /**
     * Writes the count and then one UTF string per tag, the layout readFrom expects.
     */
    public final void writeTo(DataOutputStream output) throws IOException {
        output.writeInt(this.tags.size());
        for (int i = 0; i < this.tags.size(); i++) {
            String tag = (String)this.tags.elementAt(i);
            output.writeUTF(tag);
        }
    }

    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
