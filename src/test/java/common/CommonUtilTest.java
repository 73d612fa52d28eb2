/*
 * Checks the text rules behind the tables. split keeps empty fields, and encode and decode
 * round-trip any text. A string table stored with storeStrings loads back from a new store
 * together with its language id and name.
 */
package common;

import static org.junit.Assert.*;

import org.junit.Test;

/** The text rules that the scripts, the string table and the settings rest on */
public class CommonUtilTest {

    @Test
    public void splitKeepsEmptyFields() {
        // Separators at the start, at the end or side by side each give an empty field, and empty
        // text gives one empty field.
        assertArrayEquals(new String[]{"", "a", "", "b", ""}, CommonUtil.split("|a||b|", '|'));
        assertArrayEquals(new String[]{""}, CommonUtil.split("", '|'));
    }

    @Test
    public void hexTextRoundTripsAndPlainTextStandsAsItself() {
        String text = "Привет | a=b ^ & ~ :)\r";
        String encoded = CommonUtil.encode(text, '~');
        // The encoded form holds no '|', so it can stand as a field of a '|'-separated table.
        assertEquals(-1, encoded.indexOf('|'));
        assertEquals(text, CommonUtil.decode(encoded, '~'));
        assertEquals("Ok", CommonUtil.decode("~4f~6b", '~'));
        // Text before the first key is kept as it is.
        assertEquals("N: Ok", CommonUtil.decode("N: ~4f~6b", '~'));
        assertEquals("plain", CommonUtil.decode("plain", '~'));
    }

    @Test
    public void storedStringTableLoadsBackWithItsLanguage() throws Exception {
        screen.Phone.start(); // the record stores need the phone
        ParamStore store = new ParamStore("StringsTest");
        StringBuffer id = new StringBuffer("3");
        StringBuffer name = new StringBuffer("English");
        // The trailing '|' gives an empty entry, which parseStrings skips because it has no '='.
        CommonUtil.storeStrings(store, "1=Ok|14=Error:|20=~42~61~63~6b|", id, name);

        ParamStore loaded = new ParamStore("StringsTest");
        loaded.load();
        StringBuffer loadedId = new StringBuffer();
        StringBuffer loadedName = new StringBuffer();
        // The stored table overrides the default table and the id and name passed in.
        String[] strings = CommonUtil.loadStrings(loaded, "2", "Russian", "1=~41a", loadedId, loadedName, 30);
        assertEquals("Ok", strings[1]);
        assertEquals("Error:", strings[14]);
        assertEquals("Back", strings[20]);
        // An index that has no entry stays null.
        assertNull(strings[2]);
        assertEquals("3", loadedId.toString());
        assertEquals("English", loadedName.toString());

        // without a stored table the default one stands
        String[] defaults = CommonUtil.loadStrings(new ParamStore("Empty"), "2", "Russian", "1=~41a|", new StringBuffer(), new StringBuffer(), 30);
        // This store was never loaded, so it holds no "_strings" and the default table is parsed.
        assertEquals("К", defaults[1]);
    }
}
