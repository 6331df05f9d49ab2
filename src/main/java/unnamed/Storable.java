/*
 * Objects that write their state to a data stream and read it back in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Storable {
    void readFrom(DataInputStream inputStream) throws IOException;

    void writeTo(DataOutputStream outputStream) throws IOException;
}
