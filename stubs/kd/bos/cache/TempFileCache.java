/* Stand-in for the host platform (kd.bos): temporary files held in memory under the relative url it hands out. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TempFileCache {
    private final Map<String, byte[]> files = new HashMap<>();

    /** Keeps the content (the timeout, in seconds, is not enforced) and returns its relative url. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, out.toByteArray());
        return url;
    }

    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(files.get(url));
    }
}
