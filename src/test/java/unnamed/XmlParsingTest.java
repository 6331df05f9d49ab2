/*
 * Feeds small UTF-8 XML documents to ProviderInfo, ValueHolder and PullXmlParser. Text containing
 * an entity must reach the handler as one string. A document cut off before its root closes must
 * fail the parse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import org.junit.Test;

/** The XML parsers behind XmlHandler (F1 configuration, F3 frob and token replies). */
public class XmlParsingTest {
    static ByteArrayInputStream xml(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }

    @Test
    public void textWithAnEntityReachesTheHandlerWhole() throws Exception {
        ProviderInfo config = new ProviderInfo();
        // The "&amp;" entity splits the text, yet the title must come back joined as "Photos &
        // videos".
        config.parse(xml("<configure_file><title>Photos &amp; videos</title></configure_file>"));
        assertEquals("Photos & videos", config.getTitle());
    }

    @Test
    public void truncatedDocumentFailsTheParse() throws Exception {
        // The root <rsp> is never closed, so parse must return false.
        assertFalse(new ValueHolder().parse(xml("<rsp stat=\"ok\"><frob>a</frob>")));
    }

    @Test(expected = ParserException.class)
    public void builtInParserReportsATruncatedDocument() throws Exception {
        Parser parser = new PullXmlParser();
        parser.parse(new InputStreamReader(xml("<rsp stat=\"ok\"><frob>a</frob>"), "UTF-8"), new ValueHolder(), null);
        // Not reached when parse throws as expected.
        parser.reset();
    }
}
