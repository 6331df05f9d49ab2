package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of the application, read from the jar resource /texts.txt (UTF-8, one
 * "<id>=<text>" line per text, "\n" standing for a line break). A missing text or a missing
 * resource gives an empty string.
 */
public final class Strings {
	private static final String RESOURCE = "/texts.txt";

	// Integer id -> String text; null until the first lookup.
	private static Hashtable table = null;

	private Strings() {
	}

	public static synchronized String getString(int id) {
		if (table == null) {
			table = load();
		}
		String text = (String) table.get(new Integer(id));
		return text == null ? "" : text;
	}

	public static String get(int id) {
		return getString(id);
	}

	/**
	 * "%U" stands for args[0], "%0U", "%1U", ... for args[0], args[1], ... Placeholders
	 * without an argument are left as they are.
	 */
	public static String getStringWithArgs(int id, String[] args) {
		String text = getString(id);
		if (args == null || args.length == 0 || text.indexOf('%') == -1) {
			return text;
		}
		StringBuffer sb = new StringBuffer(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = i + 1;
			while (c == '%' && end < text.length() && Character.isDigit(text.charAt(end))) {
				end++;
			}
			if (c == '%' && end < text.length() && text.charAt(end) == 'U') {
				int n = end == i + 1 ? 0 : Integer.parseInt(text.substring(i + 1, end));
				if (n < args.length) {
					sb.append(args[n]);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Drops the loaded texts, so the next lookup reads the resource again.
	 */
	public static synchronized void clearCache() {
		table = null;
	}

	/**
	 * Replaces every occurrence of key in text by value.
	 */
	public static String replace(String text, String key, String value) {
		if (text == null || key == null || key.length() == 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer(text.length());
		int from = 0;
		int at;
		while ((at = text.indexOf(key, from)) != -1) {
			sb.append(text.substring(from, at));
			sb.append(value);
			from = at + key.length();
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

	private static Hashtable load() {
		Hashtable texts = new Hashtable();
		InputStream in = null;
		try {
			in = Strings.class.getResourceAsStream(RESOURCE);
			if (in == null) {
				Log.warn("[Strings.load] " + RESOURCE + " not found");
				return texts;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end == -1) {
					end = all.length();
				}
				String line = all.substring(start, end);
				start = end + 1;
				int eq = line.indexOf('=');
				Integer id = new Integer(Integer.parseInt(line.substring(0, eq)));
				texts.put(id, replace(line.substring(eq + 1), "\\n", "\n"));
			}
		} catch (Exception e) {
			Log.warn("[Strings.load] reading " + RESOURCE + " failed", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return texts;
	}
}
