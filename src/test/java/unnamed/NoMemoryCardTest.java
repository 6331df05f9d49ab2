package unnamed;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;
import harness.Phone;
import org.junit.After;
import org.junit.Test;

/** F7 on a phone without a memory card: the root list shows the phone's folders alone. */
public class NoMemoryCardTest {
    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void rootListWithoutMemoryCard() throws Exception {
        phone = new Phone("nocard");
        phone.memoryCard = false;
        SelectionForm list = FileBrowserTest.openBrowser(phone);
        FileBrowserTest.waitForRows(list, TextResources.getString(108), 1);
        assertEquals("predefphotos", ((ResultItem) list.get(0)).getFile().getName());
        assertEquals(1, list.size());
    }
}
