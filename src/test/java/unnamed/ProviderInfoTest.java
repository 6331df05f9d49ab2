/*
 * Round-trips ProviderInfo through writeTo and readFrom over an in-memory byte stream. restore
 * saves one instance and loads the bytes into another, while parsed builds an instance from a
 * configuration XML string. The tests check that the endpoint path survives in two cases: with no
 * format list, and after a format list when the target expects image formats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** The provider configuration as stored by writeTo and restored by readFrom (F1). */
public class ProviderInfoTest {
    /**
     * Returns the target after reading so tests can call its getters directly.
     */
    static ProviderInfo restore(ProviderInfo saved, ProviderInfo into) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.writeTo(new DataOutputStream(bytes));
        into.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return into;
    }

    static ProviderInfo parsed(String xml) throws Exception {
        ProviderInfo p = new ProviderInfo();
        p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return p;
    }

    @Test
    public void providerWithoutFormatListIsRestored() throws Exception {
        // A default provider has no formats and no endpoint path, and restoring it must give null
        // rather than fail.
        assertEquals(null, restore(new ProviderInfo(), new ProviderInfo()).getEndpointPath());
    }

    @Test
    public void fieldsAfterTheFormatsAreRestoredWithTheImageList() throws Exception {
        ProviderInfo saved = parsed("<configure_file><format>image/png</format>"
            + "<endpoint_path>http://localhost/services/app/</endpoint_path></configure_file>");
        ProviderInfo into = new ProviderInfo();
        // Set on the target before restore, so readFrom reads an image list; the endpoint path
        // that follows the formats must still be read at its own position.
        into.useImageFormats(true);
        assertEquals("http://localhost/services/app/", restore(saved, into).getEndpointPath());
    }
}
