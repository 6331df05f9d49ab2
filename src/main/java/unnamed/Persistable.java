package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Object that reads its state from a {@link DataInput} and writes it to a
 * {@link DataOutput}.
 */
public interface Persistable
{

    /**
     * Must read the fields in the same order writeTo writes them.
     */
    void readFrom(final DataInput in) throws IOException;

    void writeTo(final DataOutput out) throws IOException;
}
