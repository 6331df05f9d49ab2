/*
 * Checks that writeIntArray stores only the asked slice with its length, so that readIntArray
 * rebuilds an array of that slice alone.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** The length-prefixed binary layout of stored values. */
public class SerializableUtilsTest {

    @Test
    public void writesTheAskedIntSlice() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Offset 1 and length 2 of {1,2,3} must read back as {2,3}.
        SerializableUtils.writeIntArray(new int[] {1, 2, 3}, 1, 2, new DataOutputStream(bytes));
        assertArrayEquals(new int[] {2, 3},
            SerializableUtils.readIntArray(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }
}
