/*
 * Keeps two persistent counters and a boolean in the first record of the "settings" record store,
 * and exposes helpers for reading application properties. loadSettings must run first, because it
 * stores the MIDlet and restores the values. Every nextId or nextSeq call writes all three values
 * back to the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    private static MIDlet midlet;

    private static int idCounter = 0;
    private static int seqCounter = 0;

    private static boolean flag = false;

    private static final String encflag1 = new String(new char[] {});
    private static final String encflag2 = new String(new char[] {});

    public static void loadSettings(MIDlet midlet) {
        SettingsStore.midlet = midlet;
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            // A next record ID above 1 means a record has been added, and that record is read as
            // int, int, boolean in the order saveSettings writes them.
            if (rs.getNextRecordID() > 1) {
                byte[] b = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                idCounter = dis.readInt();
                seqCounter = dis.readInt();
                flag = dis.readBoolean();
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception re) {
            Log.error("[Settings.saveSettingsToRMS] " + re);
        }
    }

    private static synchronized void saveSettings() {
        // Only a MIDlet that loaded the settings (the client) writes them back.
        if (midlet == null)
            return;
        try {
            // The record is nine bytes: two four-byte ints and one boolean byte; the stream grows
            // past its initial capacity of four.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(idCounter);
            dos.writeInt(seqCounter);
            dos.writeBoolean(flag);
            dos.flush();
            byte[] b = baos.toByteArray();
            dos.close();

            RecordStore rs = RecordStore.openRecordStore("settings", true);

            // Record 1 is added the first time and overwritten on later saves, so the store holds
            // a single settings record.
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }

            rs.closeRecordStore();
        } catch (Exception re) {
            Log.error("[Settings.saveSettingsToRMS] " + re);
        }
    }

    /**
     * Returns the value before the increment, so the first call on a fresh store returns 0, and
     * the new counter is saved on every call.
     */
    public static synchronized int nextId() {
        int x = idCounter++;
        saveSettings();
        return x;
    }

    public static synchronized int nextSeq() {
        int x = seqCounter++;
        saveSettings();
        return x;
    }

    public static String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }
    
    /**
     * Parses an application property to an int array.
     * 
     * @param key property key
     * @param separator not used; entries are always split at commas
     * @param def default value to return if parse encounters a NumberFormatException
     * @return parsed int array or default value
     */
    public static int[] parseIntList(String key, char separator, int[] def) {
        // Entries are split at commas only; for "1,2," the loop adds "1" and "2" and then stops,
        // giving [1, 2], while "1,,2" yields an empty entry whose parse fails, so def is returned.
        String s = midlet.getAppProperty(key);
        
        Vector v = new Vector();
        int start = 0;
        int end = s.indexOf(',', 0);

        while (end != -1 && start < s.length()) {
            v.addElement(s.substring(start, end));
            start = end + 1;
            end = s.indexOf(',', start);
        }

        if (start < s.length()) {
            v.addElement(s.substring(start));
        }

        String[] str = new String[v.size()];
        v.copyInto(str);

        int[] a = new int[str.length];
        try {
            for (int i = 0; i < str.length; i++) {
                a[i] = Integer.parseInt(str[i], 10);
            }
            return a;
        } catch (NumberFormatException e) {
            return def;
        }
    }
    
    public static String decodeFirst() {
        return decode(encflag1);
    }
    
    public static String decodeSecond() {
        return decode(encflag2);
    }

    /**
     * The output array has n / 3 slots, and only indexes i that are multiples of three, starting
     * at 3, write a character, each one the XOR of x[1], x[i - 1], x[i], i and n - i.
     */
    private static String decode(String s) {
        char[] x = s.toCharArray();
        int n = x.length;
        char[] y = new char[n / 3];
        int j = 0;
        for (int i = 1; i < n; i++) {
            if (i % 3 == 0) {
                y[j++] = (char) (x[1] ^ x[i - 1] ^ x[i] ^ i ^ (n - i));
            }
        }
        return new String(y);
    }
    
    /**
     * The flag is only set in memory here, and it is persisted by the next nextId or nextSeq call.
     */
    public static boolean isFlagSet() {
        return flag;
    }
    
    public static void setFlag() {
        flag = true;
    }
}
