/*
 * Keeps an int-to-int directory in two parallel IntLists and persists it to "<name>.fd". The file
 * holds a header int with the deleted count, then key/value int pairs. lookup sorts lazily and
 * binary-searches. It leaves cursor on the matched index, and deleteCurrentEntry removes that
 * index and rewrites the whole file. Static helpers build hex-encoded MD5 digests and an
 * authorization header that signs a request's token, URL and body.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDirectory {
    
    private String /* name of file */ fileName;
    
    private DataSource storage;
    
    private IntList keys;
    
    private IntList values;
    
    /**
     * Cleared by every change to the keys. lookup sorts only when this is false.
     */
    private boolean sorted;
    
    /**
     * Index last probed by lookup, -1 after construction, loadDirectory or clearAll.
     */
    private int cursor;
    
    private int deletedCount;
    
    public FileDirectory(final String name)
    {
        keys = new IntList();
        values = new IntList();
        sorted = false;
        cursor = -1;
        deletedCount = 0;
        fileName = name + ".fd"; //$NON-NLS-1$
        storage = new FileConnectionAccess();
    }

    public final int getDeletedCount()
    {
        return deletedCount;
    }
    
    public final void reset() throws IOException
    {
        deletedCount = 0;
        // Rewrites the whole file, with the header set back to 0.
        saveDirectory();
    }

    public final void addEntry(final int key, final int value, final boolean saveFile) throws IOException
    {
        keys.add(key);
        values.add(value);
        if(saveFile)
        {
            storage.setName(fileName);
            final DataOutputStream dataOutputStream = storage.openOutputStream(true);
            // The header count is written only when the file is empty, so the first appended entry
            // also creates the header.
            if(storage.size() == 0)
                dataOutputStream.writeInt(deletedCount);
            dataOutputStream.writeInt(key);
            dataOutputStream.writeInt(value);
        }
        sorted = false;
    }

    public final int getValue(final int idx)
    {
        // Indexes refer to the current order, which lookup may change by sorting. getValue and
        // setValue never sort.
        return values.items[idx];
    }

    public final void setValue(final int idx, final int newValue)
    {
        values.items[idx] = newValue;
    }

    public final int lookup(final int keyToFind)
    {
        if(keys != null && keys.getCount() <= 0)
            return -1;
        if(!sorted)
        {
            quickSort(0, keys.getCount() - 1);
            sorted = true;
        }

        int maxIndex = keys.getCount() - 1;
        int minIndex = 0;
        while(minIndex <= maxIndex)
        {
            // + binds tighter than >>>, so this is (min + max) >>> 1. The unsigned shift keeps the
            // midpoint non-negative even if the sum overflows.
            cursor = minIndex + maxIndex >>> 1;
            if(keys.items[cursor] == keyToFind)
            {
                // Steps back to the leftmost duplicate. For keys [5,5,5,7], searching 5 first
                // probes index 1, and the cursor then moves to 0.
                while(cursor > 0 && keys.items[cursor - 1] == keyToFind)
                    cursor--;
                return values.items[cursor];
            }
            if(keyToFind < keys.items[cursor])
                maxIndex = cursor - 1;
            else
                minIndex = cursor + 1;
        }
        return -1;
    }

    public final void deleteCurrentEntry() throws IOException
    {
        int size = keys.getCount();

        // After a miss, cursor still holds the index lookup last probed, so this removes whatever
        // entry sits there.
        if(cursor >= 0 && cursor < size)
        {
            keys.removeAt(cursor);
            values.removeAt(cursor);
            deletedCount++;
            // A removal cannot be appended, so the full directory is rewritten with the
            // incremented count.
            saveDirectory();
        } else {
            Log.debug((new StringBuffer()).append("[FileDirectory.deleteCurrentEntry] current index (").append(cursor).append(") is out of range! IGNORED!").toString());
        }
    }

    public final int getSize()
    {
        return keys.getCount();
    }

    public final void clearAll()
    {
        storage.setName(fileName);
        storage.delete();

        cursor = -1;
        keys.clear();
        values.clear();
        sorted = false;
        deletedCount = 0;
    }

    // Sorts the keys ascending and moves the values along with them.
    private void quickSort(int low, final int high)
    {
        if(low >= high)
            return;

        int l = low;
        int r = high;
        do {
            // The pivot is the key value at (l + high) >>> 1. The left part is sorted by recursion
            // and the right part by the next pass of the outer loop. Values are swapped in step
            // with keys, so each pair stays aligned. Keys [3,1,2] become [1,3,2] after the first
            // pass and [1,2,3] after the second.
            int mid = keys.items[l + high >>> 1];
            do
            {
                while(keys.items[l] < mid) 
                    l++;
                while(keys.items[r] > mid)
                    r--;
                if(l > r)
                    break;
                keys.swap(l, r);
                values.swap(l, r);
                l++;
                if(l > --r)
                    break;
            } while(true);
            if(r > low)
                quickSort(low, r);
            low = l;
            r = high;
        } while(l < high);
    }

    public final void saveDirectory() throws IOException
    {
        int size;
        DataOutputStream stream;
        try
        {
            storage.setName(fileName);
            // Opened with false, where addEntry passes true. The header and every pair are written
            // from scratch.
            stream = storage.openOutputStream(false);
        }
        catch(IOException e)
        {
            // Each stage logs its own tag and then rethrows the same exception.
            Log.debug((new StringBuffer()).append("[FileDirectory.saveDirectory] opening: ").append(e).toString());
            throw e;
        }
        try
        {
            stream.writeInt(deletedCount);
        }
        catch(IOException e)
        {
            Log.debug((new StringBuffer()).append("[FileDirectory.saveDirectory] writeInt: ").append(e).toString());
            throw e;
        }
        
        size = keys.getCount();
        try
        {
            for(int i = 0; i < size; i++)
            {
                stream.writeInt(keys.items[i]);
                stream.writeInt(values.items[i]);
            }

        }
        catch(IOException e)
        {
            Log.debug((new StringBuffer()).append("[FileDirectory.saveDirectory] writeEntry: ").append(e).toString());
            throw e;
        }
    }

    public final void loadDirectory() throws IOException
    {
        storage.setName(fileName);
        DataInputStream is = storage.openInputStream();
        try
        {
            int[] keyItems;
            int[] valueItems;
            int size;
            
            try
            {
                deletedCount = is.readInt();
            }
            catch(EOFException eofException)
            {
                // An empty file leaves the lists as they are. The finally block still closes the
                // stream and flushes.
                return;
            }
            
            // The size includes the 4-byte header, and integer division drops it: 4 + 3 * 8 = 28
            // bytes gives 28 / 8 = 3 pairs.
            size = storage.size() / 8;
            keyItems = new int[size];
            valueItems = new int[size];
            for(int i = 0; i < size; i++)
            {
                keyItems[i] = is.readInt();
                valueItems[i] = is.readInt();
            }
            
            keys.setItems(keyItems);
            values.setItems(valueItems);
        }
        finally
        {
            is.close();
            storage.flush();
        }

        // The stored order is not trusted, so the next lookup sorts again.
        sorted = false;
        cursor = -1;
    }

    public final void close()
    {
        storage.flush();
    }

    public FileDirectory() {}

    /** Converts byte array into a string. */
    public static String toHexString(final byte[] buf)
    {
        final StringBuffer sbuf;
        sbuf = new StringBuffer();
        for(int i = 0; i < buf.length; i++)
        {
            final String s;
            // & 0xff maps negative bytes to 0..255, so -1 becomes "ff", and single digits get a
            // leading zero, so 10 becomes "0a".
            if((s = Integer.toHexString(buf[i] & 0xff)).length() == 1)
                sbuf.append('0');
            sbuf.append(s);
        }

        return sbuf.toString();
    }

    public static String buildAuthHeader(final String token, final String url, byte[] body, int bodyLength)
    {
        final String key;
        final String authId;
        StringBuffer headerBuffer;
        
        key = SettingsStore.decodeFirst();
        authId = SettingsStore.decodeSecond();
        
        headerBuffer = new StringBuffer();
        // The header is "FlickrAuth <authId> <token> <signature>". The signature is the hex MD5 of
        // key, authId, token, url and the hex MD5 of the body, concatenated in that order. The key
        // is used only in the signed data, never in the header text.
        headerBuffer.append("FlickrAuth ");
        headerBuffer.append(authId);
        headerBuffer.append(' ');
        headerBuffer.append(token);
        headerBuffer.append(' ');
        
        if(body == null)
        {
            // A null body is hashed as empty input, whatever bodyLength was passed.
            body = new byte[0];
            bodyLength = 0;
        }
        
        final String digestToHex = toHexString(md5Partial(body, bodyLength));
        
        final byte[] concatenated = concatBytes(new Object[]{
                key.getBytes(),
                authId.getBytes(),
                token.getBytes(),
                url.getBytes(),
                digestToHex.getBytes(),
        }, 0, 0);
        final byte[] digest2 = md5Partial(concatenated, concatenated.length);
        
        headerBuffer.append(toHexString(digest2));
        return headerBuffer.toString();
    }

    /** Concatenates the byte arrays held in the Object array into one byte array. */
    private static byte[] concatBytes(final Object[] arrays, final int n, final int len)
    {
        // Recurses to the end while summing the lengths and allocates the result once. Each level
        // then copies its array at its offset while unwinding: arrays of lengths 2 and 3 give a
        // 5-byte result with the second array at offset 2.
        if(n >= arrays.length)
        {
            return new byte[len];
        } else
        {
            byte arr[] = (byte[]) arrays[n];
            byte res[] = concatBytes(arrays, n + 1, len + arr.length);
            System.arraycopy(arr, 0, res, len, arr.length);
            return res;
        }
    }

    /** Build MD5 check sum of byte array. */
    public static byte[] md5(byte[] src)
    {
        return digest(src, src.length, "MD5", new byte[16]); //$NON-NLS-1$
    }
    
    /** Build MD5 check sum of byte array. */
    public static byte[] md5Partial(byte[] src, final int length)
    {
        // Only the first length bytes of src are hashed.
        return digest(src, length, "MD5", new byte[16]); //$NON-NLS-1$
    }
    
    private static byte[] digest(final byte[] src, int srclen, final String algrthm, final byte[] hash)
    {
        Log.debug("[Authentication.digest]begin");
        final byte[] returnCheckSum;
        int cchHash;
        final MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance(algrthm);
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.error("[Authentication.digest]digest algorithm '" + algrthm + "' not found - abort!", e); //$NON-NLS-1$ //$NON-NLS-2$
            // Returns null when the algorithm is not available or the digest fails, so callers
            // receive null rather than an exception.
            return null;
        }
        
        digest.update(src, 0, srclen);
        try
        {
            cchHash = digest.digest(hash, 0, hash.length);
        }
        catch(DigestException e)
        {
            Log.error("[Authentication.digest]running digest algorithm '" + algrthm + "' failed - abort!", e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        // digest returns the number of bytes it wrote. A shorter result is copied into an array of
        // exactly that length, and MD5's 16 bytes fill the buffer exactly.
        if(cchHash == hash.length)
        {
            returnCheckSum = hash;
        } else
        {
            returnCheckSum = new byte[cchHash];
            System.arraycopy(hash, 0, returnCheckSum, 0, cchHash);
        }

        Log.debug("[Authentication.digest]end, all ok");
        return returnCheckSum;
    }
}
