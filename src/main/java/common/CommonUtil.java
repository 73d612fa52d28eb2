package common;

import java.util.Hashtable;
import java.util.Vector;

import graphics.PlainCanvas;
import multimedia.SoundPlayer;
import screen.MenuItem;
import screen.ScreenHost;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Text, resource and platform helpers shared by all parts of the MIDlet.
 */
public final class CommonUtil {

	private CommonUtil() {
	}

	/** Splits text at each separator, keeping empty fields */
	public static String[] split(String text, char separator) {
		// Consecutive separators give empty fields, e.g. split("a||b", '|') is "a", "", "b"; a
		// trailing separator adds a last empty field.
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		// The rest after the last separator is always added, so the result has at least one
		// element, even for "".
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Decodes text written as an optional plain start followed by
	 * key-prefixed hex code points: "~4f~6b" is "Ok".
	 */
	public static String decode(String text, char key) {
		// Text with no key comes back unchanged; anything before the first key is kept as plain
		// text.
		int pos = text.indexOf(key);
		if (pos < 0) {
			return text;
		}
		StringBuffer result = new StringBuffer(text.substring(0, pos));
		while (pos < text.length()) {
			int next = text.indexOf(key, pos + 1);
			if (next < 0) {
				next = text.length();
			}
			// Each field runs up to the next key, so the hex may have any width; an empty or
			// non-hex field throws NumberFormatException.
			result.append((char) Integer.parseInt(text.substring(pos + 1, next), 16));
			pos = next;
		}
		return result.toString();
	}

	/** Writes each character as key and hex code point, the form decode reads */
	public static String encode(String text, char key) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			// No zero padding: 'O' becomes "~4f" and a character above 0xff takes three or four
			// digits, which decode reads since it stops at the next key.
			result.append(key).append(Integer.toHexString(text.charAt(i)));
		}
		return result.toString();
	}

	/** A property of the MIDlet's descriptor, or the default */
	public static String getSetting(MIDlet midlet, String name, String defaultValue) {
		String value = midlet.getAppProperty(name);
		return value == null ? defaultValue : value;
	}

	/** A PNG image of the jar by name, kept in the items' cache; null when absent */
	public static Image loadImage(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		// The cache is kept on MenuItem and created here on first use.
		if (MenuItem.imageCache == null) {
			MenuItem.imageCache = new Hashtable();
		}
		Image image = (Image) MenuItem.imageCache.get(name);
		if (image == null) {
			try {
				image = Image.createImage("/" + name + ".png");
				MenuItem.imageCache.put(name, image);
			} catch (Exception e) {
				image = null;
			}
		}
		return image;
	}

	/**
	 * Offset and length of the binary data in a reply payload: it follows
	 * the reply's result (4 bytes) and text (2 bytes of length, then UTF-8).
	 */
	public static int[] range(byte[] data) {
		// Example: bytes 4 and 5 are 0x00 0x0A, so the text is 10 bytes long and the data starts
		// at offset 16; data needs at least 6 bytes.
		int offset = 6 + (((data[4] & 0xff) << 8) | (data[5] & 0xff));
		return new int[]{offset, data.length - offset};
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** The canvas that the phone supports best: MIDP 2.0, else Nokia's full screen, else a plain one */
	public static Object createCanvas(ScreenHost host) {
		String name = "graphics.PlainCanvas";
		if (hasClass("javax.microedition.lcdui.game.GameCanvas")) {
			name = "graphics.ScreenCanvas";
		} else if (hasClass("com.nokia.mid.ui.FullCanvas")) {
			name = "graphics.FullScreenCanvas";
		}
		try {
			// Loading by name means a class that uses GameCanvas or FullCanvas is only loaded on a
			// phone where that API was found.
			return Class.forName(name).newInstance();
		} catch (Throwable t) {
			return new PlainCanvas();
		}
	}

	/** A player of the Mobile Media API where the phone has it, else the silent one */
	public static SoundPlayer createPlayer() {
		try {
			if (hasClass("javax.microedition.media.Manager")) {
				// Loaded by name for the same reason: the Mobile Media API classes are only
				// touched where Manager exists.
				return (SoundPlayer) Class.forName("multimedia.JavaMediaPlayer").newInstance();
			}
		} catch (Throwable t) {
			// the silent player below
		}
		return new SoundPlayer();
	}

	/** The quick check before optional item classes are tried: they need MIDP 2.0 */
	public static boolean optionalApisEnabled() {
		String profiles = System.getProperty("microedition.profiles");
		// "MIDP-2" matches any 2.x entry in the space-separated profile list.
		return profiles != null && profiles.indexOf("MIDP-2") >= 0;
	}

	/**
	 * The string table: the dictionary stored after a language change, else
	 * the default one; languageId and languageName get the language's id and name.
	 */
	public static String[] loadStrings(ParamStore store, String id, String name, String table,
			StringBuffer languageId, StringBuffer languageName, int size) {
		// The keys that storeStrings writes; a stored id or name that is missing falls back to the
		// arguments.
		String stored = store.get("_strings", null);
		if (stored != null) {
			table = stored;
			id = store.get("_langId", id);
			name = store.get("_langName", name);
		}
		// Appends, so the caller passes empty buffers.
		languageId.append(id);
		languageName.append(name);
		return parseStrings(table, size, '|', '=', '~');
	}

	/** Entries "index=text" between pair separators, the text decoded */
	public static String[] parseStrings(String table, int size, char pairSeparator, char keyValueSeparator,
			char key) {
		String[] result = new String[size];
		String[] entries = split(table, pairSeparator);
		for (int i = 0; i < entries.length; i++) {
			int at = entries[i].indexOf(keyValueSeparator);
			// Entries with no '=' or an empty index are skipped; a non-numeric index throws
			// NumberFormatException.
			if (at > 0) {
				int index = Integer.parseInt(entries[i].substring(0, at));
				// Indexes of size or more are dropped; indexes the table does not name stay null.
				if (index < size) {
					result[index] = decode(entries[i].substring(at + 1), key);
				}
			}
		}
		return result;
	}

	/** Keeps a dictionary and its language's id and name in the saved settings */
	public static void storeStrings(ParamStore store, String table, StringBuffer languageId, StringBuffer languageName) {
		store.put("_strings", table);
		store.put("_langId", languageId.toString());
		store.put("_langName", languageName.toString());
		store.save();
	}

	/** The typed registration code as the request sends it: its letters and digits */
	public static String convertParams(String data, char key) {
		String text = decode(data, key);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// CLDC's Character has no isLetterOrDigit, so these three checks together keep letters
			// and digits and drop everything else.
			if (Character.isDigit(c) || Character.isUpperCase(c) || Character.isLowerCase(c)) {
				result.append(c);
			}
		}
		return result.toString();
	}
}
