import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The jar's resources, read by name from its root.
 */
public final class ResourceTable {

    static String musicData = "/music.mid";

    /**
     * The text page HELP, CREDITS or INTRO (or the menu texts, TEXTS), from help.txt and so on;
     * null when it is missing.
     */
    final String readText(String key) {
        try {
            // The name is lower-cased, so "HELP" reads help.txt.
            return new String(read(key.toLowerCase() + ".txt"), "UTF-8");
        } catch (Exception ignored) {
            // Any failure gives null, a missing file included, since its stream is null.
            return null;
        }
    }

    final byte[] readPrefix(String name, int length) throws Exception {
        return readRange(name, 0, length);
    }

    final byte[] readRange(String name, int offset, int length) throws Exception {
        byte[] range = new byte[length];
        // The whole file is read on every call. It throws when offset + length runs past its end.
        System.arraycopy(read(name), offset, range, 0, length);
        return range;
    }

    private byte[] read(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[512];
            // Reads until read returns -1 or 0.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
