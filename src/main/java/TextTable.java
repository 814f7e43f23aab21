import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A table of texts, one UTF-8 line an entry.
 */
public final class TextTable {
    public int count;
    private String[] entries;

    public TextTable(DataInputStream dis) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int b;
        while((b = dis.read()) >= 0) {
            data.write(b);
        }

        dis.close();
        // The whole stream is decoded at once, so a character split across reads stays whole.
        String text = new String(data.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Splits only on '\n', so a '\r' before it stays in the entry.
        while((end = text.indexOf('\n', start)) >= 0) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }

        // A last line without a newline is kept. A trailing newline adds no empty entry.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }

        this.count = lines.size();
        this.entries = new String[this.count];
        lines.copyInto(this.entries);
    }

    public final String get(int index) {
        // An index at or past count gives an empty string.
        return index < this.count ? this.entries[index] : "";
    }

    public final String loadEntry(int index) {
        return this.get(index);
    }

    /**
     * Breaks text into lines no wider than width, at most the given number of lines. Returns
     * {line count, length of line 1, length of line 2, ...}; the text left over past the last line
     * is not counted, so callers run the last line to the end of the text.
     */
    public static byte[] wrap(String text, int width, int lines) {
        byte[] result = new byte[lines + 1];
        int start = 0;
        int count = 0;
        for(int i = 1; i <= text.length() && count < lines; ++i) {
            // Measures the chars from start through i. When adding char i makes the line too wide,
            // the line ends just before it. At the end of the text, the width is not measured.
            if (i == text.length() || GameCanvas.font.substringWidth(text, start, i + 1 - start) > width) {
                result[++count] = (byte)(i - start);
                start = i;
            }
        }

        result[0] = (byte)count;
        return result;
    }
}
