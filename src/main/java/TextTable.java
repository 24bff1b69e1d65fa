/*
 * The constructor reads the resource one character at a time, gathering a line until a newline or
 * the end of the stream. Each finished line either opens a new section or joins the current one,
 * and put stores each closed section in table as a String array.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

// Named sections of strings read from a UTF-8 text resource: a line "[key]"
// opens a section, each following line is one entry of it.
public final class TextTable {

	public Hashtable table;

	public TextTable() {
	}

	public TextTable(String path, boolean relative) throws IOException {
		if (relative) {
			// A leading "/" makes Class.getResourceAsStream resolve the path from the classpath
			// root.
			path = "/" + path;
		}
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IOException(path);
		}
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		table = new Hashtable();
		String key = null;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int ch;
		do {
			ch = reader.read();
			if (ch != -1 && ch != '\n') {
				// Dropping carriage returns and the byte-order mark lets CRLF files and
				// BOM-prefixed files parse the same way.
				if (ch != '\r' && ch != 0xfeff) {
					line.append((char) ch);
				}
				continue;
			}
			String text = line.toString();
			line.setLength(0);
			if (text.length() > 1 && text.charAt(0) == '['
					&& text.charAt(text.length() - 1) == ']') {
				// Closes the previous section; lines before the first header are discarded because
				// key is still null.
				put(key, lines);
				key = text.substring(1, text.length() - 1);
				lines = new Vector();
			} else if (ch != -1 || text.length() != 0) {
				lines.addElement(text);
			}
		} while (ch != -1);
		put(key, lines);
		reader.close();
	}

	private void put(String key, Vector lines) {
		if (key != null) {
			String[] strings = new String[lines.size()];
			lines.copyInto(strings);
			table.put(key, strings);
		}
	}

	public String[] getStrings(String key) {
		// Returns null for a key no section defined.
		return (String[]) table.get(key);
	}
}
