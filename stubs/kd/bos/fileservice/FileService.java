/* Stand-in for the host platform (kd.bos): a file service; files held in memory by url. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    private final Map<String, byte[]> files = new HashMap<>();

    public void upload(String url, byte[] content) {
        files.put(url, content);
    }

    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new IllegalArgumentException("no file " + url);
        }
        return new ByteArrayInputStream(content);
    }
}
