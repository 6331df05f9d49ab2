/*
 * Keeps one shared list of user tags and writes the whole list to tags.dat after each change;
 * insertion keeps it in case-insensitive order and refuses case-insensitive duplicates. loadTags
 * must run first, since getInstance returns null until it builds the instance and adopts the tags
 * read from the file, and release drops both the list and the instance. readFrom and writeTo
 * define the stored form as a count followed by that many UTF strings. The static parseTags and
 * joinTags convert between a tag array and a space-delimited string in which tags containing
 * spaces are quoted.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * List of tags defined by user.
 */

public class TagList implements Persistable {
   private static TagList instance;
   private Vector tags = new Vector();

   /**
    * Cached Class object for TagList, looked up on the first load.
    */
   private static Class tagClass;

   public static TagList getInstance() {
      return instance;
   }

   public static void loadTags() {
      if (instance == null) {
         instance = new TagList();
         Vector v = new Vector();
         // The file is read as TagList objects; only the first one, if any, supplies the tags, and
         // an empty result leaves the new instance with its empty list.
         SerializableUtils.loadObjects("tags.dat", v, tagClass == null ? (tagClass = classForName("unnamed.TagList")) : tagClass);
         if (v.size() > 0) {
            instance.tags = ((TagList) v.elementAt(0)).tags;
         }
      }
   }

   private void saveTags() {
      Vector v = new Vector();
      v.addElement(this);
      // The list is stored as a one-element vector holding this object, the shape loadTags reads
      // back.
      SerializableUtils.saveObjects("tags.dat", v);
   }

   public final synchronized void release() {
      // After release, getTags returns an empty array and isEmpty returns true, while replaceTag,
      // and adding any non-empty tag, throw IllegalStateException.
      tags = null;
      instance = null;
   }

   public final synchronized String[] getTags() {
      if (tags == null) {
         return new String[0];
      }
      String[] arr = new String[tags.size()];
      tags.copyInto(arr);
      return arr;
   }

   public final synchronized boolean isEmpty() {
      return (tags == null || tags.size() <= 0);
   }

   /**
    * Remove selected tags from list of saved tags.
    */
   public final synchronized void removeTags(String[] selTags) {
      if (selTags == null) {
         throw new IllegalStateException();
      }
      // Tags are matched exactly, case included; the file is written once, and only when at least
      // one tag was removed.
      boolean dirty = false;
      for (int i = 0; i < selTags.length; ++i) {
         String tag = selTags[i];
         if (!removeTag(tag)) continue;
         dirty = true;
      }
      if (dirty) {
         saveTags();
      }
   }

   private synchronized boolean removeTag(String tag) {
      int i = tags.indexOf(tag);
      if (i != -1) {
         // Only the first exact match is removed.
         tags.removeElementAt(i);
      }
      return (i != -1);
   }

   /**
    * Replace oldTag with newTag in list of saved tags.
    */
   public final synchronized void replaceTag(String oldTag, String newTag) {
      if (tags == null) {
         throw new IllegalStateException();
      }
      int i = tags.indexOf(oldTag);
      if (i == -1) {
         return;
      }
      // Quotes are stripped from newTag; a null or empty result leaves the list and file
      // untouched. The new tag takes the old tag's position.
      if ((newTag = stripQuotes(newTag)) != null && newTag.length() > 0) {
         tags.setElementAt(newTag, i);
         saveTags();
      }
   }

   /**
    * Add new tag to list of saved tags.
    * 
    * @return position of the added tag, -1 if not added
    */
   public final synchronized int addTag(String tag) {
      return insertTag(tag, true);
   }

   private synchronized int insertTag(String tag, boolean saveAfter) {
      // Quotes are removed first, so a tag made only of quote marks counts as empty and is
      // rejected.
      if ((tag = stripQuotes(tag)) == null || tag.length() == 0) return -1;
      if (tags == null) {
         throw new IllegalStateException();
      }
      int pos = -1;
      String lower = tag.toLowerCase();
      // The scan stops at the first entry that sorts after the new tag when both are lowercased;
      // an equal entry means a duplicate. Example: with [apple, Cherry], adding Banana stops at
      // index 1, since banana precedes cherry, and returns 1.
      for (int i = 0; i < tags.size(); ++i) {
         int x = lower.compareTo(((String) tags.elementAt(i)).toLowerCase());
         if (x == 0) {
            // already added
            return -1;
         } else if (x < 0) {
            pos = i;
            break;
         }
      }
      // No later-sorting entry was found, so the tag goes at the end.
      if (pos == -1) {
         pos = tags.size();
         tags.addElement(tag);
      } else {
         tags.insertElementAt(tag, pos);
      }
      if (saveAfter) {
         saveTags();
      }
      return pos;
   }

   /**
    * Add collection of tags to list of saved tags.
    */
   public final synchronized void addTags(String[] tags) {
      // Each tag is inserted without saving; the list is written once at the end if any tag was
      // added.
      boolean dirty = false;
      for (int i = 0; i < tags.length; ++i) {
         if (insertTag(tags[i], false) >= 0) {
            dirty = true;
         }
      }
      if (dirty) {
         saveTags();
      }
   }

   /**
    * Parse space delimited string of tags, optionally quoted, into an array
    */
   public static String[] parseTags(String text, int i, int n) {
      while (i < text.length() && text.charAt(i) == ' ') ++i;
      // n counts tokens taken so far; the call that runs off the end allocates exactly n slots,
      // and each earlier call fills its own slot on the way back, so callers start with i and n at
      // 0. Example: a "b c" d yields [a, b c, d], and trailing spaces add no empty token.
      if (i >= text.length()) {
         return new String[n];
      }
      int j = -1;
      boolean escape = true;
      if (text.charAt(i) == '"') {
         ++i;
         // closing quote is followed by a space or the end of the string
         for (int k = i; k < text.length(); ++k) {
            if (text.charAt(k) == '"' && (k + 1 == text.length() || text.charAt(k + 1) == ' ')) {
               j = k;
               break;
            }
         }
         // If no closing quote followed by a space or the end exists, escape stays true and the
         // token runs from just after the opening quote to the next space.
         escape = j == -1;
      }
      if (escape && (j = text.indexOf(' ', i)) == -1) {
         j = text.length();
      }
      // For a quoted token j is the closing quote, so j + 1 resumes just past it.
      String[] tags = parseTags(text, j + 1, n + 1);
      tags[n] = stripQuotes(text.substring(i, j));
      return tags;
   }

   /**
    * Convert array of tags into space delimited string
    */
   public static String joinTags(String[] tags, int maxStringLen) {
      StringBuffer result = new StringBuffer();
      // The length budget is fixed at 1000 characters: each tag costs its length, plus 2 for
      // quotes when it contains a space, plus 1 for the separator unless it is last. Example: [x,
      // a b] costs 2 + 5 = 7 and gives x "a b".
      for (int i = 0, len = 0; i < tags.length; ++i) {
         String tag = tags[i];
         boolean hasSpace = tag.indexOf(' ') != -1;
         int tagLen = tag.length() + (hasSpace ? 2 : 0);
         boolean notLast = i != tags.length - 1;
         if (notLast) {
            ++tagLen;
         }
         if (tagLen + len > 1000) {
            if (result.length() > 0) {
               // Stopping early drops the separator already appended after the previous tag.
               result.deleteCharAt(result.length() - 1);
            }
            break;
         }
         if (!hasSpace && tag.length() == tags[i].length()) {
            result.append(tag);
         } else {
            result.append('"');
            result.append(tag);
            result.append('"');
         }
         if (notLast) {
            result.append(' ');
         }
         len += tagLen;
      }
      return result.toString();
   }

   public final void readFrom(DataInput input) throws IOException {
      // Tags read here are appended to the current list, not swapped in for it.
      int size = input.readInt();
      for (int i = 0; i < size; ++i) {
         String tag = input.readUTF();
         tags.addElement(tag);
      }
   }

   public final void writeTo(DataOutput output) throws IOException {
      output.writeInt(tags.size());
      for (int i = 0; i < tags.size(); ++i) {
         output.writeUTF((String) tags.elementAt(i));
      }
   }

   public final synchronized int size() {
      return tags.size();
   }

   private static String stripQuotes(String text) {
      // Every quote character is removed wherever it appears, so ab"c becomes abc; text with no
      // quote, including null and empty, is returned as is.
      if (text == null || text.length() == 0 || text.indexOf('"') == -1) {
         return text;
      }
      StringBuffer dest = new StringBuffer("");
 
      for(int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);

         if(ch != '"')
            dest.append(ch);
      }

      return dest.toString();
   }

   
    private static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as an error, so callers need no checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
